/*
 * Serves one object type out of the environment's EnvironmentStore. Every lookup opens a store for
 * the environment, reads the entry and checks its type. The entry's string vectors are then
 * converted into a property table, and the subclass's newObject builds the object from it. Name
 * and value searches get unique names from the store and read each one through readObject. Scope
 * searches filter the full list in memory through PolicyEngine. Subclasses supply newObject and
 * may override getParent to attach owners.
 */
package com.talbevel.llsdk6.imsimpl.environment;

import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.metadata.ImsManagedObjectDefinition;
import com.talbevel.llsdk6.imsapi.policy.rule.ScopeRule;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.GenericAttributeFilter;
import com.talbevel.llsdk6.imsapi.provider.ManagedObjectProvider;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.ScopePurpose;
import com.talbevel.llsdk6.imsapi.utility.TSContext;
import com.talbevel.llsdk6.imsimpl.paging.BasePagingContext;
import com.talbevel.llsdk6.imsimpl.paging.PagingContext;
import com.talbevel.llsdk6.imsimpl.paging.SearchContext;
import com.talbevel.llsdk6.imsimpl.paging.SearchResults;
import com.talbevel.llsdk6.imsimpl.securityengine.PolicyEngine;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Base of the providers of the environment's own objects of one type, kept in the object store.
 * getX returns null for a missing object; getManagedObject (by unique name) and findManagedObject
 * (by unique or friendly name) throw NoSuchObjectException.
 */
public abstract class StoredObjectProvider<T extends ManagedObject> implements ManagedObjectProvider<T> {

    protected static final Logger logger = Logger.getLogger(StoredObjectProvider.class);

    protected final ImsEnvironment env;
    protected final ObjectType type;
    private final StoredObjectDefinition definition;

    /**
     * The definition is built once per provider; readObject consults it to decide which values
     * stay vectors.
     */
    protected StoredObjectProvider(ImsEnvironment env, ObjectType type, String[] attributes, String[] multiValued) {
        this.env = env;
        this.type = type;
        this.definition = new StoredObjectDefinition(type, attributes, multiValued);
    }

    /** A new object (uniqueName null) or one read from the store. */
    protected abstract T newObject(String uniqueName, Map props, ManagedObject parent) throws SmApiException;

    public ImsEnvironment getEnvironment() {
        return env;
    }

    /**
     * A new EnvironmentStore is made on every call, keyed by the environment's unique name, so
     * nothing read is cached between calls.
     */
    protected EnvironmentStore store() {
        return new EnvironmentStore(env.getUniqueName());
    }

    public ImsManagedObjectDefinition getManagedObjectDefinition() throws SmApiException {
        return definition;
    }

    /**
     * The searches below return every match in a single result whatever this context holds.
     */
    public PagingContext getPagingContext() {
        return new BasePagingContext(0, 0);
    }

    /**
     * A null props map is replaced with an empty Hashtable so newObject always receives a map; arc
     * is not consulted.
     */
    public T createManagedObject(Map props, AttributeRightsCollection arc) throws SmApiException {
        return newObject(null, props == null ? new Hashtable() : props, null);
    }

    public T createManagedObject(ManagedObject parent, Map props, AttributeRightsCollection arc) throws SmApiException {
        return newObject(null, props == null ? new Hashtable() : props, parent);
    }

    /**
     * Unlike readObject, a missing entry, or one of another type, throws instead of returning
     * null.
     */
    public T getManagedObject(String uniqueName, AttributeRightsCollection requestedAttrs) throws SmApiException {
        T mo = readObject(uniqueName);
        if (mo == null)
            throw new NoSuchObjectException("No " + type.getDisplayName() + " " + uniqueName);
        return mo;
    }

    /** The stored object, null when there is none of this type. */
    protected T readObject(String uniqueName) throws SmApiException {
        EnvironmentStore.Entry e = store().read(uniqueName);
        // An entry stored under another type counts as missing, so one type's provider never
        // returns another type's object.
        if (e == null || e.type != type)
            return null;
        Hashtable props = new Hashtable();
        // Attributes the definition marks multi-valued keep their Vector. Any other attribute,
        // including one the definition lacks, is flattened: [] becomes "", ["Alpha"] becomes
        // "Alpha", and ["a","b"] stays a Vector.
        for (Map.Entry<String, Vector<String>> v : e.values.entrySet())
            props.put(v.getKey(), definition.findAttributeDefinition(v.getKey()) != null
                    && definition.findAttributeDefinition(v.getKey()).isMultiValued() ? v.getValue()
                    : v.getValue().isEmpty() ? "" : v.getValue().size() == 1 ? v.getValue().get(0) : v.getValue());
        // getParent returns null unless a subclass overrides it, so an object can have a stored
        // parent name but no parent object.
        ManagedObject parent = e.parent == null ? null : getParent(e.parent);
        T mo = newObject(uniqueName, props, parent);
        // The stored owner name is kept on the object even when no parent object was resolved.
        if (mo instanceof StoredObjectImpl)
            ((StoredObjectImpl) mo).setParentName(e.parent);
        return mo;
    }

