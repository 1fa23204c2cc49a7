package com.talbevel.ims.events;

import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.List;
import java.util.Vector;

/**
 * Replaces the submit workflow action buttons on the approval task that is the task session's
 * subject.
 */
public class ModifySubmitWFActionButtonsEvent extends IMSEvent
{
    private static final long serialVersionUID = -3402674943834716899L;

    private static final int SUCCESS_RETURN_CODE = 1;

    private AdminTask approvalTask = null;
    private List buttons = null;

    public ModifySubmitWFActionButtonsEvent(TaskSession taskSession)
    {
        super(taskSession, "ModifySubmitWFActionButtonsEvent");

        // The session subject must be an AdminTask, or the cast throws ClassCastException.
        ManagedObject atask = taskSession.getSubject();
        this.approvalTask = (AdminTask)atask;
        // Without a list, execute sets an empty button list on the task.
        this.buttons = new Vector<String>();

        super.setLocalizedDescription(getEventName());   
    }
    public ModifySubmitWFActionButtonsEvent(TaskSession taskSession, List buttons)
    {
        super(taskSession, "ModifySubmitWFActionButtonsEvent");

        ManagedObject atask = taskSession.getSubject();
        this.approvalTask = (AdminTask)atask;
        // The caller's list is kept, not copied; a null list is accepted here but rejected in
        // execute.
        this.buttons = buttons;

        super.setLocalizedDescription(getEventName());   
    }

    /**
     * Run this event - modify the admin task managed object with changes to submission task
     * workflow action buttons which are recorded in this event.
     * @return an integer indicating whether or not the event execution was successful
     * @throws EventExecuteStateException
     */
    public int execute() throws EventExecuteStateException
    {
        if (buttons==null)
        {
            throw new EventExecuteStateException(this, "Approval task submission button list is null");
        }

        try
        {
            // The task is reloaded by friendly name before the change. From here on,
            // getPrimaryManagedObject returns the reloaded object.
            approvalTask = (AdminTask)approvalTask.getProvider()
            .findManagedObject(approvalTask.getFriendlyName(), new AttributeRightsCollection());

            //update approval task submission buttons
            approvalTask.setSubmitWFActionButtons(this.buttons);

            //modify approval task
            approvalTask.modifyObject();

        }
        catch(SmApiException sae)
        {
            // Only SmApiException is wrapped; runtime exceptions propagate unchanged.
            throw new EventExecuteStateException(this, sae);
        }

        return SUCCESS_RETURN_CODE;
    }

    /**
     * Return the managed object associated with this task session
     * @return the managed object associated with this task session
     */
    public ManagedObject getPrimaryManagedObject()
    {
         return approvalTask;
    }

    /**
     * Return the secondary managed object associated with this task session
     * @return null, as this event has no secondary managed object
     */
     public ManagedObject getSecondaryManagedObject()
     {
          return null;
     }



}
