package com.talbevel.ims.persistence;

import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.IMSState;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.events.IMTaskEvent;
import com.talbevel.ims.events.SynchronizeUserEvent;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.ByteArrayWriter;
import com.talbevel.ims.util.DBImportSchema;
import com.talbevel.ims.util.UtilMethods;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.type.ObjectType;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Class to control migration of task persistence object from 8.x and 12.0 to 12.5 format
 * 
 */
public class IM125TPMigration {

    /**
     * Selector values for the taskstate argument; any other value is treated as a literal state
     * code.
     */
    private static final int ALL_TASKS = 666;
    private static final int INVALID_TASK_STRING = 6666;
    private static final int PENDING_TASKS = 66666;
    private static final String ALL_ENVS = "ALL_ENVS";
    private PersistenceProvider _dbProvider;
    private Connection _connection;

    private String _taskStatesTobeMigrated;
    private Date _taskStartDate;
    private Date _taskEndDate;
    private ImsEnvironment _environment;
    private DataSource _tpds;
    /**
     * Set in migrateTaskSessions before any fetch; in getObject it picks both the query and how
     * the rows are read.
     */
    private boolean doesObject121TableExist;
    /**
     * migrateTaskSessions treats every value other than MIGRATE_FROM_8_X as a 12.0 source.
     */
    public static enum MigrationSource {MIGRATE_FROM_8_X, MIGRATE_FROM_12_0};
    private static final String OBJECT_121_TABLE_NAME = "object12_1";

    protected static Logger logger = Logger.getLogger(IM125TPMigration.class.getName());
    
    /**
     * This provider does all existence checks and inserts against the new task persistence tables.
     */
    public IM125TPMigration(DataSource ds) {
        this._dbProvider = PersistenceProviderFactory.getR125MigrationProvider(ds);
    }

    /**
     * Migrates the task sessions of the given environment whose state matches the given task state filter.
     * 
     * @param taskstate
     *            a task state, or the all tasks / pending tasks selector
     * @param version
     *            the version of the task persistence database being migrated
     */
    public void migrateTaskSessions(Connection conn, ImsEnvironment env, DataSource tpds, int taskstate, Date taskStartDate,
            Date taskEndDate, MigrationSource version) throws Exception {

        ResultSet rsTaskSessions = null;
        ResultSet rsInitiatorTaskSessions = null;
        ResultSet rsNestedTaskSessions = null;

        int tasksTobeMigratedCount = 0;

        this._connection = conn;
        this._taskStartDate = taskStartDate;
        this._taskEndDate = taskEndDate;
        this._environment = env;
        this._tpds = tpds;

        // created a filter for the task states based on 8.x / 12.0 conventions
        if (taskstate == ALL_TASKS) {
            // The all-tasks list is the pending list plus six more codes. Both strings go straight
            // into "state in (...)" clauses, so they must stay a comma-separated list of numbers.
            _taskStatesTobeMigrated = "512,128,256,32,2,1048576,2048,8192,4,32768";
        } else if (taskstate == PENDING_TASKS) {
            // PENDING
            _taskStatesTobeMigrated = "2048,8192,4,32768";
        } else {
            // Any other value is used as a single state code, giving a one-element filter.
            _taskStatesTobeMigrated = String.valueOf(taskstate);
        }

        try {
            //call the 8.x migration method
            if (version.equals(MigrationSource.MIGRATE_FROM_8_X)) {
                // The 8.x path passes only the environment and state filter; the date range is not
                // applied.
                migrateTPFrom81(_connection, _environment, _tpds, _taskStatesTobeMigrated );

            } else {
                //Now start the migration for 12.0 task persistence database

                // get the environment ID
                String envOid = _environment.getUniqueName();

                //check if the object table with new schema exists in the database
                doesObject121TableExist=DBImportSchema.tableExists( _connection, OBJECT_121_TABLE_NAME );
                logger.debug("****Obtaining the non-nested tasks************");
                // Roots come first, then the initiators of matching nested tasks, then the nested
                // tasks themselves, so within one run an initiator is migrated before its nested
                // tasks.
                rsTaskSessions = getNonNestedTasks(envOid, true);

                // Migrate the data
                tasksTobeMigratedCount = migrateTaskSessions(rsTaskSessions);
                logger.debug("****Obtaining the non-nested tasks - Done************");

                /*
                 * Following case is when initiator does not fall within states which are already migrated. Ex: initiator is in Released State but nested tasks were in pending. Since we
                 * obtained only the tasks in Pending States, the initiator would not come into the picture. So we need to get the initiator ids and call get tasksession details on these
                 * initiator ids
                 */
                //generate initiator ids string by comma separating them from the nested tasks.
                String taskInitiators = getTaskInitiatorIDs(envOid);
                // Empty when no unmigrated nested task matches, or when the initiator query
                // failed; the nested pass is then skipped as well.
                if (!UtilMethods.empty(taskInitiators)) {
                    rsInitiatorTaskSessions = getTaskSessionsWithTaskInitiators(taskInitiators);
                    // Initiator rows are fetched by id only, with no state, date or environment
                    // filter. An initiator already inserted by the first pass is still counted,
                    // since its inserts are skipped but its transaction commits.
                    tasksTobeMigratedCount += migrateTaskSessions(rsInitiatorTaskSessions);

                    //now get all the nested tasks
                    rsNestedTaskSessions = getNestedTasks(envOid);
                    tasksTobeMigratedCount += migrateTaskSessions(rsNestedTaskSessions);
                }

                // Logged only for the 12.0 path; the total includes every task committed in all
                // three passes.
                logger.info("Task persistence database is migrated successfully. Total Tasks Migrated = " + tasksTobeMigratedCount);
            }

        } catch (Exception e) {

            throw e;
        } finally {
            DBDAOFactory.closeResultSet(rsTaskSessions);
            DBDAOFactory.closeResultSet(rsNestedTaskSessions);
            DBDAOFactory.closeResultSet(rsInitiatorTaskSessions);
        }
    }

