/*
 * Saves an access task. The event keeps the task given at construction and sets the localized
 * description from its friendly name. execute calls modifyObject on that task and wraps any
 * exception in EventExecuteStateException.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.AccessTaskEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.AccessTask;

public class ModifyAccessTaskEvent extends IMSEvent implements AccessTaskEvent {
    static final long serialVersionUID = -2537854621830066117L;

    protected AccessTask _accessTask = null;

    public ModifyAccessTaskEvent(TaskSession ts, AccessTask task)
            throws Exception {
        super(ts, "ModifyAccessTaskEvent");
        _accessTask = task;
        // The description is set only when a task is given. A null task leaves it unset.
        if (_accessTask != null)
            super.setLocalizedDescription(_name, new Object[] { _accessTask
                    .getFriendlyName() });
    }

    public ModifyAccessTaskEvent(TaskSession ts, Object task) throws Exception {
        // The cast throws ClassCastException for an object that is not an AccessTask. A null is
        // accepted and passed on.
        this(ts, (AccessTask) task);
    }

    @Override
    public AccessTask getAccessTask() throws Exception {
        return _accessTask;
    }

    @Override
    public int execute() throws EventExecuteStateException {
        int retVal = 1;
        try {
            TheContainer.logInfoMessage("Executing event: " + getEventName());
            AccessTask aTask = getAccessTask();
            // Any exception from getting or saving the task is wrapped with this event as context.
            aTask.modifyObject();
        } catch (Exception e) {
            throw new EventExecuteStateException(this, e);
        }
        return retVal;
    }
}
