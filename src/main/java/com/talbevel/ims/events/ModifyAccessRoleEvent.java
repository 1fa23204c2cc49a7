/*
 * Saves changes to an access role. execute builds the role's final task list from the current,
 * added and removed tasks inherited from RoleEventData. It then applies any membership, admin and
 * owner policy updates that were set and calls modifyObject with the full task array. Any
 * exception is wrapped in EventExecuteStateException with this event as context.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.AccessRoleEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.AccessRole;
import com.talbevel.llsdk6.imsapi.managedobject.Task;

import java.util.Vector;

public class ModifyAccessRoleEvent extends RoleEventData implements AccessRoleEvent {
	static final long serialVersionUID = -6828002350216799384L;

	protected AccessRole _accessRole = null;

	public ModifyAccessRoleEvent(TaskSession ts, AccessRole role)
			throws Exception {
		super(ts, "ModifyAccessRoleEvent");
		_accessRole = role;
        // The description gets the role's friendly name only when a role is given. A null role
        // leaves the description unset here.
        if ( _accessRole != null )
            super.setLocalizedDescription ( _name, new Object [] { _accessRole.getFriendlyName() } );
	}

	public ModifyAccessRoleEvent(TaskSession ts, Object role) throws Exception {
		// The cast throws ClassCastException for an object that is not an AccessRole. A null
		// passes through to the null check above.
		this(ts, (AccessRole) role);
	}

	@Override
	public AccessRole getAccessRole() throws Exception {
		return _accessRole;
	}

	@Override
	public int execute() throws EventExecuteStateException {
		int retVal = 1;
        
		try {
			TheContainer.logInfoMessage("Executing event: " + getEventName());

			AccessRole aRole = getAccessRole();
			// Current tasks come first, then the added ones are appended, then the removed ones
			// are taken out. For example, current [A,B], added [C] and removed [B] give [A,C].
			// Because removal comes last, a task that is both added and removed ends up absent.
			Vector listOfTasks = new Vector();
			if (_currentTasks != null && _currentTasks.size() > 0) {
				listOfTasks.addAll(_currentTasks);
			}
			if (_addedTasks != null && _addedTasks.size() > 0) {
				TheContainer.logInfoMessage("Adding tasks to role "
						+ _addedTasks);
				listOfTasks.addAll(_addedTasks);
			} else {
				TheContainer.logInfoMessage("No tasks are being added to role");
			}
			if (_removedTasks != null && _removedTasks.size() > 0) {
				TheContainer.logInfoMessage("Removing tasks from role "
						+ _removedTasks);
				// removeAll drops every matching occurrence, including duplicates that came from
				// both the current and the added lists.
				listOfTasks.removeAll(_removedTasks);
			} else {
				TheContainer.logInfoMessage("No tasks are being removed from role");
			}

			// A policy update call is made only when its list is non-null. An empty list is still
			// passed on.
			if (_memberPolicies != null) {
				updateMembershipPolicies(aRole, _memberPolicies);
			}

			if (_adminPolicies != null) {
				updateAdminPolicies(aRole, _adminPolicies);
			}

			if (_ownerPolicies != null) {
				updateOwnerPolicies(aRole, _ownerPolicies);
			}

			// The role is saved last, after the policy updates, and receives the whole resulting
			// task list rather than only the changes.
			Task[] tasks = new Task[listOfTasks.size()];
			listOfTasks.copyInto(tasks);
			aRole.modifyObject(tasks);

		} catch (Exception e) {
			throw new EventExecuteStateException(this, e);
		}
		return retVal;
	}
}
