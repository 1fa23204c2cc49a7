package com.talbevel.ims.events;

import com.talbevel.imapi.GenericAuditEvent;
import com.talbevel.imapi.UserEvent;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.User;

/**
 * Audit record for the start of the question-and-answer step; the status picks the description
 * key.
 */
public class ForgottenPasswordAuditEventQnAInitiated extends GenericAuditEvent implements
        UserEvent {
    private static final long serialVersionUID = 5855089057946370786L;

    /**
     * The status constant for passwordQnAInitiated event
     */
    public static final String STATUS_PASSWORD_QNA_INITIATED = "passwordQnAInitiated";

    protected User _user = null;

    /**
     * Constructor for ForgottenPasswordAuditEventQnAInitiated class
     * 
     * @param ts
     *            Task session
     * @param user
     *            User object
     * @param status
     *            status of the event
     * @throws Exception
     */
    public ForgottenPasswordAuditEventQnAInitiated(TaskSession ts, User user, String status)
            throws Exception {
        this(ts, user, status, null);
    }

    /**
     * Constructor for ForgottenPasswordAuditEventQnAInitiated class
     * 
     * @param ts
     *            Task session
     * @param user
     *            User object
     * @param status
     *            status of the event
     * @param extraInfo
     *            description argument used when there is no user
     * @throws Exception
     */
    public ForgottenPasswordAuditEventQnAInitiated(TaskSession ts, User user, String status,
            String extraInfo) throws Exception {
        super("ForgottenPasswordAuditEventQnAInitiated", null, new Object[] {user});
        _user = user;
        String key = _name;
        // Only "passwordQnAInitiated" gives _name + ".passwordQnAInitiated"; any other status,
        // null included, keeps the bare _name.
        if (STATUS_PASSWORD_QNA_INITIATED.equals(status)) {
            key = _name + "." + status;
        }

        // The arguments are always {status, second value}; with no user the second value is
        // extraInfo, which may be null.
        if (_user != null) {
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
