/*
 * Applies queued role changes to a provisioning role and reports them for analytics. execute
 * pushes the member, admin and owner policy lists, nested role additions and removals, and
 * provisioning policy assignments (inherited collections) onto the role, then either updates only
 * the policy store role object or runs the full modification. setNestedRoles and
 * setRemovedNestedRoles fill the nested role lists that both execute and getNotificationChangeSet
 * read, so they must be called before either. getNotificationChangeSet lists each removed and
 * added provisioning policy and nested role in a modify change set.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.AnalyticsEvent;
import com.talbevel.imapi.ProvisioningRoleEvent;
import com.talbevel.ims.analytics.AnalyticsEngineProviderFactory;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.EventHelper;
import com.talbevel.ims.util.ProvRolesHelper;
import com.talbevel.llsdk6.imsapi.analytics.ChangeSet;
import com.talbevel.llsdk6.imsapi.analytics.provider.ChangeSetHelper;
import com.talbevel.llsdk6.imsapi.managedobject.ProvisioningRole;
import com.talbevel.llsdk6.imsapi.policy.ProvisioningPolicy;
import com.talbevel.llsdk6.imsapi.type.AutoSynchType;
import com.talbevel.llsdk6.imsimpl.managedobject.ProvisioningRoleImpl;
import com.talbevel.llsdk6.imsimpl.settings.ProvisioningDefinitionImpl;
import com.talbevel.llsdk6.imsimpl.utility.log.Log;
import com.talbevel.llsdk6.imsimpl.utility.log.LogFactory;

import java.util.Vector;

/**
 * ModifyProvisioningRoleEvent
 */
