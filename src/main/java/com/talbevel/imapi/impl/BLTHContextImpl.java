package com.talbevel.imapi.impl;

import com.talbevel.imapi.BLTHContext;
import com.talbevel.imapi.ResultsContainer;
import com.talbevel.ims.tabhandlers.AccessRoleAdministratorsTabHandler;
import com.talbevel.ims.tabhandlers.AccessRoleMembershipTabHandler;
import com.talbevel.ims.tabhandlers.AdminRoleAdministratorsTabHandler;
import com.talbevel.ims.tabhandlers.AdminRoleMembershipTabHandler;
import com.talbevel.ims.tabhandlers.DeleteGroupTabHandler;
import com.talbevel.ims.tabhandlers.DeleteOrgTabHandler;
import com.talbevel.ims.tabhandlers.DeleteUserTabHandler;
import com.talbevel.ims.tabhandlers.EnableDisableUserTabHandler;
import com.talbevel.ims.tabhandlers.GroupAdministratorsTabHandler;
import com.talbevel.ims.tabhandlers.GroupMembershipTabHandler;
import com.talbevel.ims.tabhandlers.RelationshipTabHandlerBase;
import com.talbevel.ims.tabhandlers.UserAccessRolesRelationshipTabHandler;
import com.talbevel.ims.tabhandlers.UserAdminRolesRelationshipTabHandler;
import com.talbevel.ims.tabhandlers.UserGroupsTabHandler;
import com.talbevel.ims.task.MOContainer;
import com.talbevel.ims.task.MOContainerImpl;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.AccessRole;
import com.talbevel.llsdk6.imsapi.managedobject.AccessTask;
import com.talbevel.llsdk6.imsapi.managedobject.AdminRole;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.managedobject.Group;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.managedobject.ProvisioningRole;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.type.ObjectType;

import java.util.Map;
import java.util.Vector;

/**
 * Implementation of {@link BLTHContext}
 */
public class BLTHContextImpl extends IMPersistentContextImpl implements BLTHContext {

    /**
     * Default Constructor
     */
    public BLTHContextImpl() {
        super();
    }

    /**
     * Constructor
     *
     * @param taskSession the task session
     * @throws Exception if a problem occurs
     */
    public BLTHContextImpl(TaskSession taskSession) throws Exception {
        super(taskSession);
    }

    /**
     * Indicates whether the task is read only.
     *
     * @return <code>true</code> if the task is view; <code>false</code> otherwise.
     */
    public boolean isTaskReadOnly() {
        // Only the view action type counts as read-only; any other action type returns false.
        return ts.getTask().getActionType().isView();
    }

    /**
     * Retrieves the user managed object for the task.
     * Returns <code>null</code> if the task is not a user task.
     *
     * @return The user for the current task or <code>null</code> if the task is not for a user.
     */
    public User getUser() {
        // The subject accessors share one rule: instanceof is false for a null subject, so a
        // missing subject returns null exactly like a subject of another type. The cast runs only
        // after the check passes.
        if (ts.getSubject() instanceof User)
            return (User) ts.getSubject();
        return null;
    }

    /**
     * Retrieves the organization managed object for the task.
     * Returns <code>null</code> if the task is not an org.
     *
     * @return The org for the current task or <code>null</code> if the task is not for an org.
     */
    public Organization getOrg() {
        // Null both when there is no subject and when the subject is not an Organization.
        if (ts.getSubject() instanceof Organization)
            return (Organization) ts.getSubject();
        return null;
    }

    /**
     * Retrieves the group managed object for the task.
     * Returns <code>null</code> if the task is not a group task.
     *
     * @return The group for the current task or <code>null</code> if the task is not for a group.
     */
    public Group getGroup() {
        // Null both when there is no subject and when the subject is not a Group.
        if (ts.getSubject() instanceof Group)
            return (Group) ts.getSubject();
        return null;
    }

    /**
     * Retrieves the admin role managed object for the task.
     * Returns <code>null</code> if the task is not a admin role task.
     *
     * @return The admin role for the current task or <code>null</code> if the task is not for an admin role.
     */
    public AdminRole getAdminRole() {
        // Null both when there is no subject and when the subject is not an AdminRole.
        if (ts.getSubject() instanceof AdminRole)
            return (AdminRole) ts.getSubject();
        return null;
    }

