package com.talbevel.ims.events;

import com.talbevel.imapi.AuditEvent;
import com.talbevel.imapi.IMEventName;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.managedobject.impl.WorkflowTemplateImpl;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;

/**
 * The event that is created when a workflow template is viewed.
 * <p>
 * The ViewWorkflowTemplateEvent is an execute immediate event.  Used for auditing.
 */
public class ViewWorkflowTemplateEvent extends IMSEvent implements AuditEvent
{ 
	private WorkflowTemplateImpl wfConfig;
	private static final long serialVersionUID = -5778628073550175115L;

    /**
     * Construct an ViewWorkflowTemplateEvent event
     * @param taskSession The TaskSession information for the Event.
     * @param wfTmpl The workflow template being viewed.
     */
    public ViewWorkflowTemplateEvent(TaskSession taskSession, WorkflowTemplateImpl wfTmpl) throws Exception {
        // The event name passed up is taken from this class object rather than from a string
        // literal.
        super(taskSession, IMEventName.getName(ViewWorkflowTemplateEvent.class));
        wfConfig = wfTmpl;
        // wfTmpl must not be null, because its name is read here during construction.
        setLocalizedDescription("event.description.ViewWorkflowTemplateEvent", new Object[] {wfTmpl.getName()});
    }

    /**
     * This method does no work and always returns 0. The event exists only to be audited.
     */
    public int execute() throws EventExecuteStateException
    {
        // nothing to do - it just creates a audit event
        return 0;
    }

    public ManagedObject getPrimaryManagedObject()
    throws Exception
    {
        // Returns the template given to the constructor, so the audit record points at that
        // instance.
        return wfConfig;
    }

}
