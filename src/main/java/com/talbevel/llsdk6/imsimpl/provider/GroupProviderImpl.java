/*
 * Looks up, creates and searches the groups of a directory, building each group object in
 * newObject and leaving reads, creation and searches to the base class. Lookups try the group's
 * unique name first and fall back to its %GROUP_NAME% value. Searches turn an optional group
 * filter and an optional organization constraint into Match predicates joined by and. The scoped
 * variants wrap that predicate with inScope for the context's administrator and task. All methods
 * share the directory dir and the environment env given to the constructor.
 */
package com.talbevel.llsdk6.imsimpl.provider;

import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.Group;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.GroupFilter;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.OrgMembershipConstraint;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.OrgScopeConstraint;
import com.talbevel.llsdk6.imsapi.provider.GroupProvider;
import com.talbevel.llsdk6.imsapi.type.ConjunctionType;
import com.talbevel.llsdk6.imsapi.type.GroupAdministratorType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.SearchDepthType;
import com.talbevel.llsdk6.imsapi.utility.TSContext;
import com.talbevel.llsdk6.imsimpl.directory.ImsDirectoryImpl;
import com.talbevel.llsdk6.imsimpl.managedobject.DSManagedObjectImpl;
import com.talbevel.llsdk6.imsimpl.managedobject.GroupImpl;
import com.talbevel.llsdk6.imsimpl.paging.SearchResults;
import com.talbevel.llsdk6.imsimpl.securityengine.PolicyEngineSearchContext;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

/**
 * The groups of a directory, named by their unique name (DN) or their name (%GROUP_NAME%).
 */
public class GroupProviderImpl extends DirectoryProviderBase<Group> implements GroupProvider {

    /** The groups of the environment's directory, searched in the scope of the environment's administrators. */
    public GroupProviderImpl(ImsEnvironment env) {
        // directoryOf resolves the environment's directory, and the call then chains to the
        // two-argument constructor, so both constructors set up the base the same way.
        this(directoryOf(env), env);
    }

    public GroupProviderImpl(ImsDirectoryImpl dir, ImsEnvironment env) {
        // The base is given ObjectType.GROUP, the same type that isDuplicateGroup queries the
        // store for directly.
        super(dir, env, ObjectType.GROUP);
    }

    protected DSManagedObjectImpl newObject(String uniqueName, Organization org, Map props, AttributeRightsCollection arc,
            ImsEnvironment env) {
        // With a unique name the group is built for that DN. With null it is built under the
        // parent organization org instead.
        return uniqueName != null ? new GroupImpl(dir, env, uniqueName, props, arc) : new GroupImpl(org, dir, env, props, arc);
    }

    private AttributeRightsCollection arc(Enumeration attributeNames) {
        // Null attribute names give a null collection, which is passed on as is to the base reads.
        // Otherwise the names are resolved against the group definition.
        return attributeNames == null ? null : AttributeRightsCollection.getAttributeRightsCollection(getDefinition(), attributeNames);
    }

    public Group createGroup(Organization org, Map props, AttributeRightsCollection arc) throws SmApiException {
        // org is handed to the base as the organization the new group goes under.
        return createManagedObject(org, props, arc);
    }

    /**
     * The group with the unique name or, failing that, the name.
     * @throws NoSuchObjectException when there is none
     */
    public Group findGroup(String uniqueName, Enumeration attributeNames) throws SmApiException {
        // read decides only whether an entry exists under that DN; the group is then fetched with
        // the requested attributes. A value like "cn=Sales,o=Root" is found here, while a bare
        // "Sales" falls through to the name search.
        if (read(uniqueName) != null)
            return getManagedObject(uniqueName, arc(attributeNames));
        // A null name skips the name search and so ends in NoSuchObjectException, as does a name
        // that no group's %GROUP_NAME% holds.
        Group group = uniqueName == null ? null : findByAttribute("%GROUP_NAME%", uniqueName, arc(attributeNames));
        if (group == null)
            throw new NoSuchObjectException("No group " + uniqueName);
        return group;
    }

    /**
     * The group, when it is in the scope of the context's administrator and task.
     * @throws NoSuchObjectException when there is none or it is out of scope
     */
    public Group findGroup(TSContext context, String uniqueName, AttributeRightsCollection requestedAttrs) throws SmApiException {
        // The group is fetched first and then tested against the scope predicate, which gets no
        // extra filter. A group out of scope raises the same exception type as a missing one.
        Group group = getManagedObject(uniqueName, requestedAttrs);
        if (!inScope(context, null).matches(group))
            throw new NoSuchObjectException("No group " + uniqueName + " in scope");
        return group;
    }