    /**
     * Retrieves the access role managed object for the task.
     * Returns <code>null</code> if the task is not a access role task.
     *
     * @return The access role for the current task or <code>null</code> if the task is not for an access role.
     */
    public AccessRole getAccessRole() {
        // Null both when there is no subject and when the subject is not an AccessRole.
        if (ts.getSubject() instanceof AccessRole)
            return (AccessRole) ts.getSubject();
        return null;
    }

    /**
     * Retrieves the provisioning role managed object for the task.
     * Returns <code>null</code> if the task is not a provisioning role task.
     *
     * @return The provisioning role for the current task or <code>null</code> if the task is not for an provisioning role.
     */
    public ProvisioningRole getProvisioningRole() throws Exception {
        // Same rule as the other subject accessors; no exception is raised here when the subject
        // is of another type, only null is returned.
        if (ts.getSubject() instanceof ProvisioningRole) {
            return (ProvisioningRole) ts.getSubject();
        }
        return null;
    }

    /**
     * Retrieves the admin task managed object for the task.  Returns <code>null</code> if the task is not an admin task task.
     *
     * @return The admin task for the current task or <code>null</code> if the task is not for an admin task.
     */
    public AdminTask getAdminTask() {
        // Null both when there is no subject and when the subject is not an AdminTask.
        if (ts.getSubject() instanceof AdminTask)
            return (AdminTask) ts.getSubject();
        return null;
    }

    /**
     * Retrieves the access task managed object for the task.
     * Returns <code>null</code> if the task is not an access task task.
     *
     * @return The access task for the current task or <code>null</code> if the task is not for an access task.
     */
    public AccessTask getAccessTask() {
        // Null both when there is no subject and when the subject is not an AccessTask.
        if (ts.getSubject() instanceof AccessTask)
            return (AccessTask) ts.getSubject();
        return null;
    }


    /**
     * Returns a {@link ResultsContainerImpl} representing the group memberships tab.
     * If there are no group memberships tabs, return null.
     *
     * @return A container of the members of the object managed by this task ({@link GroupMembershipTabHandler}), or null if the task object does not have groups memberships to be changed
     */
    public ResultsContainer getGroupMembers() throws Exception {
        // All container getters follow one shape. Null means the task has no tab of that kind. A
        // tab that exists but changed nothing still yields a container, with empty lists. Results
        // from several tabs are concatenated in tab order, and nothing removes an object that two
        // tabs both return.
        Vector additions = new Vector();
        Vector deletions = new Vector();
        Vector currentValues = new Vector();

        Vector groupMembersTabs = ts.getTabHandlerCollection().getGroupMemberTabHandlers();

        // This check runs before any container is built, so callers can tell "no such tab" (null)
        // from "no changes" (an empty container).
        if (groupMembersTabs.isEmpty()) return null;

        for (int i = 0; i < groupMembersTabs.size(); i++) {
            GroupMembershipTabHandler groupTab = (GroupMembershipTabHandler) groupMembersTabs.elementAt(i);

            // The untyped call and the GROUP-typed call are both appended to each list; an object
            // returned by both calls appears twice.
            additions.addAll(groupTab.getAssignedResources());
            additions.addAll(groupTab.getAssignedResources(ObjectType.GROUP));

            deletions.addAll(groupTab.getRevokedResources());
            deletions.addAll(groupTab.getRevokedResources(ObjectType.GROUP));

            currentValues.addAll(groupTab.getCurrentAssignments());
            currentValues.addAll(groupTab.getCurrentAssignments(ObjectType.GROUP));
        }

        // Current assignments go in through the constructor, while pending additions and deletions
        // are attached afterwards as separate lists.
        MOContainer moc = new MOContainerImpl(currentValues);
        moc.setAdditions(additions);
        moc.setDeletions(deletions);
        return new ResultsContainerImpl(moc);
    }


