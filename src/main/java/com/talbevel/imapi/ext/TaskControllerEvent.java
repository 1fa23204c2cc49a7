package com.talbevel.imapi.ext;

import com.talbevel.imapi.IMEvent;
import com.talbevel.ims.task.TaskSession;

/**
 * Event that carries a task session.
 */
public interface TaskControllerEvent extends IMEvent
{
    /**
     * Returns the task session of this event.
     * 
     * @return a TaskSession object.
     */
    public TaskSession getTaskSession();
}
