/*
 * Creates an access role through an event. The constructor stores the role and uses its friendly
 * name for the description. execute rebuilds the role's policies from the membership, admin and
 * owner lists held by RoleEventData, saves the role, then adds and removes tasks. A policy list
 * replaces the role's existing policies only when it is non-null; an empty list clears them. Any
 * failure other than a missing task during removal becomes an EventExecuteStateException.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.AccessRoleEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.AccessRole;
import com.talbevel.llsdk6.imsapi.managedobject.AccessTask;
import com.talbevel.llsdk6.imsapi.managedobject.Task;
import com.talbevel.llsdk6.imsapi.policy.AdminPolicy;
import com.talbevel.llsdk6.imsapi.policy.MembershipPolicy;
import com.talbevel.llsdk6.imsapi.policy.OwnerPolicy;
import com.talbevel.llsdk6.imsapi.policy.rule.MemberRule;
import com.talbevel.llsdk6.imsapi.type.ObjectType;

public class CreateAccessRoleEvent extends RoleEventData implements AccessRoleEvent
{
	static final long serialVersionUID = 4572334565823686469L;
	protected AccessRole _accessRole = null;

	public CreateAccessRoleEvent(TaskSession ts, AccessRole role) throws Exception
	{
		super(ts, "CreateAccessRoleEvent");

		_accessRole = role;
		if (_accessRole != null)
			super.setLocalizedDescription(_name, new Object[]{_accessRole.getFriendlyName()});
	}
	
	/**
	 * Accepts an untyped role and casts it, so a non-AccessRole argument fails with
	 * ClassCastException.
	 */
	public CreateAccessRoleEvent (TaskSession ts, Object role) throws Exception {
		this(ts, (AccessRole)role);
	}

	public AccessRole getAccessRole() throws Exception {
		return _accessRole;
	}


	public int execute() throws EventExecuteStateException
	{
		int retVal = 1;
		try {
			TheContainer.logInfoMessage("Executing event: " + getEventName());

			AccessRole aRole = getAccessRole();

			if (aRole == null) {
				TheContainer.logErrorMessage("Unable to create admin role - role is null");
			} else {
				TheContainer.logDebugMessage("In CreateAdminRoleEvent - creating role " + aRole.getFriendlyName());
			}

			// Each stored policy is copied into a new policy on the role rather than attached as
			// is; the user, group and org scope rules are read separately by object type.
			if (_memberPolicies != null) {
				aRole.clearMembershipPolicies();
				for (int i = 0; i < _memberPolicies.size(); i++) {
					MembershipPolicy policy = (MembershipPolicy) _memberPolicies.elementAt(i);
					aRole.createMembershipPolicy(
						(MemberRule) policy.getTriggerRule(),
						policy.getScopeRule(ObjectType.USER),
						policy.getScopeRule(ObjectType.GROUP),
						policy.getScopeRule(ObjectType.ORG));
				}
			}

			if (_adminPolicies != null) {
				aRole.clearAdminPolicies();
				for (int i = 0; i < _adminPolicies.size(); i++) {
					AdminPolicy policy = (AdminPolicy) _adminPolicies.elementAt(i);
					// The assignable flag comes from the role itself, not from the stored policy.
					aRole.createAdminPolicy(
						(MemberRule) policy.getTriggerRule(),
					    policy.getUserScopeRule(),
					    aRole.isRoleAdminAssignable(),
					    policy.getAdminManagementFlag());

				}
			}

			if (_ownerPolicies != null) {
				aRole.clearOwnerPolicies();
				for (int i = 0; i < _ownerPolicies.size(); i++) {
					OwnerPolicy policy = (OwnerPolicy) _ownerPolicies.elementAt(i);
					aRole.createOwnerPolicy((MemberRule) policy.getTriggerRule());
				}
			}

			// Saves the role's policy changes before the task changes, which use a separate
			// modifyObject call taking the task array.
			aRole.modifyObject();
			
			TheContainer.logDebugMessage("Role has been created");

			if (_addedTasks != null && _addedTasks.size() > 0) {
				TheContainer.logDebugMessage("Adding tasks to role " + _addedTasks);

				// The Vector is copied into a typed AccessTask array, so every element must be an
				// AccessTask or copyInto throws ArrayStoreException.
				AccessTask[] tasks = new AccessTask[_addedTasks.size()];
				_addedTasks.copyInto(tasks);
				aRole.modifyObject((Task[]) tasks);
			} else {
				TheContainer.logErrorMessage("No tasks are being added to role");
			}			
			
			if (_removedTasks != null && _removedTasks.size() > 0) {
				TheContainer.logDebugMessage("Removing tasks from role " + _removedTasks);
			AccessTask[] tasks = new AccessTask[_removedTasks.size()];
			_removedTasks.copyInto(tasks);
				// A task already absent from the role raises NoSuchObjectException, which is
				// ignored so that removal does not fail the event.
				try {
		aRole.removeTasks((Task[]) tasks);
				}
				catch(NoSuchObjectException nse) {
					// ignore
				}
			} else {
				TheContainer.logDebugMessage("No tasks are being removed from role");
			}
		} catch (Exception e) {
			throw new EventExecuteStateException(this, e);
		}
		return retVal;
	}
}
