/*
 * Shared machinery for providers of one directory entry type. Entries are read from the
 * directory's store, checked against the provider's type, and turned into objects by the
 * subclass's newObject, which are then given their attributes and this provider. A search lists
 * entry names from the store and builds each object twice: once with all attributes to test it
 * against a Match, then with only the requested attributes to return it. Matches combine scope
 * rules, attribute filters, expressions and policy-engine search contexts; "InScope" searches add
 * the administrator's scope from PolicyEngine. The environment used is the provider's own or,
 * without one, that of the context's task.
 */
package com.talbevel.llsdk6.imsimpl.provider;

import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.metadata.ImsManagedObjectDefinition;
import com.talbevel.llsdk6.imsapi.policy.rule.ScopeRule;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.AttributeExpression;
import com.talbevel.llsdk6.imsapi.search.SearchExpression;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.GenericAttributeFilter;
import com.talbevel.llsdk6.imsapi.provider.ManagedObjectProvider;
import com.talbevel.llsdk6.imsapi.type.ConjunctionType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.OperatorType;
import com.talbevel.llsdk6.imsapi.type.ScopePurpose;
import com.talbevel.llsdk6.imsapi.type.SearchDepthType;
import com.talbevel.llsdk6.imsapi.utility.TSContext;
import com.talbevel.llsdk6.imsimpl.directory.DirectoryObjectDefinition;
import com.talbevel.llsdk6.imsimpl.directory.DirectoryStore;
import com.talbevel.llsdk6.imsimpl.directory.ImsDirectoryImpl;
import com.talbevel.llsdk6.imsimpl.managedobject.DSManagedObjectImpl;
import com.talbevel.llsdk6.imsimpl.paging.BasePagingContext;
import com.talbevel.llsdk6.imsimpl.paging.PagingContext;
import com.talbevel.llsdk6.imsimpl.paging.SearchContext;
import com.talbevel.llsdk6.imsimpl.paging.SearchResults;
import com.talbevel.llsdk6.imsimpl.securityengine.PolicyEngine;
import com.talbevel.llsdk6.imsimpl.securityengine.PolicyEngineSearchContext;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Base of the providers of the entries of a user directory (users, groups, organizations), for
 * the directory itself (no environment) or for an environment, whose administrators' scope the
 * "InScope" searches keep to (through the security engine). Objects found with an administrator's
 * context carry the attribute rights requested for the administrator's task.
 */
public abstract class DirectoryProviderBase<T extends ManagedObject> implements ManagedObjectProvider<T> {

    /**
     * One logger, under this base class's name, serves all subclasses.
     */
    protected static final Logger logger = Logger.getLogger(DirectoryProviderBase.class);

    protected final ImsDirectoryImpl dir;
    /**
     * Null when the provider serves the directory itself; environment() then falls back to the
     * environment of the context's task.
     */
    protected final ImsEnvironment env;
    /**
     * read returns only entries of this type, so a unique name of another type counts as missing.
     */
    protected final ObjectType type;

    protected DirectoryProviderBase(ImsDirectoryImpl dir, ImsEnvironment env, ObjectType type) {
        this.dir = dir;
        this.env = env;
        this.type = type;
    }

    /** The directory of the environment. */
    protected static ImsDirectoryImpl directoryOf(ImsEnvironment env) {
        // The checked SmApiException is rethrown as an unchecked IllegalStateException carrying
        // the environment's unique name, so callers need not declare it.
        try {
            return (ImsDirectoryImpl) env.getImsDirectory();
        } catch (SmApiException e) {
            throw new IllegalStateException("No user directory for environment " + env.getUniqueName(), e);
        }
    }

    /** A new object: read (uniqueName set) or, with a null name, new in the organization. */
    protected abstract DSManagedObjectImpl newObject(String uniqueName, Organization org, Map props, AttributeRightsCollection arc,
            ImsEnvironment env);

    public DirectoryObjectDefinition getDefinition() {
        return dir.getDefinition(type);
    }

    public ImsManagedObjectDefinition getManagedObjectDefinition() throws SmApiException {
        return getDefinition();
    }

