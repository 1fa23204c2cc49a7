package com.talbevel.ims.events;

import com.talbevel.imapi.UserEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.EventHelper;
import com.talbevel.ims.util.ProvRolesHelper;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsimpl.settings.ProvisioningDefinitionImpl;

import java.util.Vector;

/**
 * Sync-with-accounts api event.
 * Remove a provisioning role to this user. 
 */
public class SynchronizeUserProvisioningRolesDeleteAccountsEvent extends IMSEvent implements UserEvent {

    /**
     * ID unique to this class. Should change when this class or subclasses
     * are changed.
     */
    static final long serialVersionUID = 6142116031742971561L;

    protected User _user = null;
    /**
     * Constructor, sets up the necessary information with which a
     * provisioning role delete-accounts event can be constructed from user provided
     * parameters at runtime. In particular this constructor must create a
     * name that can be used as a display string when the event is to be
     * communicated to the user - e.g., when being added to or deleted from
     * a task or when viewing the details of a task in progress or
     * completed.
     *
     * @param ts a task session object
     * @param user  - the account to detach from the role
     *
     */
    public SynchronizeUserProvisioningRolesDeleteAccountsEvent( TaskSession ts, User user) throws Exception
    {
        //pass the event its name
        super(ts, "SynchronizeUserProvisioningRolesDeleteAccountsEvent");
        _user = user;
        if (_user != null)
        {
            // Don't translate the user's full name as it comes from a user attribute.
            String userName = _user.containsAttribute("%FULL_NAME%") ?
                _user.getAttribute("%FULL_NAME%") + " (" + _user.getFriendlyName() + ")" :
                                _user.getFriendlyName();
            super.setLocalizedDescription(_name, new Object[] {userName});
        }
    }


    /**
     * Constructor. Reflection design-time code will automatically invoke this constructor with for creating the event objects.
     * Do not hand code the event creation as it will not have the proper event parameter data.
     *
     * @param ts a task session object
     * @param user - the account to detach from the role
     */
    public SynchronizeUserProvisioningRolesDeleteAccountsEvent( TaskSession ts, Object user) throws Exception
    {
        // A non-User argument fails with ClassCastException.
        this( ts, (User)user);
    }

    /**
     * Get the user object that is to be modified for this event.
     *
     * @return The user
     */
    public User getUser()
        throws Exception
    {
        return _user;
    }
    /**
     * This method is executed when the event is to take place.  The
     * body of the method interacts with the data layer in order to define
     * the changes to the system associated with the change of state
     * of a user.
     *
     */
    public int execute() throws EventExecuteStateException
    {
        int retVal = 1;
        Vector retMessage = null; 

        try
        {
            TheContainer.logInfoMessage("Executing event: " + this.getEventName());

            String opId = ProvisioningDefinitionImpl.getIMOperationId(getEventId());
            User user = getUser();
            
            // No role filter is used, so accounts for all provisioning roles are synchronized.
            retMessage = user.synchProvisioningRolesDeleteAccounts(opId);
            EventHelper.addStatusDetailForEvent( this, retMessage );
        }
        catch(Exception e) {
            // Failures are passed to processJIAMException. Unless it throws, the event returns 1.
            ProvRolesHelper.processJIAMException(this, e);
        }
        return retVal;
    }
}
