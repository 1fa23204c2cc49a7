/*
 * Deletes a workflow template after WorkflowTemplateHelper has cleaned up its associated tabs. It
 * also reports the template as the event's primary managed object.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.IMEventName;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.managedobject.impl.WorkflowTemplateImpl;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.WorkflowTemplateHelper;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;

public class DeleteWorkflowTemplateEvent extends IMSEvent {

    private static final long serialVersionUID = -4921973863063414412L;

    private WorkflowTemplateImpl wfConfig;

    public DeleteWorkflowTemplateEvent(TaskSession ts, WorkflowTemplateImpl wfConfig) throws Exception {
        super (ts, IMEventName.getName(DeleteWorkflowTemplateEvent.class));
        this.wfConfig = wfConfig;
        // wfConfig must not be null, because its name is read for the localized description.
        setLocalizedDescription("event.description.DeleteWorkflowTemplateEvent", new Object[]{ wfConfig.getName()  });
    }

    @Override
    public ManagedObject getPrimaryManagedObject() throws Exception {
        return wfConfig;
    }

    @Override
    public int execute() throws EventExecuteStateException {
        int retVal = 1;
        // Cleanup runs before deletion; if cleanup throws, the template is not deleted, and any
        // exception is wrapped in EventExecuteStateException, failing the event.
        try {

            // clean up the tabs associated to this template
            WorkflowTemplateHelper.cleanupAssociatedTabs(wfConfig, true, null);

            // delete the template itself
            wfConfig.delete();
        } catch (Exception e) {
            throw new EventExecuteStateException(this, e);
        }

        return retVal;
    }

}
