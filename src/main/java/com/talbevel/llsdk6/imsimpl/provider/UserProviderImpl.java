/*
 * Finds, creates and searches directory users on top of DirectoryProviderBase. A lookup first
 * tries the given name as a unique name and then falls back to a match on the %USER_ID% attribute.
 * Duplicate checks query the directory store directly, using the physical name of that attribute.
 * Searches build Match predicates from user filters, organization membership and an
 * administrator-and-task scope check through PolicyEngine. They combine these with and() and pass
 * them to the base class's search or inOrg helpers.
 */
package com.talbevel.llsdk6.imsimpl.provider;

import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.OrgMembershipConstraint;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.UserFilter;
import com.talbevel.llsdk6.imsapi.provider.UserProvider;
import com.talbevel.llsdk6.imsapi.type.ConjunctionType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.SearchDepthType;
import com.talbevel.llsdk6.imsapi.utility.TSContext;
import com.talbevel.llsdk6.imsimpl.directory.ImsDirectoryImpl;
import com.talbevel.llsdk6.imsimpl.managedobject.DSManagedObjectImpl;
import com.talbevel.llsdk6.imsimpl.managedobject.UserImpl;
import com.talbevel.llsdk6.imsimpl.paging.SearchResults;
import com.talbevel.llsdk6.imsimpl.securityengine.PolicyEngine;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

/**
 * The users of a directory. A user is named by its unique name (DN) or, where a login name is
 * looked up, by its user id (%USER_ID%).
 */
public class UserProviderImpl extends DirectoryProviderBase<User> implements UserProvider {

    /** The users of the environment's directory, searched in the scope of the environment's administrators. */
    public UserProviderImpl(ImsEnvironment env) {
        // Delegates to the two-argument constructor, using the directory that directoryOf derives
        // from the environment.
        this(directoryOf(env), env);
    }

    public UserProviderImpl(ImsDirectoryImpl dir, ImsEnvironment env) {
        super(dir, env, ObjectType.USER);
    }

    protected DSManagedObjectImpl newObject(String uniqueName, Organization org, Map props, AttributeRightsCollection arc,
            ImsEnvironment env) {
        // With a unique name the UserImpl stands for that directory entry; with null it is built
        // from the organization instead.
        return uniqueName != null ? new UserImpl(dir, env, uniqueName, props, arc) : new UserImpl(org, dir, env, props, arc);
    }

    private AttributeRightsCollection arc(Enumeration attributeNames) {
        // A null enumeration gives null rights; otherwise the names are resolved against the user
        // definition of this provider.
        return attributeNames == null ? null : AttributeRightsCollection.getAttributeRightsCollection(getDefinition(), attributeNames);
    }

    public User createUser(Organization org, Map props, AttributeRightsCollection arc) throws SmApiException {
        return createManagedObject(org, props, arc);
    }

    /**
     * The user with the unique name or, failing that, the user id.
     * @throws NoSuchObjectException when there is none
     */
    public User findUser(String uniqueName, Enumeration attributeNames) throws SmApiException {
        // read() probes for an entry with this exact unique name, and only a hit leads to the full
        // fetch, so a user id passed here falls through to the attribute lookup.
        if (read(uniqueName) != null)
            return getManagedObject(uniqueName, arc(attributeNames));
        // A null name skips the id lookup and goes straight to the not-found error.
        User user = uniqueName == null ? null : findByAttribute("%USER_ID%", uniqueName, arc(attributeNames));
        if (user == null)
            throw new NoSuchObjectException("No user " + uniqueName);
        return user;
    }

    /**
     * The user, when it is in the scope of the context's administrator and task.
     * @throws NoSuchObjectException when there is none or it is out of scope
     */
    public User findUser(TSContext context, String uniqueName, AttributeRightsCollection requestedAttrs) throws SmApiException {
        User user = getManagedObject(uniqueName, requestedAttrs);
        // The scope check runs after the fetch, so a user outside scope is reported with the same
        // exception type as a missing one.
        if (!inScope(context, null).matches(user))
            throw new NoSuchObjectException("No user " + uniqueName + " in scope");
        return user;
    }

