/*
 * Wraps one IMEvent with a status that starts at NOTFIRED and only moves to FIRED.
 * EventQueueCollection uses this status to hand out each queued event once.
 */
package com.talbevel.ims.task;

import com.talbevel.imapi.IMEvent;

import java.io.Serializable;

public class QueuedEvent implements Serializable {

    static final long serialVersionUID = -2270763265744412457L;

    public static final int FIRED = 1;
    public static final int NOTFIRED = 0;

    protected IMEvent _event;
    protected int _status;

    public QueuedEvent(IMEvent event) {
        _event = event;
        _status = NOTFIRED;
    }

    public void setStatusFired() {
        _status = FIRED;
    }

    public IMEvent getEvent() {
        return _event;
    }

    public int getStatus() {
        return _status;
    }
}
