package com.talbevel.llsdk6.imsimpl.provider;

import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.Role;
import com.talbevel.llsdk6.imsapi.managedobject.Task;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.policy.rule.ScopeRule;
import com.talbevel.llsdk6.imsapi.search.RoleObjectQuery;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.utility.TSContext;
import com.talbevel.llsdk6.imsimpl.environment.StoredObjectImpl;
import com.talbevel.llsdk6.imsimpl.environment.StoredObjectProvider;
import com.talbevel.llsdk6.imsimpl.managedobject.RoleImpl;
import com.talbevel.llsdk6.imsimpl.securityengine.PolicyEngine;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Base of the role providers: creates, finds and searches the roles of one type, and tells which
 * of them the context's administrator may manage. An administrator manages the members (or the
 * administrators) of a role through the role's admin policies whose member rule it satisfies and
 * whose flag allows it; for an existing user (the context's subject) the policy's user scope rule
 * must match that user too.
 */
public abstract class RoleProviderBase<R extends Role> extends StoredObjectProvider<R> {

    /** The attributes of every role: flags, custom fields and the change actions of each rule type. */
    static final String[] ATTRIBUTES = { RoleImpl.ATTR_NAME, RoleImpl.ATTR_DESCRIPTION, RoleImpl.ATTR_ENABLED,
        RoleImpl.ATTR_ASSIGNABLE, RoleImpl.ATTR_ADMIN_ASSIGNABLE, RoleImpl.ATTR_ALLOW_DUPLICATE_CUSTOM, "custom01", "custom02",
        "custom03", "custom04", "custom05", "custom06", "custom07", "custom08", "custom09", "custom10" };

    /** The multi-valued attributes of every role: its tasks and policies. */
    static final String[] MULTI_VALUED = { RoleImpl.ATTR_TASKS, "memberpolicies", "adminpolicies", "ownerpolicies" };

    protected RoleProviderBase(ImsEnvironment env, ObjectType type, String[] attributes, String[] multiValued) {
        super(env, type, attributes, multiValued);
    }

    /** Creates the role, stored by its first modify; an existing role of the same name is an error. */
    protected R createRole(String name, String description, boolean enabled, boolean assignable, boolean adminAssignable)
            throws SmApiException {
        if (findByName(name) != null)
            throw new SmApiException(type.getDisplayName() + " " + name + " already exists");
        Hashtable props = new Hashtable();
        props.put(RoleImpl.ATTR_NAME, name);
        props.put(RoleImpl.ATTR_DESCRIPTION, description == null ? "" : description);
        props.put(RoleImpl.ATTR_ENABLED, String.valueOf(enabled));
        props.put(RoleImpl.ATTR_ASSIGNABLE, String.valueOf(assignable));
        props.put(RoleImpl.ATTR_ADMIN_ASSIGNABLE, String.valueOf(adminAssignable));
        return (R) ((StoredObjectImpl) newObject(null, props, null)).reserveUniqueName();
    }

    protected Vector search(RoleObjectQuery query) throws SmApiException {
        QueryMatcher m = new QueryMatcher(query);
        Vector ret = new Vector();
        for (R r : getAll())
            if (m.matches(r))
                ret.add(r);
        return ret;
    }

    /** The roles that hold the task. */
    protected Vector containing(Task task) throws SmApiException {
        Vector ret = new Vector();
        for (R r : getAll())
            if (r.getAttributeMultiValue(RoleImpl.ATTR_TASKS).contains(task.getUniqueName()))
                ret.add(r);
        return ret;
    }

    /**
     * The roles (all of the type when null) whose members (members true) or administrators the
     * context's administrator may manage; with subjectInScope, only those for which the context's
     * subject (when it is a stored user) is in the administrator's user scope.
     */
    protected Vector<Role> manageable(TSContext context, Vector roles, boolean members, boolean subjectInScope)
            throws SmApiException {
        Vector<Role> ret = new Vector<Role>();
        User admin = context.getAdministrator();
        if (admin == null)
            return ret;
        ManagedObject subject = subjectInScope ? context.getSubject() : null;
        if (!(subject instanceof User) || !subject.persisted())
            subject = null;
        for (Object o : roles == null ? getAll() : roles) {
            Role r = (Role) o;
            if (!(members ? r.isAssignable() : r.isAdminAssignable()))
                continue;
            if (subject == null ? PolicyEngine.isAdministrator(env, admin, r, members, !members)
                    : inUserScope(admin, r, subject, members))
                ret.add(r);
        }
        return ret;
    }

    private boolean inUserScope(User admin, Role r, ManagedObject user, boolean members) throws SmApiException {
        for (ScopeRule rule : PolicyEngine.getAdminUserScopeRules(env, admin, r, members, !members))
            if (PolicyEngine.matchesScopeRule(env, rule, user))
                return true;
        return false;
    }
}
