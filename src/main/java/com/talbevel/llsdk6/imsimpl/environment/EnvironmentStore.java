/*
 * Persists objects over JDBC in three tables, all keyed by environment id and unique name: object
 * rows, attribute rows numbered by SEQ, and linked data rows. Each instance is bound to one envId,
 * and every statement filters on it, so stores for different environments share the tables but
 * never each other's rows. Connections come from one static data source, looked up through JNDI on
 * first use. The first connection after the source is set makes sure the tables exist. create and
 * modify run as one transaction each; delete and writeLinkedData commit statement by statement.
 * Every SQLException is logged and turned into an SmApiException by error.
 */
package com.talbevel.llsdk6.imsimpl.environment;

import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.sdk.apiutil.SmApiException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * The object store of the environments' own objects (the environments themselves, tasks, tabs,
 * screens, roles, configuration objects): one row per object (its environment, unique name, type,
 * friendly name and owning object), one row per attribute value and one row per linked data
 * property (section, name, value). The tables are created when they are missing. Friendly names
 * are compared without case.
 */
public class EnvironmentStore {

    private static final Logger logger = Logger.getLogger(EnvironmentStore.class);

    /** JNDI name of the object store's data source when none was set. */
    public static final String DEFAULT_DATASOURCE = "jdbc/idm";

    /**
     * Package-visible table names, also used to build the DDL and every query below.
     */
    static final String T_OBJECT = "IMS_ENV_OBJECT";
    static final String T_ATTR = "IMS_ENV_ATTR";
    static final String T_LD = "IMS_ENV_LD";

    /**
     * Run in this order by createTables, only when the probe of the object table fails. The
     * attribute and linked data tables have no primary key: the order of values rests on SEQ
     * alone, and nothing in the schema stops two rows with the same property name.
     */
    private static final String[] DDL = {
        "CREATE TABLE " + T_OBJECT + " (ENV_ID VARCHAR(128) NOT NULL, UNIQUE_NAME VARCHAR(256) NOT NULL,"
            + " OBJECT_TYPE INT NOT NULL, NAME_LC VARCHAR(512), PARENT VARCHAR(256), PRIMARY KEY (ENV_ID, UNIQUE_NAME))",
        "CREATE TABLE " + T_ATTR + " (ENV_ID VARCHAR(128) NOT NULL, UNIQUE_NAME VARCHAR(256) NOT NULL,"
            + " ATTR_NAME VARCHAR(256) NOT NULL, SEQ INT NOT NULL, ATTR_VALUE VARCHAR(32000))",
        "CREATE INDEX IMS_ENV_ATTR_IX ON " + T_ATTR + " (ENV_ID, UNIQUE_NAME)",
        "CREATE TABLE " + T_LD + " (ENV_ID VARCHAR(128) NOT NULL, UNIQUE_NAME VARCHAR(256) NOT NULL,"
            + " SECTION VARCHAR(256) NOT NULL, PROP_NAME VARCHAR(512) NOT NULL, PROP_VALUE VARCHAR(32000))",
        "CREATE INDEX IMS_ENV_LD_IX ON " + T_LD + " (ENV_ID, UNIQUE_NAME)" };

    /**
     * Shared by all instances and only touched inside synchronized static methods. checked records
     * whether the tables were verified for the current data source; setDefaultDataSource resets it
     * so a new source is checked again.
     */
    private static DataSource defaultDataSource;
    private static boolean checked;

    private final String envId;

    /** @param envId the environment whose objects these are; "" for the environments themselves */
    public EnvironmentStore(String envId) {
        // Null becomes "", the id under which environments themselves are stored, so a null id
        // reads and writes the environment rows.
        this.envId = envId == null ? "" : envId;
    }

    /** Sets the data source of the object store (Main hands the same one to the JDBC objects). */
    public static synchronized void setDefaultDataSource(DataSource ds) {
        defaultDataSource = ds;
        checked = false;
    }