    /**
     * get the records from the tasksession12 table where the tasks will not have any initiator -- these are the base tasks. Also if includeState is true then the filter for the
     * task state is applied and if false then the task states are not checked, just return all the non-nested tasks.
     * 
     * 
     * @param envOid
     *            environment id
     * @param includeState
     *            boolean to indicate if the task states are to be checked when fetching the records
     * 
     * @throws SQLException
     */
    protected ResultSet getNonNestedTasks(String envOid, boolean includeState) throws SQLException {

        //Need to get the non-nested tasks . task that is being migrated should not be in 12.5 task persistence database already
        StringBuffer sqlBuffer = new StringBuffer("select tasksessionid, description from tasksession12 ");
        // Every optional clause ends in "and ", and the Not In clause always follows, so the WHERE
        // chain stays valid whichever clauses are included.
        sqlBuffer.append("where environmentid='").append(envOid).append("' ").append("and ");

        if (includeState) {
            sqlBuffer.append(" state in (").append(_taskStatesTobeMigrated).append(") and ");
        }

        if (_taskStartDate != null) {
            sqlBuffer.append(" (created_time between ? and ?) and ");
        }

        // Excludes tasks already present in tasksession12_5, so a rerun picks up only what is
        // still unmigrated.
        sqlBuffer.append(" tasksessionid Not In (select tasksessionid from tasksession12_5 where environmentid='" + envOid + "')");
        sqlBuffer.append(" and initiatorid is NULL ");
        sqlBuffer.append("order by created_time");

        PreparedStatement ps = _connection.prepareStatement(sqlBuffer.toString());
        // The two placeholders exist only when a start date is set, so the bind indices must stay
        // 1 and 2 in step with the clause above.
        if (_taskStartDate != null) {
            ps.setDate(1, _taskStartDate);
            ps.setDate(2, _taskEndDate);
        }
        return ps.executeQuery();
    }

    /**
     * This method will get all the nested tasks of the environment that match the task state filter and are not yet migrated.
     * 
     * 
     * @param envOid
     *            environment id
     */
    protected ResultSet getNestedTasks(String envOid) throws SQLException {

        StringBuffer sqlBuffer = new StringBuffer("select tasksessionid, description, initiatorid from tasksession12 ");
        sqlBuffer.append("where environmentid='" + envOid + "' And ");
        sqlBuffer.append("state in (").append(_taskStatesTobeMigrated).append(") and ");

        if (_taskStartDate != null) {
            sqlBuffer.append(" (created_time between ? and ?) and ");
        }

        sqlBuffer.append(" tasksessionid Not In (select tasksessionid from tasksession12_5 where environmentid='" + envOid + "')");
        sqlBuffer.append(" and initiatorid is NOT NULL ");
        sqlBuffer.append("order by created_time");

        PreparedStatement psNestedTasks = _connection.prepareStatement(sqlBuffer.toString());

        if (_taskStartDate != null) {
            psNestedTasks.setDate(1, _taskStartDate);
            psNestedTasks.setDate(2, _taskEndDate);
        }

        return psNestedTasks.executeQuery();

    }