    /**
     * Returns a {@link ResultsContainer} representing the group administrators tab.
     * If there are no group administrators tabs, return null.
     *
     * @return A container of the admins of the group managed by this task ({@link GroupAdministratorsTabHandler}), or null if the task object does not have group administrators to be changed
     */
    public ResultsContainer getGroupAdmins() throws Exception {
        Vector additions = new Vector();
        Vector deletions = new Vector();
        Vector currentValues = new Vector();

        Vector groupAdminsTabs = ts.getTabHandlerCollection().getGroupAdministratorTabHandlers();

        if (groupAdminsTabs.isEmpty()) return null;

        for (int i = 0; i < groupAdminsTabs.size(); i++) {
            GroupAdministratorsTabHandler groupAdminTab = (GroupAdministratorsTabHandler) groupAdminsTabs.elementAt(i);

            // Administrators are gathered as two typed lists, USER and GROUP, for each of
            // additions, deletions and current values; there is no untyped call here.
            additions.addAll(groupAdminTab.getAssignedAdminResources(ObjectType.USER));
            additions.addAll(groupAdminTab.getAssignedAdminResources(ObjectType.GROUP));

            deletions.addAll(groupAdminTab.getRevokedAdminResources(ObjectType.USER));
            deletions.addAll(groupAdminTab.getRevokedAdminResources(ObjectType.GROUP));

            currentValues.addAll(groupAdminTab.getCurrentAssignments(ObjectType.USER));
            currentValues.addAll(groupAdminTab.getCurrentAssignments(ObjectType.GROUP));
        }

        MOContainer moc = new MOContainerImpl(currentValues);
        moc.setAdditions(additions);
        moc.setDeletions(deletions);
        return new ResultsContainerImpl(moc);
    }


    /**
     * Returns a {@link ResultsContainer} representing the user's group tab.
     * If there are no user groups tabs, return null.
     *
     * @return A container of the groups (Attribute = {@link ObjectType#GROUP group}) that should be modified, or null if the task object does not have groups to be changed
     */
    public ResultsContainer getUsersGroups() throws Exception {
        Vector additions = new Vector();
        Vector deletions = new Vector();
        Vector currentValues = new Vector();

        Vector userGroupsTabs = ts.getTabHandlerCollection().getUserGroupsTabHandlers();

        if (userGroupsTabs.isEmpty()) return null;

        for (int i = 0; i < userGroupsTabs.size(); i++) {
            // One untyped call per list, with no per-type filtering as in getGroupMembers.
            UserGroupsTabHandler userGroupsTab = (UserGroupsTabHandler) userGroupsTabs.elementAt(i);
            additions.addAll(userGroupsTab.getAssignedResources());
            deletions.addAll(userGroupsTab.getRevokedResources());
            currentValues.addAll(userGroupsTab.getCurrentAssignments());
        }

        MOContainer moc = new MOContainerImpl(currentValues);
        moc.setAdditions(additions);
        moc.setDeletions(deletions);
        return new ResultsContainerImpl(moc);
    }


    /**
     * Returns a {@link ResultsContainer} representing the user's current access roles tab.
     * If there are no user access roles tabs, return null.
     *
     * @return A container of assigned {@link AccessRole}s that should be modified, or null if the task object does not have access roles to be changed
     */
    public ResultsContainer getUsersAssignedAccessRoles() throws Exception {
        Vector additions = new Vector();
        Vector deletions = new Vector();
        Vector currentValues = new Vector();

        Vector userAccessRolesTabs = ts.getTabHandlerCollection().getUserAccessRolesRelationshipTabHandlers();

        if (userAccessRolesTabs.isEmpty()) return null;

        for (int i = 0; i < userAccessRolesTabs.size(); i++) {
            UserAccessRolesRelationshipTabHandler userAccessRoleTab = (UserAccessRolesRelationshipTabHandler) userAccessRolesTabs.elementAt(i);
            additions.addAll(userAccessRoleTab.getAssignedResources());
            deletions.addAll(userAccessRoleTab.getRevokedResources());
            currentValues.addAll(userAccessRoleTab.getCurrentAssignments());
        }

        MOContainer moc = new MOContainerImpl(currentValues);
        moc.setAdditions(additions);
        moc.setDeletions(deletions);
        return new ResultsContainerImpl(moc);
    }

