/*
 * Detects the database vendor of a connection and answers the questions that differ by vendor: the
 * schema name for metadata look-ups and whether a connection is alive. It also holds static Java
 * methods that Derby runs as stored procedures. installDerbyStoredProc registers each
 * DERBY_PROCEDURES entry as a procedure whose EXTERNAL NAME points back at a method here. When
 * Derby calls one, the method works on the caller's own connection from jdbc:default:connection,
 * so its writes share the calling statement's transaction. Insert procedures hand the generated
 * identity back through a one-element int array, which is how Java-style parameters return OUT
 * values. The task-session procedures select top-level sessions, walk the sessions they started
 * recursively, and then copy and delete their rows table by table in TASK_DATA order.
 */
package com.talbevel.llsdk6.imsimpl.jdbcmanagedobject;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The database vendor of a connection and what differs between vendors, and the Java stored
 * procedures that the Derby scripts and the server call on Derby.
 */
public class JDBCSchema {

    private static final Logger logger = Logger.getLogger(JDBCSchema.class);

    /**
     * Every member is static, so the class is never instantiated.
     */
    private JDBCSchema() {
    }

    /** The vendor of the connection's database; null when it is none of the known ones. */
    public static DatabaseVendor getVendorCode(Connection conn) throws SQLException {
        // The vendor is chosen from the product name the driver reports in its metadata, not from
        // the URL or driver class.
        return DatabaseVendor.fromProductName(conn.getMetaData().getDatabaseProductName());
    }

    /**
     * The schema that the tables of the connection's user are in, as metadata look-ups want it:
     * the user name in upper case on Oracle and Derby, null (any) on SQL Server and MySQL.
     */
    public static String getSchemaName(DatabaseVendor vendor, DatabaseMetaData metadata) throws SQLException {
        // Oracle and Derby store unquoted identifiers in upper case, so the user name must be
        // upper-cased before it can match a schema in metadata look-ups; for example, user "scott"
        // gives "SCOTT".
        if (vendor == DatabaseVendor.ORACLE || vendor == DatabaseVendor.DERBY) {
            String user = metadata.getUserName();
            // With no user name, Derby falls back to "APP" and Oracle to null, which lets the
            // metadata look-up match any schema.
            return user == null || user.length() == 0 ? (vendor == DatabaseVendor.DERBY ? "APP" : null) : user.toUpperCase();
        }
        return null;
    }

    /** True when the connection is open and answers. */
    public static boolean testConnection(Connection conn) {
        try {
            // The null and closed checks short-circuit, so isValid is only asked of an open
            // connection; 10 is the timeout in seconds.
            return conn != null && !conn.isClosed() && conn.isValid(10);
        } catch (SQLException e) {
            // A failing check is logged at debug level and reported as false instead of being
            // thrown, so callers only ever see a boolean.
            logger.debug("Connection test failed", e);
            return false;
        }
    }

    /**
     * The int overloads compare against the numeric code of the enum constant, and the enum
     * overloads compare identity; a null vendor simply gives false.
     */
    public static boolean isDerbyDb(int vendorCode) {
        return vendorCode == DatabaseVendor.DERBY.getDBVendorCode();
    }

    public static boolean isDerbyDb(DatabaseVendor vendor) {
        return vendor == DatabaseVendor.DERBY;
    }

    public static boolean isMySqlDb(int vendorCode) {
        return vendorCode == DatabaseVendor.MYSQL.getDBVendorCode();
    }

    public static boolean isMySqlDb(DatabaseVendor vendor) {
        return vendor == DatabaseVendor.MYSQL;
    }

    public static boolean isOracleDb(int vendorCode) {
        return vendorCode == DatabaseVendor.ORACLE.getDBVendorCode();
    }

    public static boolean isOracleDb(DatabaseVendor vendor) {
        return vendor == DatabaseVendor.ORACLE;
    }

