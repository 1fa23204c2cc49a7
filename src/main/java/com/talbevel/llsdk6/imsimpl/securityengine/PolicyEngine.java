package com.talbevel.llsdk6.imsimpl.securityengine;

import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.abstractinterface.Administerable;
import com.talbevel.llsdk6.imsapi.abstractinterface.Ownable;
import com.talbevel.llsdk6.imsapi.managedobject.AdminRole;
import com.talbevel.llsdk6.imsapi.managedobject.Group;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.managedobject.Role;
import com.talbevel.llsdk6.imsapi.managedobject.Task;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.policy.AdminPolicy;
import com.talbevel.llsdk6.imsapi.policy.MembershipPolicy;
import com.talbevel.llsdk6.imsapi.policy.OwnerPolicy;
import com.talbevel.llsdk6.imsapi.policy.rule.MemberRule;
import com.talbevel.llsdk6.imsapi.policy.rule.ScopeRule;
import com.talbevel.llsdk6.imsapi.policy.rule.TriggerRule;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.GenericAttributeFilter;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.OrgScopeConstraint;
import com.talbevel.llsdk6.imsapi.type.AuthorizationType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.ScopePurpose;
import com.talbevel.llsdk6.imsapi.utility.TSContext;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Evaluates the rules of the policies: who is a member of a role (member rules of its membership
 * policies), which objects a role's member may use its tasks on (the policies' scope rules), who
 * administers or owns an object (its admin and owner policies).
 *
 * A member rule holds one constraint on the user and, optionally, the organizations the user must
 * be in: &lt;MatchAll/&gt;, an &lt;AttributeFilter&gt; on the user (or on one of the user's groups
 * or the user's organization, by its objecttype) or &lt;RoleMember&gt; (members of the named admin
 * roles). A scope rule holds the object type, optionally the organizations, and a constraint on
 * the object.
 */
public class PolicyEngine {

    private static final Logger logger = Logger.getLogger(PolicyEngine.class);

    // ---- rules

    /** True when the user satisfies the member rule. */
    public static boolean matchesMemberRule(ImsEnvironment env, User user, TriggerRule rule) throws SmApiException {
        return rule != null && matchesMemberRule(env, user, rule.marshall(), null);
    }

    /** True when the object satisfies the scope rule. */
    public static boolean matchesScopeRule(ImsEnvironment env, ScopeRule rule, ManagedObject mo) throws SmApiException {
        if (rule == null || mo == null)
            return false;
        Element e = ParsedRuleCache.getElement(rule.marshall());
        ObjectType type = ParsedRuleCache.objectType(e);
        if (type != null && type != mo.getObjectType())
            return false;
        for (Element c : ParsedRuleCache.children(e)) {
            if ("OrgScope".equals(c.getNodeName())) {
                OrgScopeConstraint orgs = new OrgScopeConstraint();
                ParsedRuleCache.addOrgs(orgs, c);
                if (!orgs.matches(mo))
                    return false;
            } else if (!matchesConstraint(env, c, mo, new HashSet<String>())) {
                return false;
            }
        }
        return true;
    }

    private static boolean matchesMemberRule(ImsEnvironment env, User user, String xml, Set<String> visited) throws SmApiException {
        Element e = ParsedRuleCache.getElement(xml);
        if (e == null || user == null)
            return false;
        boolean constrained = false;
        for (Element c : ParsedRuleCache.children(e)) {
            if ("OrgMembership".equals(c.getNodeName())) {
                OrgScopeConstraint orgs = new OrgScopeConstraint();
                ParsedRuleCache.addOrgs(orgs, c);
                if (!orgs.matches(user))
                    return false;
            } else if (!matchesConstraint(env, c, user, visited)) {
                return false;
            }
            constrained = true;
        }
        return constrained;
    }

    /** True when the object (the user of a member rule) satisfies one constraint element. */
    private static boolean matchesConstraint(ImsEnvironment env, Element c, ManagedObject mo, Set<String> visited)
            throws SmApiException {
        String name = c.getNodeName();
        if ("MatchAll".equals(name))
            return true;
        if ("RoleMember".equals(name)) {
            if (!(mo instanceof User))
                return false;
            for (String roleName : ParsedRuleCache.roleNames(c)) {
                AdminRole role = env.getAdminRoleProvider().findAdminRole(roleName);
                if (role != null && ((User) mo).isRoleMember(role))
                    return true;
            }
            return false;
        }
        if (!"AttributeFilter".equals(name))
            return false;
        GenericAttributeFilter filter = ParsedRuleCache.toFilter(c);
        ObjectType type = filter.getObjectType();
        if (type == null || type == mo.getObjectType())
            return filter.matches(mo);
        if (mo instanceof User && type == ObjectType.GROUP) {
            Vector<Group> groups = ((User) mo).getGroups(null);
            for (Group g : groups)
                if (filter.matches(g))
                    return true;
            return false;
        }
        if (type == ObjectType.ORG) {
            Organization org = mo.getOrg(null);
            return org != null && filter.matches(org);
        }
        return false;
    }

