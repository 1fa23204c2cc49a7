package com.talbevel.ims.events;

import com.talbevel.imapi.AuditEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.task.TaskSession;

/**
 * Audit event that carries no object and adds no functionality of its own.
 */
public class ExternalTaskEmptyEvent extends IMSEvent implements AuditEvent {
    static final long serialVersionUID = 8729808482837289489L;

    /**
     * There is no object to name, so the description takes the event name key with no arguments.
     */
    public ExternalTaskEmptyEvent(TaskSession ts) throws Exception {
    	super(ts, "ExternalTaskEmptyEvent");
        super.setLocalizedDescription(_name);
    }
}
