/*
 * Stores managed objects of one type in relational tables and reads them back as JDBCManagedObject
 * instances, or as subclass objects from the factory methods. Reads go through select, which first
 * runs ensureTables to create missing tables and load the table's attribute-to-column map into the
 * static columnMaps. select then renames result columns back to attribute names and decodes
 * multi-valued strings. Writes from JDBCManagedObject's store hooks run insert, update or delete
 * in one transaction each, adding any missing attribute column first through columns. The data
 * source, vendor and column maps are static and shared by all providers, and setDefaultDataSource
 * resets them. A per-provider row cache, used only when the definition enables caching, is dropped
 * on each write and by clearCaches.
 */
package com.talbevel.llsdk6.imsimpl.jdbcmanagedobject;

import com.talbevel.llsdk6.imsapi.ImsDirectory;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.baseclass.BaseManagedObjectDefinition;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.metadata.ImsManagedObjectAttrDefinition;
import com.talbevel.llsdk6.imsapi.metadata.ImsManagedObjectDefinition;
import com.talbevel.llsdk6.imsapi.policy.rule.ScopeRule;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.GenericAttributeFilter;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.ScopePurpose;
import com.talbevel.llsdk6.imsapi.utility.MultiValueCodec;
import com.talbevel.llsdk6.imsapi.utility.TSContext;
import com.talbevel.llsdk6.imsimpl.environment.EnvironmentStore;
import com.talbevel.llsdk6.imsimpl.paging.BasePagingContext;
import com.talbevel.llsdk6.imsimpl.paging.PagingCallbackImpl;
import com.talbevel.llsdk6.imsimpl.paging.PagingContext;
import com.talbevel.llsdk6.imsimpl.paging.SearchContext;
import com.talbevel.llsdk6.imsimpl.paging.SearchResults;
import com.talbevel.llsdk6.imsimpl.paging.SortRule;
import com.talbevel.llsdk6.imsapi.provider.ManagedObjectProvider;
import com.talbevel.sdk.apiutil.SmApiException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.WeakHashMap;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * The managed objects of one type kept in the object store, a relational database. Each type has
 * its table IM_&lt;TYPE&gt; (spaces of the type name turned into '_'): the unique name, the
 * environment and the parent of each object and one column per attribute (named after the
 * attribute; a multi-valued attribute holds its values encoded as one string). Columns are added
 * when an attribute is first stored; IM_COLUMNS records which column holds which attribute. The
 * linked data of the objects is in IM_&lt;TYPE&gt;_LD: one row per property (REF_ID, SECTION_NAME,
 * ATTRIBUTE_NAME, ATTRIBUTE_VALUE). A provider of an environment sees the objects of that
 * environment; one without an environment sees all. Subclasses create their own object classes
 * through the factory methods.
 */
public class JDBCManagedObjectProvider<T extends ManagedObject> implements ManagedObjectProvider<T> {

    protected static final Logger logger = Logger.getLogger(JDBCManagedObjectProvider.class);

    private static final String COLUMNS_TABLE = "IM_COLUMNS";
    /**
     * Upper-cased attribute names in this list are prefixed with A_ by columnName, so they collide
     * neither with SQL words nor with the fixed columns UNIQUE_NAME, ENV_OID and PARENT_ID.
     */
    private static final String[] RESERVED = { "USER", "GROUP", "ORDER", "LEVEL", "SIZE", "DATE", "COMMENT", "NUMBER",
            "TABLE", "SELECT", "FROM", "WHERE", "KEY", "INDEX", "DESC", "ASC", "VALUE", "UNIQUE_NAME", "ENV_OID",
            "PARENT_ID", "TIME", "TIMESTAMP", "FILE", "ACCESS", "MODE", "ROLE", "SESSION", "START", "END", "CHECK",
            "COLUMN", "DEFAULT", "OPTION", "PRIMARY", "REFERENCES", "GRANT", "RESOURCE", "ROW", "ROWS", "UID" };

    private static DataSource defaultDataSource;
    /**
     * Detected from the first connection that needs it and reset to null by setDefaultDataSource,
     * so the next vendor call asks the new database.
     */
    private static DatabaseVendor vendor;
    /** table name to (attribute name to column name), for the tables checked */
    private static final Map<String, Map<String, String>> columnMaps = new HashMap<String, Map<String, String>>();
    /**
     * Every constructed provider, held weakly so that providers no longer referenced elsewhere can
     * be collected; the static clearCaches methods walk it.
     */
    private static final Map<JDBCManagedObjectProvider<?>, Boolean> providers = Collections
            .synchronizedMap(new WeakHashMap<JDBCManagedObjectProvider<?>, Boolean>());

    protected ObjectType type;
    protected ImsEnvironment env;
    protected ImsDirectory dir;
    protected ImsManagedObjectDefinition imsMODef;
    private final String table;
    /** unique name (lower case) to the attributes read, when the definition asks for caching */
    private final Map<String, Hashtable> cache = Collections.synchronizedMap(new HashMap<String, Hashtable>());

    public JDBCManagedObjectProvider(ObjectType type, ImsEnvironment env, ImsDirectory dir, ImsManagedObjectDefinition imsMODef) {
        this(type, type.getFriendlyName(), env, dir, imsMODef);
    }

