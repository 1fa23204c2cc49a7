/*
 * Audit event bound to one group, which GroupEvent consumers read through getGroup. When the group
 * is non-null, its friendly name is the only argument of the localized description keyed by the
 * event name; a null group leaves the description unset.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.AuditEvent;
import com.talbevel.imapi.GroupEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.Group;

public class ExternalTaskGroupEvent extends IMSEvent implements GroupEvent, AuditEvent {
    static final long serialVersionUID = -1541920450044615734L;
    protected Group _group = null;

    public ExternalTaskGroupEvent(TaskSession ts, Group group) throws Exception {
        super(ts, "ExternalTaskGroupEvent");
        _group = group;
        if (_group != null) {
            super.setLocalizedDescription(_name, new Object[] {
                    _group.getFriendlyName()
            });
        }
    }

    public ExternalTaskGroupEvent(TaskSession ts, Object group) throws Exception {
        // Casts the untyped argument, so anything that is not a Group throws ClassCastException
        // before delegation.
        this(ts, (Group) group);
    }

    public Group getGroup() throws Exception {
        return _group;
    }
}