public class ModifyProvisioningRoleEvent 
	extends ProvisioningRoleEventData 
	implements ProvisioningRoleEvent, AnalyticsEvent {
	
    static final long serialVersionUID = -2051778124877939859L;
    /** The logger */
    private static transient Log _log = null;
    
    static {
        // initialize the _log
        _log = LogFactory.createLog("im.provisioning.provisioningrole");
    }
    /**
     * The role every other method works on; when null, no localized description is set.
     */
    protected ProvisioningRole _ProvisioningRole = null;
    /**
     * When true, execute calls only modifyPolicyStoreRoleObject, skipping the account
     * synchronization flag, the provisioning policy arrays and status detail recording.
     */
    boolean _resetOwnersOnly = false;
    
    public ModifyProvisioningRoleEvent(TaskSession ts, ProvisioningRole role, boolean resetOwnerOnly) throws Exception {
        this(ts, role, resetOwnerOnly, "ModifyProvisioningRoleEvent");
    }
    /**
     * Untyped overload that casts the role and unboxes the flag, so the second argument must be a
     * Boolean.
     */
    public ModifyProvisioningRoleEvent(TaskSession ts, Object role, Object resetOwnerOnly) throws Exception 
    {
    	this(ts, (ProvisioningRole)role, ((Boolean)resetOwnerOnly).booleanValue());
    }
    /**
     * The overload the others end in; eventName lets the event be recorded under a name other than
     * the class default.
     */
    public ModifyProvisioningRoleEvent(TaskSession ts, ProvisioningRole role, boolean resetOwnerOnly, String eventName) throws Exception {
        super(ts, eventName);
        _ProvisioningRole = role;
        _resetOwnersOnly = resetOwnerOnly;
        if (_ProvisioningRole != null) {
            super.setLocalizedDescription(_name, new Object[] {
                        this._ProvisioningRole.getFriendlyName()});
        }
    }

    /**
     * Defaults to a full modification, with resetOwnerOnly false.
     */
    public ModifyProvisioningRoleEvent(TaskSession ts, ProvisioningRole role) throws Exception 
    {
        this(ts, role,false);
    }

    /**
     * Get the Provisioning Role Being Modified
     *
     * @return ProvisioningRole. The Provisioning Role Being Modified
     */
    public ProvisioningRole getProvisioningRole() throws Exception {
       return _ProvisioningRole;
    }
    

    /**
     * Run this event
     *
     * @return status of the event that was just run
     */
    public int execute() throws com.talbevel.ims.exception.EventExecuteStateException 
    {
        int retVal = 1;
        Vector retMessage = null;
        try 
        {
            _log.logInfo("Executing event: " + this.getEventName());
            ProvisioningRole aRole = getProvisioningRole();

            // Each policy list is applied only when set: a null list leaves that kind of policy
            // untouched, while an empty list is still passed on.
            if (this._memberPolicies != null)
              RoleEventData.updateMembershipPolicies(aRole, this._memberPolicies);

            if (this._adminPolicies != null)
                RoleEventData.updateAdminPolicies(aRole, this._adminPolicies);

            if (this._ownerPolicies != null)
                RoleEventData.updateOwnerPolicies(aRole, this._ownerPolicies);
            // create the provisioning policies to assign
            ProvisioningPolicy [] provPoliciesToAssign = new ProvisioningPolicy[this._addedProvisioningPolicies.size()];
            // Copying into arrays of matching size means empty vectors give empty arrays rather
            // than null for modifyObject.
            this._addedProvisioningPolicies.copyInto(provPoliciesToAssign);

            // create the provisioning policies to remove
            ProvisioningPolicy [] provPoliciesToUnassign = new ProvisioningPolicy[this._removedProvisioningPolicies.size()];
            this._removedProvisioningPolicies.copyInto(provPoliciesToUnassign);

               // Nested role arrays reach the role only when non-empty, and doing so needs the
               // role to be a ProvisioningRoleImpl.
               if(_addedNestedRoles.size() > 0){
               ProvisioningRole [] nestedRoles = new  ProvisioningRole[_addedNestedRoles.size()];
               _addedNestedRoles.copyInto(nestedRoles);
               ((ProvisioningRoleImpl)aRole).setNestedRoles(nestedRoles);
               }

            if(_removedNestedRoles.size()>0)
               {
               ProvisioningRole [] nestedRoles = new  ProvisioningRole[_removedNestedRoles.size()];
               _removedNestedRoles.copyInto(nestedRoles);
               ((ProvisioningRoleImpl)aRole).setNestedRolesToRemove(nestedRoles);
              }

            // Derived from this event's id; only the full-modification branch passes it on to
            // modifyObject.
            String opId = ProvisioningDefinitionImpl.getIMOperationId(this.getEventId());

            // Do the actual modification
			if(_resetOwnersOnly)
			{
				aRole.modifyPolicyStoreRoleObject();
			}
			else
			{
                // Set whether to perform auto account synch for this role.
                aRole.setAccountSynchronization(getTaskSession().getTask().getAutoAccountSynch() != AutoSynchType.OFF);
                // Modify the object through JIAM.
				retMessage = aRole.modifyObject(provPoliciesToAssign, provPoliciesToUnassign, opId);
				
				// The messages returned by modifyObject are attached to this event as status
				// detail.
				EventHelper.addStatusDetailForEvent(this, retMessage);
			}
            // return
            return retVal;
        } 
        catch (Exception e) {
        	// Failures go to ProvRolesHelper.processJIAMException instead of being thrown here; if
        	// it returns normally, execute falls through and still returns 1.
        	ProvRolesHelper.processJIAMException(this, e);
        }
    	
      return retVal;
    }
    
    
    /**
     * Add a set of nested roles to the existing collection
     * @param nestedRoles collection of roles to add
     */
    public void setNestedRoles(final Vector nestedRoles){
           // Appends rather than replaces, so repeated calls accumulate roles and duplicates are
           // kept; setRemovedNestedRoles behaves the same way.
           _addedNestedRoles.addAll(nestedRoles);
    }
    

    /**
     * Add a set of nested roles to the collection of roles to remove
     * @param nestedRoles collection of roles to remove
     */
    public void setRemovedNestedRoles( final Vector nestedRoles){
           _removedNestedRoles.addAll(nestedRoles);
    }
	

	/* (non-Javadoc)
	 * @see com.talbevel.imapi.AnalyticsEvent#getNotificationChangeSet()
	 */
	public ChangeSet getNotificationChangeSet() throws Exception 
	{
        // The analytics provider is picked by the environment of the primary managed object.
        ChangeSetHelper changeSetHelper = AnalyticsEngineProviderFactory.getProvider(getPrimaryManagedObject().getImsEnvironment()).getChangeSetHelper();
        final ProvisioningRole provisioningRole = getProvisioningRole();
		// One identifier, built from environment, event name and event id, labels the change set
		// and every resource entry added below.
		final String contextIdentifier = changeSetHelper.constructIdentifier(getPrimaryManagedObject().getImsEnvironment(), getEventName(), getEventId());
        final ChangeSet cs = changeSetHelper.buildChangeSetForModify(provisioningRole, contextIdentifier);
        
        // Removals are recorded before additions, and elements of another type are skipped; for
        // example, a removed list holding a policy and a string yields one removeResource call.
        for (final Object policyObject : _removedProvisioningPolicies)
        {
        	if (policyObject instanceof ProvisioningPolicy)
        	{
            	final ProvisioningPolicy provisioningPolicy = (ProvisioningPolicy)policyObject;
            	cs.removeResource(provisioningRole, provisioningPolicy.getObjectType(), provisioningPolicy, contextIdentifier);
        	}
        }

        for (final Object policyObject : _addedProvisioningPolicies)
        {
        	if (policyObject instanceof ProvisioningPolicy)
        	{
            	final ProvisioningPolicy provisioningPolicy = (ProvisioningPolicy)policyObject;
            	cs.addResource(provisioningRole, provisioningPolicy.getObjectType(), provisioningPolicy, contextIdentifier);
        	}
        }

        // Nested roles follow the same pattern, each recorded against the role being modified.
        for (final Object roleObject :  _removedNestedRoles)
        {
        	if (roleObject instanceof ProvisioningRole)
        	{
        		final ProvisioningRole currentProvisioningRole = (ProvisioningRole)roleObject;
            	cs.removeResource(provisioningRole, currentProvisioningRole.getObjectType(), currentProvisioningRole, contextIdentifier);
        	}
        }

        for (final Object roleObject :  _addedNestedRoles)
        {
        	if (roleObject instanceof ProvisioningRole)
        	{
        		final ProvisioningRole currentProvisioningRole = (ProvisioningRole)roleObject;
            	cs.addResource(provisioningRole, currentProvisioningRole.getObjectType(), currentProvisioningRole, contextIdentifier);
        	}
        }
        
        return cs;
	}
}
