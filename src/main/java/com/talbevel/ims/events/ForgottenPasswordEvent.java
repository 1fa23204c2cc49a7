/*
 * Turns a newly changed password on the user into a temporary password when executed. The
 * constructor stores the user and parent organization and sets the description from the user's
 * display name. execute acts only when %PASSWORD% is present and marked changed. The value is
 * encrypted first if the user's encrypted attribute list holds the physical name of the %PASSWORD%
 * attribute definition. Any failure is wrapped in EventExecuteStateException and rethrown.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.ParentOrganizationEvent;
import com.talbevel.imapi.UserEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsimpl.BaseObject;

public class ForgottenPasswordEvent extends IMSEvent implements UserEvent, ParentOrganizationEvent {
    static final long serialVersionUID = 5855089057946370603L;
    protected User _user = null;
    protected Organization _parentOrg = null;

    public ForgottenPasswordEvent(TaskSession ts, User user, Organization org) throws Exception {
        super(ts, "ForgottenPasswordEvent");
        _user = user;
        _parentOrg = org;
        if (_user != null) {
            String userName = _user.containsAttribute("%FULL_NAME%") ? _user
                    .getAttribute("%FULL_NAME%")
                    + " (" + _user.getFriendlyName() + ")" : _user.getFriendlyName();

            super.setLocalizedDescription(_name, new Object[] {userName});
        }
    }

    public ForgottenPasswordEvent(TaskSession ts, Object user, Object org) throws Exception {
        // Casts the untyped arguments, so an argument of the wrong type throws ClassCastException
        // before delegation.
        this(ts, (User) user, (Organization) org);
    }

    public User getUser() throws Exception {
        return _user;
    }

    public Organization getParentOrg() throws Exception {
        return _parentOrg;
    }

    public int execute() throws EventExecuteStateException {
        int retVal = 1;
        try {
            TheContainer.logInfoMessage("Executing event: " + this.getEventName());
            User user = this.getUser();
            // When the password is absent or unchanged, execute does nothing and still returns 1.
            if (user.containsAttribute("%PASSWORD%") && user.hasAttributeChanged("%PASSWORD%")) {
                String tempPwd = user.getAttribute("%PASSWORD%");
                // Encrypt the temporary password if the password attribute
                // is stored encrypted.
                if (((BaseObject) user).getEncryptedAttrs() != null
                        && user.getAttributeDefinition("%PASSWORD%") != null
                        && ((BaseObject) user).getEncryptedAttrs().contains(
                                user.getAttributeDefinition("%PASSWORD%").getPhysicalName())) {
                    user.assignTemporaryPassword(((BaseObject) user).encryptData(tempPwd));
                } else
                    user.assignTemporaryPassword(tempPwd);
            }
        } catch (Exception e) {
            // A null user from getUser reaches this point as a NullPointerException and is wrapped
            // like any other failure.
            throw new EventExecuteStateException(this, e);
        }
        return retVal;
    }
}
