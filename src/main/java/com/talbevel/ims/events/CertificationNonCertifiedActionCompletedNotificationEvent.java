/*
 * Notification event that carries a user and the certification action taken for a non-certified
 * user. The constructor stores both, and when a user is given it builds a localized description
 * from the user's friendly name. execute only logs the event name and returns 1.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.UserEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.type.CertificationActionType;

public class CertificationNonCertifiedActionCompletedNotificationEvent
extends IMSEvent implements UserEvent {
    
    
    static final long serialVersionUID = 3096163800285595262L;
    
    protected User _user = null;
    
    protected CertificationActionType _nonComplianceAction = null;
    
    public CertificationNonCertifiedActionCompletedNotificationEvent(
            final TaskSession ts,
            final User user, 
            final CertificationActionType nonComplianceAction) throws Exception {
        super(ts, "CertificationNonCertifiedActionCompletedNotificationEvent");
        _user = user;
        // A null user is accepted. The description step is then skipped, and execute still
        // succeeds because getUser simply returns the null.
        if(_user != null)
            super.setLocalizedDescription(_name, new Object[] {_user.getFriendlyName()});
        _nonComplianceAction = nonComplianceAction;
    }
    
    public CertificationNonCertifiedActionCompletedNotificationEvent(TaskSession ts, Object user, Object nonComplianceAction) throws Exception {
        // Casts the untyped arguments for the typed constructor. An argument of another type fails
        // with ClassCastException before any field is set, while nulls pass through.
        this(ts, (User)user,(CertificationActionType)nonComplianceAction);
    }
    
    /* (non-Javadoc)
     * @see com.talbevel.imapi.UserEvent#getUser()
     */
    @Override
    public User getUser() throws Exception {
        return _user;
    }
    
    
    public CertificationActionType getNonComplianceAction() {
        return _nonComplianceAction;
    }
    
    /* (non-Javadoc)
     * @see com.talbevel.ims.IMSEvent#execute()
     */
    @Override
    public int execute() throws EventExecuteStateException {
        int retVal = 1;
        try {
            TheContainer.logInfoMessage("Executing event: " + this.getEventName());
            this.getUser();
        }
        catch (Exception e) {
            // Any failure, including one from logging, is rethrown as an
            // EventExecuteStateException tied to this event.
            throw new EventExecuteStateException(this, e);
        }
        return retVal;
    }
    
}
