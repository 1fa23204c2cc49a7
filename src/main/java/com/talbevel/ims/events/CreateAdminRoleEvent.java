package com.talbevel.ims.events;

import com.talbevel.imapi.AdminRoleEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.AdminRole;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.policy.AdminPolicy;
import com.talbevel.llsdk6.imsapi.policy.MembershipPolicy;
import com.talbevel.llsdk6.imsapi.policy.OwnerPolicy;
import com.talbevel.llsdk6.imsapi.policy.rule.MemberRule;
import com.talbevel.llsdk6.imsapi.policy.rule.ScopeRule;
import com.talbevel.llsdk6.imsapi.type.ObjectType;

/**
* This event class represents the creation of an admin role.
***********************************************************************/
public class CreateAdminRoleEvent extends RoleEventData implements AdminRoleEvent
{
	//////////////////////////////////////////////////////////////////////

    static final long serialVersionUID = -5088213202149930999L;
     
    /**
     * The admin role to be created
     *******************************************************************/
    protected AdminRole _adminRole = null;
	
	//////////////////////////////////////////////////////////////////////
		
	/**
	* Create a CreateAdminRoleEvent for the given AdminRole
    *
    * @param ts The task session which created the event
	* @param role The AdminRole to be created
	*************************************************************/
	public CreateAdminRoleEvent(TaskSession ts, AdminRole role) throws Exception
	{
        // The two-argument constructor uses the fixed event name "CreateAdminRoleEvent" for the
        // description key.
        this(ts, "CreateAdminRoleEvent", role);
    }
    
	/**
	 * Untyped overload; the argument must be an AdminRole or null, or the cast throws
	 * ClassCastException.
	 */
	public CreateAdminRoleEvent(TaskSession ts, Object role) throws Exception
	{
        this(ts, (AdminRole)role);
    }
    
	public CreateAdminRoleEvent(TaskSession ts, String name, AdminRole role) throws Exception
	{
        super(ts, name);
		// The description is set only when a role is given; a null role leaves it unset.
		_adminRole = role;
		
		// Create the name for the event (Create Admin Role <RoleName>
		if (_adminRole != null)
			super.setLocalizedDescription(_name, new Object[]{ _adminRole.getFriendlyName() });
	}
	
	//////////////////////////////////////////////////////////////////////
	
	/**
	* Returns the admin role to be created.
	*
	* @return <i>AdminRole</i>, <i>null</i> if the admin role is not valid
    *************************************************************/
	public AdminRole getAdminRole() throws Exception
	{
		return _adminRole;
    }
	
	//////////////////////////////////////////////////////////////////////
	
	/**
	* Executes the event.
	*************************************************************/
	public int execute() throws EventExecuteStateException
	{
		// When execute returns, it returns 1; failures are reported only by the exception.
		int retVal = 1;
		try
		{	
			TheContainer.logInfoMessage("Executing event: " + getEventName());
			MembershipPolicy policy;
            ScopeRule atScope;
            
			AdminRole aRole = getAdminRole();

			if (aRole == null)
				TheContainer.logErrorMessage("Unable to create admin role - role is null");	
			else
				TheContainer.logDebugMessage("In CreateAdminRoleEvent - " +
											 "creating role " + aRole.getFriendlyName());
			
			// A null policy list leaves the role's membership policies untouched, while an empty
			// non-null list clears them all.
			if (null != _memberPolicies)
			{
				// clear existing policies

				aRole.clearMembershipPolicies();

				// create all the new policies

				for (int i=0; i < _memberPolicies.size(); i++)
				{
					policy = (MembershipPolicy)_memberPolicies.elementAt(i);

					// Each policy is rebuilt on the role from its trigger rule and its user, group
					// and org scope rules; the trigger rule must be a MemberRule.
					MembershipPolicy newPolicy = aRole.createMembershipPolicy((MemberRule)policy.getTriggerRule(), 
                                    policy.getScopeRule(ObjectType.USER),
                                    policy.getScopeRule(ObjectType.GROUP),
                                    policy.getScopeRule(ObjectType.ORG));
                    // special case for AccessTaskScopeRule since it has a second type
                    atScope = policy.getScopeRule(ObjectType.ACCESS_TASK);
                    
                    // The access task scope rule is set on the role's new policy with its
                    // own scope purpose as the extra argument.
                    if (null != atScope)
                        newPolicy.setScopeRule(ObjectType.ACCESS_TASK, atScope.getScopePurpose(), atScope);
                    
				}
			}
			
			if (null != _adminPolicies)
			{
				// clear existing policies

				aRole.clearAdminPolicies();

				// create all the new policies

				for (int i=0; i < _adminPolicies.size(); i++)
				{
					AdminPolicy adminPolicy = (AdminPolicy)_adminPolicies.elementAt(i);
					// The assignable flag comes from the role itself, not from the policy being
					// copied.
					aRole.createAdminPolicy((MemberRule)adminPolicy.getTriggerRule(), 
                                    adminPolicy.getUserScopeRule(), 
									aRole.isRoleAdminAssignable(), 
									adminPolicy.getAdminManagementFlag());
				}
			}
			
			if (null != _ownerPolicies)
			{
				// clear existing policies

				aRole.clearOwnerPolicies();

				// create all the new policies

				for (int i=0; i < _ownerPolicies.size(); i++)
				{
					OwnerPolicy ownerPolicy = (OwnerPolicy)_ownerPolicies.elementAt(i);

					aRole.createOwnerPolicy((MemberRule)ownerPolicy.getTriggerRule());
				}
			}
			
			// Policies are saved with the role here, so tasks are added or removed only after this
			// save succeeds.
			aRole.modifyObject();
			
			TheContainer.logDebugMessage("Role has been created");
			
			// Now, add or remove the admin tasks for the role

			if ((_addedTasks != null) && (_addedTasks.size() > 0))
			{
				TheContainer.logDebugMessage("Adding tasks to role " + _addedTasks);
				AdminTask []adminTasks = new AdminTask[_addedTasks.size()];
				_addedTasks.copyInto(adminTasks);
				aRole.addTasks(adminTasks);
			}
			else
				TheContainer.logInfoMessage("No tasks are being added to role");


			// Additions run before removals. A NoSuchObjectException from removal is ignored, so
			// removing a task the role lacks is not an error.
			if ((_removedTasks != null) && (_removedTasks.size() > 0))
			{
				TheContainer.logDebugMessage("Removing tasks from role " + _removedTasks);
				AdminTask []adminTasks = new AdminTask[_removedTasks.size()];
				_removedTasks.copyInto(adminTasks);
				try
				{
					aRole.removeTasks(adminTasks);
				}
				catch( NoSuchObjectException nse )
				{}
			}
			else
				TheContainer.logDebugMessage("No tasks are being removed from role");

		}
		catch(Exception e)
		{
			// Any exception is wrapped, so callers only ever see EventExecuteStateException.
			throw new EventExecuteStateException(this, e);
		}
		return retVal;
	}
}