    /** A provider whose table is named after the given name instead of the type's. */
    protected JDBCManagedObjectProvider(ObjectType type, String tableName, ImsEnvironment env, ImsDirectory dir,
            ImsManagedObjectDefinition imsMODef) {
        this.type = type;
        this.env = env;
        this.dir = dir;
        // Without a definition the type gets a Definition with no attribute definitions and
        // caching off.
        this.imsMODef = imsMODef != null ? imsMODef : new Definition(type);
        // Every character other than A-Z and 0-9 after upper-casing becomes '_'. For example, a
        // name 'Access Role' gives the table IM_ACCESS_ROLE and the linked data table
        // IM_ACCESS_ROLE_LD.
        this.table = "IM_" + tableName.toUpperCase().replaceAll("[^A-Z0-9]", "_");
        // Registration lets the static clearCaches reach this provider's cache.
        providers.put(this, Boolean.TRUE);
    }

    /** Sets the data source of the object store (which keeps the environments too). */
    public static synchronized void setDefaultDataSource(DataSource ds) {
        // The environment store gets the same data source. Dropping the vendor and every column
        // map makes the next call detect the database again and re-read IM_COLUMNS, since the new
        // source may hold other tables.
        EnvironmentStore.setDefaultDataSource(ds);
        defaultDataSource = ds;
        vendor = null;
        synchronized (columnMaps) {
            columnMaps.clear();
        }
    }

    public ImsEnvironment getImsEnvironment() {
        return env;
    }

    public ImsManagedObjectDefinition getManagedObjectDefinition() throws SmApiException {
        return imsMODef;
    }

    public PagingContext getPagingContext() {
        return new BasePagingContext(0, 0);
    }

    protected String envOid() {
        return env == null ? null : env.getUniqueName();
    }

    protected String dirOid() {
        return dir == null ? null : dir.getUniqueName();
    }

    // ---- factories, overridden by the providers of the object classes

    public T createManagedObject(Map props, AttributeRightsCollection arc) throws SmApiException {
        // Uses the provider's environment and directory and no parent.
        return createManagedObject(null, type, envOid(), dirOid(), props, arc);
    }

    /** A new object of the environment with the unique name, not stored yet. */
    @SuppressWarnings("unchecked")
    public T createManagedObject(Map props, String envOID, String uniqueName, AttributeRightsCollection arc) throws SmApiException {
        // The object is bound to this provider, so storing it calls back into insert or update
        // here.
        return (T) new JDBCManagedObject(type, envOID, dirOid(), uniqueName, props, arc, this);
    }

    public T createManagedObject(ManagedObject parent, Map props, AttributeRightsCollection arc) throws SmApiException {
        return createManagedObject(parent, type, envOid(), dirOid(), props, arc);
    }

    @SuppressWarnings("unchecked")
    protected T createManagedObject(ManagedObject parent, ObjectType type, String env_oid, String dir_oid, Map props,
            AttributeRightsCollection arc) throws SmApiException {
        // The constructor is picked by whether a parent is given; the object is bound to this
        // provider either way.
        return (T) (parent == null ? new JDBCManagedObject(type, env_oid, dir_oid, props, arc, this)
                : new JDBCManagedObject(parent, type, env_oid, dir_oid, props, arc, this));
    }

    /** The object as read from the store. */
    @SuppressWarnings("unchecked")
    protected T getManagedObjectImpl(ObjectType type, String env_oid, String dir_oid, String uniqueName, Map props,
            AttributeRightsCollection arc) throws SmApiException {
        // Subclasses override this to build their own object class; toObject calls it for every
        // row read.
        return (T) new JDBCManagedObject(type, env_oid, dir_oid, uniqueName, props, arc, this);
    }

    // ---- reading

    /** The object with the unique name, null when there is none. */
    public T getManagedObject(String uniqueName, AttributeRightsCollection requestedAttrs) throws SmApiException {
        return getManagedObject(uniqueName, requestedAttrs, false);
    }

    /** The object with the unique name, in any environment when anyEnvironment; null when there is none. */
    public T getManagedObject(String uniqueName, AttributeRightsCollection requestedAttrs, boolean anyEnvironment)
            throws SmApiException {
        if (uniqueName == null)
            return null;
        // With caching on, the lower-cased unique name is the key. A cached row from another
        // environment is ignored, unless anyEnvironment is set, and the row is then read from the
        // table.
        boolean cached = imsMODef.isCacheEnabled();
        Hashtable row = cached ? cache.get(uniqueName.toLowerCase()) : null;
        if (row != null && !anyEnvironment && envOid() != null && !envOid().equals(row.get("ENV_OID")))
            row = null;
        if (row == null) {
            StringBuilder sql = new StringBuilder("SELECT * FROM " + table + " WHERE UNIQUE_NAME = ?");
            List<String> params = new ArrayList<String>();
            params.add(uniqueName);
            // The environment condition is added only for a provider with an environment, and only
            // when anyEnvironment is not set.
            if (!anyEnvironment && envOid() != null) {
                sql.append(" AND ENV_OID = ?");
                params.add(envOid());
            }
            List<Hashtable> rows = select(sql.toString(), params);
            if (rows.isEmpty())
                return null;
            row = rows.get(0);
            // Only rows read from the table enter the cache. They hold decoded attribute values
            // plus the UNIQUE_NAME, ENV_OID and PARENT_ID columns.
            if (cached)
                cache.put(uniqueName.toLowerCase(), row);
        }
        return toObject(row, requestedAttrs);
    }

