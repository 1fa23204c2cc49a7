/*
 * Defines the event that marks a user as requiring certification. The constructor stores the user
 * and, when it is present, builds a localized description from the user's name. execute reads the
 * user back through getUser, sets its certification status to REQUIRESCERTIFICATION, calls
 * modifyObject and returns 1. Every failure on that path is wrapped in EventExecuteStateException.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.UserEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.type.CertificationStatusType;

public class CertificationRequiredNotificationEvent extends IMSEvent
    implements UserEvent
{

    // ***********************************************************************
    //
    // Data members
    //
    // ***********************************************************************
    static final long serialVersionUID = -127748222764433549L;
    /**
     * Target user. A null value only skips the description in the constructor, but execute then
     * fails when it sets the status.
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
    public CertificationRequiredNotificationEvent(TaskSession ts, User user) throws Exception
    {
        super(ts, "CertificationRequiredNotificationEvent");
        _user = user;
        if(_user != null)
        {
            // Uses the %FULL_NAME% attribute followed by the friendly name in parentheses when the
            // attribute is present, and the friendly name alone otherwise. The result fills the
            // description template keyed by the event name.
            String name =_user.containsAttribute("%FULL_NAME%") ? _user.getAttribute("%FULL_NAME%") +  " (" + _user.getFriendlyName() + ")" : _user.getFriendlyName();
            super.setLocalizedDescription(_name, new Object[] {name});
        }
    }
    
    /**
     * Delegates after a cast, so any argument that is not a User throws ClassCastException.
     */
    public CertificationRequiredNotificationEvent(TaskSession ts, Object user) throws Exception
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

    // *****************************************************************************************************
    //
    // CertificationRequiredNotificationEvent methods CertificationRequiredNotificationEvent methods
    //
    // *****************************************************************************************************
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
            User user = getUser();
            // The status is set before modifyObject so that the call carries the new value. A null
            // user throws a NullPointerException here, which the catch below wraps.
            user.setCertificationStatus(CertificationStatusType.REQUIRESCERTIFICATION);
            user.modifyObject();
        }
        catch(Exception e)
        {
            // Wraps any failure, whether from logging, the status setter or modifyObject, so the
            // caller receives a single exception type tied to this event.
            throw new EventExecuteStateException(this, e);
        }
        return retVal;
    }

}