    public static boolean isMsSqlDb(int vendorCode) {
        return vendorCode == DatabaseVendor.MSSQL.getDBVendorCode();
    }

    public static boolean isMsSqlDb(DatabaseVendor vendor) {
        return vendor == DatabaseVendor.MSSQL;
    }

    // ---- Derby stored procedures

    /** name, parameters and Java method of each procedure */
    private static final String[][] DERBY_PROCEDURES = {
        { "insertImsAuditTasksession125", "IN P1 VARCHAR(100), IN P2 VARCHAR(100), IN P3 VARCHAR(100), IN P4 VARCHAR(1024),"
            + " IN P5 VARCHAR(255), IN P6 VARCHAR(512), IN P7 VARCHAR(255), IN P8 VARCHAR(2000), IN P9 INTEGER, IN P10 VARCHAR(64),"
            + " IN P11 VARCHAR(255), IN P12 VARCHAR(255), IN P13 TIMESTAMP, OUT P14 INTEGER", "insertAuditTaskSession" },
        { "insertImsAuditEvent125", "IN P1 VARCHAR(100), IN P2 VARCHAR(100), IN P3 VARCHAR(100), IN P4 VARCHAR(1024),"
            + " IN P5 VARCHAR(255), IN P6 VARCHAR(512), IN P7 VARCHAR(2000), IN P8 VARCHAR(64), IN P9 VARCHAR(255),"
            + " IN P10 VARCHAR(255), IN P11 INTEGER, IN P12 TIMESTAMP, IN P13 VARCHAR(255), OUT P14 INTEGER", "insertAuditEvent" },
        { "insertImsAuditEventObject125", "IN P1 INTEGER, IN P2 VARCHAR(128), IN P3 VARCHAR(1024), IN P4 TIMESTAMP, OUT P5 INTEGER",
            "insertAuditEventObject" },
        { "insertRuntimeStatusDetail", "IN P1 TIMESTAMP, IN P2 VARCHAR(100), IN P3 VARCHAR(255), IN P4 VARCHAR(255),"
            + " IN P5 VARCHAR(255), IN P6 VARCHAR(255), IN P7 VARCHAR(1024), IN P8 VARCHAR(4000), IN P9 VARCHAR(64),"
            + " IN P10 VARCHAR(1024), IN P11 VARCHAR(1024), IN P12 VARCHAR(255), IN P13 INTEGER, OUT P14 INTEGER",
            "insertRuntimeStatusDetail" },
        { "insertRuntimeStatusDetailAttr", "IN P1 INTEGER, IN P2 INTEGER, IN P3 VARCHAR(255), IN P4 VARCHAR(255),"
            + " IN P5 VARCHAR(4000), IN P6 VARCHAR(16), IN P7 VARCHAR(255), IN P8 VARCHAR(1024)", "insertRuntimeStatusDetailAttr" },
        { "insertAuxData", "IN P1 VARCHAR(255), IN P2 INTEGER, IN P3 INTEGER, IN P4 INTEGER, IN P5 VARCHAR(255),"
            + " IN P6 VARCHAR(255), IN P7 VARCHAR(255), OUT P8 INTEGER", "insertAuxData" },
        { "insertAuxDataProvider", "IN P1 VARCHAR(255), IN P2 INTEGER, IN P3 VARCHAR(255), IN P4 INTEGER, IN P5 VARCHAR(1024),"
            + " IN P6 INTEGER, IN P7 VARCHAR(1024), IN P8 VARCHAR(1024), OUT P9 INTEGER", "insertAuxDataProvider" },
        { "moveByTaskId", "IN P1 VARCHAR(100)", "moveByTaskId" },
        { "gcSyntheticTransactioins", "IN P1 VARCHAR(100)", "gcSyntheticTransactions" },
        { "moveCompletedTasks", "IN P1 VARCHAR(255), IN P2 TIMESTAMP, IN P3 REAL, IN P4 INTEGER, OUT P5 INTEGER",
            "moveCompletedTasks" },
        { "garbageCollectTaskPersistence", "IN P1 VARCHAR(255), IN P2 TIMESTAMP, IN P3 REAL, IN P4 INTEGER, IN P5 INTEGER,"
            + " OUT P6 INTEGER", "garbageCollectTaskPersistence" },
        { "archiveTaskPersistence", "IN P1 VARCHAR(255), IN P2 TIMESTAMP, IN P3 REAL, IN P4 INTEGER, IN P5 INTEGER,"
            + " OUT P6 INTEGER", "archiveTaskPersistence" },
        { "garbageCollectAuditing12", "IN P1 VARCHAR(255), IN P2 TIMESTAMP", "garbageCollectAuditing" } };

