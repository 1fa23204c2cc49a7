/*
 * Implements the security checks by passing each decision to PolicyEngine and to the directory's
 * user, group and organization providers. Object checks take the administrator and task from the
 * TSContext and test each object with isInScope. Role checks treat the context's subject as the
 * role, and accept either matching admin-policy flags and user scope rules or direct role
 * administration. Group checks compare unique names against the group's administrators. Filtering
 * methods return results in input order; the all-or-nothing checks either stop at the first
 * failure or compare a filtered count with the input count.
 */
package com.talbevel.llsdk6.imsimpl.provider;

import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.abstractinterface.Administerable;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.managedobject.Group;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.managedobject.Role;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.policy.rule.ScopeRule;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.GlobalOrg;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.GroupFilter;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.OrgScopeConstraint;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.UserFilter;
import com.talbevel.llsdk6.imsapi.provider.SecurityProvider;
import com.talbevel.llsdk6.imsapi.type.GroupAdministratorType;
import com.talbevel.llsdk6.imsapi.type.GroupReturnType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.ScopePurpose;
import com.talbevel.llsdk6.imsapi.type.SearchDepthType;
import com.talbevel.llsdk6.imsapi.utility.TSContext;
import com.talbevel.llsdk6.imsimpl.securityengine.PolicyEngine;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * Answers who may run which task on which object, through the policy engine: an administrator may
 * run a task that one of its admin roles holds, on the objects that the scope rules of that role's
 * membership policies (the ones the administrator matches) select. Role membership and
 * administration are managed by the administrators of the role (its admin policies).
 */
public class SecurityProviderImpl implements SecurityProvider {

    /**
     * Every PolicyEngine and directory lookup is made against this environment.
     */
    private final ImsEnvironment env;

    public SecurityProviderImpl(ImsEnvironment env) {
        this.env = env;
    }

    /**
     * Decides from the administrator's roles and policies for the task alone; no target object is
     * passed.
     */
    public boolean canAdminExecuteTask(User admin, AdminTask task) throws SmApiException {
        return PolicyEngine.canPerformTask(env, admin, task);
    }

    /**
     * Same engine call as canAdminExecuteTask, so the entity is judged exactly like an
     * administrator.
     */
    public boolean canEntityPerformAdminTask(User entity, AdminTask task) throws SmApiException {
        return PolicyEngine.canPerformTask(env, entity, task);
    }

    /**
     * Returns false at the first object outside the administrator's scope for the context's task,
     * and true for an empty vector. Each element is cast to ManagedObject.
     */
    public boolean canAdminExecuteTaskOnObjects(TSContext context, Vector objects) throws SmApiException {
        for (Object o : objects)
            if (!PolicyEngine.isInScope(env, context.getAdministrator(), context.getTask(), (ManagedObject) o))
                return false;
        return true;
    }

    /** "true" or "false" for each object, in order. */
    public Vector canAdminExecuteTaskOnObjectsDetailed(TSContext context, Vector objects) throws SmApiException {
        // Unlike canAdminExecuteTaskOnObjects, every object is checked, giving one answer per
        // input position.
        Vector answers = new Vector();
        for (Object o : objects)
            answers.add(String.valueOf(PolicyEngine.isInScope(env, context.getAdministrator(), context.getTask(), (ManagedObject) o)));
        return answers;
    }

    /**
     * A null subject, or one that is not Administerable, yields null, which makes the role checks
     * below answer false or return empty.
     */
    private Administerable subject(TSContext context) {
        return context.getSubject() instanceof Administerable ? (Administerable) context.getSubject() : null;
    }

    /**
     * The flags (true, false) ask about rights to manage members; a direct administrator of the
     * role qualifies even without such a policy.
     */
    public boolean canAdminManageRoleMembership(TSContext context) throws SmApiException {
        Administerable s = subject(context);
        return s != null && (PolicyEngine.isAdministrator(env, context.getAdministrator(), s, true, false) || isRoleAdmin(context, s));
    }

    /**
     * The flags (false, true) ask about rights to manage the role's administrators instead.
     */
    public boolean canAdminManageRoleAdministration(TSContext context) throws SmApiException {
        Administerable s = subject(context);
        return s != null && (PolicyEngine.isAdministrator(env, context.getAdministrator(), s, false, true) || isRoleAdmin(context, s));
    }

    /** True when the context's administrator was made an administrator of the role itself (User.bindRoleGrantRights). */
    private boolean isRoleAdmin(TSContext context, Administerable obj) throws SmApiException {
        // Subjects that are not roles, and contexts without an administrator, never count.
        return obj instanceof Role && context.getAdministrator() != null && context.getAdministrator().isRoleAdministrator((Role) obj);
    }

    /**
     * filterUsers keeps every passing element, duplicates included, so equal sizes mean every user
     * passed. An empty users vector gives true.
     */
    public boolean canAdminMakeUsersRoleMembers(TSContext context, Vector users) throws SmApiException {
        return filterUsersAdminCanMakeRoleMembers(context, users).size() == users.size();
    }