    /**
     * Always a fresh context built with (0, 0).
     */
    public PagingContext getPagingContext() {
        return new BasePagingContext(0, 0);
    }

    // ---- creating and reading

    public T createManagedObject(Map props, AttributeRightsCollection arc) throws SmApiException {
        // With no parent, the subclass builds the object with a null organization.
        return createManagedObject(null, props, arc);
    }

    public T createManagedObject(ManagedObject parent, Map props, AttributeRightsCollection arc) throws SmApiException {
        // The parent must be an Organization or null, or the cast throws ClassCastException. The
        // object is only linked to this provider here, not stored.
        DSManagedObjectImpl mo = newObject(null, (Organization) parent, props, arc, env);
        mo.setProvider(this);
        return (T) mo;
    }

    /** The object made from the entry: with all attributes (names null) or the ones named. */
    protected T toObject(DirectoryStore.Entry entry, Vector names, AttributeRightsCollection arc, ImsEnvironment env) throws SmApiException {
        // The object starts empty, with no organization or properties, under the entry's unique
        // name and is filled by loadEntry. A null env argument falls back to the provider's
        // environment.
        DSManagedObjectImpl mo = newObject(entry.uniqueName, null, null, arc, env != null ? env : this.env);
        mo.loadEntry(entry, names);
        mo.setProvider(this);
        return (T) mo;
    }

    /**
     * Turns requested rights into the attribute names loadEntry takes, where null means all.
     * Rights for "cn" and "mail" give ["cn", "mail"]. No rights, an empty collection or
     * isFetchDefaultAttrs all give null.
     */
    private static Vector names(AttributeRightsCollection arc) {
        if (arc == null)
            return null;
        Vector names = new Vector();
        for (Enumeration e = arc.getAttributes(); e.hasMoreElements();)
            names.add(e.nextElement());
        return names.isEmpty() || arc.isFetchDefaultAttrs() ? null : names;
    }

    /** The entry of this provider's type, null when there is none. */
    protected DirectoryStore.Entry read(String uniqueName) throws SmApiException {
        // A null unique name returns null without touching the store, and an entry of another type
        // is treated as absent.
        DirectoryStore.Entry e = uniqueName == null ? null : dir.getStore().read(uniqueName);
        return e == null || e.type != type ? null : e;
    }

    /** @throws NoSuchObjectException when there is no such entry */
    public T getManagedObject(String uniqueName, AttributeRightsCollection requestedAttrs) throws SmApiException {
        DirectoryStore.Entry e = read(uniqueName);
        if (e == null)
            throw new NoSuchObjectException("No " + type + " " + uniqueName);
        // Only the requested attributes are loaded, or all of them when none are named; the object
        // carries the requested rights.
        return toObject(e, names(requestedAttrs), requestedAttrs, env);
    }

    /**
     * The object with the unique name or, failing that, the one named by it (the value of its
     * naming attribute: a user's id, a group's or an organization's name).
     * @throws NoSuchObjectException when there is neither
     */
    public T findManagedObject(String uniqueName, AttributeRightsCollection requestedAttrs) throws SmApiException {
        // A direct read by unique name comes first. Failing that, the text is used as a value of
        // the definition's RDN attribute, so a user id also works.
        if (read(uniqueName) != null)
            return getManagedObject(uniqueName, requestedAttrs);
        T mo = uniqueName == null ? null : findByAttribute(getDefinition().getRdnAttribute(), uniqueName, requestedAttrs);
        if (mo == null)
            throw new NoSuchObjectException("No " + type + " " + uniqueName);
        return mo;
    }

    /** The entries with the unique names, of the type, with the attributes named (all when null). */
    public Vector loadEntries(Vector<String> uniqueNames, ObjectType type, Enumeration attributeNames, ImsEnvironment env)
            throws SmApiException {
        // The attribute names become rights against this provider's definition. A null enumeration
        // loads every attribute.
        AttributeRightsCollection arc = attributeNames == null ? null
            : AttributeRightsCollection.getAttributeRightsCollection(getDefinition(), attributeNames);
        Vector ret = new Vector();
        // Names that are missing or of another type are skipped, so the result can be shorter than
        // the input; it keeps the input's order.
        for (String n : uniqueNames) {
            DirectoryStore.Entry e = read(n);
            if (e != null)
                ret.add(toObject(e, names(arc), arc, env));
        }
        return ret;
    }

