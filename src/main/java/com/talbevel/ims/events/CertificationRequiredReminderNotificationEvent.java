/*
 * Defines the event for a recurring certification reminder about a user. It is declared as both a
 * UserEvent and a ParentOrganizationEvent but adds no members beyond getUser. The constructor
 * stores the user and, when it is present, builds a localized description from the user's name.
 * execute only logs the event name and returns 1, so the user is not modified.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.ParentOrganizationEvent;
import com.talbevel.imapi.UserEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.User;

public class CertificationRequiredReminderNotificationEvent extends IMSEvent
    implements UserEvent, ParentOrganizationEvent
{

    // ***********************************************************************
    //
    // Data members
    //
    // ***********************************************************************
    static final long serialVersionUID = -2443454362793964057L;
    /**
     * Target user. It may be null, in which case no localized description is set.
     */
    protected User _user = null;

    // ***********************************************************************
    //
    // Constructors
    //
    // ***********************************************************************

    /**
     * Constructor
     * 
     * @param ts
     * @param user
     * @exception Exception
     */
    public CertificationRequiredReminderNotificationEvent(TaskSession ts, User user) throws Exception
    {
        super(ts, "CertificationRequiredReminderNotificationEvent");
        _user = user;
        if(_user != null)
        {
            // Picks the %FULL_NAME% attribute with the friendly name appended in parentheses if
            // the attribute exists, or the friendly name alone otherwise. That string is the only
            // argument of the description.
            String name =_user.containsAttribute("%FULL_NAME%") ? _user.getAttribute("%FULL_NAME%") +  " (" + _user.getFriendlyName() + ")" : _user.getFriendlyName();
            super.setLocalizedDescription(_name, new Object[] {name});
        }
    }
    
    /**
     * Casts the untyped user first, so an argument that is not a User fails with
     * ClassCastException.
     */
    public CertificationRequiredReminderNotificationEvent(TaskSession ts, Object user) throws Exception
    {
        this(ts, (User)user);
    }

    // ***********************************************************************
    //
    // UserEvent Methods
    //
    // ***********************************************************************

    /**
     * getUser method
     * 
     * @return _user
     * @exception Exception
     */
    public User getUser() throws Exception
    {
        return _user;
    }

    // ***********************************************************************
    //
    // CertificationRequiredReminderNotificationEvent methods
    //
    // ***********************************************************************

    /**
     * execute method
     * 
     * @return 1
     * @exception EventExecuteStateException
     */
    public int execute() throws EventExecuteStateException
    {
        int retVal = 1;
        try
        {
            TheContainer.logInfoMessage("Executing event: " + getEventName());
            getUser();
            // Nothing to change on the user here.
        }
        catch(Exception e)
        {
            // Any exception from logging or from getUser is wrapped in EventExecuteStateException
            // together with this event.
            throw new EventExecuteStateException(this, e);
        }
        return retVal;
    }

}