    /** Installs the Java stored procedures (those already there are kept). */
    public static void installDerbyStoredProc(Connection conn) throws SQLException {
        // One statement runs every CREATE and is closed in the finally block, even when an
        // unexpected error stops the loop.
        Statement st = conn.createStatement();
        try {
            for (String[] p : DERBY_PROCEDURES) {
                try {
                    // Builds, for example, "CREATE PROCEDURE moveByTaskId(IN P1 VARCHAR(100)) ...
                    // EXTERNAL NAME '<this class>.moveByTaskId'". Derby passes the P parameters in
                    // order to the Java method, and each OUT parameter arrives as an int[], so the
                    // parameter list must match the method's signature position by position.
                    st.execute("CREATE PROCEDURE " + p[0] + "(" + p[1] + ") LANGUAGE JAVA PARAMETER STYLE JAVA MODIFIES SQL DATA"
                            + " EXTERNAL NAME '" + JDBCSchema.class.getName() + "." + p[2] + "'");
                } catch (SQLException e) {
                    // Only the already-exists state is swallowed, so installing twice does no
                    // harm. Any other error is rethrown, and procedures created before it stay in
                    // place.
                    if (!"X0Y68".equals(e.getSQLState())) // exists already
                        throw e;
                }
            }
        } finally {
            st.close();
        }
    }

    /** Drops the Java stored procedures (those not there are skipped). */
    public static void removeDerbyStoredProc(Connection conn) throws SQLException {
        Statement st = conn.createStatement();
        try {
            for (String[] p : DERBY_PROCEDURES) {
                try {
                    // Procedures are dropped by name alone, in the same order they were created.
                    st.execute("DROP PROCEDURE " + p[0]);
                } catch (SQLException e) {
                    // Only the does-not-exist state is ignored; any other failure ends the loop
                    // and propagates.
                    if (!"42Y55".equals(e.getSQLState())) // does not exist
                        throw e;
                }
            }
        } finally {
            st.close();
        }
    }

    private static Connection nested() throws SQLException {
        // This URL yields the connection of the SQL statement that invoked the procedure, so it
        // only works while running inside a Derby procedure call.
        return DriverManager.getConnection("jdbc:default:connection");
    }

    /** Runs the insert with the values and gives the identity it generated. */
    private static int insert(String sql, Object... values) throws SQLException {
        // RETURN_GENERATED_KEYS is requested so that getGeneratedKeys can report the identity the
        // insert produced.
        PreparedStatement ps = nested().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
        try {
            for (int i = 0; i < values.length; i++)
                ps.setObject(i + 1, values[i]);
            ps.executeUpdate();
            ResultSet rs = ps.getGeneratedKeys();
            // Gives -1 when the insert produced no key.
            return rs.next() ? rs.getInt(1) : -1;
        } finally {
            ps.close();
        }
    }

    public static void insertAuditTaskSession(String parentTS, String parentEvent, String ts, String adminDn, String adminName,
            String taskName, String taskTag, String taskDescription, int priority, String state, String envName, String envOid,
            Timestamp time, int[] id) throws SQLException {
        // The identity is written to id[0], which Derby returns as OUT parameter P14. P1 to P13
        // are bound in the order of the column list.
        id[0] = insert("INSERT INTO imsAuditTaskSession12 (parent_tasksession, parent_event_id, tasksession_oid, admin_dn,"
                + " admin_name, task_name, task_tag, task_description, task_priority, task_state, envname, env_oid, audit_time)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", parentTS, parentEvent, ts, adminDn, adminName, taskName,
                taskTag, taskDescription, priority, state, envName, envOid, time);
    }

