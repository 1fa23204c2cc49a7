/*
 * Event that carries a user and that user's parent organization and performs no action of its own.
 * The constructor sets the localized description from the display name, which is the full name
 * with the friendly name in parentheses when %FULL_NAME% exists. A null user skips the
 * description.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.ParentOrganizationEvent;
import com.talbevel.imapi.UserEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.managedobject.User;

public class ForgottenUserIDEvent extends IMSEvent implements UserEvent, ParentOrganizationEvent {
    static final long serialVersionUID = -4576512390386006847L;
    protected User _user = null;
    protected Organization _parentOrg = null;

    public ForgottenUserIDEvent(TaskSession ts, User user, Organization org) throws Exception {
        super(ts, "ForgottenUserIDEvent");
        _user = user;
        _parentOrg = org;
        if (_user != null) {
            String userName = _user.containsAttribute("%FULL_NAME%") ? _user
                    .getAttribute("%FULL_NAME%")
                    + " (" + _user.getFriendlyName() + ")" : _user.getFriendlyName();

            super.setLocalizedDescription(_name, new Object[] {userName});
        }
    }

    public User getUser() throws Exception {
        return _user;
    }

    public Organization getParentOrg() throws Exception {
        return _parentOrg;
    }

    public int execute() throws EventExecuteStateException {
        // Returns 1 without reading or changing the user, the organization or the task session.
        return 1;
    }
}
