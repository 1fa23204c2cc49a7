/*
 * Looks up, creates and searches the organizations of a directory, building each one in newObject
 * and leaving reads and searches to the base class. The root organization is created on demand:
 * getRootOrg writes it to the store when it is missing, and both findOrg and the overridden
 * getManagedObject call getRootOrg before reading the root DN. Lookups try the unique name and
 * then %ORG_NAME%. Searches join the filter and the constraints into Match predicates, scoped with
 * inScope where a context is given.
 */
package com.talbevel.llsdk6.imsimpl.provider;

import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.OrgFilter;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.OrgScopeConstraint;
import com.talbevel.llsdk6.imsapi.provider.OrganizationProvider;
import com.talbevel.llsdk6.imsapi.type.ConjunctionType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.SearchDepthType;
import com.talbevel.llsdk6.imsapi.utility.TSContext;
import com.talbevel.llsdk6.imsimpl.directory.ImsDirectoryImpl;
import com.talbevel.llsdk6.imsimpl.managedobject.DSManagedObjectImpl;
import com.talbevel.llsdk6.imsimpl.managedobject.OrganizationImpl;
import com.talbevel.llsdk6.imsimpl.paging.SearchResults;
import com.talbevel.llsdk6.imsimpl.securityengine.PolicyEngineSearchContext;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The organizations of a directory, named by their unique name (DN) or their name (%ORG_NAME%).
 * The root organization is created in the store when it is first asked for.
 */
public class OrganizationProviderImpl extends DirectoryProviderBase<Organization> implements OrganizationProvider {

    /** The organizations of the environment's directory, searched in the scope of the environment's administrators. */
    public OrganizationProviderImpl(ImsEnvironment env) {
        // directoryOf resolves the environment's directory, and the call then chains to the
        // two-argument constructor.
        this(directoryOf(env), env);
    }

    public OrganizationProviderImpl(ImsDirectoryImpl dir, ImsEnvironment env) {
        super(dir, env, ObjectType.ORG);
    }

    protected DSManagedObjectImpl newObject(String uniqueName, Organization org, Map props, AttributeRightsCollection arc,
            ImsEnvironment env) {
        // With a unique name the organization is built for that DN. With null it is built under
        // the parent organization org.
        return uniqueName != null ? new OrganizationImpl(dir, env, uniqueName, props, arc) : new OrganizationImpl(org, dir, env, props, arc);
    }

    private AttributeRightsCollection arc(Enumeration attributeNames) {
        // Null attribute names give a null collection. Otherwise the names are resolved against
        // the organization definition.
        return attributeNames == null ? null : AttributeRightsCollection.getAttributeRightsCollection(getDefinition(), attributeNames);
    }

    /** The root organization, created in the store when missing. */
    public synchronized Organization getRootOrg() throws SmApiException {
        // The method is synchronized so that two callers of this provider cannot both find the
        // root missing and both try to create it.
        String rootDn = dir.getRootOrgDN();
        if (!dir.getStore().exists(rootDn)) {
            Map<String, Vector<String>> values = new LinkedHashMap<String, Vector<String>>();
            Vector<String> name = new Vector<String>();
            // The single value for the naming attribute is taken from the root DN's RDN, so the
            // new entry's name agrees with its DN.
            name.add(DSManagedObjectImpl.getRdnValue(rootDn));
            // The key is the definition's RDN attribute name, in lower case.
            values.put(getDefinition().getRdnAttribute().toLowerCase(), name);
            dir.getStore().create(rootDn, ObjectType.ORG, null, values);
        }
        // This goes through the overridden getManagedObject; the root now exists there, so that
        // call passes straight to the base and does not come back here.
        return getManagedObject(rootDn, null);
    }

    public Organization createOrg(Organization parent, Map props, AttributeRightsCollection arc) throws SmApiException {
        return createManagedObject(parent, props, arc);
    }

    /** The organization with the unique name or, failing that, the name; null when there is none. */
    public Organization findOrg(String uniqueName, Enumeration attributeNames) throws SmApiException {
        // A null name returns null at once, without touching the store.
        if (uniqueName == null)
            return null;
        // The root DN is compared ignoring case and created first if missing, so looking it up
        // never misses it.
        if (uniqueName.equalsIgnoreCase(dir.getRootOrgDN()))
            getRootOrg();
        if (read(uniqueName) != null)
            return getManagedObject(uniqueName, arc(attributeNames));
        // When no entry exists under that DN, the organization whose %ORG_NAME% equals the given
        // value is returned, or null when there is none.
        return findByAttribute("%ORG_NAME%", uniqueName, arc(attributeNames));
    }

    public Organization getManagedObject(String uniqueName, AttributeRightsCollection requestedAttrs) throws SmApiException {
        // The store is checked before getRootOrg is called, so the synchronized creation runs only
        // when the root is missing. Other DNs go straight to the base.
        if (uniqueName != null && uniqueName.equalsIgnoreCase(dir.getRootOrgDN()) && !dir.getStore().exists(uniqueName))
            getRootOrg();
        return super.getManagedObject(uniqueName, requestedAttrs);
    }

    /** Whether an organization of that name exists already. */
    public boolean isDuplicateOrg(String orgId, Enumeration attributeNames) throws SmApiException {
        // Queries the store for ORG entries whose physical attribute, mapped from %ORG_NAME%,
        // equals orgId. Any single hit counts as a duplicate.
        return !dir.getStore().findByValue(ObjectType.ORG, getDefinition().toPhysical("%ORG_NAME%"), orgId).isEmpty();
    }

    /**
     * Wraps an optional constraint as a Match for and. A null constraint gives null.
     */
    private Match orgs(final OrgScopeConstraint constraint) {
        return constraint == null ? null : new Match() {
            public boolean matches(ManagedObject mo) throws SmApiException {
                return constraint.matches(mo);
            }
        };
    }

    /** The organizations in the context's scope that match the filter and both constraints. */
    public Vector findOrgs(TSContext context, OrgFilter filter, OrgScopeConstraint orgConstraint, OrgScopeConstraint scopeConstraint,
            AttributeRightsCollection requestedAttrs) throws SmApiException {
        // The filter and both constraints are joined by nested and calls, and the whole is wrapped
        // in inScope for the context's administrator and task.
        return search(null, true, inScope(context, and(filter(filter), and(orgs(orgConstraint), orgs(scopeConstraint)))), requestedAttrs,
            environment(context));
    }

    public Vector getOrgsInOrg(Organization org, SearchDepthType depth, Enumeration attributeNames) throws SmApiException {
        // Null expressions mean organizations are selected by parent and depth alone.
        return inOrg(org, depth, null, attributeNames, env);
    }

    public Vector searchOrgForOrgs(Organization org, Vector searchAttributes, ConjunctionType conjunction, SearchDepthType depth,
            Enumeration attributeNames) throws SmApiException {
        // expressions joins searchAttributes by the conjunction before inOrg searches under org.
        return inOrg(org, depth, expressions(searchAttributes, conjunction), attributeNames, env);
    }

    public SearchResults<Organization> findOrgsInScope(PolicyEngineSearchContext searchContext) throws SmApiException {
        return findManagedObjectsInScope(searchContext);
    }
}