    /**
     * Builds a quoted, comma-separated id list for an IN clause, e.g. initiators a1 and b2 give
     * "'a1','b2'". An initiator shared by several nested tasks appears more than once, which IN
     * tolerates. On SQLException it logs and returns whatever was built, possibly "".
     */
    protected String getTaskInitiatorIDs(String envOid) {
        // now get all the parents
        ResultSet rsInitiators = null;
        PreparedStatement psNestedTasks = null;
        String taskInitiators = "";
        try {
            StringBuffer sqlBuffer = new StringBuffer("select initiatorid from tasksession12 ");
            sqlBuffer.append("where environmentid='" + envOid + "' And ");
            sqlBuffer.append("state in (").append(_taskStatesTobeMigrated).append(") and ");

            if (_taskStartDate != null) {
                sqlBuffer.append(" (created_time between ? and ?) and ");
            }

            sqlBuffer.append(" tasksessionid Not In (select tasksessionid from tasksession12_5 where environmentid='" + envOid + "')");
            sqlBuffer.append(" and initiatorid is NOT NULL ");
            sqlBuffer.append("order by created_time");

            psNestedTasks = _connection.prepareStatement(sqlBuffer.toString());

            if (_taskStartDate != null) {
                psNestedTasks.setDate(1, _taskStartDate);
                psNestedTasks.setDate(2, _taskEndDate);
            }

            rsInitiators = psNestedTasks.executeQuery();

            boolean bFirst = true;

            while (rsInitiators.next()) {
                String initiatorid = rsInitiators.getString("initiatorid");
                if (bFirst) {
                    taskInitiators = "'" + initiatorid + "'";
                    bFirst = false;
                } else {
                    taskInitiators = taskInitiators + "," + "'" + initiatorid + "'";
                }
            }
        } catch (SQLException e) {
            logger.error(e);
        } finally {
            DBDAOFactory.closeResultSet(rsInitiators);
            DBDAOFactory.closePreparedStatement(psNestedTasks);
        }

        return taskInitiators;
    }

    /**
     * The list is spliced into IN as is, so it must be non-empty; the caller checks this before
     * calling.
     */
    protected ResultSet getTaskSessionsWithTaskInitiators(String taskInitiators) throws SQLException {

        // get the parent tasksessions
        String parentTasksSql = "select tasksessionid, description from tasksession12 where tasksessionid in (" + taskInitiators + ")";
        PreparedStatement psInitiatorTasks = _connection.prepareStatement(parentTasksSql);
        return psInitiatorTasks.executeQuery();
    }

    /**
     * Migrates each task of the result set in its own transaction; a task that fails is rolled back and skipped.
     * 
     * @param rsTaskSessions
     * @return the number of tasks migrated
     * @throws Exception
     */
    protected int migrateTaskSessions(ResultSet rsTaskSessions) throws Exception {

        String description;
        int tasksMigratedCount = 0;
        String taskId = "";

        while (rsTaskSessions.next()) {
            try {
                // Each task runs in its own transaction: commit on success; on any exception, roll
                // back and move on without counting it. Auto-commit is left off after the loop.
                _connection.setAutoCommit(false);
                taskId = rsTaskSessions.getString("tasksessionid");
                description = rsTaskSessions.getString("description");
                doTaskMigration(taskId, description);
                _connection.commit();

                tasksMigratedCount++;
            } catch (Exception e) {
                logger.error("Failed to migrate task with id=" + taskId + ".", e);
                try {
                    // rollback the changes that might have been done.
                    _connection.rollback();
                } catch (Exception e1) {
                    logger.error("Failed to rollback task with id=" + taskId + ".", e1);
                }
            }
        }

        return tasksMigratedCount;
    }