    /**
     * Returns a {@link ResultsContainer} representing the user's current admin roles tab.
     * If there are no user admin roles tabs, return null.
     *
     * @return A container of assigned {@link AdminRole}s that should be modified, or null if the task object does not have admin roles to be changed
     */
    public ResultsContainer getUsersAssignedAdminRoles() throws Exception {
        Vector additions = new Vector();
        Vector deletions = new Vector();
        Vector currentValues = new Vector();

        Vector userAdminRolesTabs = ts.getTabHandlerCollection().getUserAdminRolesRelationshipTabHandlers();

        if (userAdminRolesTabs.isEmpty()) return null;

        for (int i = 0; i < userAdminRolesTabs.size(); i++) {
            UserAdminRolesRelationshipTabHandler userAdminRoleTab = (UserAdminRolesRelationshipTabHandler) userAdminRolesTabs.elementAt(i);
            additions.addAll(userAdminRoleTab.getAssignedResources());
            deletions.addAll(userAdminRoleTab.getRevokedResources());
            currentValues.addAll(userAdminRoleTab.getCurrentAssignments());
        }

        MOContainer moc = new MOContainerImpl(currentValues);
        moc.setAdditions(additions);
        moc.setDeletions(deletions);
        return new ResultsContainerImpl(moc);
    }


    /**
     * Returns a {@link ResultsContainer} representing the user's current provisioning roles tab.
     * If there are no user provisioning roles tabs, return null.
     *
     * @return A container of assigned {@link ProvisioningRole}s that should be modified, or null if the task object does not have provisioning roles to be changed
     */
    public ResultsContainer getUsersAssignedProvisioningRoles() throws Exception {
        Vector additions = new Vector();
        Vector deletions = new Vector();
        Vector currentValues = new Vector();

        // Tabs are matched by fully qualified class name rather than through a typed accessor.
        // Each match is cast to RelationshipTabHandlerBase, so a tab registered under this name
        // that does not extend it throws ClassCastException. The name differs from the one
        // getUsersGrantableProvisioningRoles searches for, so the two methods can find different
        // tabs.
        Vector userProvisioningRolesTabs = ts.getTabHandlerCollection().getTabHandlersByClassName("com.ca.identitymanager.provisioning.tab.UserProvisioningRolesRelationshipTabHandler");

        if (userProvisioningRolesTabs.isEmpty()) return null;

        for (int i = 0; i < userProvisioningRolesTabs.size(); i++) {
            RelationshipTabHandlerBase userProvisioningRoleTab = (RelationshipTabHandlerBase) userProvisioningRolesTabs.elementAt(i);
            additions.addAll(userProvisioningRoleTab.getAssignedResources());
            deletions.addAll(userProvisioningRoleTab.getRevokedResources());
            currentValues.addAll(userProvisioningRoleTab.getCurrentAssignments());
        }

        MOContainer moc = new MOContainerImpl(currentValues);
        moc.setAdditions(additions);
        moc.setDeletions(deletions);
        return new ResultsContainerImpl(moc);
    }


    /**
     * Returns a {@link ResultsContainer} representing the user's grantable access roles tab.
     * If there are no user access roles tabs, return null.  Note: The container will never have current values.
     *
     * @return A container of assigned {@link AccessRole}s that should be modified, or null if the task object does not have access roles to be changed
     */
    public ResultsContainer getUsersGrantableAccessRoles() throws Exception {
        // Reads the same tabs as getUsersAssignedAccessRoles but takes the admin side:
        // getAssignedAdminResources and getRevokedAdminResources.
        Vector additions = new Vector();
        Vector deletions = new Vector();

        Vector userAccessRolesTabs = ts.getTabHandlerCollection().getUserAccessRolesRelationshipTabHandlers();

        if (userAccessRolesTabs.isEmpty()) return null;

        for (int i = 0; i < userAccessRolesTabs.size(); i++) {
            UserAccessRolesRelationshipTabHandler userAccessRoleTab = (UserAccessRolesRelationshipTabHandler) userAccessRolesTabs.elementAt(i);
            additions.addAll(userAccessRoleTab.getAssignedAdminResources());
            deletions.addAll(userAccessRoleTab.getRevokedAdminResources());
        }

        // The no-argument constructor is used, so this container never carries current values,
        // unlike getUsersGrantableAdminRoles, which supplies getCurrentAdminAssignments.
        MOContainer moc = new MOContainerImpl();
        moc.setAdditions(additions);
        moc.setDeletions(deletions);
        return new ResultsContainerImpl(moc);
    }


