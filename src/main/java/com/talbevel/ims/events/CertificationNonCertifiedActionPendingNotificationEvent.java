/*
 * Notification event for a user whose certification non-compliance action is still pending. It
 * keeps the user and the action, and execute only logs the event name and returns 1. The
 * constructor differs from the completed variant by building a fuller display name for the
 * localized description.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.UserEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.type.CertificationActionType;

public class CertificationNonCertifiedActionPendingNotificationEvent
extends IMSEvent implements UserEvent {
    
    
    static final long serialVersionUID = 3096163800285595262L;
    
    protected User _user = null;
    
    protected CertificationActionType _nonComplianceAction = null;
    
    public CertificationNonCertifiedActionPendingNotificationEvent(
            final TaskSession ts,
            final User user, 
            final CertificationActionType nonComplianceAction) throws Exception {
        super(ts, "CertificationNonCertifiedActionPendingNotificationEvent");
        _user = user;
        
        if(_user != null) {
            // If the user has %FULL_NAME%, the description argument is the full name followed by
            // the friendly name in parentheses. For example, full name Jane Roe and friendly name
            // jroe give "Jane Roe (jroe)"; otherwise only the friendly name is used.
            String userName = _user.containsAttribute("%FULL_NAME%")? 
                    _user.getAttribute("%FULL_NAME%")+" ("+ _user.getFriendlyName()+")" : _user.getFriendlyName();
         super.setLocalizedDescription(_name, new Object[] {userName});
        }
        _nonComplianceAction = nonComplianceAction;
    }
    
    public CertificationNonCertifiedActionPendingNotificationEvent(TaskSession ts, Object user, Object nonComplianceAction) throws Exception {
        // Casting entry point for untyped callers. Arguments of the wrong type throw
        // ClassCastException, and a null user skips the description step.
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
            // Wraps any exception so that callers see only an EventExecuteStateException for this
            // event.
            throw new EventExecuteStateException(this, e);
        }
        return retVal;
    }
    
}