    /**
     * @throws NoSuchObjectException when no user has the id
     * @throws SmApiException        when several have
     */
    public User disambiguateUser(String userId, Enumeration attributeNames, boolean arg2) throws SmApiException {
        // All holders of the id are collected so that both zero and several can be rejected.
        Vector<User> found = findAllByAttribute("%USER_ID%", userId, arc(attributeNames));
        if (found.isEmpty())
            throw new NoSuchObjectException("No user " + userId);
        // Example: two users sharing the id jsmith give "names 2 users" rather than an arbitrary
        // pick.
        if (found.size() > 1)
            throw new SmApiException("The user id " + userId + " names " + found.size() + " users");
        return found.get(0);
    }

    public boolean isDuplicateUser(String userId) throws SmApiException {
        return findUserDuplicate(userId);
    }

    /** Whether a user with the id exists already. */
    public boolean findUserDuplicate(String userId) throws SmApiException {
        // Queries the store directly, without attribute rights or scope, after mapping %USER_ID%
        // to its physical attribute name, so any stored entry with this value counts.
        return !dir.getStore().findByValue(ObjectType.USER, getDefinition().toPhysical("%USER_ID%"), userId).isEmpty();
    }

    /** Whether a user with the login (authentication) attribute value, the user id, exists already. */
    public boolean findUserDuplicateByAuthAttribute(String value) throws SmApiException {
        // The login value is treated as the user id, so this is the same check as
        // findUserDuplicate.
        return findUserDuplicate(value);
    }

    public Vector<User> findUsers(UserFilter filter, OrgMembershipConstraint constraint, AttributeRightsCollection requestedAttrs)
            throws SmApiException {
        // When no constraint is given, orgs yields null, so and() receives a null term in that
        // case.
        return search(null, true, and(filter(filter), orgs(constraint)), requestedAttrs, env);
    }

    private Match orgs(final OrgMembershipConstraint constraint) {
        return constraint == null ? null : new Match() {
            public boolean matches(ManagedObject mo) throws SmApiException {
                return constraint.matches(mo);
            }
        };
    }

    private Match scope(final AdminTask task, final User admin) {
        // A scope term is built only when both task and admin are given; otherwise null is
        // returned and passed on to the search helpers.
        return task == null || admin == null ? null : new Match() {
            public boolean matches(ManagedObject mo) throws SmApiException {
                // The environment is chosen at match time: this provider's own when set, else the
                // task's.
                ImsEnvironment e = env != null ? env : task.getImsEnvironment();
                return PolicyEngine.isInScope(e, admin, task, mo);
            }
        };
    }

    public Vector getUsersInOrg(Organization org, SearchDepthType depth, Enumeration attributeNames, AdminTask task, User admin)
            throws SmApiException {
        return inOrg(org, depth, scope(task, admin), attributeNames, env);
    }

    public Vector searchOrgForUsers(Organization org, Vector searchAttributes, ConjunctionType conjunction, SearchDepthType depth,
            Enumeration attributeNames, AdminTask task, User admin) throws SmApiException {
        // The attribute expressions and the scope term are combined with and(); without task or
        // admin the scope term is null.
        return inOrg(org, depth, and(expressions(searchAttributes, conjunction), scope(task, admin)), attributeNames, env);
    }

    public Vector searchOrgForUsers(Organization org, Vector searchAttributes, ConjunctionType conjunction, SearchDepthType depth,
            Enumeration attributeNames) throws SmApiException {
        // Passes null task and admin, so scope() produces no scope term.
        return searchOrgForUsers(org, searchAttributes, conjunction, depth, attributeNames, null, null);
    }

    public SearchResults<User> findUsersInScope(UserSearchContext searchContext) throws SmApiException {
        return findManagedObjectsInScope(searchContext);
    }
}
