/*
 * Builds and caches, per process, the lists of workflow-capable events: all event names, and event
 * names grouped by managed object type, both taken from the admin service's event definitions with
 * view actions and workflow-disabled events left out. getAllObjectTypes must run before
 * getAvailableEvents can find anything, because it is the only code that fills the
 * object-type-to-events map. The other methods look up workflow templates through the template
 * provider and remove a template's event entries from the Config linked data of the tabs that
 * reference it.
 */
package com.talbevel.ims.util;

import com.talbevel.imapi.ext.EventDefinition;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.managedobject.WorkflowTemplate;
import com.talbevel.ims.managedobject.impl.WorkflowTemplateImpl;
import com.talbevel.ims.managedobjectprovider.impl.WorkflowTemplateProviderImpl;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.metadata.Tab;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.utility.MultiValueCodec;
import com.talbevel.llsdk6.imsimpl.jdbcmanagedobject.JDBCManagedObjectProvider;
import com.talbevel.llsdk6.imsimpl.jdbcmanagedobject.SQLStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public class WorkflowTemplateHelper
{
    protected static final Logger logger = Logger
            .getLogger("com.talbevel.ims.util.WorkflowTemplateHelper");

    /**
     * Stays null until a call to getAllObjectTypes completes; if that call throws, it stays null
     * and the next call retries the whole build.
     */
    private static Map<String, String> allObjTypes;
    /**
     * Holds only object types with at least one event, each list sorted. It is a synchronized map
     * because getAvailableEvents reads it without the class lock.
     */
    private static Map<String, ArrayList<String>> objTypeEventMappings = Collections
            .synchronizedMap(new HashMap<String, ArrayList<String>>());
    /**
     * Sorted cache filled once by getAllEvents and returned as the same instance to every caller,
     * so a caller that edits the list changes what later calls see.
     */
    private static ArrayList<String> allEventList;

    /**
     * Get all object types cached in workflow plugin.
     * 
     * @return all CODs cached
     * @throws Exception
     */
    public static synchronized Map<String, String> getAllObjectTypes(ImsEnvironment env) throws Exception
    {
        if (allObjTypes == null) {
            logger.debug("getAllObjectTypes(): Retrieve all managed object types");
            // The map's values, not its keys, are the object type strings passed to
            // retrieveAvailableEvents and used as keys in objTypeEventMappings.
            Map<String, String> objTypes = ManagedObjectUtil.getManagedObjectOptions(env, true);
            for (String objectType : objTypes.values()) {
                ArrayList<String> events = retrieveAvailableEvents(objectType);
                if (!events.isEmpty()) {
                    objTypeEventMappings.put(objectType, events);
                }
            }
            // Assigned only after the loop, so a failure part-way leaves the cache unset rather
            // than half built.
            allObjTypes = objTypes;
        }
        return allObjTypes;
    }

    /**
     * Retrieve available events the object type and all its decendents can be
     * involved with.
     * 
     * @param objectType
     * @return available events combination.
     */
    public static ArrayList<String> getAvailableEvents(String objectType)
    {
        // The lookup uses the exact object type string; an unknown type falls through to the entry
        // for ObjectType.NONE.
        if (objTypeEventMappings.containsKey(objectType)) {
            logger.debug("getAvailableEvents(): Retrieve event list on primary object type: " + objectType);
            return objTypeEventMappings.get(objectType);
        }
        logger.debug("getAvailableEvents(): Retrieve defalut event list");
        // Returns null if NONE had no events or getAllObjectTypes has not run yet.
        return objTypeEventMappings.get(ObjectType.NONE.getFriendlyName());
    }

    /**
     * Retrieve all the events defined in IME.
     * 
     * @return all events
     * @throws Exception
     */
    public static synchronized ArrayList<String> getAllEvents() throws Exception
    {
        if (allEventList != null)
            return allEventList;

        logger.debug("getAllEvents(): Retrieve event list definied in the IME");

        ArrayList<String> events = new ArrayList<String>();

        Hashtable<String, EventDefinition> evtDefs = InternalServiceAccessor.getAdminService()
                .getEventDefinitions();
        // Names come from getEventNames, but each is filtered through its definition from
        // getEventDefinitions.
        Iterator it = InternalServiceAccessor.getAdminService().getEventNames().iterator();
        while (it.hasNext()) {
            String evtName = (String) it.next();
            EventDefinition evtDef = evtDefs.get(evtName);
            // Ignore view actions and actions disable workflow
            if (evtDef.getActionType() != ActionType.VIEW
                    && !evtDef.isWorkflowDisable()) {
                events.add(evtName);
            }
        }
        // Sorted so callers get a stable alphabetical list, independent of the service's iteration
        // order.
        Collections.sort(events);
        allEventList = events;
        return allEventList;
    }

    public static ArrayList<String> getWorkflowTemplatesContainsEvent(ImsEnvironment env,
            String eventName) throws Exception
    {
        WorkflowTemplateProviderImpl prov = (WorkflowTemplateProviderImpl) env
                .getManagedObjectProvider(WorkflowTemplate.OBJECT_TYPE);
        return prov.getWorkflowTemplatesContainsEvent(eventName);
    }

    public static PropertyDict getWorkflowTemplateOnEvent(String envOID, String workflowTemplate,
            String eventName) throws Exception
    {
        WorkflowTemplateProviderImpl prov = (WorkflowTemplateProviderImpl) InternalServiceAccessor
                .getImsEnvironment(envOID).getManagedObjectProvider(
                        WorkflowTemplate.OBJECT_TYPE);
        WorkflowTemplate wfTemplate = prov.findManagedObject(workflowTemplate,
                null);

        // Membership is checked on the decoded multi-value list, so only a whole event name
        // matches; otherwise the method returns null.
        if (MultiValueCodec.decodeMultiValueString(wfTemplate.getEventNames()).contains(eventName))
            return wfTemplate.getProcessConfigurationDict();
        return null;
    }

    public static void cleanupAssociatedTabs(WorkflowTemplateImpl wfConfig, boolean isDeleteAction,
            List<String> removedEvents) throws Exception
    {
        String wft = wfConfig.getFriendlyName();
        // Get all tabs referencing this template
        JDBCManagedObjectProvider<ManagedObject> provider = (JDBCManagedObjectProvider<ManagedObject>) InternalServiceAccessor
                .getManagedObjectProvider(wfConfig.getImsEnvironment().getUniqueName(), ObjectType
                        .unmarshall(20204));
        SQLStatement sql = provider.createSQLStatement();
        // Selects tabs whose linked data contains an attribute value matching the template's
        // friendly name; each tab is checked again below.
        sql
                .where("UNIQUE_NAME in (select REF_ID from IM_TAB_LD where ATTRIBUTE_VALUE like "
                        + SQLStatement.value(wft) + ")");

        Vector<ManagedObject> tabs = provider.find(sql, null);
        for (ManagedObject tab : tabs) {
            PropertyDict dict = ((Tab) tab).getLinkedDataDict("Config");

            List<String> eventNames = new ArrayList<String>();

            Enumeration keys = dict.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();

                // A Config entry such as "CreateUser.selectedWorkFlowType" =
                // "workflowTemplateType" yields event "CreateUser", which counts only if the
                // "CreateUser" key holds this template's name.
                if (key.endsWith(".selectedWorkFlowType")
                        && "workflowTemplateType".equals(dict.getString(key))) {
                    String eventName = key
                            .substring(0, key.lastIndexOf("."));
                    // Check if the same template name is defined for this event in
                    // this tab.
                    if (wft.equals(dict.getString(eventName))) {
                        eventNames.add(eventName);
                    }
                }
            }

            // Matching keys are removed only after the enumeration finishes, so the dict is not
            // changed while its keys are being walked.
            for (String eventName : eventNames) {
                // On a delete action every matching event is removed and removedEvents is never
                // read, so it may be null then; otherwise only events listed in removedEvents are
                // removed.
                if (!isDeleteAction && !removedEvents.contains(eventName)) {
                    continue;
                }
                // Both the template name entry and its selectedWorkFlowType marker go, so the tab
                // keeps no half-configured event.
                dict.remove(eventName);
                dict.remove(new StringBuilder().append(eventName).append(".")
                        .append("selectedWorkFlowType").toString());
            }
            // The tab is written back whenever any matching event was found, even if a non-delete
            // call removed none of them.
            if (eventNames.size() > 0) {
                ((Tab) tab).setLinkedDataDict(dict);
                tab.modifyObject();
            }
        }
    }

    private static ArrayList<String> retrieveAvailableEvents(String objectType) throws Exception
    {
        ArrayList<String> eventList = new ArrayList<String>();
        ObjectType objType = ObjectType.fromString(objectType);

        Hashtable<String, EventDefinition> evtDefs = InternalServiceAccessor.getAdminService()
                .getEventDefinitions();
        for (String evtName : evtDefs.keySet()) {
            EventDefinition evtDef = evtDefs.get(evtName);
            // Ignore view actions and actions disable workflow
            if (evtDef.getActionType() != ActionType.VIEW
                    && !evtDef.isWorkflowDisable()
                    && ((evtDef.getPrimaryObjectType() == objType || evtDef.getObjectType() == objType))) {
                eventList.add(evtName);
            }
        }
        Collections.sort(eventList);
        return eventList;
    }
}