    public static void insertAuditEvent(String ts, String parentEvent, String event, String adminDn, String adminName,
            String eventName, String description, String state, String envName, String envOid, int tsId, Timestamp time,
            String subject, int[] id) throws SQLException {
        // Same pattern as the task-session insert: the thirteen values follow the column order,
        // and id[0] becomes OUT parameter P14.
        id[0] = insert("INSERT INTO imsAuditEvent12 (tasksession_oid, parent_event_id, event_id, admin_dn, admin_name,"
                + " event_name, event_description, event_state, envname, env_oid, tasksession_id, audit_time, subject_username)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", ts, parentEvent, event, adminDn, adminName, eventName,
                description, state, envName, envOid, tsId, time, subject);
    }

    public static void insertAuditEventObject(int eventId, String type, String name, Timestamp time, int[] id) throws SQLException {
        // id[0] carries the new object's identity back as OUT parameter P5.
        id[0] = insert("INSERT INTO imsAuditEventObject12 (event_id, object_type, object_name, audit_time) VALUES (?, ?, ?, ?)",
                eventId, type, name, time);
    }

    public static void insertRuntimeStatusDetail(Timestamp time, String eventId, String parentId, String source, String server,
            String provDomain, String displayName, String description, String descriptionType, String descriptionParam,
            String adminDn, String adminName, int importance, int[] id) throws SQLException {
        // The values follow the column order, starting with the origination time; id[0] becomes
        // OUT parameter P14.
        id[0] = insert("INSERT INTO runtimeStatusDetail12 (originationTime, eventID, parentID, sourceIdentifier, serverName,"
                + " provDomainName, displayName, description, descriptionType, descriptionParam, admindn, adminName, importance)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", time, eventId, parentId, source, server, provDomain,
                displayName, description, descriptionType, descriptionParam, adminDn, adminName, importance);
    }

    public static void insertRuntimeStatusDetailAttr(int rsdId, int profileType, String profileName, String attrName,
            String attrValue, String status, String attrType, String additionalInfo) throws SQLException {
        // The procedure declares no OUT parameter, so the generated identity is discarded.
        insert("INSERT INTO runtimeStatusDetailAttribute12 (rsdid, profiletype, profilename, attrname, attrvalue, status,"
                + " attrType, additionalInfo) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", rsdId, profileType, profileName, attrName,
                attrValue, status, attrType, additionalInfo);
    }

    public static void insertAuxData(String envOid, int parentId, int precedence, int providerId, String name, String type,
            String displayName, int[] id) throws SQLException {
        // id[0] becomes OUT parameter P8.
        id[0] = insert("INSERT INTO AuxData12 (EnvOID, ParentId, Precedence, ProviderId, Name, Type, DisplayName)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?)", envOid, parentId, precedence, providerId, name, type, displayName);
    }

    public static void insertAuxDataProvider(String envOid, int type, String displayName, int precedence, String description,
            int nodeId, String fileName, String className, int[] id) throws SQLException {
        // id[0] becomes OUT parameter P9.
        id[0] = insert("INSERT INTO AuxDataProviders12 (EnvOID, Type, DisplayName, Precedence, Description, NodeId, FileName,"
                + " ClassName) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", envOid, type, displayName, precedence, description, nodeId,
                fileName, className);
    }

    // ---- moving and removing the data of task sessions

    /** states of finished task sessions, and the audit state */
    private static final String FINAL_STATES = "512, 128, 256, 32, 2, 1048576";
    /**
     * Concatenated straight into the SQL text of cleanup rather than bound as a parameter, just
     * like the final states list.
     */
    private static final int AUDIT_STATE = 16384;