    // ---- roles

    /** The roles whose membership is being evaluated in this thread, to stop rules that name each other. */
    private static final ThreadLocal<Set<String>> evaluating = new ThreadLocal<Set<String>>() {
        protected Set<String> initialValue() {
            return new HashSet<String>();
        }
    };

    /**
     * True when one of the role's membership policies has a member rule that the user satisfies.
     * A rule that (through RoleMember) comes back to a role being evaluated does not match.
     */
    public static boolean isRoleMember(ImsEnvironment env, User user, Role role) throws SmApiException {
        if (role == null || !role.isRoleEnabled())
            return false;
        String key = role.getUniqueName() + "|" + user.getUniqueName();
        if (!evaluating.get().add(key))
            return false;
        try {
            for (Object p : role.getMembershipPolicies()) {
                MemberRule rule = ((MembershipPolicy) p).getMemberRule();
                if (rule != null && matchesMemberRule(env, user, rule.marshall(), null))
                    return true;
            }
            return false;
        } finally {
            evaluating.get().remove(key);
        }
    }

    /** The membership policies of the role whose member rule the user satisfies. */
    public static Vector<MembershipPolicy> getMatchingPolicies(ImsEnvironment env, User user, Role role) throws SmApiException {
        Vector<MembershipPolicy> ret = new Vector<MembershipPolicy>();
        if (role == null || !role.isRoleEnabled())
            return ret;
        for (Object p : role.getMembershipPolicies()) {
            MemberRule rule = ((MembershipPolicy) p).getMemberRule();
            if (rule != null && matchesMemberRule(env, user, rule.marshall(), null))
                ret.add((MembershipPolicy) p);
        }
        return ret;
    }

    /** The unique names of the admin roles the user is a member of, cached per user. */
    public static Vector<String> getAdminRoleNames(ImsEnvironment env, User user) throws SmApiException {
        Vector<String> names = (Vector<String>) AuthorizationCacheManager.get(env.getUniqueName(), user.getUniqueName(),
                AuthorizationType.MEMBER, ObjectType.ADMIN_ROLE);
        if (names == null) {
            long readAt = AuthorizationCacheManager.flushes();
            names = new Vector<String>();
            for (Object r : env.getAdminRoleProvider().getAdminRoles())
                if (user.isRoleMember((Role) r))
                    names.add(((Role) r).getUniqueName());
            AuthorizationCacheManager.put(env.getUniqueName(), user.getUniqueName(), AuthorizationType.MEMBER,
                    ObjectType.ADMIN_ROLE, names, readAt);
        }
        return names;
    }

    /** The enabled admin roles of the user that hold the task. */
    public static Vector<Role> getAdminRolesWithTask(ImsEnvironment env, User user, Task task) throws SmApiException {
        Vector<Role> ret = new Vector<Role>();
        for (String name : getAdminRoleNames(env, user)) {
            Role role = env.getAdminRoleProvider().getAdminRole(name);
            if (role != null && role.isRoleEnabled() && containsTask(role, task))
                ret.add(role);
        }
        return ret;
    }

    public static boolean containsTask(Role role, Task task) throws SmApiException {
        for (Object t : role.getTasks())
            if (((Task) t).getUniqueName().equals(task.getUniqueName()))
                return true;
        return false;
    }

    /** True when the user may run the task: it is public, or one of the user's admin roles holds it. */
    public static boolean canPerformTask(ImsEnvironment env, User user, Task task) throws SmApiException {
        if (task == null)
            return false;
        if (task.isPublic())
            return true;
        return user != null && !getAdminRolesWithTask(env, user, task).isEmpty();
    }

    // ---- scope