    /** Whether a group of that name exists already. */
    public boolean isDuplicateGroup(String groupId, Enumeration attributeNames) throws SmApiException {
        // Queries the store for GROUP entries whose physical attribute, mapped from %GROUP_NAME%,
        // equals groupId. Any single hit makes the name a duplicate.
        return !dir.getStore().findByValue(ObjectType.GROUP, getDefinition().toPhysical("%GROUP_NAME%"), groupId).isEmpty();
    }

    /**
     * Wraps an optional OrgScopeConstraint as a Match so that it can be joined with filter(...) by
     * and. A null constraint gives null.
     */
    private Match orgs(final OrgScopeConstraint constraint) {
        return constraint == null ? null : new Match() {
            public boolean matches(ManagedObject mo) throws SmApiException {
                return constraint.matches(mo);
            }
        };
    }

    public Vector findGroups(GroupFilter filter, OrgMembershipConstraint constraint, AttributeRightsCollection requestedAttrs)
            throws SmApiException {
        // Searches from a null base with the flag true, which getGroupsAdminCanAssign passes only
        // for depth N. It keeps groups that pass both the filter and the organization constraint,
        // and it uses the provider's env rather than a context's environment.
        return search(null, true, and(filter(filter), orgs(constraint)), requestedAttrs, env);
    }

    public Vector<Group> findGroupsInScope(TSContext context, GroupFilter filter, OrgScopeConstraint constraint,
            AttributeRightsCollection requestedAttrs) throws SmApiException {
        // Works like findGroups, but the joined predicate is wrapped in inScope, and the
        // environment comes from the context.
        return search(null, true, inScope(context, and(filter(filter), orgs(constraint))), requestedAttrs, environment(context));
    }

    /** The groups of the organization that the context's administrator administers or has in the task's scope. */
    public Vector<Group> getGroupsAdminCanAssign(final TSContext context, Organization org, SearchDepthType depth,
            AttributeRightsCollection requestedAttrs) throws SmApiException {
        // The scope predicate is built once, outside the Match, so every candidate group reuses
        // it.
        final Match scope = inScope(context, null);
        Match m = new Match() {
            public boolean matches(ManagedObject mo) throws SmApiException {
                // A group passes even out of scope when its user admins, of all admin types,
                // include the context's administrator, compared by unique name ignoring case. With
                // no context or no administrator, only the scope decides.
                if (context != null && context.getAdministrator() != null)
                    for (Object admin : ((GroupImpl) mo).getAdmins(ObjectType.USER, null, GroupAdministratorType.ALL_ADMINS))
                        if (((ManagedObject) admin).getUniqueName().equalsIgnoreCase(context.getAdministrator().getUniqueName()))
                            return true;
                return scope.matches(mo);
            }
        };
        // A null organization means a search from the directory's root organization DN.
        String orgDn = org == null ? dir.getRootOrgDN() : org.getUniqueName();
        // Only depth N selects true; any other depth passes false.
        return search(orgDn, depth == SearchDepthType.N, m, requestedAttrs, environment(context));
    }

    /** The self-subscribing groups (%SELF_SUBSCRIBING% true) that a new user in the organization may join. */
    public Vector getSelfSubscribingGroupsForNewUser(TSContext context, Organization org, AttributeRightsCollection requestedAttrs)
            throws SmApiException {
        Match m = new Match() {
            public boolean matches(ManagedObject mo) throws SmApiException {
                String s = mo.getAttribute("%SELF_SUBSCRIBING%");
                // The value is trimmed, then accepted as "true" in any case or as "1". For
                // example, " TRUE " passes, while "yes", "0" or a missing attribute fails.
                return s != null && ("true".equalsIgnoreCase(s.trim()) || "1".equals(s.trim()));
            }
        };
        // No scope check is applied here: the context supplies only the environment, and a null
        // organization gives a null search base.
        return search(org == null ? null : org.getUniqueName(), true, m, requestedAttrs, environment(context));
    }

    public Vector getGroupsInOrg(Organization org, SearchDepthType depth, Enumeration attributeNames) throws SmApiException {
        // Null expressions mean no attribute condition, so groups are selected by organization and
        // depth alone.
        return inOrg(org, depth, null, attributeNames, env);
    }

    public Vector searchOrgForGroups(Organization org, Vector searchAttributes, ConjunctionType conjunction, SearchDepthType depth,
            Enumeration attributeNames) throws SmApiException {
        // expressions turns searchAttributes into search expressions joined by the given
        // conjunction, and inOrg applies them under org at the given depth.
        return inOrg(org, depth, expressions(searchAttributes, conjunction), attributeNames, env);
    }

    public SearchResults<Group> findGroupsInScope(PolicyEngineSearchContext searchContext) throws SmApiException {
        // The paged search, driven by the policy engine's search context, is left wholly to the
        // base.
        return findManagedObjectsInScope(searchContext);
    }
}
