package com.talbevel.ims.events;

import com.talbevel.imapi.IMEventName;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.managedobject.impl.WorkflowTemplateImpl;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.WorkflowTemplateHelper;
import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.utility.MultiValueCodec;
import com.talbevel.portal.service.workflow.core.Mapping;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Event that saves edits to a workflow template together with the changes from its Manage Workflow
 * mapping.
 */
public class ModifyWorkflowTemplateEvent extends IMSEvent {

    private static final long serialVersionUID = 8483626802125858392L;
    protected static Logger logger = Logger.getLogger("com.talbevel.ims.events.WorkflowTemplateEvent");
    private WorkflowTemplateImpl wfConfig;
    private Mapping mapping;

    public ModifyWorkflowTemplateEvent(TaskSession ts, WorkflowTemplateImpl wfConfig, Mapping mapping) throws Exception {

        super(ts, IMEventName.getName(ModifyWorkflowTemplateEvent.class));
        this.wfConfig = wfConfig;
        this.mapping = mapping;
        this.setLocalizedDescription("event.description.ModifyWorkflowTemplateEvent", new Object[]{wfConfig.getName()});
    }

    @Override
    public ManagedObject getPrimaryManagedObject() throws Exception {

        return this.wfConfig;
    }

    @Override
    public int execute() throws EventExecuteStateException {

        int retVal = 1;

        try {
            logger.info("Executing event: " + this.getEventName());

            // first see if there are changes to the events. If so, then the tabs need to
            // be updated.
            List<String> newEvtList = MultiValueCodec.decodeMultiValueString(
                    wfConfig.getEventNames());
            // These are the event names as they were before editing, read from the object's
            // original attribute table.
            List<String> origEvtList = MultiValueCodec.decodeMultiValueString(
                    (String) wfConfig._getOriginalHT().get("eventnames"));
            // remove from the original list any event that exists in the new list. This will then
            // leave me with the list of events to be removed.
            origEvtList.removeAll(newEvtList);
            // Only events dropped from the template get their tabs cleaned up; e.g. original [A,
            // B, C] and new [B, D] leave [A, C].
            if (origEvtList.size() > 0) {
                WorkflowTemplateHelper.cleanupAssociatedTabs(wfConfig, false, origEvtList);
            }

            // Map what has been directly editted on the WF template at the same time with what
            // was changed on in the Manage Workflow tab onto the workflow propesses defintion PorpertyDict
            PropertyDict wfDict = wfConfig.getProcessConfigurationDict();
            // The mapping must be written into the dict and linked before modifyObject so that
            // both reach the same save.
            mapping.persist(wfDict, "WORKFLOW_PROCESS");
            wfConfig.setLinkedDataDict(wfDict);

            wfConfig.modifyObject();

            return retVal;

        } catch (Exception e) {
            logger.error("Error execduring ModifyWorkflowTemplateEvent: ", e);
            // Only the message of the failure is passed on, not the exception as cause.
            throw new EventExecuteStateException(this, e == null ? null : e.getMessage());
        }
    }
}