    /**
     * Fetches and deserializes one stored object, making up to three attempts when the query
     * throws, returns no rows, or yields an empty chunk. For 12.0 the type selects the row (1 for
     * a task session, 2 for events), while the 8.x query ignores it. Returns null when every
     * attempt fails.
     */
    protected Object getObject(Connection conn, String objectid, int type, MigrationSource migrationSource) throws Exception {
        String fromSql = "invalidsql";
        if (migrationSource.equals(MigrationSource.MIGRATE_FROM_8_X)) {
            // IDMObjects from 8.x
            fromSql = "select chunkid,chunk from idmobject5 where idmobjectid='" + objectid + "' order by chunkid";
        } else {
            // IDMObjects from 12.0
            if (doesObject121TableExist) {
                fromSql = "select object from object12_1 where objectid='" + objectid + "' and objecttype="
                        + type;
            } else {
                fromSql = "select chunkid,chunk from object12 where objectid='" + objectid + "' and objecttype="
                        + type + " order by chunkid";
            } 
        }
        ResultSet rs = null;
        PreparedStatement ps = null;
        PersistenceProvider.debug("DBMigraton.migrateObject:Fetching object for Id:" + objectid);
        Object obj = null;
        Vector<String> chunks = null;
        int numRetries = 3;
        int retryCount = 0;
        boolean bRetry = true;
        while (bRetry && retryCount < numRetries) {
            try {
                chunks = new Vector<String>();
                ps = conn.prepareStatement(fromSql);
                rs = ps.executeQuery();
                int i = 0;
                while (rs.next()) {
                    if (doesObject121TableExist) { //read the object from the new table
                        byte[] bytearray = rs.getBytes("object");
                        if (bytearray != null && bytearray.length > 0) {
                            ByteArrayInputStream bais = new ByteArrayInputStream(bytearray);
                            // Cleared before deserializing, so a failure in
                            // readObjectWithContextClassloader lands in the catch, which sets it
                            // back to true and spends another attempt.
                            bRetry = false;
                            obj = InternalServiceAccessor.readObjectWithContextClassloader(bais, logger);
                            i++;
                        }
                    } else { //read the object from object12 table
                        String chunk = rs.getString("chunk");
                        i++;
                        // One empty chunk abandons the whole attempt and reruns the query; chunks
                        // collected so far are discarded because the try block allocates a new vector
                        // each pass. So chunks handed to joinandfixit from here are never null or
                        // empty.
                        if (chunk == null || chunk.length() == 0) {
                            PersistenceProvider.debug("DBMigration.migrateObject: null or empty chunk fetched at: " + i + ", for oid:" + objectid);
                            bRetry = true;
                            break;
                        }
                        bRetry = false;
                        chunks.add(chunk);
                    }
                }
                // No rows at all counts as a failed attempt, and obj is reset so an earlier
                // partial result is not returned.
                if (i == 0) {
                    PersistenceProvider.debug("DBMigration.migrateObject:No Object found for ObjectId " + objectid);
                    bRetry = true;
                    obj = null;
                }
            } catch (Exception e2) {
                PersistenceProvider.debug("DBMigration.migrateObject - Exception getting object id:" + e2.toString());
                bRetry = true;
                if (retryCount >= numRetries) {
                    throw e2;
                }
            } finally {
                DBDAOFactory.closeResultSet(rs);
                DBDAOFactory.closePreparedStatement(ps);
                // retryCount only grows here, once per failed attempt, so with numRetries = 3 the
                // loop stops after attempts 0, 1 and 2 and returns null.
                if (bRetry) {
                    retryCount++;
                    PersistenceProvider.debug("DBMigration.migrateObject retries: " + retryCount + " for oid: " + objectid);
                } else {
                    // Chunks are joined only after a successful attempt; joinandfixit returns null
                    // instead of throwing when decoding or deserialization fails.
                    if (!doesObject121TableExist) {
                        obj = joinandfixit(chunks, conn, objectid, type);
                    }
                }
                chunks.clear();
                chunks = null;
            }
        }
        return obj;
    }
    /**
     * Method to join and decode the chunk data and then 
     * do the deserialization of the object
     * (Note: this method is not used if object table with schema 121 
     * exists in TP db at the time of migration)
     * 
     * @param chunks
     * @return the deserialized object, or null if it could not be read
     * @throws Exception
     */
    private Object joinandfixit(Vector chunks, Connection conn, String objectId, int type) throws Exception {
        Object obj = null;
        java.util.Base64.Decoder decoder = java.util.Base64.getMimeDecoder();
        StringBuffer stringBuffer = new StringBuffer();
        ObjectInputStream ois = null;
        ByteArrayInputStream bais = null;
        ByteArrayWriter byteWriter = new ByteArrayWriter();
        byte[] bytearray = null;

        try {
            if (chunks == null || chunks.size() == 0) {
                PersistenceProvider.error("DBMigration.joinandfixit: chunks vector null or empty.");
                throw new Exception("DBMigration.joinandfixit: chunks vector null or empty.");
            }
            PersistenceProvider.debug("DBMigration.joinandfixit: joining: " + chunks.size() + " chunks");
            for (int i = 0; i < chunks.size(); i++) {
                if (chunks.get(i) == null) {
                    PersistenceProvider.debug("DBMigration.joinandfixit: null chunk: " + i);
                    for (int ii = 0; ii < chunks.size(); ii++) {
                        if (chunks.get(ii) != null) {
                            PersistenceProvider.debug("DBMigration.joinandfixit:chunk(" + ii + "): " + (String) chunks.get(ii));
                        } else {
                            PersistenceProvider.debug("DBMigration.joinandfixit:chunk(" + ii + "): null");
                        }
                    }
                    // A null entry is tolerated only in the last position, where it is skipped; a
                    // null anywhere else ends the join.
                    if (i != chunks.size() - 1) {
                        PersistenceProvider.debug("DBMigration.joinandfixit: Middle chunk entry is null!!");
                        throw new Exception("DBMigration.joinandfixit: Middle chunk entry is null!!");
                    }
                } else {
                    String chunk = (String) chunks.get(i);
                    int len = chunk.length();
                    PersistenceProvider.debug("DBMigration.joinandfixit: Got chunk: " + i + " size: " + len);
                    stringBuffer.append(chunk);
                }
            }
            char[] src = null;

            src = stringBuffer.toString().toCharArray();
            PersistenceProvider.debug("DBMigration.joinandfixit:Reconstituted Encoded string size: " + src.length);
            byteWriter.write(decoder.decode(new String(src)));
            byteWriter.flush();
            bytearray = byteWriter.toByteArray();
            PersistenceProvider.debug("DBMigration.joinandfixit:Final byte array size: " + bytearray.length);
            bais = new ByteArrayInputStream(bytearray);
            ois = new ObjectInputStream(bais);
            obj = ois.readObject();
            return obj;
        } catch (Exception e) {
            PersistenceProvider.error("DBMigration.joinandfixit " + e.toString() + ", object id = " + objectId + " of type=" +
                    type);
            return obj;
        } finally {
            stringBuffer = null;
            decoder = null;
            if (ois != null) {
                ois.close();
                ois = null;
            }
            if (bais != null) {
                bais.close();
                bais = null;
            }
            if (byteWriter != null) {
                byteWriter.close();
                byteWriter = null;
            }
            if (bytearray != null) {
                bytearray = null;
            }
        }
    }

