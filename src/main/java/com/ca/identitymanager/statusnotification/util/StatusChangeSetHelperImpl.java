package com.ca.identitymanager.statusnotification.util;

import com.google.gson.GsonBuilder;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.statusnotification.StatusChangeSetHelper;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Builds the status notification of an event in a final state: a JSON object naming the task, the
 * event, its state and the object it acted on, for example
 * {"taskId":"...","eventId":"...","eventName":"ModifyUserEvent","state":"COMPLETED",
 * "objectType":"USER","objectName":"jdoe"}.
 */
public class StatusChangeSetHelperImpl implements StatusChangeSetHelper
{
    private static final Logger logger = Logger.getLogger("ims.tmt.statusnotification.StatusChangeSetHelperImpl");

    public String buildStatusChangeSet(IMSEvent evt)
    {
        Map<String, String> status = new LinkedHashMap<String, String>();
        status.put("taskId", evt.getTaskId());
        status.put("eventId", evt.getEventId());
        status.put("eventName", evt.getEventName());
        status.put("state", evt.getState() == null ? null : evt.getState().toString());
        ManagedObject mo = getObject(evt);
        if (mo != null)
        {
            status.put("objectType", mo.getObjectType().getFriendlyName());
            status.put("objectName", mo.getFriendlyName());
        }
        status.put("description", evt.getDescription());
        return new GsonBuilder().disableHtmlEscaping().create().toJson(status, Map.class);
    }

    /** Only events that act on an object are tracked. */
    public boolean isStatusTrackingNeededForEventAction(IMSEvent evt)
    {
        return getObject(evt) != null;
    }

    private ManagedObject getObject(IMSEvent evt)
    {
        try
        {
            return evt.getPrimaryManagedObject();
        }
        catch (Exception e)
        {
            logger.debug("No object for event " + evt.getEventName() + ": " + e);
            return null;
        }
    }
}
