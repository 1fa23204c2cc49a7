/*
 * Removes or archives stale task-persistence rows. It picks eligible top-level task sessions by
 * state and last access time, then deletes each session together with its nested sessions, events,
 * event objects, locks, runtime status details, objects and bulk-loader rows, optionally copying
 * every row to the archive data source first. The row-by-row path works in manual transactions on
 * the runtime and archive connections, committed every N tasks, while the fast path hands the
 * whole run to a stored procedure. Static flags shared by all instances (vendor flags and init's
 * shared-database result) choose query hints and whether the stored archive procedure may run.
 */
package com.talbevel.ims.persistence;

import com.talbevel.idmutils.DBConnectionUtil;
import com.talbevel.idmutils.Localizer;
import com.talbevel.imapi.EventContext;
import com.talbevel.imapi.impl.EventContextImpl;
import com.talbevel.ims.AbstractLongRunningEvent;
import com.talbevel.ims.IMSState;
import com.talbevel.ims.j2ee.ServiceLocator;
import com.talbevel.ims.statusDetail.RuntimeStatusDetail;
import com.talbevel.ims.util.UtilMethods;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Persistence provider recovery cleanup class. This provides garbage collection
 * where the tasksession id and other ids are supplied.
 */
public class PersistenceCleanup {
    protected static Logger logger = Logger.getLogger("ims.tmt.persistence.cleanup");

    /**
     * A progress status detail is added each time the processed count reaches a multiple of this,
     * for example after tasks 50, 100 and 150.
     */
    private static final int STATUS_INCREMENT = 50;

    /**
     * Source of the runtime task tables; the candidate query and every delete run on connections
     * taken from it.
     */
    private  DataSource runtimeDataSource = null;
    /**
     * Target of archived copies, and also the data source the stored archive procedure is called
     * on.
     */
    private  DataSource archiveDataSource = null;
    
    /**
     * Receives status details; the constructors that take no event leave it null, and
     * addStatusDetail then writes to the log instead.
     */
    private EventContext eventContext = null;
    /**
     * Set by cancel() or copied from the long-running event's cancel request; the task loops test
     * it before each task. No code in this class resets it, so once true, later loops on this
     * instance process no tasks and every later run returns 0.
     */
    private boolean cancelRequested = false;
    private AbstractLongRunningEvent longRunningEvent = null;
    /**
     * Static and set only by the event constructor; it selects the SQL Server table hints returned
     * by getSelectHint and getDeleteHint.
     */
    private static boolean isSQLServerTP = false;
    private String taskID = null;
    /**
     * Becomes true once init has settled sharedDatabase; it stays false after any failure, so the
     * next init call tries again.
     */
    private static boolean initialized = false;
    /**
     * True when runtime and archive connect as the same database user, or when the archive user
     * holds both SELECT and DELETE on every table init checks; it enables the stored archive
     * procedure path.
     */
    private static boolean sharedDatabase = false;
    /**
     * Set from PersistenceProvider.isDerby() by each init call made before initialization
     * succeeds.
     */
    private static boolean isDerbyTP = false;
    /**
     * When true, every query also covers the cmpl_-prefixed completed-task tables. The archive
     * argument of the cleanup methods separately decides whether rows are copied to the archive
     * connection.
     */
    private boolean isArchive = false;

    /**
     * Create new persistence cleanup instance.
     */
    public PersistenceCleanup() throws Exception {
        // Both data sources are looked up by name on every construction, and any exception from
        // the lookup propagates out of the constructor.
        runtimeDataSource = (DataSource)ServiceLocator
                .getInstance().lookup("alias_tp_ds");
        archiveDataSource = (DataSource)ServiceLocator
                .getInstance().lookup("alias_archive_ds");
        
    }
    
    public PersistenceCleanup(boolean isArchive) throws Exception {
        // Delegating first performs the lookups; the flag then decides whether the completed-task
        // tables are included.
        this();
        this.isArchive = isArchive;
    }

    /**
     * Create new persistence cleanup instance.
     */
    public PersistenceCleanup(AbstractLongRunningEvent event) throws Exception {
        // Starts with isArchive true, so event-driven cleanup covers the completed-task tables as
        // well as the runtime ones.
        this(true);
        longRunningEvent = event;
        // From here on, status details go to this context instead of the log.
        eventContext = new EventContextImpl(event, event.getTaskSession());
        // The field is static, so this also changes the hints in the queries that every other
        // instance builds at call time.
        isSQLServerTP = PersistenceProvider.isSQLServer();
        this.taskID = event.getParentSessionId();
        // Settles the shared-database flag before any cleanup runs, because the fast-path choice
        // reads it.
        init(taskID);
        
    }    

    

    public static void init(String taskId) {
        // Once initialized is true the call does nothing, so the result of the first successful
        // check holds for the life of the class.
        if (!initialized) { 
            isDerbyTP = PersistenceProvider.isDerby();

            DataSource archiveDataSource = null;
            DataSource tpDataSource = null;
            try {
                archiveDataSource = (DataSource) ServiceLocator.getInstance().lookup("alias_archive_ds");
                tpDataSource = (DataSource) ServiceLocator.getInstance().lookup("alias_tp_ds");
            } catch (Exception e) {
                // The failure is only logged; the null check below then skips the privilege test,
                // and initialized stays false for a retry.
                logger.error("Archive Datasource is not configured.", e);
            }

            if (archiveDataSource != null && tpDataSource != null) {
                Connection arConn = null;
                Connection tpConn = null;
                ResultSet privileges = null;

                try {
                    // A failure on either connection lands in the catch below, which leaves
                    // initialized false.
                    arConn = archiveDataSource.getConnection();
                    if (arConn == null) {
                        throw new SQLException("No connection returned.");
                    }

                    // Equal upper-cased user names make the database count as shared without any
                    // privilege check, and the early return still runs the finally block that
                    // closes both connections.
                    String arUserName = arConn.getMetaData().getUserName().toUpperCase();
                    tpConn = tpDataSource.getConnection();
                    String tpUserName = tpConn.getMetaData().getUserName().toUpperCase();
                    if (arUserName.equals(tpUserName)) {
                        sharedDatabase = true;
                        initialized = true;
                        return;
                    }

                    // Every table the archive user must be able to read and delete for the
                    // database to count as shared. The names are upper-cased to match the
                    // upper-cased TABLE_NAME values read below.
                    String[] tablesGranted = {
                        "RUNTIMESTATUSDETAILATTRIBUTE12",
                        "RUNTIMESTATUSDETAIL12",
                        DBDAOFactory.EVENT_TABLE_NAME.toUpperCase(),
                        DBDAOFactory.OBJECT_TABLE_NAME.toUpperCase(),
                        DBDAOFactory.EVENT_OBJECT_TABLE_NAME.toUpperCase(),
                        DBDAOFactory.LOCK_TABLE_NAME.toUpperCase(),
                        DBDAOFactory.TBLKLD_TABLE_NAME.toUpperCase(),
                        DBDAOFactory.TS_TABLE_NAME.toUpperCase()
                    };
                    // Two copies of the list. Each grant found removes a table from the matching
                    // set, so a set ends empty only when every table holds that privilege. For
                    // example, a missing DELETE grant on the lock table leaves one name in
                    // tablesDeleteGranted, and sharedDatabase stays false.
                    Set<String> tablesSelectGranted = new HashSet<String>(Arrays.asList(tablesGranted));
                    Set<String> tablesDeleteGranted = new HashSet<String>(Arrays.asList(tablesGranted));

                    DatabaseMetaData tpMeta = tpConn.getMetaData();
                    // In the metadata name pattern, % matches any run of characters and _ matches
                    // any single character, so this covers table names ending in 12, any one
                    // character, then 5.
                    privileges = tpMeta.getTablePrivileges(tpConn.getCatalog(), "%", "%12_5");

                    while (privileges.next()) {
                        String tableName = privileges.getString("TABLE_NAME").toUpperCase();
                        String privilege = privileges.getString("PRIVILEGE");
                        String grantee = privileges.getString("GRANTEE");
                        // Grants to other users are ignored; only privileges held by the archive
                        // user empty the sets.
                        if (arUserName.equalsIgnoreCase(grantee)) {
                            if ("SELECT".equalsIgnoreCase(privilege)) {
                                tablesSelectGranted.remove(tableName);
                            } else if ("DELETE".equalsIgnoreCase(privilege)) {
                                tablesDeleteGranted.remove(tableName);
                            }
                        }
                    }

                    // Get permissions for the runtime status detail tables too
                    privileges.close();
                    // A second pattern is needed because names such as RUNTIMESTATUSDETAIL12 do
                    // not match the first pattern, which requires a character and a 5 after the
                    // 12.
                    privileges = tpMeta.getTablePrivileges(tpConn.getCatalog(), "%", "RUNTIMESTATUSDETAIL%");

                    while (privileges.next()) {
                        String tableName = privileges.getString("TABLE_NAME").toUpperCase();
                        String privilege = privileges.getString("PRIVILEGE");
                        String grantee = privileges.getString("GRANTEE");
                        if (arUserName.equalsIgnoreCase(grantee)) {
                            if ("SELECT".equalsIgnoreCase(privilege)) {
                                tablesSelectGranted.remove(tableName);
                            } else if ("DELETE".equalsIgnoreCase(privilege)) {
                                tablesDeleteGranted.remove(tableName);
                            }
                        }
                    }

                    // Any table lacking SELECT or DELETE for the archive user keeps this false,
                    // but initialized still becomes true, so the negative result is kept and never
                    // rechecked.
                    sharedDatabase = (tablesDeleteGranted.size() == 0 && tablesSelectGranted.size() == 0);
                    initialized = true;

                } catch (Exception e) {
                    // Any failure, such as a driver that cannot report privileges, is only logged
                    // at debug level and leaves initialized false.
                    logger.debug("The datasources of archive and task persistence are not on same database");
                } finally {
                    // Runs on every path, including the early return for a shared user.
                    DBDAOFactory.closeResultSet(privileges);
                    DBDAOFactory.closeConnection(arConn);
                    DBDAOFactory.closeConnection(tpConn);
                }
            }
        }
    }
    