    public IMTaskEvent getTaskSessionEvent(Connection conn, String taskid) throws Exception {
        // get the taskSession event
        return (IMTaskEvent) getObject(conn, taskid, PersistenceProvider.EVENT_OBJECT, MigrationSource.MIGRATE_FROM_12_0);
    }

    /*
     * Inserts the task session and its task session event into the new database, together with the task lock record. Only inserts the records if the task session doesnot exist
     * already, so the migration of the same database can be done more than once.
     */
    public void migrateTaskSession(Connection conn, IMSEvent taskSessionEvent, TaskSession ts, ImsEnvironment env, DataSource tpds) throws Exception {
        // Inserts happen only when the task session is absent, so migrating the same database
        // again leaves existing rows alone; the dirty flag is cleared either way.
        try {
            // copy all the fields onto the TaskSession object which are not in the blob
            if (!_dbProvider.doesTaskSessionExist(conn, ts.getTaskSessionId())) {
                fillR12TaskSessionDetails(conn, ts);

                // migrate
                _dbProvider.insertTaskSessionAndTSEvent(conn, taskSessionEvent, taskSessionEvent.getState(), taskSessionEvent.getCreateTime(), ts);
                _dbProvider.insertLockRecord(conn, ts.getTaskSessionId(), "TASK");
            }

            // set the dirty to false.
            taskSessionEvent.getTaskSession().setDirty(false);

        } catch (Exception e) {
            // must tell the caller the insert failed
            throw e;
        }
    }