    /** A stored object: type, friendly name, owner and its attribute values. */
    public static class Entry {
        /**
         * Filled by read. name is the trimmed, lower-cased form kept in NAME_LC, not the friendly
         * name as first given.
         */
        public String uniqueName;
        public ObjectType type;
        public String name;
        public String parent;
        /**
         * Keyed by attribute name in the order read returns them; an attribute whose rows all hold
         * null appears with an empty vector.
         */
        public Map<String, Vector<String>> values = new LinkedHashMap<String, Vector<String>>();
    }

    /**
     * The lookup tries the bare JNDI name first, then the same name under "java:comp/env/". The
     * table check runs once per data source. If creating the tables fails, the connection is
     * closed and checked stays false, so the next call tries again. Naming errors and SQL errors
     * alike become an SmApiException. Because the method is synchronized, every caller obtains its
     * connection one at a time.
     */
    private static synchronized Connection connect() throws SmApiException {
        try {
            if (defaultDataSource == null) {
                InitialContext ctx = new InitialContext();
                try {
                    defaultDataSource = (DataSource) ctx.lookup(DEFAULT_DATASOURCE);
                } catch (Exception e) {
                    defaultDataSource = (DataSource) ctx.lookup("java:comp/env/" + DEFAULT_DATASOURCE);
                }
            }
            Connection con = defaultDataSource.getConnection();
            if (!checked) {
                try {
                    createTables(con);
                } catch (SQLException e) {
                    con.close();
                    throw e;
                }
                checked = true;
            }
            return con;
        } catch (Exception e) {
            throw error("Cannot reach the object store", e);
        }
    }

    private static void createTables(Connection con) throws SQLException {
        try (Statement st = con.createStatement()) {
            // A query that matches no rows. Any SQLException from it, whatever its cause, is taken
            // to mean the tables are missing.
            st.executeQuery("SELECT COUNT(*) FROM " + T_OBJECT + " WHERE 1=0").close();
            return;
        } catch (SQLException e) {
            logger.info("Creating the object store tables: " + e.getMessage());
        }
        // If one DDL statement fails partway, the exception reaches connect with the earlier
        // statements already run.
        try (Statement st = con.createStatement()) {
            for (String ddl : DDL)
                st.executeUpdate(ddl);
        }
    }

    /**
     * Returns rather than throws, so callers write "throw error(...)". The cause's message is
     * appended and the cause is kept for the log and the stack trace.
     */
    static SmApiException error(String message, Exception cause) {
        logger.error(message, cause);
        SmApiException e = new SmApiException(message + ": " + cause.getMessage());
        e.initCause(cause);
        return e;
    }

    /**
     * Used for NAME_LC and for value searches, so for example "  Admin " and "admin" compare
     * equal.
     */
    private static String lc(String s) {
        return s == null ? null : s.trim().toLowerCase();
    }