    /** The object with the unique name, else with the friendly name; NoSuchObjectException when there is none. */
    public T findManagedObject(String uniqueName, AttributeRightsCollection requestedAttrs) throws SmApiException {
        T mo = getManagedObject(uniqueName, requestedAttrs);
        // A blank object is created only to learn the friendly-name attribute of the object class;
        // it is never stored. For example, findManagedObject("Sales") with no such unique name
        // falls back to the first object whose friendly-name attribute equals Sales.
        Object blank = mo == null && uniqueName != null ? createManagedObject(new Hashtable(), null) : null;
        // When the factory returns an object that is not a JDBCManagedObject, no fallback search
        // is made.
        if (blank instanceof JDBCManagedObject)
            mo = findManagedObjectByUniqueAttribute(((JDBCManagedObject) blank).getFriendlyNameAttribute(), uniqueName, requestedAttrs);
        if (mo == null)
            throw new NoSuchObjectException("No " + type + " " + uniqueName);
        return mo;
    }

    /** The first object whose attribute has the value; null when there is none. */
    public T findManagedObjectByUniqueAttribute(String attribute, String value, AttributeRightsCollection requestedAttrs)
            throws SmApiException {
        SQLStatement sql = createSQLStatement();
        sql.where(attribute, value);
        // find orders by UNIQUE_NAME, so the first match is the object with the lowest unique
        // name.
        Vector<T> found = find(sql, requestedAttrs);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Every object of the provider. */
    public Collection<T> findAll(AttributeRightsCollection requestedAttrs) throws SmApiException {
        // An empty statement has no conditions, so this returns every object of the provider's
        // environment, or all objects for a provider without one.
        return find(createSQLStatement(), requestedAttrs);
    }

    public SQLStatement createSQLStatement() {
        return new SQLStatement(this);
    }

    /** The objects that meet the conditions of the statement. */
    public Vector<T> find(SQLStatement sql, AttributeRightsCollection requestedAttrs) throws SmApiException {
        return find(sql, requestedAttrs, false);
    }

    private Vector<T> find(SQLStatement sql, AttributeRightsCollection requestedAttrs, boolean anyEnvironment)
            throws SmApiException {
        // Columns are made for the attributes named in the conditions before the query runs, so a
        // condition on a never-stored attribute queries an existing, empty column instead of
        // failing.
        if (!sql.getAttributes().isEmpty()) { // an attribute no object has stored yet gets its column
            Connection conn = connect();
            try {
                columns(conn, new Vector(sql.getAttributes()));
            } catch (SQLException e) {
                throw error("Unable to read " + type + " objects", e);
            } finally {
                close(conn);
            }
        }
        // The lists are copied, so adding the environment condition does not change the statement.
        List<String> conditions = new ArrayList<String>(sql.getConditions());
        List<String> params = new ArrayList<String>(sql.getParams());
        if (!anyEnvironment && envOid() != null) {
            // The environment condition and its parameter both go first, which keeps each ?
            // placeholder aligned with its parameter.
            conditions.add(0, "ENV_OID = ?");
            params.add(0, envOid());
        }
        StringBuilder text = new StringBuilder("SELECT * FROM " + table);
        // For example, conditions [ENV_OID = ?, MAIL = ?] give "SELECT * FROM IM_T WHERE ENV_OID =
        // ? AND MAIL = ? ORDER BY UNIQUE_NAME".
        for (int i = 0; i < conditions.size(); i++)
            text.append(i == 0 ? " WHERE " : " AND ").append(conditions.get(i));
        text.append(" ORDER BY UNIQUE_NAME");
        Vector<T> ret = new Vector<T>();
        for (Hashtable row : select(text.toString(), params))
            ret.add(toObject(row, requestedAttrs));
        return ret;
    }

    public Vector<T> findManagedObjects(ScopeRule scope, AttributeRightsCollection requestedAttrs) throws SmApiException {
        // No paging is passed, so every match is returned unsorted by rule, in unique name order.
        return new Vector<T>(search(scope, requestedAttrs, null, false));
    }

    public SearchResults<T> findManagedObjects(SearchContext searchContext) throws SmApiException {
        return findManagedObjects(searchContext, false);
    }

    /** The objects the context's scope rule selects, in every environment when anyEnvironment. */
    public SearchResults<T> findManagedObjects(SearchContext searchContext, boolean anyEnvironment) throws SmApiException {
        // The whole result is fetched and filtered in memory before SearchResults wraps it, and
        // the total count set on the paging context is the count SearchResults reports.
        List<T> found = search(searchContext.getScopeRule(), searchContext.getRequestedAttrs(),
                searchContext.getPagingContext(), anyEnvironment);
        SearchResults<T> results = new SearchResults<T>(found, new PagingCallbackImpl<T>(this, callbackMethod()), searchContext);
        searchContext.getPagingContext().setTotalCount(results.getTotalCount());
        return results;
    }

    private static java.lang.reflect.Method callbackMethod() throws SmApiException {
        try {
            // The one-argument findManagedObjects is looked up by reflection for the paging
            // callback; a lookup failure is reported as an SmApiException.
            return JDBCManagedObjectProvider.class.getMethod("findManagedObjects", SearchContext.class);
        } catch (NoSuchMethodException e) {
            throw new SmApiException(e.toString());
        }
    }

    /** Objects of these types have no administrative scope: the rule alone selects them. */
    public Vector<T> findManagedObjectsInScope(TSContext context, ScopeRule scope, AttributeRightsCollection requestedAttrs)
            throws SmApiException {
        return findManagedObjects(scope, requestedAttrs);
    }

    public Vector<T> findManagedObjectsInScope(TSContext context, ScopePurpose purpose, GenericAttributeFilter filter,
            AttributeRightsCollection requestedAttrs) throws SmApiException {
        // A filter is wrapped in a scope rule of this type, and with no filter every object is
        // returned. The context and the purpose are not used.
        return findManagedObjects(filter == null ? null : new ScopeRule(filter, type), requestedAttrs);
    }

    public SearchResults<T> findManagedObjectsInScope(SearchContext searchContext) throws SmApiException {
        return findManagedObjects(searchContext);
    }

    /** The objects the rule selects (all for none), sorted and cut to the row limit of the paging. */
    private List<T> search(ScopeRule rule, AttributeRightsCollection requestedAttrs, PagingContext paging,
            boolean anyEnvironment) throws SmApiException {
        List<T> ret = new ArrayList<T>();
        StringBuffer message = new StringBuffer();
        // Every object of the environment is read, and then the rule is tested on each in memory;
        // a null rule keeps all of them.
        for (T mo : find(createSQLStatement(), requestedAttrs, anyEnvironment))
            if (rule == null || rule.wouldMatch(null, mo, message))
                ret.add(mo);
        // Sorting happens only when the paging context has at least one sort rule.
        if (paging != null && paging.getSortRule() != null && !paging.getSortRule().isEmpty())
            Collections.sort(ret, comparator(paging.getSortRule()));
        // A max-rows value of 0 or less means no limit. For example, 250 matches with a maximum of
        // 100 keep the first 100 after sorting. The sublist is copied, so the list returned does
        // not hold the full result.
        if (paging != null && paging.getMaxRows() > 0 && ret.size() > paging.getMaxRows())
            ret = new ArrayList<T>(ret.subList(0, paging.getMaxRows()));
        return ret;
    }

    private Comparator<T> comparator(final List<SortRule> rules) {
        return new Comparator<T>() {
            public int compare(T a, T b) {
                // Rules apply in order, and a later rule only breaks ties left by the earlier
                // ones. Values compare without case, and missing values compare as empty strings,
                // so they come first in ascending order.
                for (SortRule r : rules) {
                    String va = attr(a, r.getAttributeName());
                    String vb = attr(b, r.getAttributeName());
                    int c = va.compareToIgnoreCase(vb);
                    if (c != 0)
                        return r.getSortOrder() == SortRule.SortOrder.Descending ? -c : c;
                }
                return 0;
            }
        };
    }

    private static String attr(ManagedObject mo, String name) {
        try {
            // A failing read counts as an empty value, so one bad attribute does not stop the
            // sort.
            String v = mo.getAttribute(name);
            return v == null ? "" : v;
        } catch (SmApiException e) {
            return "";
        }
    }

    private T toObject(Hashtable row, AttributeRightsCollection requestedAttrs) throws SmApiException {
        // Works on a copy, so a cached row keeps UNIQUE_NAME and ENV_OID for the environment check
        // in getManagedObject.
        Hashtable props = new Hashtable(row);
        String uniqueName = (String) props.remove("UNIQUE_NAME");
        String envOid = (String) props.remove("ENV_OID");
        // PARENT_ID is not passed on as an attribute.
        props.remove("PARENT_ID");
        T mo = getManagedObjectImpl(type, envOid, dirOid(), uniqueName, props, requestedAttrs);
        // The provider, and for an environment provider its environment and directory, are set on
        // the object, so later stores go through this provider.
        if (mo instanceof JDBCManagedObject) {
            ((JDBCManagedObject) mo).setProvider(this);
            if (env != null)
                ((JDBCManagedObject) mo).setContext(env, dir);
        }
        return mo;
    }

    // ---- caches

    /** Drops the cached copy of the object. */
    public void clearCache(String uniqueName) {
        // A null name is ignored.
        if (uniqueName != null)
            cache.remove(uniqueName.toLowerCase());
    }

    /** Drops the cached objects of the providers of the environment. */
    public static void clearCaches(String envOid) {
        for (JDBCManagedObjectProvider<?> p : providerList())
            if (envOid == null || envOid.equalsIgnoreCase(p.envOid()))
                p.cache.clear();
    }

    /** Drops the cached copies of the object in every provider of its type. */
    public static void clearCaches(ObjectType type, String uniqueName) {
        for (JDBCManagedObjectProvider<?> p : providerList())
            if (p.type == type)
                p.clearCache(uniqueName);
    }

    private static List<JDBCManagedObjectProvider<?>> providerList() {
        // Copied under the map's lock, which iterating a synchronized map's key set requires; the
        // copy is then walked without the lock.
        synchronized (providers) {
            return new ArrayList<JDBCManagedObjectProvider<?>>(providers.keySet());
        }
    }

    // ---- writing, called by JDBCManagedObject

    /** Stores the new object (under a new unique name when it has none) and returns its unique name. */
    String insert(JDBCManagedObject mo) throws SmApiException {
        // A new object without a unique name gets a random UUID.
        String uniqueName = mo.getUniqueName() != null ? mo.getUniqueName() : UUID.randomUUID().toString();
        Connection conn = connect();
        try {
            // The attributes and the linked data go in one transaction; addColumn commits any
            // column it adds on its own first.
            conn.setAutoCommit(false);
            Map<String, String> cols = columns(conn, mo.enumerateAttributes());
            // For example, attributes cn and mail give "INSERT INTO IM_T (UNIQUE_NAME, ENV_OID,
            // PARENT_ID, CN, MAIL) VALUES (?, ?, ?, ?, ?)".
            StringBuilder names = new StringBuilder("UNIQUE_NAME, ENV_OID, PARENT_ID");
            StringBuilder marks = new StringBuilder("?, ?, ?");
            List<String> params = new ArrayList<String>();
            params.add(uniqueName);
            params.add(mo._getEnvUniqueName());
            params.add(mo.getParentUniqueName());
            for (Object name : mo.enumerateAttributes()) {
                names.append(", ").append(cols.get(name));
                marks.append(", ?");
                // Multi-valued values are encoded as one string.
                params.add(encode(mo.getValue((String) name)));
            }
            execute(conn, "INSERT INTO " + table + " (" + names + ") VALUES (" + marks + ")", params);
            // For a new object getLinkedDataChanges also adds every loaded section, so all of them
            // are written.
            writeLinkedData(conn, uniqueName, mo.getLinkedDataChanges());
            conn.commit();
        } catch (SQLException e) {
            rollback(conn);
            throw error("Unable to store " + type + " " + uniqueName, e);
        } finally {
            close(conn);
        }
        // The cache entry is dropped after the commit, so the next read sees the stored row.
        clearCache(uniqueName);
        return uniqueName;
    }

    /** Stores the changed attributes and linked data sections; an object not in the store yet is inserted. */
    void update(JDBCManagedObject mo, Collection<String> changed) throws SmApiException {
        // The existence check runs first, outside the transaction. When no row exists, insert
        // writes all attributes instead of only the changed ones.
        if (select("SELECT UNIQUE_NAME FROM " + table + " WHERE UNIQUE_NAME = ?", Collections.singletonList(mo.getUniqueName()))
                .isEmpty()) {
            insert(mo);
            return;
        }
        Connection conn = connect();
        try {
            conn.setAutoCommit(false);
            // With no attribute changes only the linked data is written.
            if (!changed.isEmpty()) {
                Map<String, String> cols = columns(conn, new Vector<String>(changed));
                StringBuilder sets = new StringBuilder();
                List<String> params = new ArrayList<String>();
                for (String name : changed) {
                    // For example, changed [mail, phone] give "SET MAIL = ?, PHONE = ?", with the
                    // unique name added as the last parameter for the WHERE clause.
                    sets.append(sets.length() == 0 ? "" : ", ").append(cols.get(name)).append(" = ?");
                    params.add(encode(mo.getValue(name)));
                }
                params.add(mo.getUniqueName());
                execute(conn, "UPDATE " + table + " SET " + sets + " WHERE UNIQUE_NAME = ?", params);
            }
            writeLinkedData(conn, mo.getUniqueName(), mo.getLinkedDataChanges());
            conn.commit();
        } catch (SQLException e) {
            rollback(conn);
            throw error("Unable to modify " + type + " " + mo.getUniqueName(), e);
        } finally {
            close(conn);
        }
        clearCache(mo.getUniqueName());
    }

    void delete(String uniqueName) throws SmApiException {
        Connection conn = connect();
        try {
            conn.setAutoCommit(false);
            List<String> params = Collections.singletonList(uniqueName);
            // ensureTables makes sure the _LD table exists, so the first DELETE does not fail for
            // a type that has never stored an object.
            ensureTables(conn);
            // The linked data rows go first and the object's row after; both commit together.
            execute(conn, "DELETE FROM " + table + "_LD WHERE REF_ID = ?", params);
            execute(conn, "DELETE FROM " + table + " WHERE UNIQUE_NAME = ?", params);
            conn.commit();
        } catch (SQLException e) {
            rollback(conn);
            throw error("Unable to delete " + type + " " + uniqueName, e);
        } finally {
            close(conn);
        }
        clearCache(uniqueName);
    }

    /** The linked data of the object: section name to its properties. */
    Map<String, Hashtable<String, String>> readLinkedData(String uniqueName) throws SmApiException {
        Map<String, Hashtable<String, String>> ret = new LinkedHashMap<String, Hashtable<String, String>>();
        Connection conn = connect();
        try {
            // ensureTables makes sure the _LD table exists before it is queried.
            ensureTables(conn);
            PreparedStatement ps = conn.prepareStatement(
                    "SELECT SECTION_NAME, ATTRIBUTE_NAME, ATTRIBUTE_VALUE FROM " + table + "_LD WHERE REF_ID = ?");
            try {
                ps.setString(1, uniqueName);
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    // Rows are grouped by section name, in the order the database returns them,
                    // and a NULL value is returned as the empty string.
                    Hashtable<String, String> section = ret.get(rs.getString(1));
                    if (section == null)
                        ret.put(rs.getString(1), section = new Hashtable<String, String>());
                    String value = rs.getString(3);
                    section.put(rs.getString(2), value == null ? "" : value);
                }
            } finally {
                ps.close();
            }
        } catch (SQLException e) {
            throw error("Unable to read the linked data of " + type + " " + uniqueName, e);
        } finally {
            close(conn);
        }
        return ret;
    }