    /** The owner of an object read from the store; none by default. */
    protected ManagedObject getParent(String parentName) throws SmApiException {
        return null;
    }

    /** The object with the unique name, else the one with that friendly name. */
    public T findManagedObject(String uniqueName, AttributeRightsCollection requestedAttrs) throws SmApiException {
        T mo = readObject(uniqueName);
        // The argument is tried as a unique name first and as a friendly name only when that
        // misses; for example, "Admins" is read as a unique name, then looked up by name.
        if (mo == null && (mo = findByName(uniqueName)) == null)
            throw new NoSuchObjectException("No " + type.getDisplayName() + " " + uniqueName);
        return mo;
    }

    /** The object with the friendly name, null when there is none. */
    public T findByName(String name) throws SmApiException {
        // The store maps the friendly name to a unique name, which is then read with the usual
        // type check.
        String uniqueName = store().findByName(type, name);
        return uniqueName == null ? null : readObject(uniqueName);
    }

    /** Every object of the type, ordered by name. */
    public Vector<T> getAll() throws SmApiException {
        Vector<T> ret = new Vector<T>();
        for (String uniqueName : store().list(type, null)) {
            // Names that readObject cannot resolve to this type are skipped.
            T mo = readObject(uniqueName);
            if (mo != null)
                ret.add(mo);
        }
        return ret;
    }

    /** The objects whose attribute has the value, ignoring case. */
    public Vector<T> findByValue(String attribute, String value) throws SmApiException {
        Vector<T> ret = new Vector<T>();
        // readObject's result is added as it is, with no null check.
        for (String uniqueName : store().findByValue(type, attribute, value))
            ret.add(readObject(uniqueName));
        return ret;
    }

    public Vector<T> findManagedObjects(ScopeRule scope, AttributeRightsCollection requestedAttrs) throws SmApiException {
        Vector<T> ret = new Vector<T>();
        // A null scope matches every object; otherwise each object is tested against the rule.
        // requestedAttrs is not used.
        for (T mo : getAll())
            if (scope == null || PolicyEngine.matchesScopeRule(env, scope, mo))
                ret.add(mo);
        return ret;
    }

    public SearchResults<T> findManagedObjects(SearchContext searchContext) throws SmApiException {
        return new SearchResults<T>(findManagedObjects(searchContext.getScopeRule(), searchContext.getRequestedAttrs()));
    }

    /** The objects of the rule that the context's administrator may run the context's task on. */
    public Vector<T> findManagedObjectsInScope(TSContext context, ScopeRule scope, AttributeRightsCollection requestedAttrs)
            throws SmApiException {
        Vector<T> ret = new Vector<T>();
        // Objects must pass the rule first and then the administrator's scope for the context's
        // task.
        for (T mo : findManagedObjects(scope, requestedAttrs))
            if (PolicyEngine.isInScope(env, context.getAdministrator(), context.getTask(), mo))
                ret.add(mo);
        return ret;
    }

    public Vector<T> findManagedObjectsInScope(TSContext context, ScopePurpose purpose, GenericAttributeFilter filter,
            AttributeRightsCollection requestedAttrs) throws SmApiException {
        // purpose is not used; a null filter gives a null rule, so only the administrator scope
        // check filters.
        return findManagedObjectsInScope(context, filter == null ? null : new ScopeRule(filter, type), requestedAttrs);
    }

    public SearchResults<T> findManagedObjectsInScope(SearchContext searchContext) throws SmApiException {
        // The search context supplies the task context and rule, and its paging settings are not
        // applied.
        return new SearchResults<T>(findManagedObjectsInScope(searchContext.getTsCtx(), searchContext.getScopeRule(),
                searchContext.getRequestedAttrs()));
    }
}
