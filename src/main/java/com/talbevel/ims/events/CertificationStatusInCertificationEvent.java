/*
 * Defines the event that moves a user into the in-certification state. It is marked as a
 * GeneratesFlushUser as well as a UserEvent. The constructor stores the user and, when it is
 * present, builds a localized description from the user's name. execute sets the certification
 * status to INCERTIFICATION, calls modifyObject and returns 1. Any failure is wrapped in
 * EventExecuteStateException.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.GeneratesFlushUser;
import com.talbevel.imapi.UserEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.type.CertificationStatusType;

public class CertificationStatusInCertificationEvent extends IMSEvent
    implements UserEvent, GeneratesFlushUser
{

    // ***********************************************************************
    //
    // Data members
    //
    // ***********************************************************************
    static final long serialVersionUID = -8958189488697615204L;
    /**
     * Target user. A null value only skips the description, but execute then fails when it sets
     * the status.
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
    public CertificationStatusInCertificationEvent(TaskSession ts, User user) throws Exception
    {
        super(ts, "CertificationStatusInCertificationEvent");
        _user = user;
        if(_user != null)
        {
            // The %FULL_NAME% attribute plus the friendly name in parentheses when that attribute
            // exists, or the friendly name alone otherwise. This becomes the description's only
            // argument.
            String name =_user.containsAttribute("%FULL_NAME%") ? _user.getAttribute("%FULL_NAME%") +  " (" + _user.getFriendlyName() + ")" : _user.getFriendlyName();
            super.setLocalizedDescription(_name, new Object[] {name});
        }
    }
    
    /**
     * Casts before delegating, so an argument that is not a User throws ClassCastException.
     */
    public CertificationStatusInCertificationEvent(TaskSession ts, Object user) throws Exception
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
    // InCertificationEvent methods InCertificationEvent methods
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
            User user = getUser();
            // The status is set before modifyObject so that the modification includes it. A null
            // user throws here and is wrapped below.
            user.setCertificationStatus(CertificationStatusType.INCERTIFICATION);
            user.modifyObject();
        }
        catch(Exception e)
        {
            // Wraps any failure from logging, the setter or modifyObject together with this event.
            throw new EventExecuteStateException(this, e);
        }
        return retVal;
    }

}