    /**
     * This method will check if the event exists in the database and, if it doesnot exist, insert the event and its lock records.
     * 
     */
    public void migrateEvent(Connection conn, IMSEvent evt, String tasksessionid, ImsEnvironment env, DataSource tpds) throws Exception {
        // check for an existing event based on its id
        if (!_dbProvider.doesEventExist(conn, evt.getEventId())) // not found, insert
        {
            // insert this event this event in the DB
            _dbProvider.insertEvent(conn, evt, evt.getState(), evt.getCreateTime(), tasksessionid);
            // Each new event gets a lock record under its own id. A synchronize-user event also
            // gets a second one keyed by the task session id and the user's unique name.
            _dbProvider.insertLockRecord(conn, evt.getEventId(), "EVENT");

            // for sync events always lock the synchronized user
            if (evt instanceof SynchronizeUserEvent) {
                _dbProvider.insertLockRecord(conn, tasksessionid, ((SynchronizeUserEvent) evt).getUser().getUniqueName());
            }
        }
    }

    /*
     * This method will check if the record with the same combination of values exists in the database. If the record with the same values doesnot exist then insert the record.
     * 
     */
    public void insertEventObject(ImsEnvironment env, DataSource tpds, Connection conn, String tasksessionid, String eventid, String object_type, String isprimary,
            String object_uniquename) throws Exception {

        // Existence is checked on task session, event and unique name only, so a row differing
        // just in object type or primary flag is not inserted.
        if (!_dbProvider.doesEventObjectExist(conn, tasksessionid, eventid, object_uniquename)) {
            _dbProvider.insertEventObject(conn, tasksessionid, eventid, object_type, isprimary, object_uniquename);
        }
    }

    /**
     * With no environment, a fresh provider migrates without the environment or state filter, so
     * states is ignored.
     */
    public void migrateTPFrom81(Connection conn, ImsEnvironment env, DataSource tpds, String states) throws Exception {
        if (env != null) {
            _dbProvider.doMigration(env.getUniqueName(), states);
        } else {
            PersistenceProvider dbProvider = new PersistenceProvider();
            dbProvider.doMigration();
        }
    }

    /**
     * This is for migration of task persistence from 8.x
     * 
     * @param tpds
     * @throws Exception
     */
    public void migrateTPFrom81(DataSource tpds) throws Exception {

        // Uses a new provider built on the given data source, not the one created by the
        // constructor.
        PersistenceProvider dbProvider = new PersistenceProvider(tpds);
        dbProvider.doMigration();

    }
    


    /**
     * This method is to retrive the TaskEvents that are associated with the task being migrated
     */
    public void migrateTaskEvents(Connection conn, String taskid, MigrationSource migrationSource, ImsEnvironment env, DataSource tpds) throws Exception {

        ResultSet rs = null;
        PreparedStatement ps = null;

        try {
            // this is for 8.x
            String sql = "select idmeventid from idmevent5 where parentidmtasksessionid='" + taskid + "'";

            // change this query if we are migration from 12.0
            if (migrationSource.equals(MigrationSource.MIGRATE_FROM_12_0)) {
                // need to get the event details based on the task session id.
                sql = "select * from event12 where tasksessionid='" + taskid + "'";
            }

            ps = conn.prepareStatement(sql);
            rs = ps.executeQuery();
            while (rs.next()) {
                String eventid;
                // getting the eventid from the column
                if (migrationSource.equals(MigrationSource.MIGRATE_FROM_12_0)) {
                    eventid = rs.getString("eventid");
                } else {
                    eventid = rs.getString("idmeventid");
                }

                // get the description from the 12.0 db
                String description = null;
                if (migrationSource.equals(MigrationSource.MIGRATE_FROM_12_0)) {
                    description = rs.getString("description");
                }
                IMSEvent evt = (IMSEvent) getObject(conn, eventid, PersistenceProvider.EVENT_OBJECT, migrationSource);

                if (evt != null) {
                    if (description != null)
                        evt.setDescription(description);
                    // The id from the row replaces whatever id the deserialized event holds.
                    evt.setEventId(eventid); // in case that the event id is in db somehow and not in blob

                    if (migrationSource.equals(MigrationSource.MIGRATE_FROM_12_0)) {
                        // Runs after the description above and before migrateEvent, so the
                        // inserted event carries the description, last access time and state
                        // stored in event12, not those in the blob.
                        fillR12EventDetails(rs, evt);
                    }
                    migrateEvent(conn, evt, taskid, env, tpds);
                }

            }

        } catch (Exception e) {
            throw e;
        }

        finally {
            DBDAOFactory.closeResultSet(rs);
            DBDAOFactory.closePreparedStatement(ps);
        }

    }

