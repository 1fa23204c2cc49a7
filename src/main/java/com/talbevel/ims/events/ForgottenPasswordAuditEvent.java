/*
 * Audit event for forgotten-password outcomes. The task session argument is never passed on, and
 * the user is given to GenericAuditEvent as its only object. The status selects the description
 * key and is always the first description argument. The second argument is the user's display
 * name, or extraInfo when the user is null.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.GenericAuditEvent;
import com.talbevel.imapi.UserEvent;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.User;

public class ForgottenPasswordAuditEvent extends GenericAuditEvent implements UserEvent {
    static final long serialVersionUID = 5855089057946370603L;

    public static final String STATUS_FAILED_IDENTIFY = "failedIdentify";

    public static final String STATUS_SUCCESSFUL_IDENTIFY = "successfulIdentify";

    public static final String STATUS_FAILED_VERIFY = "failedVerify";

    public static final String STATUS_FAILED_ATTEMPT_LOCKOUT = "failedAttemptLockout";

    public static final String STATUS_SUCCESSFUL_ATTEMPT_LOCKOUT = "successfulAttemptLockout";

    public static final String STATUS_DISABLED_USER_LOCKOUT = "disabledUserLockout";

    public static final String STATUS_DISABLE_USER = "disableUser";
    
    public static final String STATUS_SUCCESS = "success";
    
    public static final String STATUS_DISABLE_USER_ACCOUNTS = "disableUserAccounts";
    
    public static final String STATUS_FAILED_DISABLE_USER_ACCOUNTS = "failedDisableUserAccounts";

    protected User _user = null;

    public ForgottenPasswordAuditEvent(TaskSession ts, User user, String status) throws Exception {
        // Delegates with extraInfo set to null, so a null user here gets a description whose
        // second argument is null.
        this(ts, user, status, null);
    }

    public ForgottenPasswordAuditEvent(TaskSession ts, User user, String status, String extraInfo)
            throws Exception {
        super("ForgottenPasswordAuditEvent", null, new Object[] {user});
        _user = user;
        String key = _name;
        // Each of the eight listed statuses extends the key to _name plus "." plus the status, so
        // failedVerify gives _name + ".failedVerify". Any other status, including
        // disableUserAccounts, failedDisableUserAccounts and null, keeps the plain _name key.
        if (STATUS_FAILED_IDENTIFY.equals(status) || STATUS_SUCCESSFUL_IDENTIFY.equals(status)
                || STATUS_FAILED_VERIFY.equals(status)
                || STATUS_FAILED_ATTEMPT_LOCKOUT.equals(status)
                || STATUS_SUCCESSFUL_ATTEMPT_LOCKOUT.equals(status)
                || STATUS_DISABLED_USER_LOCKOUT.equals(status) || STATUS_DISABLE_USER.equals(status)
                || STATUS_SUCCESS.equals(status)) {
            key = _name + "." + status;
        }
        if (_user != null) {
            // Full name with the friendly name in parentheses when %FULL_NAME% exists, otherwise
            // only the friendly name.
            String userName = _user.containsAttribute("%FULL_NAME%") ? _user
                    .getAttribute("%FULL_NAME%")
                    + " (" + _user.getFriendlyName() + ")" : _user.getFriendlyName();

            super.setLocalizedDescription(key, new Object[] {status, userName});
        } else {
            super.setLocalizedDescription(key, new Object[] {status, extraInfo});
        }
    }

    public User getUser() throws Exception {
        return _user;
    }
}