    /** The object whose attribute has the value (without case), null when none has. */
    public T findByAttribute(String attribute, String value, AttributeRightsCollection arc) throws SmApiException {
        Vector<T> found = findAllByAttribute(attribute, value, arc);
        // When several objects match, the first one the store returns wins.
        return found.isEmpty() ? null : found.get(0);
    }

    public Vector<T> findAllByAttribute(String attribute, String value, AttributeRightsCollection arc) throws SmApiException {
        Vector<T> ret = new Vector<T>();
        // The attribute is given by its logical name and mapped by toPhysical before the store
        // lookup. Each name found is read again through read, so the type check applies.
        for (String n : dir.getStore().findByValue(type, getDefinition().toPhysical(attribute), value)) {
            DirectoryStore.Entry e = read(n);
            if (e != null)
                ret.add(toObject(e, names(arc), arc, env));
        }
        return ret;
    }

    // ---- searching

    /** A filter: is the (fully read) object one of those searched? */
    protected interface Match {
        boolean matches(ManagedObject mo) throws SmApiException;
    }

    /** The objects of the organization (the whole directory when null) that the match keeps, with the attributes asked. */
    protected Vector<T> search(String orgDn, boolean subtree, Match match, AttributeRightsCollection arc, ImsEnvironment env)
            throws SmApiException {
        Vector<T> ret = new Vector<T>();
        // The match sees an object with every attribute, so a filter can test attributes the
        // caller did not request. A kept entry is then built a second time with only the requested
        // ones, and a null match keeps every entry.
        for (String n : dir.getStore().list(type, orgDn, subtree)) {
            DirectoryStore.Entry e = read(n);
            if (e == null)
                continue;
            if (match == null || match.matches(toObject(e, null, null, env)))
                ret.add(toObject(e, names(arc), arc, env));
        }
        return ret;
    }

    /** A match for the administrator's scope for the task of the context (everything without a context). */
    protected Match inScope(final TSContext ctx, final Match match) {
        // The environment is resolved once, when the match is built, not for each object.
        final ImsEnvironment e = environment(ctx);
        return new Match() {
            public boolean matches(ManagedObject mo) throws SmApiException {
                // The caller's match runs first, and the scope check runs only on objects it kept.
                // Without a context, a task or an environment, every object passes the scope test.
                if (match != null && !match.matches(mo))
                    return false;
                return ctx == null || ctx.getTask() == null || e == null
                    || PolicyEngine.isInScope(e, ctx.getAdministrator(), ctx.getTask(), mo);
            }
        };
    }

    protected ImsEnvironment environment(TSContext ctx) {
        // The provider's own environment wins over the task's. Any failure reading the task's
        // environment becomes an IllegalStateException.
        if (env != null)
            return env;
        try {
            return ctx == null || ctx.getTask() == null ? null : ctx.getTask().getImsEnvironment();
        } catch (Exception e) {
            throw new IllegalStateException("No environment for the administrator's task", e);
        }
    }

    protected Match rule(final ScopeRule rule, final ImsEnvironment e) {
        // A null rule gives a null match, which search and and() treat as keeping everything.
        return rule == null ? null : new Match() {
            public boolean matches(ManagedObject mo) throws SmApiException {
                return PolicyEngine.matchesScopeRule(e, rule, mo);
            }
        };
    }

    protected Match filter(final GenericAttributeFilter filter) {
        return filter == null ? null : new Match() {
            public boolean matches(ManagedObject mo) throws SmApiException {
                return filter.matches(mo);
            }
        };
    }

    /** A match for search attributes (AttributeExpressions or SearchExpressions) joined by the conjunction. */
    protected Match expressions(final Vector searchAttributes, final ConjunctionType conjunction) {
        if (searchAttributes == null || searchAttributes.isEmpty())
            return null;
        // Every search attribute is added with the same conjunction. A SearchExpression is rebuilt
        // as an AttributeExpression from its attribute, operator and filter, and anything else is
        // cast to AttributeExpression. A null or empty list gives a null match.
        GenericAttributeFilter f = new GenericAttributeFilter(type);
        for (Object o : searchAttributes)
            f.addExpression(conjunction, o instanceof SearchExpression ? new AttributeExpression(((SearchExpression) o).getAttribute(),
                ((SearchExpression) o).getOperator(), ((SearchExpression) o).getSearchFilter()) : (AttributeExpression) o);
        return filter(f);
    }

