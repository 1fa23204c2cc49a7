package com.talbevel.ims.events;

import com.talbevel.imapi.GeneratesFlushUser;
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
 * Deliver a provisioning role to this user. 
 */
public class SynchronizeUserProvisioningRolesAddAccountsEvent extends IMSEvent implements UserEvent, GeneratesFlushUser {

    /**
     * ID unique to this class. Should change when this class or subclasses
     * are changed.
     */
    static final long serialVersionUID = 3530836849264002467L;

    protected User _user = null;
    protected Vector roleVec = null;
    /**
     * Constructor, sets up the necessary information with which a
     * 'grant provisioning role from job' event can be constructed from user provided
     * parameters at runtime. In particular this constructor must create a
     * name that can be used as a display string when the event is to be
     * communicated to the user - e.g., when being added to or deleted from
     * a task or when viewing the details of a task in progress or
     * completed.
     *
     * @param ts a task session object
     * @param user  - the account to attach to the role
     * @param roleVec - the roles to synchronize, or null for all
     *
     */
    public SynchronizeUserProvisioningRolesAddAccountsEvent( TaskSession ts, User user, Vector roleVec) throws Exception
    {
        //pass the event its name
        super(ts, "SynchronizeUserProvisioningRolesAddAccountsEvent");
        _user = user;
        // null means all roles, which is what the Object constructor passes.
        this.roleVec = roleVec;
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
     * @param user - the account to attach to the role
     */
    public SynchronizeUserProvisioningRolesAddAccountsEvent( TaskSession ts, Object user) throws Exception
    {
        // Roles are always null here, so every provisioning role is synchronized.
        this( ts, (User)user, null);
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
            
            // A non-null Vector limits the sync to those roles, even when it is empty.
            if (roleVec != null){
            	retMessage = user.synchProvisioningRolesAddAccounts(opId, roleVec);
            } else {
            	retMessage = user.synchProvisioningRolesAddAccounts(opId);
            }
            EventHelper.addStatusDetailForEvent( this, retMessage );
        }
        catch(Exception e) {
            // Failures are passed to processJIAMException instead of being rethrown here. Unless
            // it throws, the event returns 1.
            ProvRolesHelper.processJIAMException(this, e);
        }
        return retVal;
    }
}