    /**
     * Returns a {@link ResultsContainer} representing the user's grantable admin roles tab.
     * If there are no user admin roles tabs, return null.
     *
     * @return A container of grantable {@link AdminRole}s that should be modified, or null if the task object does not have admin roles to be changed
     */
    public ResultsContainer getUsersGrantableAdminRoles() throws Exception {
        Vector additions = new Vector();
        Vector deletions = new Vector();
        Vector currentValues = new Vector();

        Vector userAdminRolesTabs = ts.getTabHandlerCollection().getUserAdminRolesRelationshipTabHandlers();

        if (userAdminRolesTabs.isEmpty()) return null;

        for (int i = 0; i < userAdminRolesTabs.size(); i++) {
            UserAdminRolesRelationshipTabHandler userAdminRoleTab = (UserAdminRolesRelationshipTabHandler) userAdminRolesTabs.elementAt(i);
            additions.addAll(userAdminRoleTab.getAssignedAdminResources());
            deletions.addAll(userAdminRoleTab.getRevokedAdminResources());
            // Current values come from the admin-side assignments, matching the admin-side
            // additions and deletions collected above.
            currentValues.addAll(userAdminRoleTab.getCurrentAdminAssignments());
        }

        MOContainer moc = new MOContainerImpl(currentValues);
        moc.setAdditions(additions);
        moc.setDeletions(deletions);
        return new ResultsContainerImpl(moc);
    }


    /**
     * Returns a {@link ResultsContainer} representing the user's grantable provisioning roles tab.
     * If there are no user provisioning roles tabs, return null.
     *
     * @return A container of grantable {@link ProvisioningRole}s that should be modified, or null if the task object does not have provisioning roles to be changed
     */
    public ResultsContainer getUsersGrantableProvisioningRoles() throws Exception {
        Vector additions = new Vector();
        Vector deletions = new Vector();
        Vector currentValues = new Vector();

        // Same class-name lookup and RelationshipTabHandlerBase cast as
        // getUsersAssignedProvisioningRoles, but under the com.talbevel.ims.tabhandlers name.
        Vector userProvisioningRolesTabs = ts.getTabHandlerCollection().getTabHandlersByClassName("com.talbevel.ims.tabhandlers.UserProvisioningRolesRelationshipTabHandler");

        if (userProvisioningRolesTabs.isEmpty()) return null;

        for (int i = 0; i < userProvisioningRolesTabs.size(); i++) {
            RelationshipTabHandlerBase userProvisioningRoleTab = (RelationshipTabHandlerBase) userProvisioningRolesTabs.elementAt(i);
            // Admin-side getters throughout, for additions, deletions and current values alike.
            additions.addAll(userProvisioningRoleTab.getAssignedAdminResources());
            deletions.addAll(userProvisioningRoleTab.getRevokedAdminResources());
            currentValues.addAll(userProvisioningRoleTab.getCurrentAdminAssignments());
        }

        MOContainer moc = new MOContainerImpl(currentValues);
        moc.setAdditions(additions);
        moc.setDeletions(deletions);
        return new ResultsContainerImpl(moc);
    }


    /**
     * Returns a non recursive {@link ResultsContainer} representing the access role members tab.
     * If there are no access role membership tabs, return null.
     *
     * @return A container of the members of the access role ({@link AccessRoleMembershipTabHandler}) that should be modified, or null if the task object does not have access role membership tabs to be changed
     */
    public ResultsContainer getAccessRoleMembers() throws Exception {
        // Only each tab's direct assignments are collected; nothing here expands nested members.
        Vector additions = new Vector();
        Vector deletions = new Vector();
        Vector currentValues = new Vector();

        Vector accessRoleMembershipTabs = ts.getTabHandlerCollection().getAccessRoleMembershipTabHandlers();

        if (accessRoleMembershipTabs.isEmpty()) return null;

        for (int i = 0; i < accessRoleMembershipTabs.size(); i++) {
            AccessRoleMembershipTabHandler accessRoleMembersTab = (AccessRoleMembershipTabHandler) accessRoleMembershipTabs.elementAt(i);
            additions.addAll(accessRoleMembersTab.getAssignedResources());
            deletions.addAll(accessRoleMembersTab.getRevokedResources());
            currentValues.addAll(accessRoleMembersTab.getCurrentAssignments());
        }

        MOContainer moc = new MOContainerImpl(currentValues);
        moc.setAdditions(additions);
        moc.setDeletions(deletions);
        return new ResultsContainerImpl(moc);
    }