    private void writeLinkedData(Connection conn, String uniqueName, Map<String, Map<String, String>> sections)
            throws SQLException {
        if (sections == null || sections.isEmpty())
            return;
        for (Map.Entry<String, Map<String, String>> s : sections.entrySet()) {
            List<String> params = new ArrayList<String>();
            params.add(uniqueName);
            params.add(s.getKey());
            // Each listed section is replaced whole: its rows are deleted and one row per property
            // is inserted. For example, a section prefs {a=1, b=2} takes one delete and two
            // inserts, and a null section stays deleted.
            execute(conn, "DELETE FROM " + table + "_LD WHERE REF_ID = ? AND SECTION_NAME = ?", params);
            if (s.getValue() == null)
                continue;
            for (Map.Entry<String, String> p : s.getValue().entrySet()) {
                List<String> row = new ArrayList<String>(params);
                row.add(p.getKey());
                row.add(p.getValue());
                execute(conn, "INSERT INTO " + table + "_LD (REF_ID, SECTION_NAME, ATTRIBUTE_NAME, ATTRIBUTE_VALUE) VALUES (?, ?, ?, ?)", row);
            }
        }
    }

    // ---- SQL

    private static Connection connect() throws SmApiException {
        // Read once into a local, so a concurrent setDefaultDataSource cannot swap the source
        // between the check and its use.
        DataSource ds = defaultDataSource;
        if (ds == null)
            throw new SmApiException("No data source is set for the object store");
        try {
            return ds.getConnection();
        } catch (SQLException e) {
            throw error("Unable to connect to the object store", e);
        }
    }