    /** The object with the unique name, null when there is none. */
    public Entry read(String uniqueName) throws SmApiException {
        // A null name returns null before any connection is opened.
        if (uniqueName == null)
            return null;
        try (Connection con = connect()) {
            Entry e = null;
            try (PreparedStatement ps = con.prepareStatement("SELECT OBJECT_TYPE, NAME_LC, PARENT FROM " + T_OBJECT
                    + " WHERE ENV_ID = ? AND UNIQUE_NAME = ?")) {
                ps.setString(1, envId);
                ps.setString(2, uniqueName);
                ResultSet rs = ps.executeQuery();
                // ENV_ID and UNIQUE_NAME form the primary key, so there is at most one row.
                if (rs.next()) {
                    e = new Entry();
                    e.uniqueName = uniqueName;
                    e.type = ObjectType.unmarshall(rs.getInt(1));
                    e.name = rs.getString(2);
                    e.parent = rs.getString(3);
                }
            }
            if (e == null)
                return null;
            // Sorting by attribute, then SEQ, returns the values in the order writeValues numbered
            // them. Because values is a LinkedHashMap, attributes come back in name order.
            try (PreparedStatement ps = con.prepareStatement("SELECT ATTR_NAME, ATTR_VALUE FROM " + T_ATTR
                    + " WHERE ENV_ID = ? AND UNIQUE_NAME = ? ORDER BY ATTR_NAME, SEQ")) {
                ps.setString(1, envId);
                ps.setString(2, uniqueName);
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    Vector<String> v = e.values.get(rs.getString(1));
                    if (v == null)
                        e.values.put(rs.getString(1), v = new Vector<String>());
                    // A null value still creates the attribute's key but adds nothing; for
                    // example, an attribute written as [null] reads back as an empty vector.
                    if (rs.getString(2) != null)
                        v.add(rs.getString(2));
                }
            }
            return e;
        } catch (SQLException ex) {
            throw error("Cannot read " + uniqueName, ex);
        }
    }

    /** Stores a new object with its values. */
    public void create(String uniqueName, ObjectType type, String name, String parent, Map<String, Vector<String>> values)
            throws SmApiException {
        try (Connection con = connect()) {
            con.setAutoCommit(false); // readers see the object whole or not at all
            try {
                try (PreparedStatement ps = con.prepareStatement("INSERT INTO " + T_OBJECT
                        + " (ENV_ID, UNIQUE_NAME, OBJECT_TYPE, NAME_LC, PARENT) VALUES (?, ?, ?, ?, ?)")) {
                    ps.setString(1, envId);
                    ps.setString(2, uniqueName);
                    // type must not be null, since its marshalling code is stored as OBJECT_TYPE.
                    ps.setInt(3, type.getMarshallingCode());
                    // Stored lower-cased and trimmed; findByName compares against this column.
                    ps.setString(4, lc(name));
                    ps.setString(5, parent);
                    ps.executeUpdate();
                }
                writeValues(con, uniqueName, values);
                con.commit();
            } catch (SQLException ex) {
                // Undoes the object row and any attribute rows already written, then lets the
                // outer handler wrap the error. The finally block restores auto-commit before the
                // connection is closed.
                con.rollback();
                throw ex;
            } finally {
                con.setAutoCommit(true);
            }
        } catch (SQLException ex) {
            throw error("Cannot create " + uniqueName, ex);
        }
    }

    /** Replaces the given attributes (and the friendly name, when not null) of the object. */
    public void modify(String uniqueName, String name, Map<String, Vector<String>> values) throws SmApiException {
        try (Connection con = connect()) {
            con.setAutoCommit(false); // readers see the object whole or not at all
            try {
                // A null name leaves NAME_LC alone. Attributes that are not in values keep their
                // stored rows.
                if (name != null)
                    try (PreparedStatement ps = con.prepareStatement("UPDATE " + T_OBJECT + " SET NAME_LC = ? WHERE ENV_ID = ? AND UNIQUE_NAME = ?")) {
                        ps.setString(1, lc(name));
                        ps.setString(2, envId);
                        ps.setString(3, uniqueName);
                        ps.executeUpdate();
                    }
                writeValues(con, uniqueName, values);
                con.commit();
            } catch (SQLException ex) {
                con.rollback();
                throw ex;
            } finally {
                con.setAutoCommit(true);
            }
        } catch (SQLException ex) {
            throw error("Cannot modify " + uniqueName, ex);
        }
    }

    /**
     * For each key, all of the attribute's rows are deleted first. Unless the vector is null, each
     * value is then inserted with SEQ counting from 0. A null vector and an empty vector both
     * leave the attribute with no rows. Example: {"mail": ["a", "b"]} gives rows (mail, 0, a) and
     * (mail, 1, b).
     */
    private void writeValues(Connection con, String uniqueName, Map<String, Vector<String>> values) throws SQLException {
        for (Map.Entry<String, Vector<String>> e : values.entrySet()) {
            try (PreparedStatement ps = con.prepareStatement("DELETE FROM " + T_ATTR + " WHERE ENV_ID = ? AND UNIQUE_NAME = ? AND ATTR_NAME = ?")) {
                ps.setString(1, envId);
                ps.setString(2, uniqueName);
                ps.setString(3, e.getKey());
                ps.executeUpdate();
            }
            if (e.getValue() == null)
                continue;
            try (PreparedStatement ps = con.prepareStatement("INSERT INTO " + T_ATTR
                    + " (ENV_ID, UNIQUE_NAME, ATTR_NAME, SEQ, ATTR_VALUE) VALUES (?, ?, ?, ?, ?)")) {
                // SEQ restarts at 0 for each attribute; it only orders values within one
                // attribute.
                int seq = 0;
                for (String v : e.getValue()) {
                    ps.setString(1, envId);
                    ps.setString(2, uniqueName);
                    ps.setString(3, e.getKey());
                    ps.setInt(4, seq++);
                    ps.setString(5, v);
                    ps.executeUpdate();
                }
            }
        }
    }

    /** Deletes the object, its values and linked data, and the objects it owns. */
    public void delete(String uniqueName) throws SmApiException {
        // Objects whose PARENT is this name are deleted first, recursively and each on its own
        // connection. Then the attribute, linked data and object rows are deleted in that order.
        // The steps run outside any explicit transaction, so a failure can leave some of them
        // done.
        for (String child : list(null, uniqueName))
            delete(child);
        try (Connection con = connect()) {
            for (String t : new String[] { T_ATTR, T_LD, T_OBJECT })
                try (PreparedStatement ps = con.prepareStatement("DELETE FROM " + t + " WHERE ENV_ID = ? AND UNIQUE_NAME = ?")) {
                    ps.setString(1, envId);
                    ps.setString(2, uniqueName);
                    ps.executeUpdate();
                }
        } catch (SQLException ex) {
            throw error("Cannot delete " + uniqueName, ex);
        }
    }

    /** The unique names of the objects of the type (any type when null) owned by the parent (any when null). */
    public Vector<String> list(ObjectType type, String parent) throws SmApiException {
        // Conditions are appended in the same order their parameters are bound below, which is why
        // i counts up only for the filters present. For example, with no type but a parent, ENV_ID
        // is parameter 1 and PARENT is parameter 2.
        StringBuilder sql = new StringBuilder("SELECT UNIQUE_NAME FROM " + T_OBJECT + " WHERE ENV_ID = ?");
        if (type != null)
            sql.append(" AND OBJECT_TYPE = ?");
        if (parent != null)
            sql.append(" AND PARENT = ?");
        // Sorted by the lower-cased friendly name, so the list comes back alphabetical without
        // regard to case.
        sql.append(" ORDER BY NAME_LC");
        Vector<String> ret = new Vector<String>();
        try (Connection con = connect(); PreparedStatement ps = con.prepareStatement(sql.toString())) {
            int i = 1;
            ps.setString(i++, envId);
            if (type != null)
                ps.setInt(i++, type.getMarshallingCode());
            if (parent != null)
                ps.setString(i++, parent);
            ResultSet rs = ps.executeQuery();
            while (rs.next())
                ret.add(rs.getString(1));
            return ret;
        } catch (SQLException ex) {
            throw error("Cannot list " + type, ex);
        }
    }

    /** The unique name of the object of the type with the friendly name (ignoring case), null when none. */
    public String findByName(ObjectType type, String name) throws SmApiException {
        if (name == null)
            return null;
        // Both sides are trimmed and lower-cased, the column by create and modify and the argument
        // by lc. If several rows match, only the first one returned is used.
        try (Connection con = connect(); PreparedStatement ps = con.prepareStatement("SELECT UNIQUE_NAME FROM " + T_OBJECT
                + " WHERE ENV_ID = ? AND OBJECT_TYPE = ? AND NAME_LC = ?")) {
            ps.setString(1, envId);
            ps.setInt(2, type.getMarshallingCode());
            ps.setString(3, lc(name));
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        } catch (SQLException ex) {
            throw error("Cannot find " + name, ex);
        }
    }

    /** The unique names of the objects of the type whose attribute has the value (ignoring case). */
    public Vector<String> findByValue(ObjectType type, String attribute, String value) throws SmApiException {
        Vector<String> ret = new Vector<String>();
        // LOWER is applied to the stored value, but the stored value is not trimmed, while lc
        // trims the argument. DISTINCT removes the repeats when several values of one attribute
        // match.
        try (Connection con = connect(); PreparedStatement ps = con.prepareStatement("SELECT DISTINCT o.UNIQUE_NAME FROM "
                + T_OBJECT + " o, " + T_ATTR + " a WHERE o.ENV_ID = ? AND o.OBJECT_TYPE = ? AND a.ENV_ID = o.ENV_ID"
                + " AND a.UNIQUE_NAME = o.UNIQUE_NAME AND a.ATTR_NAME = ? AND LOWER(a.ATTR_VALUE) = ?")) {
            ps.setString(1, envId);
            ps.setInt(2, type.getMarshallingCode());
            ps.setString(3, attribute);
            ps.setString(4, lc(value));
            ResultSet rs = ps.executeQuery();
            while (rs.next())
                ret.add(rs.getString(1));
            return ret;
        } catch (SQLException ex) {
            throw error("Cannot search " + type, ex);
        }
    }

    /** The linked data of the object: section name to its properties. */
    public Map<String, Hashtable<String, String>> readLinkedData(String uniqueName) throws SmApiException {
        Map<String, Hashtable<String, String>> ret = new LinkedHashMap<String, Hashtable<String, String>>();
        try (Connection con = connect(); PreparedStatement ps = con.prepareStatement("SELECT SECTION, PROP_NAME, PROP_VALUE FROM "
                + T_LD + " WHERE ENV_ID = ? AND UNIQUE_NAME = ?")) {
            ps.setString(1, envId);
            ps.setString(2, uniqueName);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                Hashtable<String, String> s = ret.get(rs.getString(1));
                if (s == null)
                    ret.put(rs.getString(1), s = new Hashtable<String, String>());
                // A null value is returned as "", because Hashtable accepts no null values.
                s.put(rs.getString(2), rs.getString(3) == null ? "" : rs.getString(3));
            }
            return ret;
        } catch (SQLException ex) {
            throw error("Cannot read the linked data of " + uniqueName, ex);
        }
    }

    /** Replaces one section of the object's linked data. */
    public void writeLinkedData(String uniqueName, String section, Map<String, String> props) throws SmApiException {
        // The whole section is deleted, then each property is inserted, without a transaction.
        // Other sections of the object are not touched.
        try (Connection con = connect()) {
            try (PreparedStatement ps = con.prepareStatement("DELETE FROM " + T_LD + " WHERE ENV_ID = ? AND UNIQUE_NAME = ? AND SECTION = ?")) {
                ps.setString(1, envId);
                ps.setString(2, uniqueName);
                ps.setString(3, section);
                ps.executeUpdate();
            }
            try (PreparedStatement ps = con.prepareStatement("INSERT INTO " + T_LD
                    + " (ENV_ID, UNIQUE_NAME, SECTION, PROP_NAME, PROP_VALUE) VALUES (?, ?, ?, ?, ?)")) {
                for (Map.Entry<String, String> e : props.entrySet()) {
                    ps.setString(1, envId);
                    ps.setString(2, uniqueName);
                    ps.setString(3, section);
                    ps.setString(4, e.getKey());
                    // A null value is stored as SQL NULL, and readLinkedData returns it as "".
                    ps.setString(5, e.getValue() == null ? null : String.valueOf(e.getValue()));
                    ps.executeUpdate();
                }
            }
        } catch (SQLException ex) {
            throw error("Cannot write the linked data of " + uniqueName, ex);
        }
    }
}