    /**
     * Returns a non recursive {@link ResultsContainer} representing the admin role members tab.
     * If there are no admin role membership tabs, return null.
     *
     * @return A container of the members of the admin role ({@link AdminRoleMembershipTabHandler}) that should be modified, or null if the task object does not have admin role membership tabs to be changed
     */
    public ResultsContainer getAdminRoleMembers() throws Exception {
        Vector additions = new Vector();
        Vector deletions = new Vector();
        Vector currentValues = new Vector();

        Vector adminRoleMembershipTabs = ts.getTabHandlerCollection().getAdminRoleMembershipTabHandlers();

        if (adminRoleMembershipTabs.isEmpty()) return null;

        for (int i = 0; i < adminRoleMembershipTabs.size(); i++) {
            // The cast assumes every handler in this collection is an
            // AdminRoleMembershipTabHandler.
            AdminRoleMembershipTabHandler adminRoleMembersTab = (AdminRoleMembershipTabHandler) adminRoleMembershipTabs.elementAt(i);
            additions.addAll(adminRoleMembersTab.getAssignedResources());
            deletions.addAll(adminRoleMembersTab.getRevokedResources());
            currentValues.addAll(adminRoleMembersTab.getCurrentAssignments());
        }

        MOContainer moc = new MOContainerImpl(currentValues);
        moc.setAdditions(additions);
        moc.setDeletions(deletions);
        return new ResultsContainerImpl(moc);
    }


    /**
     * Returns a {@link ResultsContainer} representing the provisioning role members tab.
     * If there are no provisioning role membership tabs, return null.
     *
     * @return A container of the members of the provisioning role ({@link ProvisioningRoleMembershipTabHandler}) that should be modified, or null if the task object does not have provisioning role membership tabs to be changed
     */
    public ResultsContainer getProvisioningRoleMembers() throws Exception {
        Vector additions = new Vector();
        Vector deletions = new Vector();
        Vector currentValues = new Vector();

        // The membership tab is found by class name; every match must extend
        // RelationshipTabHandlerBase or the cast below fails.
        Vector provisioningRoleMembershipTabs = ts.getTabHandlerCollection().getTabHandlersByClassName("com.talbevel.ims.tabhandlers.ProvisioningRoleMembershipTabHandler");

        if (provisioningRoleMembershipTabs.isEmpty()) return null;

        for (int i = 0; i < provisioningRoleMembershipTabs.size(); i++) {
            RelationshipTabHandlerBase provisioningRoleMembersTab = (RelationshipTabHandlerBase) provisioningRoleMembershipTabs.elementAt(i);
            additions.addAll(provisioningRoleMembersTab.getAssignedResources());
            deletions.addAll(provisioningRoleMembersTab.getRevokedResources());
            currentValues.addAll(provisioningRoleMembersTab.getCurrentAssignments());
        }

        MOContainer moc = new MOContainerImpl(currentValues);
        moc.setAdditions(additions);
        moc.setDeletions(deletions);
        return new ResultsContainerImpl(moc);
    }


    /**
     * Returns a {@link ResultsContainer} representing the access role administrators tab.
     * If there are no access role administrator tabs, return null.
     *
     * @return A container of the administrators of the access role ({@link AccessRoleAdministratorsTabHandler}) that should be modified, or null if the task object does not have access role administrators tabs to be changed
     */
    public ResultsContainer getAccessRoleAdmins() throws Exception {
        Vector additions = new Vector();
        Vector deletions = new Vector();
        Vector currentValues = new Vector();

        Vector accessRoleAdministratorsTabs = ts.getTabHandlerCollection().getAccessRoleAdministratorsTabHandlers();

        if (accessRoleAdministratorsTabs.isEmpty()) return null;

        for (int i = 0; i < accessRoleAdministratorsTabs.size(); i++) {
            AccessRoleAdministratorsTabHandler accessRoleAdminsTab = (AccessRoleAdministratorsTabHandler) accessRoleAdministratorsTabs.elementAt(i);
            additions.addAll(accessRoleAdminsTab.getAssignedAdminResources());
            deletions.addAll(accessRoleAdminsTab.getRevokedAdminResources());
            currentValues.addAll(accessRoleAdminsTab.getCurrentAssignments());
        }

        MOContainer moc = new MOContainerImpl(currentValues);
        moc.setAdditions(additions);
        moc.setDeletions(deletions);
        return new ResultsContainerImpl(moc);
    }