    public boolean canAdminMakeUsersRoleAdministrators(TSContext context, Vector users) throws SmApiException {
        return filterUsersAdminCanMakeRoleAdministrators(context, users).size() == users.size();
    }

    /**
     * The context's subject is the object being placed into each role; the flags select membership
     * rather than administration.
     */
    public boolean canAdminMakePrimaryObjectMemberOfRoles(TSContext context, Vector roles) throws SmApiException {
        return canManageRoles(context, roles, true, false);
    }

    public boolean canAdminMakePrimaryObjectAdministratorOfRoles(TSContext context, Vector roles) throws SmApiException {
        return canManageRoles(context, roles, false, true);
    }

    /** True when the administrator may make the subject a member (or administrator) of every role. */
    private boolean canManageRoles(TSContext context, Vector roles, boolean members, boolean admins) throws SmApiException {
        // The subject is passed as it is; each role must accept it, and the loop stops at the
        // first role that does not.
        ManagedObject subject = context.getSubject();
        for (Object r : roles)
            if (!inAdminScope(context, (Role) r, subject, members, admins))
                return false;
        return true;
    }

    /**
     * True when the user is in the user scope of an admin policy of the object that the
     * administrator matches, or when the administrator is an administrator of the role itself and
     * the user is in its scope for the task run.
     */
    private boolean inAdminScope(TSContext context, Administerable obj, ManagedObject user, boolean members, boolean admins)
            throws SmApiException {
        // Any single matching rule is enough; the rules come from the admin policies of obj that
        // the administrator satisfies for the requested flags.
        for (ScopeRule rule : PolicyEngine.getAdminUserScopeRules(env, context.getAdministrator(), obj, members, admins))
            if (PolicyEngine.matchesScopeRule(env, rule, user))
                return true;
        // For direct role administrators, the user must also be in the administrator's scope for
        // the context's task.
        return isRoleAdmin(context, obj) && PolicyEngine.isInScope(env, context.getAdministrator(), context.getTask(), user);
    }

    public Vector findUsersAdminCanMakeRoleMembers(TSContext context, UserFilter filter, OrgScopeConstraint constraint,
            AttributeRightsCollection requestedAttrs) throws SmApiException {
        // Searches users that match the filter under the organization constraint, then keeps those
        // the administrator may make role members. requestedAttrs goes to the search.
        return filterUsersAdminCanMakeRoleMembers(context,
                env.getImsDirectory().getUserProvider().findManagedObjects(new ScopeRule(filter, constraint, ObjectType.USER), requestedAttrs));
    }

    public Vector findUsersAdminCanMakeRoleAdministrators(TSContext context, UserFilter filter, OrgScopeConstraint constraint,
            AttributeRightsCollection requestedAttrs) throws SmApiException {
        return filterUsersAdminCanMakeRoleAdministrators(context,
                env.getImsDirectory().getUserProvider().findManagedObjects(new ScopeRule(filter, constraint, ObjectType.USER), requestedAttrs));
    }

    public Vector filterUsersAdminCanMakeRoleMembers(TSContext context, Vector users) throws SmApiException {
        return filterUsers(context, users, true, false);
    }

    public Vector filterUsersAdminCanMakeRoleAdministrators(TSContext context, Vector users) throws SmApiException {
        return filterUsers(context, users, false, true);
    }

    private Vector filterUsers(TSContext context, Vector users, boolean members, boolean admins) throws SmApiException {
        Vector ret = new Vector();
        // Here the subject is the role, and each user is tested against that role's admin scope.
        Administerable s = subject(context);
        if (s == null)
            return ret;
        for (Object u : users)
            if (inAdminScope(context, s, (ManagedObject) u, members, admins))
                ret.add(u);
        return ret;
    }

    /** True when the user is one of the group's administrators. */
    public boolean canUserAdministerGroup(User user, Group group) throws SmApiException {
        // Uses the ADMIN_USERS type; ALL_ADMINS would also count administrators reached through
        // admin groups.
        return canUserAdministerGroup(user, group, GroupAdministratorType.ADMIN_USERS);
    }

    /** True when the user is one of the group's administrators of the type (ALL_ADMINS: also through its admin groups). */
    private boolean canUserAdministerGroup(User user, Group group, GroupAdministratorType type) throws SmApiException {
        // Unique names are compared ignoring case, so "CN=Bob" and "cn=bob" match.
        for (Object a : group.getAdmins(ObjectType.USER, null, type))
            if (((ManagedObject) a).getUniqueName().equalsIgnoreCase(user.getUniqueName()))
                return true;
        return false;
    }

    public Vector<Group> getGroupsUserCanAdminister(User user, Organization org, SearchDepthType depth, Enumeration attributeNames)
            throws SmApiException {
        return getGroupsUserCanAdminister(user, org, depth, attributeNames, null);
    }

