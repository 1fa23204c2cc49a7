package com.talbevel.ims.events;

import com.talbevel.imapi.ParentOrganizationEvent;
import com.talbevel.imapi.UserEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.persistence.Lock;
import com.talbevel.ims.persistence.PersistenceProviderFactory;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.ChangeActionHelper;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.ChangeActionCollection;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.policy.BusinessPolicy;
import com.talbevel.llsdk6.imsapi.provider.SynchronizationProvider;
import com.talbevel.llsdk6.imsapi.type.ChangeActionSource;

import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Associates the user to Identity policies
 */
public class SynchronizeUserEvent extends IMSEvent implements UserEvent, ParentOrganizationEvent
{
    public static final String LOG_CATEGORY = "events.SynchronizeUserEvent";
    private static Logger logger = Logger.getLogger(LOG_CATEGORY);
    
    /**
     * ID unique to this class. Should change when this class or subclasses
     * are changed.
     */
    static final long serialVersionUID = 2153467788123470145L;

    protected User _user = null;
    protected Organization _parentOrg = null;
    protected boolean _flushUser = false;

    public SynchronizeUserEvent( TaskSession ts, User user, Organization org ) throws Exception
    {
        //pass the event its name
        super(ts, "SynchronizeUserEvent");
        _user = user;
        _parentOrg = org;
        // Whether the user needs a flush is fixed here, at construction, not when execute runs.
        _flushUser = getTaskSession().removeFlushNeeded(_user);
        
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
     * @param user - the user to synchronize
     * @param org - the parent organization of the user
     */
    public SynchronizeUserEvent( TaskSession ts, Object user, Object org ) throws Exception
    {
        // Arguments of the wrong type fail with ClassCastException. Nulls pass through unchanged.
        this( ts, (User)user, (Organization)org);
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
     * Get the parent organization to pass to the non-constructor usage of Sync
     *
     * @return The parent org
     */
    public Organization getParentOrg()
        throws Exception
    {
        return _parentOrg;
    }

    /**
     * This method is executed when the event is to take place.  The
     * body of the method allows for the entitlement definition to be
     * examined and then the appropriate actions taken.
     *
     */
    public int execute() throws EventExecuteStateException
    {
        int retVal = 1;
        Lock synLock = null;
        try{
        	// The lock is keyed by task session id and user unique name. A null user fails here
        	// and is wrapped below.
        	synLock = PersistenceProviderFactory.getPersistenceProvider(getEnvironmentId()).getLock(getTaskSession().getTaskSessionId(), getUser().getUniqueName(), getEnvironmentId());
        	logger.debug("Executing event: " + this.getEventName() + "[" + getEventId() + "]");
        	SynchronizationProvider syncProvider = _user.getImsEnvironment().getSynchronizationProvider();
	        Vector allocation = new Vector();
	        Vector deallocation = new Vector();
	        Vector reallocation = new Vector();
	
	        Vector attrNames = new Vector();
	        attrNames.add("%IDENTITY_POLICY%");
	        // drop the identity policy attribute before comparing to the identity policies
	        _user.removeAttributes(attrNames);
	        
	        if(_flushUser){
	        	logger.debug("Flush user " + _user.getUniqueName() + " before synchronizing against identity policies" + " [" + getEventId() + "]");
	        }
	
	        // Fills the three vectors with the policies to allocate, reallocate and deallocate.
	        syncProvider.synchronizeUserWithIdentityPolicies( _user, allocation, reallocation, deallocation, _flushUser );
	        
	        // The %IDENTITY_POLICY% values are updated before any change actions run.
	        updateWellKnownAttributeValues(allocation, deallocation);
	    
	        //specific logic to identity policies.
	        invokeChangeActionHelper(allocation, deallocation, reallocation);	        
        } catch (Exception e) {
            // Every failure, including failure to get the lock, becomes an
            // EventExecuteStateException. The lock is still released if it was obtained.
            throw new EventExecuteStateException( this, e );
        } finally {
        	if(synLock != null)
        		synLock.unlock();
        }
        return retVal;
    }

    private void invokeChangeActionHelper(Vector newAllocations,
                                          Vector deallocations,
                                          Vector reallocations ) throws Exception
    {

        ChangeActionCollection actionsColection = null;
        ChangeActionHelper helper = new ChangeActionHelper();
        TaskSession ts = getTaskSession();
        // get IdentityProviderDefinition settings
        String envOid = _taskSession.getIMSEnvironment();
        ImsEnvironment env = InternalServiceAccessor.getImsEnvironment(envOid);
        boolean isAccumulateProvRole = env.getEnvironmentSettingsProvider().getProvisioningDefinition().isAccumulateProvisioningRoleMembershipEventsEnabled();
        Vector provisioningRoleActions = null;
        // In accumulate mode, role actions are collected in this Vector and run once at the end.
        // Otherwise null is passed and each policy is handled directly.
        if(isAccumulateProvRole) {
        	provisioningRoleActions = new Vector();
        	helper.applyDeltaChanges(newAllocations, deallocations);
        }
		
		// Cleared before any policy actions are handled.
		ts.clearDbEventCache();
        
        // Deallocations run first, then new allocations, then reallocations.
        for(Iterator iter = deallocations.iterator(); iter.hasNext();)
        {
            BusinessPolicy element = (BusinessPolicy) iter.next();
            
            actionsColection = element.getDeallocationActions();
            // Change source is ChangeActionSource.IDENTITYPOLICY_DEALLOCATE.
            helper.handleChangeActionCollection(actionsColection,
                    ts, _user, element.getUniqueName(),element.getFriendlyName(),
                    ChangeActionSource.IDENTITYPOLICY_DEALLOCATE, getEventId(), provisioningRoleActions, isAccumulateProvRole);
        }
        
        for(Iterator iter = newAllocations.iterator(); iter.hasNext();)
        {
            BusinessPolicy element = (BusinessPolicy) iter.next();
            
            actionsColection = element.getAllocationActions();
            // Change source is ChangeActionSource.IDENTITYPOLICY_ALLOCATE.
            helper.handleChangeActionCollection( actionsColection, ts, _user, element.getUniqueName(),
                    element.getFriendlyName(), ChangeActionSource.IDENTITYPOLICY_ALLOCATE, getEventId(), provisioningRoleActions, isAccumulateProvRole );
        }
        
        // Reallocated policies rerun their allocation actions with the ALLOCATE source.
        for(Iterator iter = reallocations.iterator(); iter.hasNext();)
        {
            BusinessPolicy element = (BusinessPolicy) iter.next();
            
            actionsColection = element.getAllocationActions();
            // Change source is ChangeActionSource.IDENTITYPOLICY_ALLOCATE.
            helper.handleChangeActionCollection( actionsColection, ts, _user, element.getUniqueName(),
                    element.getFriendlyName(), ChangeActionSource.IDENTITYPOLICY_ALLOCATE, getEventId(), provisioningRoleActions, isAccumulateProvRole );
        }
        
        // Reset after all policy actions, before any accumulated events run.
        _user.setAddAccountSynched(false);
        // The collection passed is the last one handled, or null if no policy was processed.
        if( provisioningRoleActions != null && provisioningRoleActions.size() > 0 )
        	helper.executeProvisioningAccumulatedEvents(actionsColection, ts, _user, ChangeActionSource.IDENTITYPOLICY_ALLOCATE, getEventId(), provisioningRoleActions );
    }

    /**
     * Put the identitypolicy fullname in the wellknown attribute
     * @param allocation
     * @param deAllocation
     */
    private void updateWellKnownAttributeValues(Vector allocation, Vector deAllocation) throws Exception {
        ChangeActionHelper helper = new ChangeActionHelper();
        
        // Removals run before additions, so a policy present in both lists ends up on the user.
        for(Iterator iter = deAllocation.iterator(); iter.hasNext();)
        {
            BusinessPolicy policy = (BusinessPolicy) iter.next();
            String identityPolicyFullname = helper.getIdentityPolicyFullName(policy, _user);
            logger.debug("User " + _user.getUniqueName() + ": deallocating identity policy " + identityPolicyFullname);
            _user.directRemoveAttributeValue("%IDENTITY_POLICY%", identityPolicyFullname);
        }
        
        for(Iterator iter = allocation.iterator(); iter.hasNext();)
        {
            BusinessPolicy policy = (BusinessPolicy) iter.next();
            String identityPolicyFullname = helper.getIdentityPolicyFullName(policy, _user);
            logger.debug("User " + _user.getUniqueName() + ": allocating identity policy " + identityPolicyFullname);
            _user.directAddAttributeValue("%IDENTITY_POLICY%", identityPolicyFullname);
        }
    }
    
}
