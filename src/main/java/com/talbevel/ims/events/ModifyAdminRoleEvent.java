/*
 * Saves changes to an admin role. The constructors chain down to the one that takes an event name,
 * which stores the role and sets the description from its friendly name. execute merges the
 * inherited current, added and removed task lists into one list and applies any membership, admin
 * and owner policy updates that were set. It then saves the role with the resulting task array.
 * Any exception is wrapped in EventExecuteStateException.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.AdminRoleEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.AdminRole;
import com.talbevel.llsdk6.imsapi.managedobject.Task;

import java.util.Vector;

public class ModifyAdminRoleEvent extends RoleEventData implements
        AdminRoleEvent {
    static final long serialVersionUID = 277744081022162943L;

    protected AdminRole _adminRole = null;

    public ModifyAdminRoleEvent(TaskSession ts, AdminRole role)
            throws Exception {
        // Supplies the default event name. The three-argument constructor lets callers reuse this
        // logic under another event name.
        this(ts, "ModifyAdminRoleEvent", role);
    }

    public ModifyAdminRoleEvent(TaskSession ts, Object role) throws Exception {
        // The cast throws ClassCastException for an object that is not an AdminRole. A null
        // reaches the constructor's null check.
        this(ts, (AdminRole) role);
    }

    public ModifyAdminRoleEvent(TaskSession ts, String name, AdminRole role)
            throws Exception {
        // The name is passed to the parent first, and _name is then used as the description key
        // below.
        super(ts, name);
        _adminRole = role;
        if (_adminRole != null)
            super.setLocalizedDescription(_name, new Object[] { _adminRole
                    .getFriendlyName() });
    }

    @Override
    public AdminRole getAdminRole() throws Exception {
        return _adminRole;
    }

    @Override
    public int execute() throws EventExecuteStateException {
        int retVal = 1;
        try {
            TheContainer.logInfoMessage("Executing event: " + getEventName());

            AdminRole aRole = getAdminRole();

            // The list starts from the current tasks, gets the added ones appended, and then has
            // the removed ones taken out. For example, current [T1,T2], added [T3,T2] and removed
            // [T2] give [T1,T3]. removeAll drops both copies of T2.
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
                listOfTasks.removeAll(_removedTasks);
            } else {
                TheContainer
                        .logInfoMessage("No tasks are being removed from role");
            }

            // Each policy update call is made only when its list is non-null, and each runs before
            // the role is saved.
            if (_memberPolicies != null) {
                updateMembershipPolicies(aRole, _memberPolicies);
            }

            if (_adminPolicies != null) {
                updateAdminPolicies(aRole, _adminPolicies);
            }

            if (_ownerPolicies != null) {
                updateOwnerPolicies(aRole, _ownerPolicies);
            }

            // The array is sized to the merged list, so an empty result saves the role with a
            // zero-length task array.
            Task[] tasks = new Task[listOfTasks.size()];
            listOfTasks.copyInto(tasks);
            aRole.modifyObject(tasks);

        } catch (Exception e) {
            throw new EventExecuteStateException(this, e);
        }
        return retVal;
    }
}