    /**
     * Returns a {@link ResultsContainer} representing the admin role administrators tab.
     * If there are no admin role administrator tabs, return null.
     *
     * @return A container of the administrators of the admin role ({@link AdminRoleAdministratorsTabHandler}) that should be modified, or null if the task object does not have admin role administrators tabs to be changed
     */
    public ResultsContainer getAdminRoleAdmins() throws Exception {
        Vector additions = new Vector();
        Vector deletions = new Vector();
        Vector currentValues = new Vector();

        Vector adminRoleAdministratorsTabs = ts.getTabHandlerCollection().getAdminRoleAdministratorsTabHandlers();

        if (adminRoleAdministratorsTabs.isEmpty()) return null;

        for (int i = 0; i < adminRoleAdministratorsTabs.size(); i++) {
            AdminRoleAdministratorsTabHandler adminRoleAdminsTab = (AdminRoleAdministratorsTabHandler) adminRoleAdministratorsTabs.elementAt(i);
            additions.addAll(adminRoleAdminsTab.getAssignedAdminResources());
            deletions.addAll(adminRoleAdminsTab.getRevokedAdminResources());
            currentValues.addAll(adminRoleAdminsTab.getCurrentAssignments());
        }

        MOContainer moc = new MOContainerImpl(currentValues);
        moc.setAdditions(additions);
        moc.setDeletions(deletions);
        return new ResultsContainerImpl(moc);
    }


    /**
     * Returns a {@link ResultsContainer} representing the provisioning role administrators tab.
     * If there are no provisioning role administrator tabs, return null.
     *
     * @return A container of the administrators of the provisioning role ({@link ProvisioningRoleAdministratorsTabHandler}) that should be modified, or null if the task object does not have provisioning role administrators tabs to be changed
     */
    public ResultsContainer getProvisioningRoleAdmins() throws Exception {
        Vector additions = new Vector();
        Vector deletions = new Vector();
        Vector currentValues = new Vector();

        // Found by class name like the other provisioning lookups; every match must extend
        // RelationshipTabHandlerBase.
        Vector provisioningRoleAdministratorsTabs = ts.getTabHandlerCollection().getTabHandlersByClassName("com.talbevel.ims.tabhandlers.ProvisioningRoleAdministratorsTabHandler");

        if (provisioningRoleAdministratorsTabs.isEmpty()) return null;

        for (int i = 0; i < provisioningRoleAdministratorsTabs.size(); i++) {
            RelationshipTabHandlerBase provisioningRoleAdminsTab = (RelationshipTabHandlerBase) provisioningRoleAdministratorsTabs.elementAt(i);
            additions.addAll(provisioningRoleAdminsTab.getAssignedAdminResources());
            deletions.addAll(provisioningRoleAdminsTab.getRevokedAdminResources());
            currentValues.addAll(provisioningRoleAdminsTab.getCurrentAssignments());
        }

        MOContainer moc = new MOContainerImpl(currentValues);
        moc.setAdditions(additions);
        moc.setDeletions(deletions);
        return new ResultsContainerImpl(moc);
    }


    /**
     * Return a {@link java.util.Vector} of {@link User}s that should be deleted.  If there are no delete user tabs, return null.
     *
     * @return A vector of the users that should be deleted.
     */
    public Vector getDeletedUsers() throws Exception {
        // Only the first delete-user tab is read; any further tabs of that kind are ignored. The
        // vector returned is whatever the tab handler gives back, with no copy made here.
        Vector deleteUserTabs = ts.getTabHandlerCollection().getDeleteUserTabHandlers();

        if (deleteUserTabs.isEmpty()) return null;

        // The cast assumes the collection holds DeleteUserTabHandler instances.
        DeleteUserTabHandler tabHandler = (DeleteUserTabHandler) deleteUserTabs.elementAt(0);
        return tabHandler.getDeletedResources();
    }

