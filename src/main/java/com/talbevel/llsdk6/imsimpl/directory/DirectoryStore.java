/*
 * Stores the entries of one relational directory, with all rows keyed by the directory id and the
 * entry's trimmed, lower-cased unique name. Each entry has one object row, its text attribute
 * values as numbered rows, and its binary values in their own table. Every public method reaches
 * the database through connect, which looks the data source up once and creates the tables on
 * first use. create and modify run in one transaction, while the others run statement by
 * statement. rename also rewrites values holding the old name, so references in other entries
 * follow it.
 */
package com.talbevel.llsdk6.imsimpl.directory;

import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.sdk.apiutil.SmApiException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * The entries of a relational user directory: one row per entry (its unique name, a DN such as
 * "uid=jdoe,ou=Sales,o=Acme", its object type and organization) and one row per attribute value.
 * The tables are created when they are missing. Names and values are compared without case.
 */
public class DirectoryStore implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = Logger.getLogger(DirectoryStore.class);

    /**
     * The object table's primary key (DIR_ID, NAME_LC) makes unique names unique within a
     * directory, regardless of case.
     */
    static final String T_OBJECT = "IMS_DIR_OBJECT";
    static final String T_ATTR = "IMS_DIR_ATTR";
    static final String T_BINARY = "IMS_DIR_BINARY";

    /**
     * Run in this order by createTables when the object table is missing. The attribute table
     * stores each value twice, as given and lower-cased in VALUE_LC, so lookups by value ignore
     * case while reads return the original text.
     */
    private static final String[] DDL = {
        "CREATE TABLE " + T_OBJECT + " (DIR_ID VARCHAR(128) NOT NULL, NAME_LC VARCHAR(512) NOT NULL,"
            + " UNIQUE_NAME VARCHAR(512) NOT NULL, OBJECT_TYPE INT NOT NULL, ORG_LC VARCHAR(512),"
            + " PRIMARY KEY (DIR_ID, NAME_LC))",
        "CREATE TABLE " + T_ATTR + " (DIR_ID VARCHAR(128) NOT NULL, NAME_LC VARCHAR(512) NOT NULL,"
            + " ATTR_NAME VARCHAR(128) NOT NULL, SEQ INT NOT NULL, ATTR_VALUE VARCHAR(4000), VALUE_LC VARCHAR(4000))",
        "CREATE INDEX IMS_DIR_ATTR_IX ON " + T_ATTR + " (DIR_ID, NAME_LC)",
        "CREATE TABLE " + T_BINARY + " (DIR_ID VARCHAR(128) NOT NULL, NAME_LC VARCHAR(512) NOT NULL,"
            + " ATTR_NAME VARCHAR(128) NOT NULL, CONTENT BLOB)" };

    /**
     * Every query binds this as its first parameter, so several directories can share the same
     * tables.
     */
    private final String dirId;
    private final String dataSourceName;
    /**
     * Transient: after deserialization it is null, and connect looks it up again.
     */
    private transient DataSource dataSource;
    /**
     * Set once the tables are known to exist; it is not transient, so a deserialized store skips
     * the check.
     */
    private boolean checked;

    /**
     * @param dirId          the directory whose entries these are
     * @param dataSourceName JNDI name of the data source of the database
     */
    public DirectoryStore(String dirId, String dataSourceName) {
        this.dirId = dirId;
        this.dataSourceName = dataSourceName;
    }

    /** An entry: its unique name, object type, organization and attribute values by (lower case) physical name. */
    public static class Entry {
        public String uniqueName;
        public ObjectType type;
        /**
         * Keys are the stored lower-case attribute names, in the order read (sorted by name); each
         * vector holds its values in SEQ order.
         */
        public Map<String, Vector<String>> values = new LinkedHashMap<String, Vector<String>>();
    }

    /**
     * Synchronized so that only one thread performs the lookup and the table check. The JNDI name
     * is tried as given, then under java:comp/env/, e.g. "jdbc/dir" and then
     * "java:comp/env/jdbc/dir". The caller owns the returned connection and must close it.
     */
    private synchronized Connection connect() throws SmApiException {
        try {
            if (dataSource == null) {
                InitialContext ctx = new InitialContext();
                try {
                    dataSource = (DataSource) ctx.lookup(dataSourceName);
                } catch (Exception e) {
                    dataSource = (DataSource) ctx.lookup("java:comp/env/" + dataSourceName);
                }
            }
            Connection con = dataSource.getConnection();
            if (!checked) {
                try {
                    // If creating the tables fails, the connection is closed before rethrowing and
                    // checked stays false, so the next call tries again.
                    createTables(con);
                } catch (SQLException e) {
                    con.close();
                    throw e;
                }
                checked = true;
            }
            return con;
        } catch (Exception e) {
            // Any failure, whether in the lookup or in SQL, becomes an SmApiException naming the
            // data source.
            throw error("Cannot reach the directory database " + dataSourceName, e);
        }
    }

    private static void createTables(Connection con) throws SQLException {
        try (Statement st = con.createStatement()) {
            // A query that can match no row only proves that the table exists; any SQLException is
            // taken to mean it is missing.
            st.executeQuery("SELECT COUNT(*) FROM " + T_OBJECT + " WHERE 1=0").close();
            return;
        } catch (SQLException e) {
            logger.info("Creating the directory tables: " + e.getMessage());
        }
        try (Statement st = con.createStatement()) {
            // The statements run in DDL order, object table first; the first failing one ends the
            // loop, and its SQLException goes back to connect.
            for (String ddl : DDL)
                st.executeUpdate(ddl);
        }
    }

    /**
     * Rolls back and restores auto-commit; an error while doing so is attached to the original
     * exception as suppressed, so the original is still what the caller sees.
     */
    private static void abort(Connection con, SQLException cause) {
        try {
            con.rollback();
            con.setAutoCommit(true);
        } catch (SQLException x) {
            cause.addSuppressed(x);
        }
    }

    /**
     * Logs the failure, then builds the exception with the cause's text appended to the message
     * and the cause attached with initCause.
     */
    private static SmApiException error(String message, Exception cause) {
        logger.error(message, cause);
        SmApiException e = new SmApiException(message + ": " + cause.getMessage());
        e.initCause(cause);
        return e;
    }

    /**
     * Normalizes names and values: "  UID=JDoe,O=Acme " becomes "uid=jdoe,o=acme", and null stays
     * null.
     */
    private static String lc(String s) {
        return s == null ? null : s.trim().toLowerCase();
    }

    /** The entry with the unique name, null when there is none. */
    public Entry read(String uniqueName) throws SmApiException {
        // Two queries on one connection: the object row gives the stored spelling of the name and
        // the type. When there is no row, null is returned before any values are read.
        try (Connection con = connect()) {
            Entry entry = null;
            try (PreparedStatement ps = con.prepareStatement("SELECT UNIQUE_NAME, OBJECT_TYPE FROM " + T_OBJECT
                    + " WHERE DIR_ID = ? AND NAME_LC = ?")) {
                ps.setString(1, dirId);
                ps.setString(2, lc(uniqueName));
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next())
                        return null;
                    entry = new Entry();
                    entry.uniqueName = rs.getString(1);
                    // The int is mapped back with unmarshall from the code that create stored via
                    // getMarshallingCode.
                    entry.type = ObjectType.unmarshall(rs.getInt(2));
                }
            }
            try (PreparedStatement ps = con.prepareStatement("SELECT ATTR_NAME, ATTR_VALUE FROM " + T_ATTR
                    + " WHERE DIR_ID = ? AND NAME_LC = ? ORDER BY ATTR_NAME, SEQ")) {
                ps.setString(1, dirId);
                ps.setString(2, lc(uniqueName));
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // Rows arrive ordered by attribute and SEQ, so each vector is filled in
                        // its stored order; a null column value becomes "".
                        Vector<String> v = entry.values.get(rs.getString(1));
                        if (v == null)
                            entry.values.put(rs.getString(1), v = new Vector<String>());
                        v.add(rs.getString(2) == null ? "" : rs.getString(2));
                    }
                }
            }
            return entry;
        } catch (SQLException e) {
            throw error("Cannot read " + uniqueName, e);
        }
    }

    public boolean exists(String uniqueName) throws SmApiException {
        // Looks up by the normalized name, so case and surrounding spaces don't matter.
        return !select("SELECT UNIQUE_NAME FROM " + T_OBJECT + " WHERE DIR_ID = ? AND NAME_LC = ?", lc(uniqueName)).isEmpty();
    }

    /** Adds the entry with its values (attribute names lower case). */
    public void create(String uniqueName, ObjectType type, String orgDn, Map<String, Vector<String>> values) throws SmApiException {
        try (Connection con = connect()) {
            con.setAutoCommit(false); // readers see the object whole or not at all
            try {
                try (PreparedStatement ps = con.prepareStatement("INSERT INTO " + T_OBJECT
                        + " (DIR_ID, NAME_LC, UNIQUE_NAME, OBJECT_TYPE, ORG_LC) VALUES (?, ?, ?, ?, ?)")) {
                    ps.setString(1, dirId);
                    ps.setString(2, lc(uniqueName));
                    // The stored UNIQUE_NAME keeps its case but is trimmed; a null uniqueName
                    // raises NullPointerException here.
                    ps.setString(3, uniqueName.trim());
                    ps.setInt(4, type.getMarshallingCode());
                    ps.setString(5, lc(orgDn));
                    // A second entry whose name differs only in case breaks the primary key; the
                    // resulting SQLException is rolled back and reported as an SmApiException.
                    ps.executeUpdate();
                }
                writeValues(con, uniqueName, values);
                con.commit();
            } catch (SQLException e) {
                // Undoes the inserts and rethrows, so the outer catch turns the failure into an
                // SmApiException.
                abort(con, e);
                throw e;
            }
        } catch (SQLException e) {
            throw error("Cannot create " + uniqueName, e);
        }
    }

    /** Replaces the values of the attributes given (an empty vector removes the attribute). */
    public void modify(String uniqueName, Map<String, Vector<String>> values) throws SmApiException {
        // Only the attributes in the map are touched; all other attributes keep their rows.
        try (Connection con = connect()) {
            con.setAutoCommit(false); // readers see the object whole or not at all
            try {
                writeValues(con, uniqueName, values);
                con.commit();
            } catch (SQLException e) {
                abort(con, e);
                throw e;
            }
        } catch (SQLException e) {
            throw error("Cannot modify " + uniqueName, e);
        }
    }

    private void writeValues(Connection con, String uniqueName, Map<String, Vector<String>> values) throws SQLException {
        try (PreparedStatement del = con.prepareStatement("DELETE FROM " + T_ATTR + " WHERE DIR_ID = ? AND NAME_LC = ? AND ATTR_NAME = ?");
             PreparedStatement ins = con.prepareStatement("INSERT INTO " + T_ATTR
                    + " (DIR_ID, NAME_LC, ATTR_NAME, SEQ, ATTR_VALUE, VALUE_LC) VALUES (?, ?, ?, ?, ?, ?)")) {
            for (Map.Entry<String, Vector<String>> e : values.entrySet()) {
                // Attribute names are stored trimmed and lower-cased, so "Mail" and "mail" are the
                // same attribute.
                String attr = lc(e.getKey());
                del.setString(1, dirId);
                del.setString(2, lc(uniqueName));
                del.setString(3, attr);
                del.executeUpdate();
                int seq = 0;
                for (String v : e.getValue()) {
                    if (v == null)
                        continue;
                    ins.setString(1, dirId);
                    ins.setString(2, lc(uniqueName));
                    ins.setString(3, attr);
                    ins.setInt(4, seq++);
                    ins.setString(5, v);
                    ins.setString(6, lc(v));
                    ins.executeUpdate();
                }
            }
        }
    }

    /** Removes the entry and its values. */
    public void delete(String uniqueName) throws SmApiException {
        try (Connection con = connect()) {
            // Values, binaries, then the object row, as three separate statements. References to
            // this entry held in other entries stay; removeValue(String) removes those.
            for (String table : new String[] { T_ATTR, T_BINARY, T_OBJECT }) {
                try (PreparedStatement ps = con.prepareStatement("DELETE FROM " + table + " WHERE DIR_ID = ? AND NAME_LC = ?")) {
                    ps.setString(1, dirId);
                    ps.setString(2, lc(uniqueName));
                    ps.executeUpdate();
                }
            }
        } catch (SQLException e) {
            throw error("Cannot delete " + uniqueName, e);
        }
    }

    /** Adds the value to the attribute of the entry, when it does not hold it yet. */
    public void addValue(String uniqueName, String attribute, String value) throws SmApiException {
        // Reads the whole entry, then rewrites the attribute's full value list through modify; a
        // missing entry is an error.
        Entry e = read(uniqueName);
        if (e == null)
            throw new SmApiException("No entry " + uniqueName);
        // The key is lower-cased because read returns the stored lower-case attribute names.
        Vector<String> v = e.values.containsKey(lc(attribute)) ? e.values.get(lc(attribute)) : new Vector<String>();
        // Equal ignoring case counts as present: adding "JDoe" when "jdoe" is held does nothing.
        for (String old : v)
            if (old.equalsIgnoreCase(value))
                return;
        v.add(value);
        Map<String, Vector<String>> m = new LinkedHashMap<String, Vector<String>>();
        m.put(attribute, v);
        modify(uniqueName, m);
    }

    /** Removes the value (compared without case) from the attribute of the entry. */
    public void removeValue(String uniqueName, String attribute, String value) throws SmApiException {
        // Matches on VALUE_LC, so every stored spelling of the value is removed; the remaining
        // values keep their SEQ numbers, which may leave a gap.
        update("DELETE FROM " + T_ATTR + " WHERE DIR_ID = ? AND NAME_LC = ? AND ATTR_NAME = ? AND VALUE_LC = ?",
            lc(uniqueName), lc(attribute), lc(value));
    }

    /** Removes the value (a deleted entry's unique name) from every attribute that holds it. */
    public void removeValue(String value) throws SmApiException {
        // Not limited to one entry or attribute: every row in this directory whose lower-case
        // value matches is deleted.
        update("DELETE FROM " + T_ATTR + " WHERE DIR_ID = ? AND VALUE_LC = ?", lc(value));
    }

    /**
     * Binds dirId to the first placeholder and the parameters from the second on, so each SQL
     * string must put DIR_ID = ? first.
     */
    private void update(String sql, Object... params) throws SmApiException {
        try (Connection con = connect(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, dirId);
            for (int i = 0; i < params.length; i++)
                ps.setObject(i + 2, params[i]);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw error("Directory update failed", e);
        }
    }

    /** Gives the entry a new unique name and organization, and replaces the old name in every value that holds it. */
    public void rename(String oldName, String newName, String newOrgDn) throws SmApiException {
        // Three steps. The object row gets the new key, stored name and organization, and the
        // value and binary rows move to the new key. Then every value equal to the old name, in
        // any entry, is replaced. For example, renaming "uid=jdoe,ou=Sales,o=Acme" to
        // "uid=jdoe,ou=East,o=Acme" updates group member values that held the old DN.
        try (Connection con = connect()) {
            try (PreparedStatement ps = con.prepareStatement("UPDATE " + T_OBJECT
                    + " SET NAME_LC = ?, UNIQUE_NAME = ?, ORG_LC = ? WHERE DIR_ID = ? AND NAME_LC = ?")) {
                ps.setString(1, lc(newName));
                ps.setString(2, newName.trim());
                ps.setString(3, lc(newOrgDn));
                ps.setString(4, dirId);
                ps.setString(5, lc(oldName));
                ps.executeUpdate();
            }
            for (String table : new String[] { T_ATTR, T_BINARY }) {
                try (PreparedStatement ps = con.prepareStatement("UPDATE " + table + " SET NAME_LC = ? WHERE DIR_ID = ? AND NAME_LC = ?")) {
                    ps.setString(1, lc(newName));
                    ps.setString(2, dirId);
                    ps.setString(3, lc(oldName));
                    ps.executeUpdate();
                }
            }
            try (PreparedStatement ps = con.prepareStatement("UPDATE " + T_ATTR
                    + " SET ATTR_VALUE = ?, VALUE_LC = ? WHERE DIR_ID = ? AND VALUE_LC = ?")) {
                ps.setString(1, newName.trim());
                ps.setString(2, lc(newName));
                ps.setString(3, dirId);
                ps.setString(4, lc(oldName));
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            throw error("Cannot rename " + oldName, e);
        }
    }

    /**
     * The unique names of the entries of the type in the organization: its direct entries, or
     * (subtree) all entries below it; every entry of the type when orgDn is null.
     */
    public Vector<String> list(ObjectType type, String orgDn, boolean subtree) throws SmApiException {
        // Three cases: every entry of the type, only entries whose organization equals orgDn, or
        // the whole subtree.
        if (orgDn == null)
            return select("SELECT UNIQUE_NAME FROM " + T_OBJECT + " WHERE DIR_ID = ? AND OBJECT_TYPE = ? ORDER BY NAME_LC",
                type.getMarshallingCode());
        if (!subtree)
            return select("SELECT UNIQUE_NAME FROM " + T_OBJECT + " WHERE DIR_ID = ? AND OBJECT_TYPE = ? AND ORG_LC = ? ORDER BY NAME_LC",
                type.getMarshallingCode(), lc(orgDn));
        // Matches the organization itself or any ORG_LC ending in "," plus it. For
        // "ou=Sales,o=Acme", "ou=east,ou=sales,o=acme" matches but "ou=presales,o=acme" does not.
        // "!" is escaped first so that the escapes added for "%" and "_" are not doubled.
        return select("SELECT UNIQUE_NAME FROM " + T_OBJECT + " WHERE DIR_ID = ? AND OBJECT_TYPE = ? AND (ORG_LC = ? OR ORG_LC LIKE ? ESCAPE '!') ORDER BY NAME_LC",
            type.getMarshallingCode(), lc(orgDn), "%," + lc(orgDn).replace("!", "!!").replace("%", "!%").replace("_", "!_"));
    }

    /** The unique names of the entries of the type (any type when null) that have the value in the attribute. */
    public Vector<String> findByValue(ObjectType type, String attribute, String value) throws SmApiException {
        // Joins each object row to its value rows on directory and key; DISTINCT lists an entry
        // once even when several of its values match.
        String sql = "SELECT DISTINCT o.UNIQUE_NAME FROM " + T_OBJECT + " o, " + T_ATTR + " a WHERE o.DIR_ID = ? AND a.DIR_ID = o.DIR_ID"
            + " AND a.NAME_LC = o.NAME_LC AND a.ATTR_NAME = ? AND a.VALUE_LC = ?";
        // The type filter is appended last, so its parameter follows attribute and value, matching
        // select's binding order.
        return type == null ? select(sql, lc(attribute), lc(value))
            : select(sql + " AND o.OBJECT_TYPE = ?", lc(attribute), lc(value), type.getMarshallingCode());
    }

    /**
     * Returns the first column of each row, or an empty vector when nothing matches.
     */
    private Vector<String> select(String sql, Object... params) throws SmApiException {
        Vector<String> ret = new Vector<String>();
        try (Connection con = connect(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, dirId);
            for (int i = 0; i < params.length; i++)
                ps.setObject(i + 2, params[i]);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next())
                    ret.add(rs.getString(1));
            }
            return ret;
        } catch (SQLException e) {
            throw error("Directory search failed", e);
        }
    }

    /** The binary attribute's content, null when the entry has none. */
    public byte[] getBinary(String uniqueName, String attribute) throws SmApiException {
        try (Connection con = connect(); PreparedStatement ps = con.prepareStatement("SELECT CONTENT FROM " + T_BINARY
                + " WHERE DIR_ID = ? AND NAME_LC = ? AND ATTR_NAME = ?")) {
            ps.setString(1, dirId);
            ps.setString(2, lc(uniqueName));
            ps.setString(3, lc(attribute));
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first matching row is read.
                return rs.next() ? rs.getBytes(1) : null;
            }
        } catch (SQLException e) {
            throw error("Cannot read " + attribute + " of " + uniqueName, e);
        }
    }

    /** Stores the binary attribute's content; null removes it. */
    public void setBinary(String uniqueName, String attribute, byte[] content) throws SmApiException {
        // Old content is deleted before inserting, so each write here leaves at most one row for
        // the attribute; null content stops after the delete.
        try (Connection con = connect()) {
            try (PreparedStatement ps = con.prepareStatement("DELETE FROM " + T_BINARY + " WHERE DIR_ID = ? AND NAME_LC = ? AND ATTR_NAME = ?")) {
                ps.setString(1, dirId);
                ps.setString(2, lc(uniqueName));
                ps.setString(3, lc(attribute));
                ps.executeUpdate();
            }
            if (content == null)
                return;
            try (PreparedStatement ps = con.prepareStatement("INSERT INTO " + T_BINARY
                    + " (DIR_ID, NAME_LC, ATTR_NAME, CONTENT) VALUES (?, ?, ?, ?)")) {
                ps.setString(1, dirId);
                ps.setString(2, lc(uniqueName));
                ps.setString(3, lc(attribute));
                ps.setBytes(4, content);
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            throw error("Cannot write " + attribute + " of " + uniqueName, e);
        }
    }
}
