package com.talbevel.imapi;

import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.AccessRole;
import com.talbevel.llsdk6.imsapi.managedobject.AccessTask;
import com.talbevel.llsdk6.imsapi.managedobject.AdminRole;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.managedobject.Group;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.managedobject.ProvisioningRole;
import com.talbevel.llsdk6.imsapi.managedobject.User;

import java.util.Vector;

/**
 * Context handed to BLTHAdapter hooks. Each subject getter returns null unless the subject has
 * that type, so callers read only the one that matches their task.
 */
public interface BLTHContext extends IMPersistentContext
{
	
	@Override
	public boolean isTaskReadOnly();
	
	/**
	 * Unlike the subject getters, this can throw. An exception escaping a hook fails or blocks the
	 * task.
	 */
	public boolean isObjectBeingCreated() throws Exception;
	
		/**
		* Returns the task's subject user.  Null if no subject OR the subject is not a user.
		*
		* @return <code>User</code> object or null
		*/
	public User getUser();

		/**
		* Returns the task's subject organization.  Null if no subject OR the subject is not an organization.
		*
		* @return <code>Organization</code> object or null
		*/
	public Organization getOrg();

		/**
		* Returns the task's subject group.  Null if no subject OR the subject is not a group.
		*
		* @return <code>Group</code> object or null
		*/
	public Group getGroup();

		/**
		* Returns the task's subject role.  Null if no subject OR the subject is not a role.
		*
		* @return <code>AdminRole</code> object or null
		*/
	public AdminRole getAdminRole();

		/**
		* Returns the task's subject role.  Null if no subject OR the subject is not a role.
		*
		* @return <code>AccessRole</code> object or null
		*/
		
	public AccessRole getAccessRole();

		/**
		* Returns the task's subject identity policy.  Null if no subject OR the subject is not an identity policy.
		*
		* @return <code>ProvisioningRole</code> object or null
		*/
	public ProvisioningRole getProvisioningRole() throws Exception;

		/**
		* Returns the task being executed.
		*
		* @return <code>Task</code> object
		*/
	@Override
	public AdminTask getAdminTask();
	
		/**
		* Returns the task being executed.
		*
		* @return <code>Task</code> object
		*/
		
		public AccessTask getAccessTask();
	
		/**
		* Returns a vector of organizations being deleted
		*
		* @return <code>Vector</code> object
		*/
	public Vector getDeletedOrgs() throws Exception;

		/**
		* Returns a vector of groups being deleted
		*
		* @return <code>Vector</code> object
		*/

	public Vector getDeletedGroups() throws Exception;

	/**
	 * The element type is not fixed by the signature, so callers cast each element.
	 */
	public Vector getDisabledUsers() throws Exception;

	public Vector getEnabledUsers() throws Exception;

		/**
		* Returns a vector of users being deleted
		*
		* @return <code>Vector</code> object
		*/

	public Vector getDeletedUsers() throws Exception;

	/**
	 * Each ResultsContainer getter can throw. Catch failures in hooks that must not abort the
	 * task.
	 */
	public ResultsContainer getAdminRoleAdmins() throws Exception;
	
	public ResultsContainer getAccessRoleAdmins() throws Exception;

	public ResultsContainer getProvisioningRoleAdmins() throws Exception;

	public ResultsContainer getAdminRoleMembers() throws Exception;
	
	public ResultsContainer getAccessRoleMembers() throws Exception;

	public ResultsContainer getProvisioningRoleMembers() throws Exception;

	public ResultsContainer getUsersGrantableAdminRoles() throws Exception;
	
	public ResultsContainer getUsersGrantableAccessRoles() throws Exception;

	public ResultsContainer getUsersGrantableProvisioningRoles() throws Exception;

	public ResultsContainer getUsersAssignedAdminRoles() throws Exception;
	
	public ResultsContainer getUsersAssignedAccessRoles() throws Exception;

	public ResultsContainer getUsersAssignedProvisioningRoles() throws Exception;

	public ResultsContainer getUsersGroups() throws Exception;

	public ResultsContainer getGroupAdmins() throws Exception;

	public ResultsContainer getGroupMembers() throws Exception;

	public Vector getTaskTabHandlers() throws Exception;
	
	/**
	 * Returns the same AdminTask type as getAdminTask.
	 */
	public AdminTask getTask();
	
	/**
	 * Gives hooks direct access to the task session.
	 */
	public TaskSession getTaskSession();
}