    /**
     * Return a {@link java.util.Vector} of {@link User}s that should be enabled.  If there are no enabled user tabs, return null.
     *
     * @return A vector of the users that should be enabled.
     */
    public Vector getEnabledUsers() throws Exception {
        // Enabled and disabled users come from the same enable/disable tab. Its added resources
        // are the users to enable and its deleted resources are the users to disable. Only the
        // first such tab is read.
        Vector enableDisableUserTabs = ts.getTabHandlerCollection().getEnableDisableUserTabHandlers();

        if (enableDisableUserTabs.isEmpty()) return null;

        EnableDisableUserTabHandler tabHandler = (EnableDisableUserTabHandler) enableDisableUserTabs.elementAt(0);
        return tabHandler.getAddedResources();
    }

    /**
     * Return a {@link java.util.Vector} of {@link User}s that should be disabled.  If there are no disabled user tabs, return null.
     *
     * @return A vector of the users that should be disabled.
     */
    public Vector getDisabledUsers() throws Exception {
        // Reads the same first enable/disable tab as getEnabledUsers and returns its deleted side.
        Vector enableDisableUserTabs = ts.getTabHandlerCollection().getEnableDisableUserTabHandlers();

        if (enableDisableUserTabs.isEmpty()) return null;

        EnableDisableUserTabHandler tabHandler = (EnableDisableUserTabHandler) enableDisableUserTabs.elementAt(0);
        return tabHandler.getDeletedResources();
    }

    /**
     * Return a {@link java.util.Vector} of {@link Group}s that should be deleted.  If there are no delete group tabs, return null.
     *
     * @return A vector of the groups that should be deleted.
     */
    public Vector getDeletedGroups() throws Exception {
        // Only the first delete-group tab is consulted; any others are ignored.
        Vector deleteGroupTabs = ts.getTabHandlerCollection().getDeleteGroupTabHandlers();

        if (deleteGroupTabs.isEmpty()) return null;

        DeleteGroupTabHandler tabHandler = (DeleteGroupTabHandler) deleteGroupTabs.elementAt(0);
        return tabHandler.getDeletedResources();
    }


    /**
     * Return a {@link java.util.Vector} of {@link Organization}s that should be deleted.  If there are no delete org tabs, return null.
     *
     * @return A vector of the orgs that should be deleted.
     */
    public Vector getDeletedOrgs() throws Exception {
        // Only the first delete-org tab is consulted; any others are ignored.
        Vector deleteOrgTabs = ts.getTabHandlerCollection().getDeleteOrgTabHandlers();

        if (deleteOrgTabs.isEmpty()) return null;

        DeleteOrgTabHandler tabHandler = (DeleteOrgTabHandler) deleteOrgTabs.elementAt(0);
        return tabHandler.getDeletedResources();
    }


    /**
     * A simple check to determine whether the task is being created (<code>true</code>), or being edited (<code>false</code>).
     * Based on the task's {@link com.talbevel.llsdk6.imsapi.type.ActionType}
     *
     * @return <code>true</code> if the task is a Create Task; <code>false</code> if the task is edit or view.
     */
    public boolean isObjectBeingCreated() throws Exception {
        // Only the create action type returns true; edit and view both return false. This is not
        // the complement of isTaskReadOnly.
        return ts.getTask().getActionType().isCreate();
    }


    /**
     * Return the full vector of task tab handlers currently in the task
     *
     * @return vector of task tab handlers
     */
    public Vector getTaskTabHandlers() throws Exception {
        // Handed back from the session as is; no copy is made here.
        return ts.getTabHandlers();
    }


    /**
     * Returns the full hashmap of task tab handler names to TaskTabs.
     *
     * @return data structure representing the TaskTabs currently in the task.
     */
    public Map getTaskBlthMap() {
        // Passed through from the session unchanged; keys are tab handler names, per the contract
        // above.
        return ts.getTaskBlthMap();
    }
    
	/**
	 * The same task object whose action type isTaskReadOnly and isObjectBeingCreated examine.
	 */
	public AdminTask getTask(){
		return ts.getTask();
	}    
    
    /**
     * Simply returns the TaskSession.
     * @return task session
     */
    public TaskSession getTaskSession() {
        // Exposes the inherited session, so callers can reach anything the accessors above do not
        // cover.
        return ts;
    }
}
