/*
 * Carries the creation of a provisioning user and its parent organization for notification. Unlike
 * the other create events, the parent is stored exactly as passed, with no directory lookup. When
 * a full name attribute exists, the description shows the full name with the friendly name in
 * parentheses.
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

/**
 * This event is for the send notification of
 * the creation of the provisioning user
 */
public class CreateProvisioningUserNotificationEvent extends IMSEvent implements UserEvent, ParentOrganizationEvent
{
    static final long serialVersionUID = 5855089057946370604L;

    protected User _user = null;
    protected Organization _parentOrg = null;

    public CreateProvisioningUserNotificationEvent(TaskSession ts, User user, Organization org) throws Exception
    {
        super(ts, "CreateProvisioningUserNotificationEvent");
        _user = user;
        _parentOrg = org;
        if (_user != null)
        {
        	// For full name Ann Lee and friendly name alee, the result is Ann Lee (alee). Without
        	// %FULL_NAME%, it is just alee.
        	String userName = _user.containsAttribute("%FULL_NAME%") ? 
                    _user.getAttribute("%FULL_NAME%") + " (" + _user.getFriendlyName() + ")" : 
                     _user.getFriendlyName();
                     
            super.setLocalizedDescription(_name, new Object[]{userName});
        }
    }

    public User getUser() throws Exception
    {
        return _user;
    }

    public Organization getParentOrg() throws Exception
    {
        return _parentOrg;
    }

    public int execute() throws EventExecuteStateException
    {
        // execute logs the event and returns 1. An exception thrown while logging or reading the
        // user is wrapped in EventExecuteStateException.
        int retVal = 1;
        try
        {
            TheContainer.logInfoMessage("Executing event: " + this.getEventName());
            getUser();
        }
        catch(Exception e)
        {
        	throw new EventExecuteStateException(this, e);
        }
        return retVal;
    }
}