    public Vector<Group> getGroupsUserCanAdminister(User user, Organization org, SearchDepthType depth, Enumeration attributeNames,
            GroupReturnType returnType) throws SmApiException {
        Vector<Group> ret = new Vector<Group>();
        // Lists the groups of org at the given depth, then keeps those the user administers as
        // ADMIN_USERS.
        for (Object g : env.getImsDirectory().getGroupProvider().getGroupsInOrg(org, depth, attributeNames))
            if (canUserAdministerGroup(user, (Group) g))
                ret.add((Group) g);
        return ret;
    }

    public Vector findGroupsAdminCanManageInScope(TSContext context, GroupFilter filter, Organization org,
            OrgScopeConstraint constraint, SearchDepthType depth, AttributeRightsCollection requestedAttrs) throws SmApiException {
        Vector ret = new Vector();
        // A null set means no organization restriction. Otherwise the set holds the lower-cased
        // unique names of the org's groups, so membership is tested ignoring case.
        Set<String> inOrg = null;
        if (org != null) {
            inOrg = new HashSet<String>();
            for (Object g : env.getImsDirectory().getGroupProvider().getGroupsInOrg(org, depth, null))
                inOrg.add(((ManagedObject) g).getUniqueName().toLowerCase());
        }
        // A group found by filter and constraint is kept only if it is in the org set, when there
        // is one, and in the administrator's scope for the task.
        for (Object g : env.getImsDirectory().getGroupProvider().findManagedObjects(new ScopeRule(filter, constraint, ObjectType.GROUP),
                requestedAttrs))
            if ((inOrg == null || inOrg.contains(((ManagedObject) g).getUniqueName().toLowerCase()))
                    && PolicyEngine.isInScope(env, context.getAdministrator(), context.getTask(), (ManagedObject) g))
                ret.add(g);
        return ret;
    }

    /** The groups that are self-subscribing and match the filter. */
    public Vector findFilteredSelfSubscribedGroupsForUser(TSContext context, GroupFilter filter, Vector groups) throws SmApiException {
        Vector ret = new Vector();
        // A null filter keeps every group, and the order follows the input vector.
        for (Object g : groups)
            if (filter == null || filter.matches((ManagedObject) g))
                ret.add(g);
        return ret;
    }

    public Vector findGroupAdministratorsInScope(TSContext context, AttributeRightsCollection requestedAttrs) throws SmApiException {
        Vector ret = new Vector();
        // Only a Group subject has administrators to list; any other subject gives an empty
        // vector.
        if (context.getSubject() instanceof Group)
            for (Object a : ((Group) context.getSubject()).getAdmins(null))
                if (PolicyEngine.isInScope(env, context.getAdministrator(), context.getTask(), (ManagedObject) a))
                    ret.add(a);
        return ret;
    }

    public boolean canUserAdministerGroups(User user, Vector groups) throws SmApiException {
        return canUserAdministerGroups(user, groups, GroupAdministratorType.ADMIN_USERS);
    }

    public boolean canUserAdministerGroups(User user, Vector groups, GroupAdministratorType type) throws SmApiException {
        // Stops at the first group the user cannot administer as the given type; an empty vector
        // gives true.
        for (Object g : groups)
            if (!canUserAdministerGroup(user, (Group) g, type))
                return false;
        return true;
    }

    public Vector findGroupMembersInScope(TSContext context, ObjectType memberType, AttributeRightsCollection requestedAttrs)
            throws SmApiException {
        Vector ret = new Vector();
        // Members of the subject group are fetched for memberType and kept only when they are in
        // the administrator's scope for the task.
        if (context.getSubject() instanceof Group)
            for (Object m : ((Group) context.getSubject()).getMembers(context, memberType, requestedAttrs))
                if (PolicyEngine.isInScope(env, context.getAdministrator(), context.getTask(), (ManagedObject) m))
                    ret.add(m);
        return ret;
    }

    /**
     * The organizations of the org scope rules of the context's administrator for the task: each
     * matched organization with the ones below it.
     */
    public OrgScopeConstraint buildOrgScopeConstraint(TSContext context, ObjectType type) throws SmApiException {
        OrgScopeConstraint c = new OrgScopeConstraint();
        Vector<ScopeRule> rules = PolicyEngine.getScopeRules(env, context.getAdministrator(), context.getTask(), ObjectType.ORG,
                ScopePurpose.ALL);
        // With no organization scope rules, the constraint goes back empty.
        if (rules.isEmpty())
            return c;
        // Every organization is tested against the rules; the break adds each matching
        // organization once, even when several rules match it.
        for (Object o : env.getImsDirectory().getOrganizationProvider().findManagedObjects(null, null))
            for (ScopeRule r : rules)
                if (PolicyEngine.matchesScopeRule(env, r, (ManagedObject) o)) {
                    c.addIdentifier(new GlobalOrg(((ManagedObject) o).getUniqueName(), true));
                    break;
                }
        return c;
    }
}