    /**
     * The data of a task session, in the order it is copied and removed: the table (live rows), its
     * completed and archive copies, and which rows belong to the task session ({ev} and {rsd}
     * name the event and status detail tables of the same kind; each ? is the task session id).
     */
    private static final String[][] TASK_DATA = {
        { "runtimeStatusDetailAttribute12", "cmpl_rsdAttribute12", "archive_rsdAttribute12",
            "rsdid IN (SELECT id FROM {rsd} WHERE eventID = ? OR eventID IN (SELECT eventid FROM {ev} WHERE tasksessionid = ?))" },
        { "runtimeStatusDetail12", "cmpl_rsDetail12", "archive_runtimeStatusDetail12",
            "eventID = ? OR eventID IN (SELECT eventid FROM {ev} WHERE tasksessionid = ?)" },
        { "object12_5", "cmpl_object12_5", "archive_object12_5",
            "objectid = ? OR objectid IN (SELECT eventid FROM {ev} WHERE tasksessionid = ?)" },
        { "event_object12_5", "cmpl_event_object12_5", "archive_event_object12_5", "tasksessionid = ?" },
        { "event12_5", "cmpl_event12_5", "archive_event12_5", "tasksessionid = ?" },
        { "tasksession12_5", "cmpl_tasksession12_5", "archive_tasksession12_5", "tasksessionid = ?" } };

    /**
     * Fills the placeholders with the live or completed table names. For example, the
     * runtimeStatusDetail12 entry with completed true gives "eventID = ? OR eventID IN (SELECT
     * eventid FROM cmpl_event12_5 WHERE tasksessionid = ?)". Because these subqueries read event
     * and status detail rows, TASK_DATA lists attributes before details and events near the end,
     * so the rows the conditions look up still exist when each table is handled.
     */
    private static String where(String[] data, boolean completed) {
        return data[3].replace("{ev}", completed ? "cmpl_event12_5" : "event12_5").replace("{rsd}",
                completed ? "cmpl_rsDetail12" : "runtimeStatusDetail12");
    }