    /**
     * Logs the failure with its stack and returns the exception rather than throwing it, so
     * callers write throw error(...).
     */
    private static SmApiException error(String message, SQLException e) {
        logger.error(message, e);
        return new SmApiException(message + ": " + e.getMessage());
    }

    /**
     * A failing rollback is only logged at debug level, so the error the caller sees is the
     * original one.
     */
    private static void rollback(Connection conn) {
        try {
            conn.rollback();
        } catch (SQLException e) {
            logger.debug("rollback failed", e);
        }
    }

    /**
     * A failing close is only logged, so it never hides the method's result or its exception.
     */
    private static void close(Connection conn) {
        try {
            conn.close();
        } catch (SQLException e) {
            logger.debug("close failed", e);
        }
    }

    /**
     * Every parameter is bound as a string, in order from index 1.
     */
    private static void execute(Connection conn, String sql, List<String> params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        try {
            for (int i = 0; i < params.size(); i++)
                ps.setString(i + 1, params.get(i));
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    /** The rows, each as column values by attribute name (UNIQUE_NAME, ENV_OID, PARENT_ID as they are). */
    private List<Hashtable> select(String sql, List<String> params) throws SmApiException {
        List<Hashtable> rows = new ArrayList<Hashtable>();
        Connection conn = connect();
        try {
            Map<String, String> attrs;
            synchronized (columnMaps) {
                // The inverted map turns column names back into attribute names. It is built under
                // the columnMaps lock because ensureTables may be filling the map.
                attrs = invert(ensureTables(conn));
            }
            PreparedStatement ps = conn.prepareStatement(sql);
            try {
                for (int i = 0; i < params.size(); i++)
                    ps.setString(i + 1, params.get(i));
                ResultSet rs = ps.executeQuery();
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Hashtable row = new Hashtable();
                    for (int c = 1; c <= md.getColumnCount(); c++) {
                        // Column labels are upper-cased to match the stored column names, which
                        // loadColumns upper-cases. Fixed columns such as UNIQUE_NAME map to no
                        // attribute and keep their column name.
                        String col = md.getColumnName(c).toUpperCase();
                        String value = rs.getString(c);
                        String name = attrs.containsKey(col) ? attrs.get(col) : col;
                        // SQL NULLs are left out of the row, so an unset attribute is absent
                        // rather than present with a null value.
                        if (value != null)
                            row.put(name, decode(value));
                    }
                    rows.add(row);
                }
            } finally {
                ps.close();
            }
        } catch (SQLException e) {
            throw error("Unable to read " + type + " objects", e);
        } finally {
            close(conn);
        }
        return rows;
    }

    /**
     * Each attribute of a table has a distinct column, as columnName ensures, so no key is lost
     * when keys and values swap.
     */
    private static Map<String, String> invert(Map<String, String> map) {
        Map<String, String> ret = new HashMap<String, String>();
        for (Map.Entry<String, String> e : map.entrySet())
            ret.put(e.getValue(), e.getKey());
        return ret;
    }

    /** A multi-valued value encoded as one string; null stays null. */
    private static String encode(Object value) {
        // A Vector is encoded by MultiValueCodec, any other value becomes its toString text, and
        // null stays null for the database.
        if (value instanceof Vector)
            return MultiValueCodec.encodeMultiValueString((Vector) value);
        return value == null ? null : value.toString();
    }

    private static Object decode(String value) {
        // Only a value containing the two-character marker tested here is decoded as multi-valued;
        // any other string is returned as is.
        return value.contains("\u001f\u001f") ? MultiValueCodec.decodeMultiValueString(value) : value;
    }

    /** The column of the attribute (its name when the attribute has none yet). */
    String columnOf(String attribute) {
        synchronized (columnMaps) {
            Map<String, String> cols = columnMaps.get(table);
            String col = cols == null ? null : cols.get(attribute);
            // When no column is recorded, this returns the name addColumn would choose now,
            // without creating the column.
            return col != null ? col : columnName(attribute, cols == null ? Collections.<String, String> emptyMap() : cols);
        }
    }

    /** The columns of the attributes, adding those missing. */
    private Map<String, String> columns(Connection conn, Vector attributes) throws SQLException {
        // ensureTables takes the columnMaps lock itself before this method takes it again.
        Map<String, String> cols = ensureTables(conn);
        synchronized (columnMaps) {
            boolean reloaded = false;
            for (Object a : attributes) {
                String name = (String) a;
                if (cols.containsKey(name))
                    continue;
                // IM_COLUMNS is re-read at most once per call, and only when an attribute is
                // unknown, so a column another server has already added is reused instead of added
                // twice.
                if (!reloaded) { // another server may have added it
                    cols.putAll(loadColumns(conn));
                    reloaded = true;
                    if (cols.containsKey(name))
                        continue;
                }
                addColumn(conn, cols, name);
            }
            // Returns a copy, so callers can read it after the lock is released.
            return new HashMap<String, String>(cols);
        }
    }

    private void addColumn(Connection conn, Map<String, String> cols, String attribute) throws SQLException {
        String col = columnName(attribute, cols);
        String def = col + " " + valueType(conn);
        DatabaseVendor v = vendor(conn);
        Statement st = conn.createStatement();
        try {
            // The ADD clause differs by vendor: Oracle takes the definition in parentheses, SQL
            // Server takes it bare, and the others take ADD COLUMN. For example, on MySQL the
            // statement is "ALTER TABLE IM_T ADD COLUMN MAIL TEXT".
            st.execute("ALTER TABLE " + table + " ADD " + (v == DatabaseVendor.ORACLE ? "(" + def + ")"
                    : v == DatabaseVendor.MSSQL ? def : "COLUMN " + def));
        } finally {
            st.close();
        }
        List<String> params = new ArrayList<String>();
        params.add(table);
        params.add(attribute);
        params.add(col);
        // The record in IM_COLUMNS lets every provider and server map this attribute to the new
        // column.
        execute(conn, "INSERT INTO " + COLUMNS_TABLE + " (TABLE_NAME, ATTRIBUTE_NAME, COLUMN_NAME) VALUES (?, ?, ?)", params);
        if (!conn.getAutoCommit()) // the column and its record outlast a rollback of the later changes
            conn.commit();
        // The map is updated only after both the column and its record exist.
        cols.put(attribute, col);
    }

    /** A column name for the attribute that no other attribute of the table has. */
    private static String columnName(String attribute, Map<String, String> cols) {
        // For example, 'e-mail' becomes E_MAIL, 'order' becomes A_ORDER and '2fa' becomes A_2FA.
        String base = attribute.toUpperCase().replaceAll("[^A-Z0-9_]", "_");
        if (base.length() == 0 || !Character.isLetter(base.charAt(0)) || java.util.Arrays.asList(RESERVED).contains(base))
            base = "A_" + base;
        // The name is cut to 28 characters, and collisions then get _2, _3 and so on. For example,
        // two attributes that both map to A_ORDER get A_ORDER and A_ORDER_2.
        if (base.length() > 28)
            base = base.substring(0, 28);
        String col = base;
        for (int i = 2; cols.containsValue(col); i++)
            col = base + "_" + i;
        return col;
    }

    private static synchronized DatabaseVendor vendor(Connection conn) throws SQLException {
        // Detected once for the data source; setDefaultDataSource resets it.
        if (vendor == null)
            vendor = JDBCSchema.getVendorCode(conn);
        return vendor;
    }

    private static String valueType(Connection conn) throws SQLException {
        DatabaseVendor v = vendor(conn);
        // The value type of attribute and linked data columns depends on the vendor, and any other
        // vendor value gets VARCHAR(4000).
        return v == DatabaseVendor.DERBY ? "VARCHAR(32672)" : v == DatabaseVendor.MYSQL ? "TEXT"
                : v == DatabaseVendor.MSSQL ? "NVARCHAR(MAX)" : v == DatabaseVendor.ORACLE ? "VARCHAR2(4000)" : "VARCHAR(4000)";
    }

    /** Creates the tables of the type when they are missing; the attribute to column map of the table. */
    private Map<String, String> ensureTables(Connection conn) throws SQLException {
        synchronized (columnMaps) {
            // After the first call for a table, the cached map is returned without touching the
            // database until setDefaultDataSource clears the maps.
            Map<String, String> cols = columnMaps.get(table);
            if (cols != null)
                return cols;
            String values = valueType(conn);
            // IM_COLUMNS is shared by all types and is created by whichever provider first needs
            // it.
            if (!tableExists(conn, COLUMNS_TABLE))
                create(conn, "CREATE TABLE " + COLUMNS_TABLE
                        + " (TABLE_NAME VARCHAR(128) NOT NULL, ATTRIBUTE_NAME VARCHAR(255) NOT NULL, COLUMN_NAME VARCHAR(128) NOT NULL)");
            if (!tableExists(conn, table))
                create(conn, "CREATE TABLE " + table
                        + " (UNIQUE_NAME VARCHAR(255) NOT NULL PRIMARY KEY, ENV_OID VARCHAR(255), PARENT_ID VARCHAR(1024))");
            if (!tableExists(conn, table + "_LD"))
                create(conn, "CREATE TABLE " + table + "_LD (REF_ID VARCHAR(255) NOT NULL, SECTION_NAME VARCHAR(255) NOT NULL,"
                        + " ATTRIBUTE_NAME VARCHAR(255) NOT NULL, ATTRIBUTE_VALUE " + values + ")");
            // The map is registered before columns are added below, so addColumn's updates land in
            // the shared map.
            cols = loadColumns(conn);
            columnMaps.put(table, cols);
            // the attributes of the definition have their columns from the start
            Vector<String> defined = new Vector<String>();
            // Every attribute of the definition that has a physical name and no column yet gets
            // one now, keyed by that physical name.
            for (ImsManagedObjectAttrDefinition d : imsMODef.getAttributeDefinitions())
                if (d.getPhysicalName() != null && !cols.containsKey(d.getPhysicalName()))
                    defined.add(d.getPhysicalName());
            boolean auto = conn.getAutoCommit();
            for (String name : defined)
                addColumn(conn, cols, name);
            if (!auto && !defined.isEmpty())
                conn.commit();
            return cols;
        }
    }

    private static void create(Connection conn, String ddl) throws SQLException {
        Statement st = conn.createStatement();
        try {
            st.execute(ddl);
        } finally {
            st.close();
        }
        // DDL is committed at once outside auto-commit, so a later rollback of the caller's
        // changes does not undo the table.
        if (!conn.getAutoCommit())
            conn.commit();
    }

    private static boolean tableExists(Connection conn, String name) throws SQLException {
        DatabaseMetaData md = conn.getMetaData();
        // Matches the exact table name in the vendor's schema as JDBCSchema gives it, and only
        // objects of type TABLE count.
        ResultSet rs = md.getTables(null, JDBCSchema.getSchemaName(vendor(conn), md), name, new String[] { "TABLE" });
        try {
            return rs.next();
        } finally {
            rs.close();
        }
    }

    private Map<String, String> loadColumns(Connection conn) throws SQLException {
        Map<String, String> cols = new HashMap<String, String>();
        PreparedStatement ps = conn.prepareStatement("SELECT ATTRIBUTE_NAME, COLUMN_NAME FROM " + COLUMNS_TABLE + " WHERE TABLE_NAME = ?");
        try {
            ps.setString(1, table);
            ResultSet rs = ps.executeQuery();
            while (rs.next())
                cols.put(rs.getString(1), rs.getString(2).toUpperCase());
        } finally {
            ps.close();
        }
        return cols;
    }

    /** The definition of a type that the object store keeps without a definition of its own. */
    static class Definition extends BaseManagedObjectDefinition implements java.io.Serializable {

        private static final long serialVersionUID = 1L;

        private final ObjectType type;

        Definition(ObjectType type) {
            super(true);
            this.type = type;
        }

        public String getObjectClass() {
            return type.getFriendlyName();
        }

        public Vector<ImsManagedObjectAttrDefinition> getAttributeDefinitions() {
            // No attribute definitions, so ensureTables adds no columns up front; each attribute
            // gets its column when it is first stored or searched.
            return new Vector<ImsManagedObjectAttrDefinition>();
        }

        public ImsManagedObjectAttrDefinition findAttributeDefinition(String attributeName) {
            return null;
        }

        public boolean isCacheEnabled() {
            // Caching is off, so getManagedObject reads the table on every call.
            return false;
        }

        public String getFriendlyName() {
            return type.getFriendlyName();
        }

        public String getUniqueName() {
            // The type's friendly name serves as the object class, the friendly name and the
            // unique name alike.
            return type.getFriendlyName();
        }
    }
}
