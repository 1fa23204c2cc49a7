/*
 * Declares authorization checks, and searches that are filtered by authorization. Unlike the
 * provider interfaces, it extends nothing. Most of its methods take a TSContext, which carries the
 * administrator and task the answer is about; a few take the User directly. Several checks come in
 * pairs, a boolean answer for a whole Vector beside a form that answers per object or narrows a
 * Vector. Every method throws SmApiException.
 */
package com.talbevel.llsdk6.imsapi.provider;

import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.managedobject.Group;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.GroupFilter;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.OrgScopeConstraint;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.UserFilter;
import com.talbevel.llsdk6.imsapi.type.GroupAdministratorType;
import com.talbevel.llsdk6.imsapi.type.GroupReturnType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.SearchDepthType;
import com.talbevel.llsdk6.imsapi.utility.TSContext;
import com.talbevel.sdk.apiutil.SmApiException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Answers what an administrator may do, and finds the objects an administrator may manage.
 */
public interface SecurityProvider {

    /**
     * Takes the administrator and the task directly rather than through a TSContext, so it can be
     * asked without building a context.
     */
    public boolean canAdminExecuteTask(User admin, AdminTask task) throws SmApiException;

    public boolean canEntityPerformAdminTask(User entity, AdminTask task) throws SmApiException;

    /**
     * @return true when the context's task may run on every one of the objects
     */
    public boolean canAdminExecuteTaskOnObjects(TSContext context, Vector objects) throws SmApiException;

    /**
     * @return for each of the objects, whether the context's task may run on it
     */
    public Vector canAdminExecuteTaskOnObjectsDetailed(TSContext context, Vector objects) throws SmApiException;

    public boolean canAdminManageRoleMembership(TSContext context) throws SmApiException;

    public boolean canAdminManageRoleAdministration(TSContext context) throws SmApiException;

    /**
     * Gives one boolean for the whole Vector of users; filterUsersAdminCanMakeRoleMembers instead
     * returns a Vector for the users one by one.
     */
    public boolean canAdminMakeUsersRoleMembers(TSContext context, Vector users) throws SmApiException;

    public boolean canAdminMakeUsersRoleAdministrators(TSContext context, Vector users) throws SmApiException;

    /**
     * No object parameter is passed, so the primary object to be made a member of the given roles
     * has to come from the context.
     */
    public boolean canAdminMakePrimaryObjectMemberOfRoles(TSContext context, Vector roles) throws SmApiException;

    public boolean canAdminMakePrimaryObjectAdministratorOfRoles(TSContext context, Vector roles) throws SmApiException;

    /**
     * Searches the directory for users, whereas filterUsersAdminCanMakeRoleMembers narrows a
     * Vector of users the caller already holds.
     */
    public Vector findUsersAdminCanMakeRoleMembers(TSContext context, UserFilter filter, OrgScopeConstraint constraint,
            AttributeRightsCollection requestedAttrs) throws SmApiException;

    public Vector findUsersAdminCanMakeRoleAdministrators(TSContext context, UserFilter filter, OrgScopeConstraint constraint,
            AttributeRightsCollection requestedAttrs) throws SmApiException;

    public Vector filterUsersAdminCanMakeRoleMembers(TSContext context, Vector users) throws SmApiException;

    public Vector filterUsersAdminCanMakeRoleAdministrators(TSContext context, Vector users) throws SmApiException;

    public boolean canUserAdministerGroup(User user, Group group) throws SmApiException;

    public Vector<Group> getGroupsUserCanAdminister(User user, Organization org, SearchDepthType depth, Enumeration attributeNames) throws SmApiException;

    /**
     * Same as the overload above, with a GroupReturnType added to shape the returned groups.
     */
    public Vector<Group> getGroupsUserCanAdminister(User user, Organization org, SearchDepthType depth, Enumeration attributeNames,
            GroupReturnType returnType) throws SmApiException;

    /**
     * Takes both an Organization and an OrgScopeConstraint, with a depth for how far below org the
     * search reaches.
     */
    public Vector findGroupsAdminCanManageInScope(TSContext context, GroupFilter filter, Organization org, OrgScopeConstraint constraint,
            SearchDepthType depth, AttributeRightsCollection requestedAttrs) throws SmApiException;

    public Vector findFilteredSelfSubscribedGroupsForUser(TSContext context, GroupFilter filter, Vector groups) throws SmApiException;

    public Vector findGroupAdministratorsInScope(TSContext context, AttributeRightsCollection requestedAttrs) throws SmApiException;

    public boolean canUserAdministerGroups(User user, Vector groups) throws SmApiException;

    /**
     * The overload with a GroupAdministratorType narrows the check to one kind of group
     * administrator.
     */
    public boolean canUserAdministerGroups(User user, Vector groups, GroupAdministratorType type) throws SmApiException;

    /**
     * memberType picks which object type of group member is returned.
     */
    public Vector findGroupMembersInScope(TSContext context, ObjectType memberType, AttributeRightsCollection requestedAttrs) throws SmApiException;

    /**
     * @return the constraint on organizations that holds the objects of the type in the
     *         context's scope
     */
    public OrgScopeConstraint buildOrgScopeConstraint(TSContext context, ObjectType type) throws SmApiException;
}