    /**
     * Returns the static result; it is false until init has succeeded with a shared finding.
     */
    public static boolean sharedDatabase() {
        return sharedDatabase;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Cancel the current operation.
     */
    public void cancel() {
        // Only raises the flag; a running loop sees it at its next condition check and stops after
        // the task it is working on.
        cancelRequested = true;
    }

    /**
     * Query used to retrieve the in-progress task ids that were not accessed
     * since the cutoff time.
     */
    public static final String GC_ELIGIBLE_INPROGRESS_SESSIONS_SQL = 
            "SELECT tasksessionid FROM "
            + DBDAOFactory.TS_TABLE_NAME + getSelectHint()
            + " WHERE environmentid = ? \tAND ( \t\t( \t\t\t( \t\t\t\t(state != '" + 512
            + "') \tAND (state != '" + 128
            + "') \tAND (state != '" + 256
            + "') \tAND (state != '" + 32
            + "') \tAND (state != '" + 2
            + "') \tAND (state != '" + 1048576
            + "') \tAND (state != '" + 16384
            + "') \t) \t\t\tAND last_access_time < ? \t\t) \t) ";    
    
    
    /**
     * Used when only cancel is set. Compared with the query above, it also excludes states 4, 2048
     * and 8192, so it selects fewer sessions. It has two placeholders: environment id, then the
     * last_access_time cutoff.
     */
    public static final String GC_ELIGIBLE_INPROGRESS_SESSIONS_SQL_CANCEL = 
            "SELECT tasksessionid FROM "
            + DBDAOFactory.TS_TABLE_NAME + getSelectHint()
            + " WHERE environmentid = ? \tAND ( \t\t\t( \t\t\t\t( \t\t\t\t\t(state != '" + 512
            + "') \t\t\t\t\tAND (state != '" + 128
            + "') \t\t\t\t\tAND (state != '" + 256
            + "') \t\t\t\t\tAND (state != '" + 32
            + "') \t\t\t\t\tAND (state != '" + 2
            + "') \t\t\t\t\tAND (state != '" + 1048576
            + "') \t\t\t\t\tAND (state != '" + 4
            + "') \t\t\t\t\tAND (state != '" + 2048
            + "') \t\t\t\t\tAND (state != '" + 8192
            + "') \t\t\t\t\tAND (state != '" + 16384
            + "') \t\t\t\t) \t\t\t\tAND last_access_time < ? \t\t\t) \t\t) ";     
    
    
    /**
     * Used when only cancelWF is set: it selects only sessions in the three states that the cancel
     * query additionally excludes, last accessed before the cutoff. It has the same two
     * placeholders.
     */
    public static final String GC_ELIGIBLE_INPROGRESS_SESSIONS_SQL_CANCELWF = 
            "SELECT tasksessionid FROM "
            + DBDAOFactory.TS_TABLE_NAME + getSelectHint()
            + " WHERE environmentid = ? \tAND ( \t\t\t( \t\t\t\t( \t\t\t\t (state = '" + 4
            + "') \t\t\t\t\tOR (state = '" + 2048
            + "') \t\t\t\t\tOR (state = '" + 8192
            + "') \t\t\t\t) \t\t\t\tAND last_access_time < ? \t\t\t) \t\t) ";             

    /**
     * Garbage collect all tasks associated with this IME.
     * 
     * @param imeId              The IME id.
     * @param cutoffTime         The last access date cutoff time.
     */
    public final void garbageCollectTaskPersistence(String imeId, Timestamp cutoffTime) throws SQLException {
        // Fixed settings: no fast path, an audit timeout of one day, no time limit, no task limit
        // (0 becomes Integer.MAX_VALUE), and a commit every 500 tasks. The call resolves to the
        // seven-argument overload.
        cleanupTaskPersistence(imeId, cutoffTime, false, 1, 0 ,0, 500);
    }
    
    /**
     * Archive all tasks associated with this IME.
     * 
     * @param imeId              The IME id.
     * @param cutoffTime         The last access date cutoff time.
     */
    public final void archiveTaskPersistence(String imeId, Timestamp cutoffTime) throws SQLException {
        // Same settings as garbageCollectTaskPersistence, but with archive true, so each row is
        // copied to the archive data source before it is deleted.
        cleanupTaskPersistence(imeId, cutoffTime, true, 1, 0 ,0 , 500); 
    }        

    /**
     * Cleanup or cancel tasks without the stored procedure.
     */
    public final int cleanupTaskPersistence(String imeId, Timestamp cutoffTime, boolean archive, boolean cancel,
            boolean cancelWF, int auditTimeoutDays, int timeLimitMinutes, int taskLimit,
            int deleteTasksPerTransactionLimit) throws SQLException {
        // Delegates with fastCleanup false, so this overload always takes the row-by-row branch.
        return cleanupTaskPersistence(imeId, cutoffTime, archive, cancel, cancelWF, auditTimeoutDays, timeLimitMinutes,
                taskLimit, deleteTasksPerTransactionLimit, false);
    }

    /**
     * Cleanup (Garbage collect/archive) task persitance for completed and stale in-progress tasks
     * which are not modified since the specified cutoff time. 
     * 
     * @param imeId              - specified IME ID
     * @param cutoffTime         - delete tasks last accessed before the cutoff date
     * @param archive            - true  - archive the tasks
     *                             false - GC the tasks
     * @param auditTimeoutDays   - audit timeout DAYS
     * @param timeLimitMinutes   - when to abort the process regardless of completion
     * @param taskLimit          - how many tasks can be archived in a single run (0 == unlimited)
     * @param deleteTasksPerTransactionLimit  
     *               - commit after this number of tasks has been deleted.
     */
    public final int cleanupTaskPersistence(String imeId, Timestamp cutoffTime, boolean archive, int auditTimeoutDays, int timeLimitMinutes, int taskLimit, int deleteTasksPerTransactionLimit) throws SQLException {
        // Delegates with fastCleanup false, so the row-by-row loop is always used.
        return cleanupTaskPersistence(imeId, cutoffTime, archive, auditTimeoutDays, timeLimitMinutes, taskLimit, deleteTasksPerTransactionLimit, false);
    }
    
    /**
     * Cleanup (Garbage collect/archive) task persitance for completed and stale in-progress tasks
     * which are not modified since the specified cutoff time. 
     * 
     * A top-level task is skipped if it has nested tasks that are neither
     * in an audit nor in a final state.
     * 
     * @param imeId              - specified IME ID
     * @param cutoffTime         - delete tasks last accessed before the cutoff date
     * @param archive            - true  - archive the tasks
     *                             false - GC the tasks
     * @param auditTimeoutDays   - audit timeout DAYS
     * @param timeLimitMinutes   - when to abort the process regardless of completion
     * @param taskLimit          - how many tasks can be archived in a single run (0 == unlimited)
     * @param deleteTasksPerTransactionLimit  
     *               - commit after this number of tasks has been deleted.
     * @param fastCleanup        - if true use a stored procedure to cleanup                             
     */
    public final int cleanupTaskPersistence(String imeId, Timestamp cutoffTime, boolean archive, int auditTimeoutDays,
            int timeLimitMinutes, int taskLimit, int deleteTasksPerTransactionLimit, boolean fastCleanup) throws SQLException {
        // The cutoff and commit size are recorded first, so the status trail shows the run's
        // settings even if it fails later.
        addStatusDetail("persistenceCleanup.cutoffTime",new String[] {String.valueOf(cutoffTime)});
        addStatusDetail("persistenceCleanup.commitTasksCount",new String[] {String.valueOf(deleteTasksPerTransactionLimit)});

        // Zero means unlimited; mapping it to Integer.MAX_VALUE lets the loop test taskCount <
        // taskLimit unchanged.
        if (taskLimit == 0) {
            taskLimit = Integer.MAX_VALUE;
        }

        boolean abortedTimeLimit = false;
        int taskCount = 0;
        // The stored procedure does the whole run. For archiving it is called on the archive data
        // source, so it is chosen only when init found the database shared. Its returned count
        // replaces the loop's taskCount, and no time limit applies on this path.
        if (fastCleanup && (!archive || sharedDatabase)) {
            taskCount = fastCleanupTaskPersistenceFrom(imeId, cutoffTime, auditTimeoutDays,
                    deleteTasksPerTransactionLimit, taskLimit, archive);
        }
        else {            
            // Zero means no time limit; for example, 30 minutes gives a deadline 1,800,000 ms
            // after now.
            long endTimeMillis = 0;
            if (timeLimitMinutes > 0) {
                endTimeMillis = System.currentTimeMillis()
                        + (timeLimitMinutes * 60 * 1000);
            }
            // A separate connection for the candidate query, so reading the list is not part of
            // the delete transaction on gcConn.
            Connection conn = DBConnectionUtil.getConnection(runtimeDataSource);
            PreparedStatement statement = null;
            ResultSet resultSet = null;
            Connection gcConn = null;
            Connection arConn = null;
            try {
                gcConn = DBConnectionUtil
                        .getConnection(runtimeDataSource);
                // Manual commit lets a batch of tasks, with all their dependent rows, commit or
                // roll back together.
                gcConn.setAutoCommit(false);
                if (archive) {
                    arConn = DBConnectionUtil.getConnection(archiveDataSource);
                    arConn.setAutoCommit(false);
                }
                // get date for the audit failure days period
                Timestamp auditCutoff = new Timestamp(Math.min(cutoffTime.getTime(), System.currentTimeMillis() - (long) (auditTimeoutDays) * 24L*60*60*1000));
                // auditCutoff is the earlier of cutoffTime and now minus auditTimeoutDays days;
                // with 7 days it is now minus 604,800,000 ms, unless cutoffTime is earlier. It
                // binds the third placeholder, the last_access_time test for state 16384.
                statement = conn.prepareStatement(forVendor(getGcEligibleTaskQuery()));
                // Placeholder order follows getGcEligibleTaskQuery: environment id, the cutoff for
                // the first group of states, the audit cutoff, then environment id and cutoff
                // again for the completed-table union. That union exists only when isArchive is
                // true.
                statement.setString(1, imeId);
                statement.setTimestamp(2, cutoffTime);
                statement.setTimestamp(3, auditCutoff);
                if (isArchive) {
                    statement.setString(4, imeId);
                    statement.setTimestamp(5, cutoffTime);
                }
                resultSet = statement.executeQuery();
                
                // All ids are read and the cursor closed before any deletion starts, so no delete
                // runs while this result set is open.
                Vector<String> taskIds = new Vector<String>();
                while (resultSet.next()) {
                    taskIds.add(resultSet.getString(1));
                }
                DBDAOFactory.closeResultSet(resultSet);
                DBDAOFactory.closeStatement(statement);
                Iterator<String> taskId = taskIds.iterator();
                // The loop stops at the end of the list, at the task limit, or once a cancel is
                // seen; the time limit is checked after each task inside the loop.
                while (taskId.hasNext() && (taskCount < taskLimit) && !cancelRequested) {
                    String currentTaskSessionID = taskId.next();                                                
                    try {
                        // Returns false without changing anything when a nested task is still
                        // pending. Such a task is skipped but still counted toward taskCount and
                        // the task limit.
                        garbageCollectByTaskId(currentTaskSessionID, gcConn, arConn);
                    } catch (SQLException e) {
                        logger.error("PersistenceCleanup failed for task " + currentTaskSessionID + ": " + e.getLocalizedMessage());
                        // Rethrown so that the outer handler rolls back the uncommitted batch on
                        // both connections.
                        throw e;
                    }
        
                    taskCount++;
                    // The event's own cancel flag is polled after each task and copied into
                    // cancelRequested, which ends the loop at its next check.
                    if (longRunningEvent != null) {
                        if (longRunningEvent.isCancelRequested()) {
                            cancelRequested = true;
                        }                
                    }
        
                    // Checked only after a task finishes, so a run can exceed the limit by as long
                    // as one task takes.
                    if (endTimeMillis > 0) {
                        if (System.currentTimeMillis() >= endTimeMillis) {
                            abortedTimeLimit = true;
                            break;
                        }
                    }
        
                    if ((taskCount % STATUS_INCREMENT) == 0) {
                        addStatusDetail("persistenceCleanup.progressNotification", new String[] {String.valueOf(taskCount)});
                    }
        
                    // deleteTasksPerTransactionLimit must be positive, since zero would throw
                    // ArithmeticException here. With 500, commits happen after tasks 500, 1000 and
                    // so on. Archive inserts commit before runtime deletes, so a failure between
                    // the two leaves archived copies of rows that still exist, rather than deleted
                    // rows with no copy.
                    if ((taskCount % deleteTasksPerTransactionLimit) == 0) {
                        addStatusDetail("persistenceCleanup.progressNotification", new String[] {String.valueOf(taskCount)});
                        if (arConn != null) {
                            arConn.commit();
                        }
                        gcConn.commit();
                    }
                } // while
                // Commits the remainder: 1234 tasks with a limit of 500 leave 234 uncommitted
                // after the loop. When the count is an exact multiple, including zero, the loop
                // has already committed everything.
                if ((taskCount % deleteTasksPerTransactionLimit) != 0) {
                    addStatusDetail("persistenceCleanup.progressNotification", new String[] {String.valueOf(taskCount)});
                    if (arConn != null) {
                        arConn.commit();
                    }
                    gcConn.commit();
                }
            } catch (SQLException e) {
                // Attempt a rollback.
                try {
                    // Only the current batch is undone; batches committed earlier stay committed.
                    // Rollback errors are swallowed so that the original exception reaches the
                    // caller.
                    gcConn.rollback();
                } catch (Exception e2) {
                }
                if (arConn != null) {
                    try {
                        arConn.rollback();
                    } catch (Exception e2) {
                    }
                }   
                throw e;
            } finally {
                // Auto-commit is restored before each connection is closed, so the connection is
                // released with auto-commit back on; failures here are ignored so the close still
                // happens.
                if (arConn != null) {
                    try {
                        arConn.setAutoCommit(true);
                    } catch (Exception e) {                  
                    }
                    DBDAOFactory.closeConnection(arConn);
                }
                
                try {
                    gcConn.setAutoCommit(true);
                } catch (Exception e) {                  
                }
                DBDAOFactory.closeConnection(gcConn);
                DBDAOFactory.closeResultSet(resultSet);
                DBDAOFactory.closeStatement(statement);
                DBDAOFactory.closeConnection(conn);
            }
        }
        addStatusDetail("persistenceCleanup.total", new String[] {String.valueOf(taskCount)});
        // A cancel overrides every other outcome and makes the method return 0; all other endings
        // return 1.
        if (cancelRequested) {
            addStatusDetail("persistenceCleanup.canceled", new String[] {});             
            return 0;
        }
        // The task limit is tested before the time limit, so a run that hits both reports the task
        // limit.
        if (taskCount >= taskLimit) {
            addStatusDetail("persistenceCleanup.abortTaskLimit", new String[] {String.valueOf(taskLimit)});
        } else if (abortedTimeLimit) {
            addStatusDetail("persistenceCleanup.abortTimeLimit", new String[] {String.valueOf(timeLimitMinutes)});
        } else {
            addStatusDetail("persistenceCleanup.completed", new String[] {});
        }
        return 1;
    }
    
    /**
     * Cleanup (Garbage collect/archive) task persitance for tasks which are not
     * modified since the specified cutoff time, or if the cancel parameter is
     * set to true cancel the in-progress tasks that are not modified since the
     * specified cutoff time, or if the cancelWF parameter is set to true cancel
     * the workflow tasks that have not been changed since the cutoff time.
     * The stored procedure is not used when cancelling, since each task is
     * cancelled through its own code.
     * 
     * A top-level task is skipped during cleanup if it has nested tasks that
     * are neither in an audit nor in a final state.
     *                  
     * @param imeId - the IME id
     * @param cutoffTime - delete tasks last accessed before the cutoff date
     * @param archive - true to archive the tasks, false to GC them
     * @param cancel - If the in-progress tasks have to cancelled. 
     * @param cancelWF - Cancel the workflow tasks.
     * @param auditTimeoutDays - audit timeout DAYS
     * @param timeLimitMinutes - when to abort the process regardless of completion 
     * @param taskLimit - how many tasks can be archived in a single run (0 == unlimited)         
     * @param deleteTasksPerTransactionLimit - commit after this number of tasks has been deleted.
     * @param fastCleanup - if true use a stored procedure to cleanup
     */
    public final int cleanupTaskPersistence(String imeId, Timestamp cutoffTime, boolean archive, boolean cancel,
            boolean cancelWF, int auditTimeoutDays, int timeLimitMinutes, int taskLimit,
            int deleteTasksPerTransactionLimit, boolean fastCleanup) throws SQLException {
        // Only when both cancel flags are set are the settings recorded under the cancel message
        // keys.
        if (cancel && cancelWF) {
            addStatusDetail("persistenceCancel.cutoffTime",new String[] {String.valueOf(cutoffTime)});
            addStatusDetail("persistenceCancel.commitTasksCount",new String[] {String.valueOf(deleteTasksPerTransactionLimit)});
        } else {
            addStatusDetail("persistenceCleanup.cutoffTime",new String[] {String.valueOf(cutoffTime)});
            addStatusDetail("persistenceCleanup.commitTasksCount",new String[] {String.valueOf(deleteTasksPerTransactionLimit)});
        }
        if (taskLimit == 0) {
            taskLimit = Integer.MAX_VALUE;
        }
        boolean abortedTimeLimit = false;
        int taskCount = 0;
        // Same fast-path test as the eight-argument overload, with cancel added as a further
        // exclusion.
        if (fastCleanup && (!archive || sharedDatabase) && !cancel) {
            taskCount = fastCleanupTaskPersistenceFrom(imeId, cutoffTime, auditTimeoutDays,
                    deleteTasksPerTransactionLimit, taskLimit, archive);
        } else {
            long endTimeMillis = 0;
            if (timeLimitMinutes > 0) {
                endTimeMillis = System.currentTimeMillis()
                        + (timeLimitMinutes * 60 * 1000);
            }
            Connection conn = DBConnectionUtil.getConnection(runtimeDataSource);
            PreparedStatement statement = null;
            ResultSet resultSet = null;
            Connection gcConn = null;
            Connection arConn = null;
            try {
                gcConn = DBConnectionUtil
                        .getConnection(runtimeDataSource);
                gcConn.setAutoCommit(false);
                if (archive) {
                    arConn = DBConnectionUtil.getConnection(archiveDataSource);
                    arConn.setAutoCommit(false);
                }
                // get date for the audit failure days period
                Timestamp auditCutoff = new Timestamp(Math.min(cutoffTime.getTime(), System.currentTimeMillis() - (long) (auditTimeoutDays) * 24L*60*60*1000));
                // Both flags use the in-progress query, cancel alone uses the query with further
                // exclusions, and cancelWF alone uses the three-state query; with neither flag the
                // cleanup query is used. The three cancel queries take only placeholders 1 and 2.
                if (cancel && cancelWF) {
                    statement = conn.prepareStatement(forVendor(GC_ELIGIBLE_INPROGRESS_SESSIONS_SQL));
                } else if (cancel) {
                    statement = conn.prepareStatement(forVendor(GC_ELIGIBLE_INPROGRESS_SESSIONS_SQL_CANCEL));
                } else if (cancelWF) {
                    statement = conn.prepareStatement(forVendor(GC_ELIGIBLE_INPROGRESS_SESSIONS_SQL_CANCELWF));
                } else {
                    statement = conn.prepareStatement(forVendor(getGcEligibleTaskQuery()));
                    // Placeholders 3 to 5 exist only in the cleanup query, so they are bound in
                    // this branch. Placeholders 1 and 2 are common to all four queries and are
                    // bound after the branch, since JDBC accepts parameters in any order.
                    statement.setTimestamp(3, auditCutoff);
                    if (isArchive) {
                        statement.setString(4, imeId);
                        statement.setTimestamp(5, cutoffTime);
                    }
                }
                statement.setString(1, imeId);
                statement.setTimestamp(2, cutoffTime);

                resultSet = statement.executeQuery();
            
                Vector<String> taskIds = new Vector<String>();
                while (resultSet.next()) {
                    taskIds.add(resultSet.getString(1));
                }
                DBDAOFactory.closeResultSet(resultSet);
                DBDAOFactory.closeStatement(statement);
                // Used only by the cancel branch, to load each task session by its id.
                PersistenceProvider pp = new PersistenceProvider();
                // With neither flag set, this loop matches the cleanup loop of the eight-argument
                // overload, including its batch commits.
                if (!cancel && !cancelWF) {
                    Iterator<String> taskId = taskIds.iterator();
                    while (taskId.hasNext() && (taskCount < taskLimit) && !cancelRequested) {
                        String currentTaskSessionID = taskId.next();                                                
                        try {
                            garbageCollectByTaskId(currentTaskSessionID, gcConn, arConn);
                        } catch (SQLException e) {
                            logger.error("PersistenceCleanup failed for task " + currentTaskSessionID + ": " + e.getLocalizedMessage());
                            throw e;
                        }

                        taskCount++;
                        if (longRunningEvent != null) {
                            if (longRunningEvent.isCancelRequested()) {
                                cancelRequested = true;
                            }                
                        }

                        if (endTimeMillis > 0) {
                            if (System.currentTimeMillis() >= endTimeMillis) {
                                abortedTimeLimit = true;
                                break;
                            }
                        }

                        if ((taskCount % STATUS_INCREMENT) == 0) {
                            addStatusDetail("persistenceCleanup.progressNotification", new String[] {String.valueOf(taskCount)});
                        }

                        if ((taskCount % deleteTasksPerTransactionLimit) == 0) {
                            addStatusDetail("persistenceCleanup.progressNotification", new String[] {String.valueOf(taskCount)});
                            if (arConn != null) {
                                arConn.commit();
                            }
                            gcConn.commit();
                        }
                    } // while
                } else {
                    Iterator<String> taskId = taskIds.iterator();
                    while (taskId.hasNext() && (taskCount < taskLimit) && !cancelRequested) {
                        String currentTaskSessionID = taskId.next();
                        try {
                            // Cancels through the loaded task session instead of deleting rows;
                            // this branch issues no deletes on gcConn.
                            pp.getTaskSession(currentTaskSessionID).cancel();
                            addStatusDetail("persistenceCancel.whatWasCancelled", new String[] {currentTaskSessionID});
                        } catch (Exception e) {
                            // A failed cancel is logged and the loop moves on; the task still
                            // counts toward taskCount and the task limit.
                            logger.error("Cancel failed for task " + currentTaskSessionID + ": " + e.getLocalizedMessage());
                        }
                        taskCount++;
                        if (longRunningEvent != null) {
                            if (longRunningEvent.isCancelRequested()) {
                                cancelRequested = true;
                            }                
                        }

                        if (endTimeMillis > 0) {
                            if (System.currentTimeMillis() >= endTimeMillis) {
                                abortedTimeLimit = true;
                                break;
                            }
                        }

                        if ((taskCount % STATUS_INCREMENT) == 0) {
                            addStatusDetail("persistenceCancel.progressNotification", new String[] {String.valueOf(taskCount)});
                        }

                        // Only the archive connection is committed here, and it exists only when
                        // archive is true.
                        if ((taskCount % deleteTasksPerTransactionLimit) == 0) {
                            addStatusDetail("persistenceCancel.progressNotification", new String[] {String.valueOf(taskCount)});
                            if (arConn != null) {
                                arConn.commit();
                            }
                        }
                    } // while                    
                }
                // Runs after either branch and uses the cleanup message key, even after
                // cancelling.
                if ((taskCount % deleteTasksPerTransactionLimit) != 0) {
                    addStatusDetail("persistenceCleanup.progressNotification", new String[] {String.valueOf(taskCount)});
                    if (arConn != null) {
                        arConn.commit();
                    }
                    gcConn.commit();
                }
            } catch (SQLException e) {
                // Attempt a rollback.
                try {
                    gcConn.rollback();
                } catch (Exception e2) {
                }
                if (arConn != null) {
                    try {
                        arConn.rollback();
                    } catch (Exception e2) {
                    }
                }   
                throw e;
            } finally {
                if (arConn != null) {
                    try {
                        arConn.setAutoCommit(true);
                    } catch (Exception e) {                  
                    }
                    DBDAOFactory.closeConnection(arConn);
                }
                
                try {
                    gcConn.setAutoCommit(true);
                } catch (Exception e) {                  
                }
                DBDAOFactory.closeConnection(gcConn);
                DBDAOFactory.closeResultSet(resultSet);
                DBDAOFactory.closeStatement(statement);
                DBDAOFactory.closeConnection(conn);
            }
        }
        addStatusDetail("persistenceCleanup.total", new String[] {String.valueOf(taskCount)});
        if (cancelRequested) {
            addStatusDetail("persistenceCleanup.canceled", new String[] {});             
            return 0;
        }
        // Same priority as the other overload. A completed run is reported with the cancel message
        // only when cancel is set, so a cancelWF-only run reports the cleanup message.
        if (taskCount >= taskLimit) {
            addStatusDetail("persistenceCleanup.abortTaskLimit", new String[] {String.valueOf(taskLimit)});
        } else if (abortedTimeLimit) {
            addStatusDetail("persistenceCleanup.abortTimeLimit", new String[] {String.valueOf(timeLimitMinutes)});
        } else if (!(cancel)) {
            addStatusDetail("persistenceCleanup.completed", new String[] {});
        } else {
            addStatusDetail("persistenceCancel.completed", new String[] {});
        }
        return 1;
    }

    /**
     * Move all completed tasks associated with this IME using the moveCompletedTasks stored procedure.
     *
     * @param imeId              The IME id.
     * @param cutoffTime         The last access date cutoff time.
     * @param timeLimitMinutes   - time limit of the run
     * @param taskLimit          - how many tasks can be moved in a single run (0 == unlimited)
     * @param deleteTasksPerTransactionLimit - commit after this number of tasks has been moved
     */
    public final int cleanupCompletedTaskPersistence(String imeId, Timestamp cutoffTime,  
            int timeLimitMinutes, int taskLimit, int deleteTasksPerTransactionLimit) throws SQLException {

        // Resets the instance flag, so later row-by-row calls on this instance leave out the
        // completed-task tables.
        isArchive = false;
        // Zero means unlimited, as in the other entry points; the mapped value is passed to the
        // stored procedure.
        if (taskLimit == 0) {
            taskLimit = Integer.MAX_VALUE;
        }
        int taskCount = 0;

          long endTimeMillis = 0;
          if (timeLimitMinutes > 0) {
              endTimeMillis = System.currentTimeMillis()
                      + (timeLimitMinutes * 60 * 1000);
          }
          
          // The stored procedure does the whole move and returns a task count. The count is only
          // reported, and the method returns 1 whenever no exception is thrown.
          taskCount = moveCompletedTasksFrom(imeId, cutoffTime, deleteTasksPerTransactionLimit, taskLimit);
          
          addStatusDetail("persistenceCleanup.total", new String[] {String.valueOf(taskCount)});
          
          addStatusDetail("persistenceCleanup.completed", new String[] {});
        return 1;
    }    
    
    /**
     * Query used to retrieve the complete list of event ids that are associated
     * with this task.
     */
    public static final String GC_EVENTS_SQL = "SELECT eventid FROM "
            + DBDAOFactory.EVENT_TABLE_NAME + getSelectHint()
            + " WHERE tasksessionid = ?";

    /**
     * Delete query for task persistence.
     */
    public static final String GC_TASK_SESSION = "DELETE FROM "
            + DBDAOFactory.TS_TABLE_NAME + getDeleteHint()
            + " WHERE tasksessionid = ?";
    
    /**
     * Adds a NOLOCK hint for SQL Server so reads do not wait on locks, and nothing for other
     * vendors. The query builders below read isSQLServerTP at call time and see the value set by
     * the event constructor. The static query constants evaluate it once, at class initialization.
     */
    private static final String getSelectHint() {
        if (isSQLServerTP) {
            return " WITH (NOLOCK)";
        }
        return "";
    }
    
    /** Derby compares no integer column with a quoted number: there the states go unquoted. */
    private static String forVendor(String sql) {
        // Strips the quotes around every all-digit literal, so state != '512' becomes state !=
        // 512. Any other quoted all-digit string in the SQL would lose its quotes too.
        return PersistenceProvider.isDerby() ? sql.replaceAll("'(\\d+)'", "$1") : sql;
    }

    private static final String getDeleteHint() {
        // ROWLOCK asks SQL Server for row-level locks on deletes; other vendors get no hint.
        if (isSQLServerTP) {
            return " WITH (ROWLOCK)";
        }
        return "";
    }

    /**
     * Garbage collect the specified task.
     * 
     * Call this function inside a transaction to avoid referential integrity
     * errors caused by unexpected events and correlated tasks being added 
     * while deleting.
     * 
     * @param taskId The task id of the task to collect.     
     * @return false if the task has pending nested tasks and was not collected
     */
    public boolean garbageCollectByTaskId(String taskId, Connection gcConn, Connection arConn) throws SQLException {
        // Recursive: each child task is collected by calling this method again before the task's
        // own rows are removed. Every read and delete runs on gcConn inside the caller's
        // transaction, and when arConn is not null it receives copies first.
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        try {            
            StringBuilder queryBuilder = new StringBuilder();
            Vector<String> ids = new Vector<String>();
            // With isArchive, both the runtime and the completed-task session tables are searched,
            // so the union binds the task id twice.
            if (isArchive) {
                queryBuilder.append(getNestedTasksQuery(DBDAOFactory.EMPTY_STRING))
                    .append(DBDAOFactory.SQL_UNION_ALL)
                    .append(getNestedTasksQuery(DBDAOFactory.COMPLETED_TABLE_PREFIX));
                statement = gcConn.prepareStatement(queryBuilder.toString());
                statement.setString(1, taskId);
                statement.setString(2, taskId);
            } else {
                queryBuilder.append(getNestedTasksQuery(DBDAOFactory.EMPTY_STRING));
                statement = gcConn.prepareStatement(queryBuilder.toString());
                statement.setString(1, taskId);                
            }
            resultSet = statement.executeQuery();
            
            boolean pendingNestedTasks = false;
            // The scan stops at the first child that is in neither an audit state nor a final
            // state; any such child leaves the whole tree untouched.
            while (resultSet.next()) {
                IMSState imsState = IMSState.getState(resultSet.getInt(2));
                if (imsState.isAuditState() || imsState.isFinalState()) {
                    ids.add(resultSet.getString(1));
                } else {
                    pendingNestedTasks = true;
                    break;
                }
            }
            DBDAOFactory.closeResultSet(resultSet);
            DBDAOFactory.closeStatement(statement);
            if (pendingNestedTasks) {
                return false;
            }
            // Grandchildren and deeper levels are checked before any row is archived or deleted,
            // so a false return never follows a partial change.
            for (String nestedId : ids) {
                if (hasPendingNestedTasks(nestedId, gcConn)) {
                    return false;
                }
            }
            // The task session row is copied while it still exists, before its children are
            // collected and before it is deleted below.
            if (arConn != null) {
                archiveByTaskId(taskId, gcConn, arConn);
            }
            boolean nestedSuccess = true;
            Iterator<String> nestedIterator = ids.iterator();
            while (nestedIterator.hasNext()) {
                    nestedSuccess &= garbageCollectByTaskId(nestedIterator.next(), gcConn, arConn);
            }
            // A false here would come from a deeper pending task, which the check above already
            // rules out before anything is changed.
            if (!nestedSuccess) {
                return false;
            }        
            // The builder is reused for the event query; setLength(0) discards the nested-task
            // SQL.
            queryBuilder.setLength(0);
            queryBuilder.append(getEventQuery(DBDAOFactory.EMPTY_STRING));
            if (isArchive) {                
                queryBuilder.append(DBDAOFactory.SQL_UNION_ALL)
                    .append(getEventQuery(DBDAOFactory.COMPLETED_TABLE_PREFIX));
            }
            statement = gcConn.prepareStatement(queryBuilder.toString());
            statement.setString(1, taskId);
            if (isArchive) {
                statement.setString(2, taskId);
            }
            resultSet = statement.executeQuery();            
            ids.clear();
            while (resultSet.next()) {
                ids.add(resultSet.getString(1));
            }
            DBDAOFactory.closeResultSet(resultSet);
            DBDAOFactory.closeStatement(statement);
            resultSet = null;
            // garbageCollectByEventId handles each event's dependent rows, archive copies and
            // event rows.
            Iterator<String> eventIterator = ids.iterator();
            while (eventIterator.hasNext()) {
                garbageCollectByEventId(eventIterator.next(), gcConn, arConn);         
            }
            
            // Clears bulk-loader rows and, through garbageCollectById, the rows stored under the
            // task id.
            garbageCollectByRowId(taskId, gcConn, arConn);            
            // Flush the locks, runtime status details and objects of the task.
            garbageCollectById(taskId, gcConn, arConn);
            // Finally, flush the task session table.
            statement = gcConn.prepareStatement(getGcTaskQuery(DBDAOFactory.EMPTY_STRING));
            // The session row goes last, after the children, events, bulk-loader rows and id-keyed
            // rows of this task.
            statement.setString(1, taskId);
            statement.executeUpdate();
            DBDAOFactory.closeStatement(statement);
            // The completed-task session row is deleted only when isArchive is set.
            if (isArchive) {
                statement = gcConn.prepareStatement(getGcTaskQuery(DBDAOFactory.COMPLETED_TABLE_PREFIX));
                statement.setString(1, taskId);
                statement.executeUpdate();
            }
            return true;
        } catch (SQLException e) {
            throw e;
        } finally {
            DBDAOFactory.closeResultSet(resultSet);
            DBDAOFactory.closeStatement(statement);
        }
    }

    
    /**
     * Returns true when a task nested at any depth below taskId is neither in an audit nor in a
     * final state.
     */
    private boolean hasPendingNestedTasks(String taskId, Connection gcConn) throws SQLException {
        // Depth-first: every child at one level is checked before recursing, and the first pending
        // state found ends the search with true. The cursor is closed before recursing, so only
        // one is open per level.
        Vector<String> nestedIds = new Vector<String>();
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        try {
            String query = getNestedTasksQuery(DBDAOFactory.EMPTY_STRING);
            if (isArchive) {
                query = query + DBDAOFactory.SQL_UNION_ALL + getNestedTasksQuery(DBDAOFactory.COMPLETED_TABLE_PREFIX);
            }
            statement = gcConn.prepareStatement(query);
            statement.setString(1, taskId);
            if (isArchive) {
                statement.setString(2, taskId);
            }
            resultSet = statement.executeQuery();
            while (resultSet.next()) {
                IMSState imsState = IMSState.getState(resultSet.getInt(2));
                if (!(imsState.isAuditState() || imsState.isFinalState())) {
                    return true;
                }
                nestedIds.add(resultSet.getString(1));
            }
        } finally {
            DBDAOFactory.closeResultSet(resultSet);
            DBDAOFactory.closeStatement(statement);
        }
        for (String nestedId : nestedIds) {
            if (hasPendingNestedTasks(nestedId, gcConn)) {
                return true;
            }
        }
        return false;
    }

    private void archiveByTaskId(String taskId, Connection gcConn, Connection arConn)
            throws SQLException {
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        PreparedStatement statement2 = null;

        // The sequence setting picks matching select and insert variants from DBDAOFactory.
        // insertFromResultSet copies by column position, so the select's column order must match
        // the insert's parameter order.
        boolean isSeq = UtilMethods.isSequenceEnabled();
        String insertStmt = DBDAOFactory.getArchiveTaskSessionQuery(isArchive, isSeq);
        try {
        statement = gcConn.prepareStatement(DBDAOFactory
                    .getArchiveTaskSessionSQL(isSeq));
             // The archive select takes the task id in two places.
             statement.setString(1, taskId);
             statement.setString(2, taskId);
             resultSet = statement.executeQuery();             
             // Only the first row is copied; when no row matches, nothing is inserted and no error
             // is raised.
             if (resultSet.next()) {


                statement2 = arConn.prepareStatement(insertStmt);
                insertFromResultSet(resultSet, statement2);
                statement2.executeUpdate();
                DBDAOFactory.closeStatement(statement2);
                
            }
        } catch (SQLException e) {
            // Logged with the task id, then rethrown so that the caller's transaction rolls back.
            logger.error("archive failed for task " + taskId + ": " + e.getLocalizedMessage());		
    		throw e;                
        } finally {
            DBDAOFactory.closeStatement(statement2);
            DBDAOFactory.closeResultSet(resultSet);
            DBDAOFactory.closeStatement(statement);
        }
    }
    
    /**
     * Delete query for task persistence.
     */
    public static final String GC_LOCK = "DELETE FROM "
            + DBDAOFactory.LOCK_TABLE_NAME + getDeleteHint()
            + " WHERE lockid = ?";
    /**
     * Delete query for task persistence.
     */
    public static final String GC_RUN_TIME = "DELETE FROM runtimeStatusDetail12 WHERE eventID = ?";
   
    /**
     * Delete query for task persistence.
     */
    public static String GC_RUN_TIME_ATTRS() {
        // Attribute rows are found through their status-detail row's eventID, so they must be
        // deleted while those detail rows still exist. SQL Server and MySQL use a multi-table
        // DELETE with a join, and SQL Server also converts the parameter to varchar(max). Other
        // vendors use a subquery.
        if (PersistenceProvider.isSQLServer()) {
            return "DELETE rsda FROM runtimeStatusDetailAttribute12 rsda inner join runtimeStatusDetail12 rsd on rsda.rsdid = rsd.id where rsd.eventID = convert(varchar(max),?)";
        }
        if ( PersistenceProvider.isMySql()) {
            return "DELETE rsda FROM runtimeStatusDetailAttribute12 rsda inner join runtimeStatusDetail12 rsd on rsda.rsdid = rsd.id where rsd.eventID = ?";        	
        }
        return "DELETE FROM runtimeStatusDetailAttribute12 where rsdid in(SELECT rsda.rsdid FROM runtimeStatusDetailAttribute12 rsda inner join runtimeStatusDetail12 rsd on rsda.rsdid = rsd.id where rsd.eventID = ?)";
    }
    /**
     * Delete query for task persistence.
     */
    public static final String GC_OBJECT = "DELETE FROM "
            + DBDAOFactory.OBJECT_TABLE_NAME + getDeleteHint()
            + " WHERE objectid = ?";

    /**
     * Garbage collect the locks, runtime status details and objects stored
     * under the given id, such as an event id or task session id.
     * 
     * @param id The id (event, task session, etc) to collect.     
     */
    private void garbageCollectById(String id, Connection gcConn, Connection arConn) throws SQLException {
        // Called with task ids and event ids alike; every statement binds the id to its single
        // placeholder.
        PreparedStatement statement = null;       
        try {
            
            // Copies are taken before any delete, so the archive receives the rows as they were.
            if (arConn != null) {
                archiveById(id, gcConn, arConn);            
            }
            // Before deleting from Object we have to first delete from Lock.
            // Flush the locks.
            statement = gcConn.prepareStatement(GC_LOCK);
            statement.setString(1, id);
            statement.executeUpdate();
            DBDAOFactory.closeStatement(statement);
            
            // Flush the runtime status detail attribute tables.            
            statement = gcConn.prepareStatement(GC_RUN_TIME_ATTRS());
            // Must come before the detail delete below, because this delete finds attribute rows
            // by joining to those detail rows.
            statement.setString(1, id);
            statement.executeUpdate();
            DBDAOFactory.closeStatement(statement);

            // Flush the runtime status detail tables.            
            statement = gcConn.prepareStatement(getGcRsd12Query(" runtimeStatusDetail12 "));
            // getGcRsd12Query takes a full table name rather than a prefix, unlike the other
            // delete builders.
            statement.setString(1, id);
            statement.executeUpdate();
            DBDAOFactory.closeStatement(statement);
            
            // The completed status-detail table is cleared only when isArchive is set.
            if (isArchive) {
                statement = gcConn.prepareStatement(getGcRsd12Query(DBDAOFactory.COMPLETED_TABLE_PREFIX 
                    + DBDAOFactory.RS_DETAIL12_TABLE_NAME));
                statement.setString(1, id);
                statement.executeUpdate();
                DBDAOFactory.closeStatement(statement);
            }
            
            // Flush the object table.
            statement = gcConn.prepareStatement(getGcObjectQuery(DBDAOFactory.EMPTY_STRING));
            statement.setString(1, id);
            statement.executeUpdate();
            DBDAOFactory.closeStatement(statement);            
            if (isArchive) {
                statement = gcConn.prepareStatement(getGcObjectQuery(DBDAOFactory.COMPLETED_TABLE_PREFIX));
                statement.setString(1, id);
                statement.executeUpdate();
            }
        } catch (SQLException e) {
            throw e;    
        } finally {
            DBDAOFactory.closeStatement(statement);
        }
    }

    /**
     * Full-row selects for archiveById. SELECT * ties the archived column order to the table
     * definitions, because insertFromResultSet binds values by position.
     */
    public static final String SELECT_OBJECT = "SELECT * FROM " + DBDAOFactory.OBJECT_TABLE_NAME
                + getSelectHint() + " WHERE objectid = ?";
    public static final String SELECT_CMPL_OBJECT = "SELECT * FROM " + DBDAOFactory.COMPLETED_TABLE_PREFIX
            + DBDAOFactory.OBJECT_TABLE_NAME + getSelectHint() + " WHERE objectid = ?";
    /**
     * Attributes are reached through the detail rows that carry the given event id.
     */
    public static final String SELECT_RUN_TIME_ATTRS = "SELECT * FROM runtimeStatusDetailAttribute12 "
        + "WHERE rsdid IN (SELECT runtimeStatusDetail12.id FROM runtimeStatusDetail12 "
        + "WHERE eventID = ?)";
    public static final String SELECT_CMPL_RUN_TIME_ATTRS = "SELECT * FROM cmpl_rsdAttribute12 "
        + "WHERE rsdid IN (SELECT cmpl_rsDetail12.id FROM cmpl_rsDetail12 "
        + "WHERE eventID = ?)";
    public static final String SELECT_RUN_TIME = "SELECT * FROM runtimeStatusDetail12 WHERE eventID = ?";
    public static final String SELECT_CMPL_RUN_TIME = "SELECT * FROM cmpl_rsDetail12 WHERE eventID = ?";
    
    private void archiveById(String id, Connection gcConn, Connection arConn)
        throws SQLException {
    
        // Copies attribute, status-detail and object rows to arConn, each kind from the runtime
        // table and then its completed counterpart. A fresh insert statement is prepared for every
        // row.
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        PreparedStatement statement2 = null;       
        try {
            statement = gcConn.prepareStatement(SELECT_RUN_TIME_ATTRS);
            statement.setString(1, id);

            resultSet = statement.executeQuery();
            while(resultSet.next()) {
                // isArchive picks which insert variant DBDAOFactory returns.
                statement2 = arConn.prepareStatement(DBDAOFactory.getArchiveRsdAttribute12Query(isArchive));
                insertFromResultSet(resultSet, statement2);
                statement2.executeUpdate();
                DBDAOFactory.closeStatement(statement2);
            }                 
            DBDAOFactory.closeResultSet(resultSet);
            DBDAOFactory.closeStatement(statement);

            statement = gcConn.prepareStatement(SELECT_CMPL_RUN_TIME_ATTRS);
            statement.setString(1, id);
            resultSet = statement.executeQuery();
            while(resultSet.next()) {
                statement2 = arConn.prepareStatement(DBDAOFactory.getArchiveRsdAttribute12Query(isArchive));
                insertFromResultSet(resultSet, statement2);
                statement2.executeUpdate();
                DBDAOFactory.closeStatement(statement2);
            }                 
            DBDAOFactory.closeResultSet(resultSet);
            DBDAOFactory.closeStatement(statement);
            
            statement = gcConn.prepareStatement(SELECT_RUN_TIME);
            statement.setString(1, id);
            resultSet = statement.executeQuery();
            while(resultSet.next()) {
                statement2 = arConn.prepareStatement(DBDAOFactory.getArchiveRuntimeStatusDetail12Query(isArchive));
                insertFromResultSet(resultSet, statement2);
                statement2.executeUpdate();
                DBDAOFactory.closeStatement(statement2);                
            }
            DBDAOFactory.closeResultSet(resultSet);
            DBDAOFactory.closeStatement(statement);            
            
            statement = gcConn.prepareStatement(SELECT_CMPL_RUN_TIME);
            statement.setString(1, id);
            resultSet = statement.executeQuery();
            while(resultSet.next()) {
                statement2 = arConn.prepareStatement(DBDAOFactory.getArchiveRuntimeStatusDetail12Query(isArchive));
                insertFromResultSet(resultSet, statement2);
                statement2.executeUpdate();
                DBDAOFactory.closeStatement(statement2);                
            }
            DBDAOFactory.closeResultSet(resultSet);
            DBDAOFactory.closeStatement(statement);
            
            statement = gcConn.prepareStatement(SELECT_OBJECT);
            statement.setString(1, id);
            resultSet = statement.executeQuery();
            while(resultSet.next()) {
                statement2 = arConn.prepareStatement(DBDAOFactory.getArchiveObjectQuery(isArchive));            

                insertFromResultSet(resultSet, statement2);
                statement2.executeUpdate();
                DBDAOFactory.closeStatement(statement2);
                
            }  
            DBDAOFactory.closeResultSet(resultSet);
            DBDAOFactory.closeStatement(statement);
            
            statement = gcConn.prepareStatement(SELECT_CMPL_OBJECT);
            statement.setString(1, id);
            resultSet = statement.executeQuery();
            while(resultSet.next()) {
                statement2 = arConn.prepareStatement(DBDAOFactory.getArchiveObjectQuery(isArchive));            

                insertFromResultSet(resultSet, statement2);
                statement2.executeUpdate();
                DBDAOFactory.closeStatement(statement2);
            }
        } catch (SQLException e) {
            throw e;    
        } finally {
            DBDAOFactory.closeStatement(statement2);
            DBDAOFactory.closeResultSet(resultSet);
            DBDAOFactory.closeStatement(statement);
        }
    }

    /**
     * Delete query for task persistence.
     */
    public static final String GC_EVENT_OBJECT = "DELETE FROM "
            + DBDAOFactory.EVENT_OBJECT_TABLE_NAME + getDeleteHint()
            + " WHERE eventid = ?";
    /**
     * Delete query for task persistence.
     */
    public static final String GC_EVENT = "DELETE FROM " + DBDAOFactory.EVENT_TABLE_NAME
            + getDeleteHint() + " WHERE eventid = ?";
    
    /**
     * Garbage collect the specified event.
     * 
     * Call this function inside a transaction to avoid referential integrity
     * errors caused by unexpected events and correlated tasks being added 
     * while deleting.
     * 
     * @param eventId The id of the event to collect.    
     */
    private void garbageCollectByEventId(String eventId, Connection gcConn, Connection arConn)
            throws SQLException {
        // Order: rows keyed by the event id first, then the archive copy of the event and its
        // event objects, then the event-object rows, then the event row itself.
        PreparedStatement statement = null;
        try {
            garbageCollectById(eventId, gcConn, arConn);
            // The event is archived after its id-keyed rows are gone, but while the event and
            // event-object rows still exist to be read.
            if (arConn != null) {
                // now archive
                archiveByEventId(eventId, gcConn, arConn);
            }
            // Flush the event object table.
            statement = gcConn.prepareStatement(getGcEventObjectQuery(DBDAOFactory.EMPTY_STRING));
            // Event-object rows are removed before the event row they are keyed to.
            statement.setString(1, eventId);
            statement.executeUpdate();
            DBDAOFactory.closeStatement(statement);
            // Delete the event from the event table.
            statement = gcConn.prepareStatement(getGcEventQuery(DBDAOFactory.EMPTY_STRING));
            statement.setString(1, eventId);
            statement.executeUpdate();
            DBDAOFactory.closeStatement(statement);
            
            // Completed-table rows for the same event are deleted only when isArchive is set.
            if (isArchive) {
                statement = gcConn.prepareStatement(getGcEventObjectQuery(DBDAOFactory.COMPLETED_TABLE_PREFIX));
                statement.setString(1, eventId);
                statement.executeUpdate();
                DBDAOFactory.closeStatement(statement);
                statement = gcConn.prepareStatement(getGcEventQuery(DBDAOFactory.COMPLETED_TABLE_PREFIX));
                statement.setString(1, eventId);
                statement.executeUpdate();
            }
        } catch (SQLException e) {            
            throw e;
        } finally {
            DBDAOFactory.closeStatement(statement);
        }
    }
    
    private void archiveByEventId (String eventId, Connection gcConn, Connection arConn)
            throws SQLException {
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        PreparedStatement statement2 = null;

        try {
            // The event select binds the event id twice, and only its first row is copied.
            statement = gcConn.prepareStatement(DBDAOFactory.getArchiveEventSQL());
            statement.setString(1, eventId);
            statement.setString(2, eventId);
            resultSet = statement.executeQuery();
            if (resultSet.next()) {               
                statement2 = arConn.prepareStatement(DBDAOFactory.getArchiveEventQuery(isArchive));            
                insertFromResultSet(resultSet, statement2);
                statement2.executeUpdate();
                DBDAOFactory.closeStatement(statement2);
                
            }
            DBDAOFactory.closeResultSet(resultSet);
            DBDAOFactory.closeStatement(statement);
                
            // Each event-object row read here is copied with its own insert statement.
            statement = gcConn.prepareStatement(DBDAOFactory.getEventObjectForEventSQL(true));
            statement.setString(1, eventId);
            resultSet = statement.executeQuery();
            while (resultSet.next()) {
                statement2 = arConn.prepareStatement(DBDAOFactory.getArhiveEventObjectQuery(isArchive));
                insertFromResultSet(resultSet, statement2);
                statement2.executeUpdate();           
                DBDAOFactory.closeStatement(statement2);
            }   
        } catch (SQLException e) {
            // Logged with the event id and rethrown, so the whole task's transaction rolls back.
            logger.error("archive failed for event " + eventId + ": " + e.getLocalizedMessage());		
			throw e;
        } finally {           
            DBDAOFactory.closeStatement(statement2);
            DBDAOFactory.closeResultSet(resultSet);
            DBDAOFactory.closeStatement(statement);
        }        
    }
    
    private void insertFromResultSet(ResultSet resultSet, PreparedStatement insertStatement) throws SQLException {
        // Copies the current row into insertStatement by position: column i feeds parameter i, so
        // both statements must list the same columns in the same order. For example, a row (id,
        // created, data) binds id with setObject, created with setTimestamp and data with
        // setBytes.
        ResultSetMetaData rsmd = resultSet.getMetaData();
        int colcount = rsmd.getColumnCount();
        for (int i = 1; i <= colcount; i++) {
            int columnType = rsmd.getColumnType(i);
            switch (columnType) {
                case Types.TIMESTAMP: 
                // DATE columns are read as timestamps too, so the copy keeps whatever time part
                // the driver returns.
                case Types.DATE: {
                    Timestamp tsvalue = resultSet.getTimestamp(i);
                    // wasNull is checked after each read, so SQL NULLs are bound with setNull and
                    // the source column's type.
                    if (resultSet.wasNull()) {
                        insertStatement.setNull(i, columnType);
                    } else {
                        insertStatement.setTimestamp(i, tsvalue);
                    }                    
                    break;
                }
                
                case Types.BLOB: {
                    byte[] bytes = resultSet.getBytes(i);
                    if (resultSet.wasNull()) {
                        insertStatement.setNull(i, columnType);
                    } else {
                        insertStatement.setBytes(i, bytes);
                    }
                    break;
                }
                default: {
                    // Every other type goes through getObject and setObject, leaving the
                    // conversion to the driver.
                    Object value = resultSet.getObject(i);
                    if (resultSet.wasNull()) {
                        insertStatement.setNull(i, columnType);
                    } else {                    
                        insertStatement.setObject(i, value);
                    }                    
                    break;
                }
            } // switch
        } // for        
    }

    /**
     * Add a runtime status detail to the event context, or log it if
     * there is no event context.
     *
     * @param message the message to add
     */
    private void addStatusDetail(String message) {
        if (eventContext == null) {
            logger.info("PersistenceCleanup: " + message);
        } else {
            // Failures creating or adding the detail are logged and swallowed, so they do not
            // interrupt the cleanup.
            try {
                RuntimeStatusDetail rsd =
                        eventContext.createRuntimeStatusDetail();
                rsd.setDescription(message);
                eventContext.addStatusDetail(rsd);
            } catch (Exception e) {
                logger.error("exception adding runtime status detail: " +
                        message, e);
            }
        }
    }

    /**
     * Add a runtime status detail to the event context, or log it if
     * there is no event context.
     *
     * @param key the key of the message to add
     * @param params the parameters
     */
    private void addStatusDetail(String key, String[] params) {
        // The params fill the placeholders of the message that Localizer finds for the key.
        String message = Localizer.getInstance().getFormattedString(key, params);
        addStatusDetail(message);
    }
    
    /**
     * Both procedures take six parameters: environment id, cutoff, audit timeout days, commit
     * size, task limit, and an output count.
     */
    static String GC_TASK_PERSISTENCE_SQL = "{call garbageCollectTaskPersistence(?,?,?,?,?,?)}"; 
    static String ARCHIVE_TASK_PERSISTENCE_SQL = "{call archiveTaskPersistence(?,?,?,?,?,?)}";
            
    /**
     * Synchronized on the instance, so two fast runs on one instance do not overlap. The archive
     * procedure runs on the archive data source, and the garbage-collect procedure on the runtime
     * one.
     */
    protected synchronized int fastCleanupTaskPersistenceFrom(String imeId, Timestamp cutoffTime, int auditTimeoutDays,
            int deleteTasksPerTransactionLimit, int taskLimit, boolean archive) throws SQLException {
        logger.debug("cleanupTaskPersistence << ");

        Connection gcConn = null; 
        CallableStatement cs = null;     
        try {
            DataSource ds = archive ? archiveDataSource : runtimeDataSource;
            gcConn = DBConnectionUtil.getConnection(ds);
            String sqlStr = archive ? ARCHIVE_TASK_PERSISTENCE_SQL : GC_TASK_PERSISTENCE_SQL; 
            cs = gcConn.prepareCall(sqlStr);
            cs.setString(1, imeId);
            // A new Timestamp built from the millisecond value is bound, so any nanoseconds beyond
            // the millisecond are dropped.
            cs.setTimestamp(2, new Timestamp(cutoffTime.getTime()));
            // The audit timeout in days is bound as a float.
            cs.setFloat(3, auditTimeoutDays);
            cs.setInt(4, deleteTasksPerTransactionLimit);
            cs.setInt(5, taskLimit);
            cs.registerOutParameter(6, Types.INTEGER);
            logger.trace("cleanupTaskPersistence: " + sqlStr);
            cs.executeUpdate();
            logger.debug("cleanupTaskPersistence >> ");
            // The output parameter becomes the caller's taskCount.
            return cs.getInt(6);
        } catch (SQLException e) {
            logger.error("cleanupTaskPersistence >> " + e.getMessage(), e);
            throw e;
        } finally {
            DBDAOFactory.closeCallableStatement(cs);
            cs = null;
            DBDAOFactory.closeConnection(gcConn);
            gcConn = null;            
        }
    }
    
    /**
     * Same pattern as the fast cleanup, but with the five-parameter moveCompletedTasks procedure
     * on the runtime data source; the commit size is bound as a float at position 3.
     */
    protected synchronized int moveCompletedTasksFrom(String imeId, Timestamp cutoffTime, int deleteTasksPerTransactionLimit, int taskLimit)
            throws SQLException {
        logger.debug("moveCompletedTasksFrom << ");

        Connection gcConn = null; 
        CallableStatement cs = null;     
        try {
            DataSource ds = runtimeDataSource;
            gcConn = DBConnectionUtil.getConnection(ds);
            String sqlStr = "{call moveCompletedTasks(?,?,?,?,?)}";
            cs = gcConn.prepareCall(sqlStr);
            cs.setString(1, imeId);
            cs.setTimestamp(2, new Timestamp(cutoffTime.getTime()));
            cs.setFloat(3, deleteTasksPerTransactionLimit);
            cs.setInt(4, taskLimit);
            cs.registerOutParameter(5, Types.INTEGER);
            logger.trace("moveCompletedTasksFrom: " + sqlStr);
            cs.executeUpdate();
            logger.debug("moveCompletedTasksFrom >> ");
            // The output at position 5 is returned to cleanupCompletedTaskPersistence as the task
            // count.
            return cs.getInt(5);
        } catch (SQLException e) {
            logger.error("moveCompletedTasksFrom >> " + e.getMessage(), e);
            throw e;
        } finally {
            DBDAOFactory.closeCallableStatement(cs);
            cs = null;
            DBDAOFactory.closeConnection(gcConn);
            gcConn = null;            
        }
    }

    /*
    **************** BulkLoader support ********************************* 
    */
    public static final String INSERT_TMP_BULKLODER = 
             "INSERT INTO archive_" + DBDAOFactory.TBLKLD_TABLE_NAME
                             + "(tasksessionid, row_id, data) VALUES (?,?,?)";
           
    /**
     * Bulk-loader rows are keyed by task session id, so one delete removes all of a task's rows;
     * the archive_-prefixed insert above receives their copies.
     */
    public static final String GC_TMP_BULKLODER = "DELETE FROM "
            + DBDAOFactory.TBLKLD_TABLE_NAME + getDeleteHint()
            + " WHERE tasksessionid = ?";
    
    private void garbageCollectByRowId(String taskId, Connection gcConn, Connection arConn)
        throws SQLException {
    	// Clears the id-keyed rows for the task, copies its bulk-loader rows when archiving, then
    	// deletes them. The copy comes before the delete so there is still a row to read.
    	PreparedStatement statement = null;
        try {            
            garbageCollectById(taskId, gcConn, arConn);
            if (arConn != null) {
                // now archive
                archiveByRowId(taskId, gcConn, arConn);       
            } 
            statement = gcConn.prepareStatement(GC_TMP_BULKLODER);
            statement.setString(1, taskId);
            statement.executeUpdate();
            DBDAOFactory.closeStatement(statement);

        } catch (SQLException e) {
            throw e;
        } finally {
            DBDAOFactory.closeStatement(statement);
        }
        
    }
    
    private void archiveByRowId(String taskId, Connection gcConn, Connection arConn)
        throws SQLException {
    	PreparedStatement statement = null;
        ResultSet resultSet = null;
        PreparedStatement statement2 = null;       
        try {
            // Bulk-loader rows are copied only when isArchive is set; otherwise nothing is copied,
            // but the caller still deletes them.
            if (isArchive) {
                statement = gcConn.prepareStatement(DBDAOFactory
                        .getTmpBlkLoderSQL(true));
                statement.setString(1, taskId); 
                resultSet = statement.executeQuery();
                while (resultSet.next()) {
                    // Each row binds tasksessionid, row_id and data by position, so the select
                    // from getTmpBlkLoderSQL must return those columns in that order.
                    statement2 = arConn.prepareStatement(INSERT_TMP_BULKLODER);
                    insertFromResultSet(resultSet, statement2);
                    statement2.executeUpdate();
                    DBDAOFactory.closeStatement(statement2);
                } 
                DBDAOFactory.closeResultSet(resultSet);
                DBDAOFactory.closeStatement(statement);
            } 
        } catch (SQLException e) {
            throw e;
        } finally {
            DBDAOFactory.closeStatement(statement2);
            DBDAOFactory.closeResultSet(resultSet);
            DBDAOFactory.closeStatement(statement);
        }
    }    

    public void garbageCollectTaskById(String taskSessionId) throws SQLException {
        // Removes one task session through a stored procedure on the runtime data source, apart
        // from the row-by-row transactions. With no explicit commit, the result persists according
        // to the connection's auto-commit setting.
        String gcSyntheticTransactioins = "{call gcSyntheticTransactioins(?)}"; 
        Connection tpConnection = null;
        CallableStatement gcStatement = null;
        
        try {
            tpConnection = DBConnectionUtil.getConnection(runtimeDataSource);
            gcStatement = tpConnection.prepareCall(gcSyntheticTransactioins);
            gcStatement.setString(1, taskSessionId);
            gcStatement.executeUpdate();            
        } catch (SQLException e) {
            logger.error("gcSyntheticTransactioins >> " + e.getMessage(), e);
            throw e;
        } finally {           
            DBDAOFactory.closeCallableStatement(gcStatement);
            gcStatement = null;
            DBDAOFactory.closeConnection(tpConnection);
            tpConnection = null;            
        }        
    }
    
    public static boolean isDerbyTaskPersistence() {
        // Reports the Derby flag set by init; it is false until init has run.
        return isDerbyTP;
    }

    private static String getNestedTasksQuery(String tablePrefix) {
        // Selects a task's children: rows whose initiatorid is the given id, excluding a session
        // that is its own initiator. Column 1 is the id and column 2 the state, which callers read
        // as an int.
        StringBuilder query = new StringBuilder();
        query.append("SELECT tasksessionid,state ")
            .append(" FROM ")
            .append(tablePrefix)
            .append(DBDAOFactory.TS_TABLE_NAME)
            .append(getSelectHint())
            .append(" WHERE initiatorid = ? AND tasksessionid != initiatorid ");
        return query.toString();
    }

    private static String getEventQuery(String tablePrefix) {
        // Event ids of one task session; with a prefix, the same query reads the completed-task
        // event table.
        StringBuilder query = new StringBuilder();
        query.append(" SELECT eventid ")
            .append(" FROM ")
            .append(tablePrefix)
            .append(DBDAOFactory.EVENT_TABLE_NAME)
            .append(getSelectHint())
            .append(" WHERE tasksessionid = ? ");
        return query.toString();
    }

    private String getGcEligibleTaskQuery() {
        // Eligible sessions are those in one of the first listed states and older than the cutoff,
        // or in state 16384 and older than the audit cutoff. Only top-level sessions qualify,
        // because garbageCollectByTaskId reaches nested ones through their initiator.
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("SELECT tasksessionid FROM ")
            .append(DBDAOFactory.TS_TABLE_NAME)
            .append(getSelectHint())
            .append(" WHERE environmentid = ? ")
            .append(" AND ( ")
            .append("  ( ")
            .append(" ( ")
            .append(" ( state = '").append(512).append("') ")
            .append(" OR ").append("( state = '").append(512).append("') ")
            .append(" OR ").append("( state = '").append(128).append("') ")
            .append(" OR ").append("( state = '").append(256).append("') ")
            .append(" OR ").append("( state = '").append(32).append("') ")
            .append(" OR ").append("( state = '").append(2).append("') ")
            .append(" OR ").append("( state = '").append(1048576).append("') ")
            .append(" ) ")
            .append(" AND last_access_time < ? ")
            .append(" ) ")
            .append(" OR ")
            .append(" ( state = '").append(16384).append("'")
            .append(" AND last_access_time < ?")
            .append(" ) ")
            .append(" ) ")
            .append(" AND (initiatorid IS NULL OR initiatorid = tasksessionid)")
        ;

        // With isArchive, completed-task sessions in any state join the list when last accessed
        // before the cutoff; this adds placeholders 4 and 5.
        if (isArchive) {
            queryBuilder.append(" UNION ALL ")
                .append("SELECT tasksessionid ")
                .append(" FROM ")
                .append("cmpl_tasksession12_5 ")
                .append(getSelectHint())
                .append(" WHERE environmentid = ? ")
                .append(" AND last_access_time < ? AND (initiatorid IS NULL OR initiatorid = tasksessionid)");

        }
        return queryBuilder.toString();
    }

    private static String getGcEventObjectQuery(String tablePrefix) {
        // Each of these builders prefixes the table name, so the empty prefix targets the runtime
        // tables and the completed prefix their completed counterparts.
        StringBuilder query = new StringBuilder();
        query.append("DELETE FROM ")
            .append(tablePrefix)
            .append(DBDAOFactory.EVENT_OBJECT_TABLE_NAME)
            .append(getDeleteHint())
            .append(" WHERE eventid = ?");
        return query.toString();
    }

    private static String getGcEventQuery(String tablePrefix) {
        StringBuilder query = new StringBuilder();
        query.append("DELETE FROM ")
            .append(tablePrefix)
            .append(DBDAOFactory.EVENT_TABLE_NAME)
            .append(getDeleteHint())
            .append(" WHERE eventid = ?");
        return query.toString();
    }

    private static String getGcRsd12Query(String tableName) {
        // Takes the whole table name because the runtime and completed status-detail tables have
        // different base names, runtimeStatusDetail12 and cmpl_rsDetail12, as the selects above
        // show.
        StringBuilder query = new StringBuilder();
        query.append("DELETE FROM ")
            .append(tableName)
            .append(getDeleteHint())
            .append(" WHERE eventID = ?");
        return query.toString();
    }

    private static String getGcObjectQuery(String tablePrefix) {
        StringBuilder query = new StringBuilder();
        query.append("DELETE FROM ")
        .append(tablePrefix)
        .append(DBDAOFactory.OBJECT_TABLE_NAME)
        .append(getDeleteHint())
        .append(" WHERE objectid = ?");
        return query.toString();
    }

  

    private static String getGcTaskQuery(String tablePrefix) {
        // Deletes the session row; garbageCollectByTaskId runs it last, after every other row of
        // the task is gone.
        StringBuilder query = new StringBuilder();
        query.append("DELETE FROM ")
            .append(tablePrefix)
            .append(DBDAOFactory.TS_TABLE_NAME)
            .append(getDeleteHint())
            .append(" WHERE tasksessionid = ?");       
        return query.toString();
    }
}
