/*
 * Audit event bound to one user, which UserEvent consumers read through getUser. A non-null user
 * supplies its display name as the only argument of the event-name description; a null user leaves
 * the description unset.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.AuditEvent;
import com.talbevel.imapi.UserEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.User;

public class ExternalTaskUserEvent extends IMSEvent implements UserEvent, AuditEvent {
    static final long serialVersionUID = 3135379916655857269L;
    protected User _user = null;

    public ExternalTaskUserEvent(TaskSession ts, User user) throws Exception {
        super(ts, "ExternalTaskUserEvent");
        _user = user;
        if (_user != null) {
            // With %FULL_NAME% the name reads "Pat Example (pexample)", made from the full name
            // and the friendly name; without it, only the friendly name is used.
            String userName = _user.containsAttribute("%FULL_NAME%") ? _user
                    .getAttribute("%FULL_NAME%")
                    + " (" + _user.getFriendlyName() + ")" : _user.getFriendlyName();

            super.setLocalizedDescription(_name, new Object[] {userName});
        }
    }

    public ExternalTaskUserEvent(TaskSession ts, Object user) throws Exception {
        this(ts, (User) user);
    }

    public User getUser() throws Exception {
        return _user;
    }
}