    protected static SearchResults results(Vector found, SearchContext sc) {
        // Wraps everything found in one SearchResults.
        return new SearchResults(found);
    }

    public Vector<T> findManagedObjects(ScopeRule scope, AttributeRightsCollection requestedAttrs) throws SmApiException {
        // Searches the whole directory from its top, in the provider's environment.
        return search(null, true, rule(scope, env), requestedAttrs, env);
    }

    public SearchResults<T> findManagedObjects(SearchContext searchContext) throws SmApiException {
        // A PolicyEngineSearchContext supplies its own combined match; other contexts contribute
        // only their scope rule.
        Match m = searchContext instanceof PolicyEngineSearchContext ? match((PolicyEngineSearchContext) searchContext)
            : rule(searchContext.getScopeRule(), env);
        return results(search(null, true, m, searchContext.getRequestedAttrs(), env), searchContext);
    }

    public Vector<T> findManagedObjectsInScope(TSContext context, ScopeRule scope, AttributeRightsCollection requestedAttrs)
            throws SmApiException {
        // The scope rule is evaluated in the same environment as the administrator's scope check.
        ImsEnvironment e = environment(context);
        return search(null, true, inScope(context, rule(scope, e)), requestedAttrs, e);
    }

    public Vector<T> findManagedObjectsInScope(TSContext context, ScopePurpose purpose, GenericAttributeFilter filter,
            AttributeRightsCollection requestedAttrs) throws SmApiException {
        // The attribute filter runs first, then the administrator's scope.
        return search(null, true, inScope(context, filter(filter)), requestedAttrs, environment(context));
    }

    public SearchResults<T> findManagedObjectsInScope(SearchContext searchContext) throws SmApiException {
        TSContext ctx = searchContext.getTsCtx();
        Match m = searchContext instanceof PolicyEngineSearchContext ? match((PolicyEngineSearchContext) searchContext)
            : rule(searchContext.getScopeRule(), environment(ctx));
        return results(search(null, true, inScope(ctx, m), searchContext.getRequestedAttrs(), environment(ctx)), searchContext);
    }

    /** The match of the search context's own rules (its scope rule, union and intersection). */
    protected Match match(final PolicyEngineSearchContext sc) {
        // The caller's context gets an environment here when it has none, so its own rules can be
        // evaluated; an environment already set is kept.
        if (sc.getEnvironment() == null)
            sc.setEnvironment(environment(sc.getTsCtx()));
        return new Match() {
            public boolean matches(ManagedObject mo) throws SmApiException {
                return sc.matches(mo);
            }
        };
    }

    // ---- organizations

    protected Vector<T> inOrg(Organization org, SearchDepthType depth, Match match, Enumeration attributeNames, ImsEnvironment env)
            throws SmApiException {
        AttributeRightsCollection arc = attributeNames == null ? null
            : AttributeRightsCollection.getAttributeRightsCollection(getDefinition(), attributeNames);
        // A null organization means the directory's root. Only depth N passes subtree as true; any
        // other depth passes false.
        String orgDn = org == null ? dir.getRootOrgDN() : org.getUniqueName();
        return search(orgDn, depth == SearchDepthType.N, match, arc, env);
    }

    protected Match and(final Match a, final Match b) {
        // When one side is null the other is returned, and two nulls give null, meaning keep
        // everything. Otherwise both must match, and b is tested only when a matches.
        return a == null ? b : b == null ? a : new Match() {
            public boolean matches(ManagedObject mo) throws SmApiException {
                return a.matches(mo) && b.matches(mo);
            }
        };
    }

    /** An expression "attribute = value". */
    protected static AttributeExpression equalsExpression(String attribute, String value) {
        return new AttributeExpression(attribute, OperatorType.EQUALS, value);
    }
}