    private static int update(Connection conn, String sql, String tsId) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        try {
            // The number of placeholders is read from the prepared statement, and every one gets
            // the same task session id. This lets one-? conditions and two-? conditions, such as
            // the attribute condition, share this method.
            for (int i = 1; i <= ps.getParameterMetaData().getParameterCount(); i++)
                ps.setString(i, tsId);
            // Returns the affected row count, which the callers here ignore.
            return ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    /** Moves the data of the task session to the tables of completed tasks. */
    public static void moveByTaskId(String tsId) throws SQLException {
        // The nested connection belongs to the calling procedure, so every copy and delete below
        // is part of the caller's transaction.
        Connection conn = nested();
        for (String[] data : TASK_DATA) {
            // Rows are copied before they are deleted. SELECT * relies on each completed table
            // having the same columns, in the same order, as its live table.
            update(conn, "INSERT INTO " + data[1] + " SELECT * FROM " + data[0] + " WHERE " + where(data, false), tsId);
            update(conn, "DELETE FROM " + data[0] + " WHERE " + where(data, false), tsId);
        }
        // The task session's lock row is removed only after all its data has been moved.
        update(conn, "DELETE FROM lock12_5 WHERE lockid = ?", tsId);
    }

    /** Removes all data of the task session, live and completed. */
    public static void gcSyntheticTransactions(String tsId) throws SQLException {
        // With archive false, rows are deleted from both live and completed tables and nothing is
        // copied.
        remove(nested(), tsId, false);
    }

    /** Removes (after copying it to the archive tables when archive) the data of the task session. */
    private static void remove(Connection conn, String tsId, boolean archive) throws SQLException {
        for (String[] data : TASK_DATA) {
            // For each kind of data, the live table is handled before the completed one. Both
            // follow the TASK_DATA order, which keeps the subquery tables present while dependent
            // rows are processed.
            for (boolean completed : new boolean[] { false, true }) {
                String table = completed ? data[1] : data[0];
                if (archive)
                    update(conn, "INSERT INTO " + data[2] + " SELECT * FROM " + table + " WHERE " + where(data, completed), tsId);
                update(conn, "DELETE FROM " + table + " WHERE " + where(data, completed), tsId);
            }
        }
        // Bulk-loader temporary rows and the lock row are handled last, keyed directly by task
        // session id.
        if (archive)
            update(conn, "INSERT INTO archive_tmp_Bulkloader12_5 SELECT * FROM tmp_Bulkloader12_5 WHERE tasksessionid = ?", tsId);
        update(conn, "DELETE FROM tmp_Bulkloader12_5 WHERE tasksessionid = ?", tsId);
        update(conn, "DELETE FROM lock12_5 WHERE lockid = ?", tsId);
    }

    /** The top-level task sessions of the environment that the query's condition selects. */
    private static List<String> taskSessions(Connection conn, String table, String condition, String envId, Timestamp... times)
            throws SQLException {
        // The environment id is parameter 1 and the times fill parameters 2 onward, so the
        // condition must contain exactly as many ? as times are given. A session counts as
        // top-level when it has no initiator or is its own initiator. Ordering by last access puts
        // the oldest first, so any limit applies to the oldest.
        PreparedStatement ps = conn.prepareStatement("SELECT tasksessionid FROM " + table + " WHERE environmentid = ? AND ("
                + condition + ") AND (initiatorid IS NULL OR initiatorid = tasksessionid) ORDER BY last_access_time");
        // The list is filled only after the query runs and is returned even when empty, so a
        // caller may append more ids to it.
        List<String> ids = new ArrayList<String>();
        try {
            ps.setString(1, envId);
            for (int i = 0; i < times.length; i++)
                ps.setTimestamp(i + 2, times[i]);
            ResultSet rs = ps.executeQuery();
            while (rs.next())
                ids.add(rs.getString(1));
        } finally {
            ps.close();
        }
        return ids;
    }

    /** The task sessions the task session started (and those they started), in live and completed tables. */
    private static List<String> nestedTaskSessions(Connection conn, String tsId) throws SQLException {
        List<String> ret = new ArrayList<String>();
        // Both tables are searched because a started session may be in either the live or the
        // completed tables.
        for (String table : new String[] { "tasksession12_5", "cmpl_tasksession12_5" }) {
            PreparedStatement ps = conn.prepareStatement("SELECT tasksessionid FROM " + table
                    + " WHERE initiatorid = ? AND tasksessionid <> initiatorid");
            try {
                ps.setString(1, tsId);
                ResultSet rs = ps.executeQuery();
                while (rs.next())
                    ret.add(rs.getString(1));
            } finally {
                ps.close();
            }
        }
        // The result holds the direct children first, followed by each child's descendants, found
        // by recursion depth-first.
        List<String> all = new ArrayList<String>(ret);
        for (String id : ret)
            all.addAll(nestedTaskSessions(conn, id));
        return all;
    }

    /**
     * Moves the finished task sessions of the environment last used before the cutoff (with the
     * ones they started) to the tables of completed tasks; at most limit of them when limit &gt; 0.
     */
    public static void moveCompletedTasks(String envId, Timestamp cutoff, float perTransaction, int limit, int[] count)
            throws SQLException {
        Connection conn = nested();
        // Only top-level sessions are counted; the nested sessions moved with them do not add to
        // the count.
        count[0] = 0;
        for (String id : taskSessions(conn, "tasksession12_5", "state IN (" + FINAL_STATES + ") AND last_access_time < ?", envId,
                cutoff)) {
            // A limit of zero or less means no limit. The check comes before each session, so at
            // most limit sessions are moved.
            if (limit > 0 && count[0] >= limit)
                break;
            // Started sessions are moved before the session that started them.
            for (String nested : nestedTaskSessions(conn, id))
                moveByTaskId(nested);
            moveByTaskId(id);
            count[0]++;
        }
    }

    /** Removes the audit rows of the environment (by friendly name) written before the cutoff. */
    public static void garbageCollectAuditing(String envName, Timestamp cutoff) throws SQLException {
        // This subquery has two parameters. Each delete below therefore has exactly two ?,
        // environment name then cutoff, which is how the loop binds them.
        String events = "SELECT id FROM imsAuditEvent12 WHERE envname = ? AND audit_time < ?";
        // Deletes run from child to parent: object attributes, event objects and relationships go
        // while their events still match the subquery, and events and task sessions go last.
        String[] deletes = {
            "DELETE FROM imsAuditObjectAttributes12 WHERE parent_object_id IN (SELECT id FROM imsAuditEventObject12"
                + " WHERE event_id IN (" + events + "))",
            "DELETE FROM imsAuditEventObject12 WHERE event_id IN (" + events + ")",
            "DELETE FROM imsAuditObjectRelationship12 WHERE parent_event_id IN (" + events + ")",
            "DELETE FROM imsAuditEvent12 WHERE envname = ? AND audit_time < ?",
            "DELETE FROM imsAuditTaskSession12 WHERE envname = ? AND audit_time < ?" };
        Connection conn = nested();
        for (String sql : deletes) {
            PreparedStatement ps = conn.prepareStatement(sql);
            try {
                ps.setString(1, envName);
                ps.setTimestamp(2, cutoff);
                ps.executeUpdate();
            } finally {
                ps.close();
            }
        }
    }

    public static void garbageCollectTaskPersistence(String envId, Timestamp cutoff, float auditDays, int perTransaction,
            int limit, int[] count) throws SQLException {
        cleanup(envId, cutoff, auditDays, limit, count, false);
    }

    public static void archiveTaskPersistence(String envId, Timestamp cutoff, float auditDays, int perTransaction, int limit,
            int[] count) throws SQLException {
        cleanup(envId, cutoff, auditDays, limit, count, true);
    }

    /**
     * Removes (archives) the finished task sessions of the environment last used before the cutoff,
     * those in the audit state last used before the audit cutoff (the earlier of the cutoff and the
     * audit days back from now), and the completed ones (when archiving) last used before the
     * cutoff, with the task sessions they started; at most limit of them when limit &gt; 0.
     */
    private static void cleanup(String envId, Timestamp cutoff, float auditDays, int limit, int[] count, boolean archive)
            throws SQLException {
        Connection conn = nested();
        // The audit cutoff is the earlier of the cutoff and now minus auditDays in milliseconds.
        // For example, auditDays 7 gives 7 × 86,400,000 = 604,800,000 ms back from now, and if the
        // cutoff is earlier, the cutoff is used.
        Timestamp auditCutoff = new Timestamp(Math.min(cutoff.getTime(),
                System.currentTimeMillis() - (long) (auditDays * 24L * 60 * 60 * 1000)));
        // The first ? takes the cutoff and the second the audit cutoff, matching the order of the
        // times passed.
        List<String> ids = taskSessions(conn, "tasksession12_5", "(state IN (" + FINAL_STATES + ") AND last_access_time < ?)"
                + " OR (state = " + AUDIT_STATE + " AND last_access_time < ?)", envId, cutoff, auditCutoff);
        if (archive)
            ids.addAll(taskSessions(conn, "cmpl_tasksession12_5", "last_access_time < ?", envId, cutoff));
        // The count covers both lists together, and a limit of zero or less removes every selected
        // session.
        count[0] = 0;
        for (String id : ids) {
            if (limit > 0 && count[0] >= limit)
                break;
            // Sessions a selected session started are removed, or archived, before the session
            // itself.
            for (String nested : nestedTaskSessions(conn, id))
                remove(conn, nested, archive);
            remove(conn, id, archive);
            count[0]++;
        }
    }
}