    /**
     * The scope rules for the object type of the policies through which the administrator may run
     * the task; a policy without a rule for the type gives no scope over it.
     */
    public static Vector<ScopeRule> getScopeRules(ImsEnvironment env, User admin, Task task, ObjectType type,
            ScopePurpose purpose) throws SmApiException {
        Vector<ScopeRule> rules = new Vector<ScopeRule>();
        for (Role role : getAdminRolesWithTask(env, admin, task))
            for (MembershipPolicy p : getMatchingPolicies(env, admin, role)) {
                ScopeRule r = p.getScopeRule(type);
                if (r != null)
                    rules.add(r);
            }
        return rules;
    }

    /**
     * True when the administrator may run the task on the object: through a role and policy whose
     * scope rule for the object's type matches it. Objects whose type has no scope rules (roles,
     * tasks, policy sets) are in scope when the task is in one of the administrator's roles and
     * the administrator administers or owns them, or they have no admin policies. A public task,
     * which anyone may run, is in scope of every object.
     */
    public static boolean isInScope(ImsEnvironment env, User admin, Task task, ManagedObject mo) throws SmApiException {
        if (task != null && task.isPublic())
            return true;
        ObjectType type = mo.getObjectType();
        if (type == ObjectType.USER || type == ObjectType.GROUP || type == ObjectType.ORG) {
            for (ScopeRule rule : getScopeRules(env, admin, task, type, ScopePurpose.ALL))
                if (matchesScopeRule(env, rule, mo))
                    return true;
            return false;
        }
        if (!canPerformTask(env, admin, task))
            return false;
        if (mo instanceof Administerable && !((Administerable) mo).getAdminPolicies().isEmpty())
            return isAdministrator(env, admin, (Administerable) mo, false, false)
                    || (mo instanceof Ownable && isOwner(env, admin, (Ownable) mo));
        return true;
    }

    // ---- administrators and owners

    /**
     * True when one of the object's admin policies has a member rule that the user satisfies (and,
     * when asked, the flag to manage the object's members or administrators).
     */
    public static boolean isAdministrator(ImsEnvironment env, User user, Administerable obj, boolean manageMembers,
            boolean manageAdmins) throws SmApiException {
        for (Object p : obj.getAdminPolicies()) {
            AdminPolicy policy = (AdminPolicy) p;
            if ((manageMembers && !policy.getMemberManagementFlag()) || (manageAdmins && !policy.getAdminManagementFlag()))
                continue;
            if (matchesMemberRule(env, user, policy.getMemberRule()))
                return true;
        }
        return false;
    }

    /** The user scope rules of the object's admin policies that the user satisfies. */
    public static Vector<ScopeRule> getAdminUserScopeRules(ImsEnvironment env, User user, Administerable obj,
            boolean manageMembers, boolean manageAdmins) throws SmApiException {
        Vector<ScopeRule> rules = new Vector<ScopeRule>();
        for (Object p : obj.getAdminPolicies()) {
            AdminPolicy policy = (AdminPolicy) p;
            if ((manageMembers && !policy.getMemberManagementFlag()) || (manageAdmins && !policy.getAdminManagementFlag()))
                continue;
            if (matchesMemberRule(env, user, policy.getMemberRule()) && policy.getUserScopeRule() != null)
                rules.add(policy.getUserScopeRule());
        }
        return rules;
    }

    public static boolean isOwner(ImsEnvironment env, User user, Ownable obj) throws SmApiException {
        for (Object p : obj.getOwnerPolicies())
            if (matchesMemberRule(env, user, ((OwnerPolicy) p).getMemberRule()))
                return true;
        return false;
    }

    /** The objects whose members the context's administrator may manage. */
    public static List<? extends Administerable> getObjectsAdminCanManageAsignees(TSContext ctx,
            ListIterator<? extends Administerable> objects) throws SmApiException {
        return filterAdministered(ctx, objects, true, false);
    }

    /** The objects whose administrators the context's administrator may manage. */
    public static List<? extends Administerable> getObjectsAdminCanManageDelegates(TSContext ctx,
            ListIterator<? extends Administerable> objects) throws SmApiException {
        return filterAdministered(ctx, objects, false, true);
    }

    private static List<Administerable> filterAdministered(TSContext ctx, Iterator<? extends Administerable> objects,
            boolean members, boolean admins) throws SmApiException {
        List<Administerable> ret = new ArrayList<Administerable>();
        if (objects == null)
            return ret;
        User admin = ctx.getAdministrator();
        ImsEnvironment env = ctx.getTask().getImsEnvironment();
        while (objects.hasNext()) {
            Administerable obj = objects.next();
            if (isAdministrator(env, admin, obj, members, admins))
                ret.add(obj);
        }
        logger.debug(ret.size() + " objects administered by " + admin.getUniqueName());
        return ret;
    }
}