    /*
     * This method is to retrieve the data from the task session table and fill in the details in the task object This is for migration from 12.0 format
     */
    private void fillR12TaskSessionDetails(Connection conn, TaskSession ts) throws Exception {
        // Only the priority is taken from this row, because for 12.0 it is not in the blob.
        String sql = "select * from tasksession12 where tasksessionid='" + ts.getTaskSessionId() + "'";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(sql);
            rs = ps.executeQuery();
            if (rs.next()) {
                // priority is not in blob for 120, so need to get it and
                // fill it.
                ts.setPriority(rs.getInt("priority"));
            } else {
                // A missing row is only logged; the task keeps the priority that came from the
                // blob and migration continues.
                PersistenceProvider.error("Couldn't find the task session record for a given " + ts.getTaskSessionId() + " id.");
            }
        } catch (Exception e) {
            throw e;
        } finally {
            DBDAOFactory.closeResultSet(rs);
            DBDAOFactory.closePreparedStatement(ps);
            
        }

    }

    /*
     * This is to obtain the event details that are not stored in the blob, get them from the result set and fill them into the even object. This is for migration from 12.0
     */
    private void fillR12EventDetails(ResultSet rs, IMSEvent evt) throws SQLException {
        if (evt.isTaskEvent()) {
            evt.setDescription(rs.getString("description"));
            evt.setLastUpdateTime(rs.getDate("last_access_time"));
            evt.setState(IMSState.getState(rs.getInt("state")));
            // other elements are in the blob, no need to fill it
        } else {
            // type column holds the provision, primary and secondary flags as bits
            int type = rs.getInt("type");
            // Bit test on the type column, e.g. type 18 (0x12) gives provision and primary set and
            // secondary clear; type 6 gives primary and secondary only. Task events never read
            // this column.
            evt.setProvisionEvent((type & PersistenceProvider.PROVISION_EVENT) != 0);
            evt.setPrimaryEvent((type & PersistenceProvider.PRIMARY_EVENT) != 0);
            evt.setSecondaryEvent((type & PersistenceProvider.SECONDARY_EVENT) != 0);
            evt.setDescription(rs.getString("description"));
            evt.setLastUpdateTime(rs.getDate("last_access_time"));
            evt.setState(IMSState.getState(rs.getInt("state")));
            // other elements are in the blob, no need to fill it.
        }
    }

 

    /*
     * This method is to retrive the event_object12 information and insert it into the new task persistence database.
     */
    private void migrateEventObjects(Connection conn, String tasksessionid, MigrationSource migrationSource, ImsEnvironment env, DataSource tpds) throws Exception {

        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            // For any source other than 12.0 this method does nothing.
            if (migrationSource.equals(MigrationSource.MIGRATE_FROM_12_0)) // only for r12.0
            {
                String sql = "select tasksessionid,eventid,object_type,isprimary,object_uniquename from event_object12 where tasksessionid = '" + tasksessionid + "'";

                ps = conn.prepareStatement(sql);
                rs = ps.executeQuery();
                while (rs.next()) {
                    //get the object type name using the object type id
                    int code = rs.getInt("object_type");
                    // A code with no matching ObjectType is stored as "unknown".
                    ObjectType objType = ObjectType.unmarshall(code);
                    String objectTypeFriendlyName = "unknown";
                    if (objType != null) {
                        objectTypeFriendlyName = objType.getFriendlyName();
                    }

                    rs.getString("isprimary");

                    // insert into the new database.
                    insertEventObject(env, tpds, conn, rs.getString("tasksessionid"), rs.getString("eventid"), objectTypeFriendlyName, rs.getString("isprimary"), rs
                            .getString("object_uniquename"));
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            DBDAOFactory.closeResultSet(rs);
            DBDAOFactory.closePreparedStatement(ps);
        }

    }

    /**
     * Method to migrate the task based on tasksession id
     * @param taskid
     * @param description
     * @param state
     * @throws Exception 
     */
    private void migrateTaskSession(String taskid, String description, String state) throws Exception {

        boolean mainTaskMigrated = false;

        //Is this task in the states need to be migrated.
        if (_taskStatesTobeMigrated.indexOf(state) >= 0) {
            doTaskMigration(taskid, description);
            mainTaskMigrated = true;
        } else {

            int count = getNestedTasksCountByInitiator(taskid);

            // did this task have any nested tasks then it needs to be migrated
            if (count > 0) {
                doTaskMigration(taskid, description);
                mainTaskMigrated = true;
            } else if (count == -1) {
                logger.error("****************There is something wrong in obtaining the nested tasks for the initiator id =" + taskid);
            }
        }

        // now migrate the nested tasks, i.e the tasks whose initiator id is this task session id

        if (mainTaskMigrated) {
            ResultSet nestedTasks = getNestedTasksByInitiator(taskid);
            while (nestedTasks.next()) {
                String nestedTaskID = nestedTasks.getString("tasksessionid");
                String nestedTaskDescription = nestedTasks.getString("description");
                String nestedTaskState = String.valueOf(nestedTasks.getInt("state"));
                // now migrate the nested tasks.
                migrateTaskSession(nestedTaskID, nestedTaskDescription, nestedTaskState);
            }
        }
    }

    /**
     * Order matters: the task session and its event are inserted before the other events and event
     * objects. If either fetch returns null, the calls below throw and migrateTaskSessions rolls
     * back this task.
     */
    private void doTaskMigration(String taskId, String taskDescription) throws Exception {

        // get the task session object first
        TaskSession ts = (TaskSession) getObject(_connection, taskId, PersistenceProvider.TASKSESSION_OBJECT, MigrationSource.MIGRATE_FROM_12_0);
        IMSEvent taskSessionEvent = getTaskSessionEvent(_connection, taskId);
        // set the proper description
        taskSessionEvent.setTaskSession(ts);
        taskSessionEvent.setDescription(taskDescription);

        // now insert the Taskevent into the new database
        migrateTaskSession(_connection, taskSessionEvent, ts, _environment, _tpds);

        // now comes the remaining TaskEvents, which are on the object12 both in blob and in teh event12 table
        migrateTaskEvents(_connection, taskId, MigrationSource.MIGRATE_FROM_12_0, _environment, _tpds);

        // now we need to migrate the event_object12 data from the older to newer version
        migrateEventObjects(_connection, ts.getTaskSessionId(), MigrationSource.MIGRATE_FROM_12_0, _environment, _tpds);

    }

    /**
     * Method to get all the nested tasks based on the initiator id.
     * 
     * @param initiatorID
     * @return
     */
    protected ResultSet getNestedTasksByInitiator(String initiatorID) throws Exception {

        String sql = "select tasksessionid, description, state from tasksession12 where state in (" + _taskStatesTobeMigrated + ") and initiatorid = '" + initiatorID + "'";
        PreparedStatement ps = _connection.prepareStatement(sql);
        return ps.executeQuery();
    }

    protected int getNestedTasksCountByInitiator(String initiatorID) {

        int recordCount = 0;
        ResultSet nestedTasks = null;
        PreparedStatement ps = null;
        try {
            String sql = "select count(tasksessionid) from tasksession12 where state in (" + _taskStatesTobeMigrated + ") and initiatorid = '" + initiatorID + "'";
            ps = _connection.prepareStatement(sql);
            nestedTasks = ps.executeQuery();
            if (nestedTasks.next()) {
                recordCount = nestedTasks.getInt(1);
            }

        } catch (Exception e) {
            logger.error(e.getMessage());
            recordCount = -1;
        } finally {
            DBDAOFactory.closeResultSet(nestedTasks);
            DBDAOFactory.closePreparedStatement(ps);
        }


        return recordCount;
    }

    /**
     * Unusable from outside; instances must be built with a DataSource.
     */
    private IM125TPMigration() {
    }

}
