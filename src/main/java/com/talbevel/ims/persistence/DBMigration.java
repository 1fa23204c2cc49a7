/*
 * Moves task sessions and their events out of the older tables (idmtasksession5, idmevent5,
 * idmobject5) into the repository behind dbProvider, and separately re-reads stored event objects
 * so they deserialize under patched serial version ids. On the main path, doMigration lists task
 * ids, and migrateTasks runs each task in its own transaction. That run rebuilds the task object
 * from Base64 chunks, inserts the session, inserts its stored and in-memory events, and then
 * rewrites the flagged session. The workflow path (doMigrationForWorkflow352, migrateOnTheFly)
 * first swaps mProp to the workflow property file, then reads raw object bytes, deserializes them
 * and writes them back. mProp is shared state read by the inner stream during every
 * deserialization, so it must hold the right mapping before any read starts.
 */
package com.talbevel.ims.persistence;

import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.IMSState;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.events.IMTaskEvent;
import com.talbevel.ims.events.SynchronizeUserEvent;
import com.talbevel.ims.task.EventQueueCollection;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.ByteArrayWriter;
import com.talbevel.ims.util.DBImportSchema;
import com.talbevel.llsdk6.imsapi.ImsApi;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.SerializationSettings;
import com.talbevel.llsdk6.imsimpl.ImsApiFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;

public class DBMigration {

	/**
	 * Class-name to serial-version-id mapping consulted by MigrationObjectInputStream while
	 * reading class descriptors; replaced for the rest of this instance's life by either workflow
	 * entry point.
	 */
	private MigrationProperties mProp;

	/**
	 * Target repository: existence checks, inserts and lock records for migrated objects all go
	 * through it.
	 */
	private PersistenceProvider dbProvider;

	/**
	 * Also used by the inner stream class, which checks it for null before logging.
	 */
	private Logger logger;

	public DBMigration(PersistenceProvider dbProvider, Logger logger) {
		this.dbProvider = dbProvider;
		this.logger = logger;
		// Starts with the plain migration.properties mapping, so doMigration deserializes with
		// those patches.
		this.mProp = new MigrationProperties(false);
	}

	public void doMigrationForWorkflow352(Connection conn,String envOid) {
		// Must precede both passes so their deserialization uses the workflow mapping; task
		// sessions are migrated before events.
		this.mProp = new MigrationProperties(true);
		migrateWorkflowedObjects(conn, true, envOid);
		migrateWorkflowedObjects(conn, false, envOid);
	}

	/**
	 * Lists ids across every environment the API still knows, then migrates them; always returns
	 * true, and per-task failures are only logged inside migrateTasks.
	 */
	public boolean doMigration(Connection conn) throws Exception {
		try {
			if (DBImportSchema.tableExists(conn, "IDMTASKSESSION5")) {
				Vector tasks = getTaskSessionIdList(conn);
				if (tasks != null && tasks.size() > 0) {
					this.migrateTasks(conn, tasks);
				}
			}

			return true;
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Same flow restricted to one environment, using the fixed set of excluded states.
	 */
	protected boolean doMigration(Connection conn, String envOid) throws Exception {
		try {
			if (DBImportSchema.tableExists(conn, "IDMTASKSESSION5")) {
				Vector tasks = getTaskSessionIdList(conn,envOid);
				if (tasks != null && tasks.size() > 0) {
					this.migrateTasks(conn, tasks);
				}
			}
			
			return true;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Same flow restricted to one environment and to the caller's list of states.
	 */
	protected boolean doMigration(Connection conn, String envOid, String states) throws Exception {
		try {
			if (DBImportSchema.tableExists(conn, "IDMTASKSESSION5")) {
				Vector tasks = getTaskSessionIdList(conn,envOid,states);
				if (tasks != null && tasks.size() > 0) {
					this.migrateTasks(conn, tasks);
				}
			}
			
			return true;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Get the ids of the task sessions of the given environment that are in one of the given states
	 * and not yet migrated. Populate into a vector and return it.
	 * 
	 * @param conn
	 * @return Task Session Ids for migration
	 * @throws Exception
	 */
	protected Vector getTaskSessionIdList(Connection conn, String envOid, String states) throws Exception {
		// Ids are collected in query order; an empty match yields an empty vector, not null.
		Vector tasks = new Vector();

		ResultSet rs = null;

		PreparedStatement ps = null;

		try {
			StringBuffer sqlBuffer = new StringBuffer("select idmtasksessionid from idmtasksession5 where environment_name=? And ");

			// The states text is spliced into the SQL as written, so it must be a comma-separated
			// list of state values, e.g. "1,4" gives "state in (1,4)".
			sqlBuffer.append("state in (");
			sqlBuffer.append(states);
			sqlBuffer.append(") And idmtasksessionid Not In (select tasksessionid from ")
			                    .append(DBDAOFactory.TS_TABLE_NAME)
			                    .append(" where environmentid=?)");


			ps = conn.prepareStatement(sqlBuffer.toString());
			// Both placeholders take envOid: the first filters the old table by environment_name,
			// the second the subquery on the new table, so ids already migrated are skipped and a
			// rerun picks up only the rest.
			ps.setString(1, envOid);
			ps.setString(2, envOid);
			rs = ps.executeQuery();
			while (rs.next()) {
				String id = rs.getString("idmtasksessionid");
				tasks.add(id);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// Closing in finally releases the cursor and statement whether or not the query
			// failed.
			DBDAOFactory.closeResultSet(rs);
			DBDAOFactory.closePreparedStatement(ps);
		}

		return tasks;
	}

	/**
	 * Get the ids of the task sessions of the given environment that are not in one of the excluded
	 * states and not yet migrated. Populate into a vector and return it.
	 * 
	 * @param conn
	 * @return Task Session Ids for migration
	 * @throws Exception
	 */
	protected Vector getTaskSessionIdList(Connection conn, String envOid) throws Exception {
		Vector tasks = new Vector();

		ResultSet rs = null;

		PreparedStatement ps = null;

		try {
			StringBuffer sqlBuffer = new StringBuffer("select idmtasksessionid from idmtasksession5 where environment_name=? And ");

			// states excluded from migration
			sqlBuffer.append("state not in (");
			// The seven literals form the fixed exclusion list; a task in any of these states is
			// never selected by this overload.
			sqlBuffer.append(2);
			sqlBuffer.append(",");
			sqlBuffer.append(32);
			sqlBuffer.append(",");
			sqlBuffer.append(768);
			sqlBuffer.append(",");
			sqlBuffer.append(16384);
			sqlBuffer.append(",");
			sqlBuffer.append(512);
			sqlBuffer.append(",");
			sqlBuffer.append(128);
			sqlBuffer.append(",");
			sqlBuffer.append(256);
			sqlBuffer.append(") And idmtasksessionid Not In (select tasksessionid from ")
								.append(DBDAOFactory.TS_TABLE_NAME)
								.append(" where environmentid=?)");

			// Same two-placeholder binding as the states overload: environment filter, then the
			// already-migrated subquery.
			ps = conn.prepareStatement(sqlBuffer.toString());
			ps.setString(1, envOid);
			ps.setString(2, envOid);
			rs = ps.executeQuery();
			while (rs.next()) {
				String id = rs.getString("idmtasksessionid");
				tasks.add(id);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			DBDAOFactory.closeResultSet(rs);
			DBDAOFactory.closePreparedStatement(ps);
		}

		return tasks;
	}

	/**
	 * Get all TaskSession ids for migration
	 * 
	 * @param conn
	 * @return TaskSession IDs
	 * @throws Exception
	 */
	private Vector getTaskSessionIdList(Connection conn) throws Exception {
		Vector tasks = new Vector();

		ResultSet rs = null;

		PreparedStatement ps = null;
		
		// The API from the active serialization session is used only to check that each stored
		// environment still exists.
		ImsApi api = ImsApiFactory.getImsApi(SerializationSettings.getActiveSession());
		try {
			String sql = "select distinct environment_name from idmtasksession5";

			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				String envOid = rs.getString("environment_name");
				// Environments the API cannot resolve are skipped, so their tasks stay unmigrated
				// by this overload.
				ImsEnvironment imeObj = api.getImsEnvironment(envOid);
				if ( imeObj != null ){
					// Delegates to the per-environment overload, so the excluded-state list and
					// the already-migrated filter apply here too.
					Vector tasksInEnv = this.getTaskSessionIdList(conn,envOid);
					if ( tasksInEnv != null ){
						tasks.addAll(tasksInEnv);
					}
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			DBDAOFactory.closeResultSet(rs);
			DBDAOFactory.closePreparedStatement(ps);
		}

		return tasks;
	}
	
	/**
	 * Migrate Task Sessions with Ids from the given vector.
	 * 
	 * @param conn
	 * @param tasks
	 */
	private synchronized void migrateTasks(Connection conn, Vector tasks) {
		// The method is synchronized, so concurrent calls on the same instance run one after
		// another; count includes failed tasks.
		int count = 0;
		logger.warn("Total tasks to be migrated: " + tasks.size());

		Iterator it = tasks.iterator();
		String taskid = null;
		IMTaskEvent evt = null;
		TaskSession tasksession;
		IMSEvent primaryEvt = null;

		StringBuffer failedTasks = new StringBuffer();
		int failedTasksCount = 0;
		Date time;
		// Used only to stamp failure lines, e.g. a failure at 14:03:07.005 is prefixed
		// "[14:03:07,5]".
		SimpleDateFormat format = new SimpleDateFormat("[HH:mm:ss,S]");
		while (it.hasNext()) {
			taskid = (String) it.next();
			try {
				// With auto-commit off, every insert for one task belongs to a single transaction
				// that ends in the commit or the rollback below.
				conn.setAutoCommit(false);

				// task session
				evt = (IMTaskEvent) migrateObject(conn, taskid, PersistenceProvider.EVENT_OBJECT);
				// A null from migrateObject (three empty reads) makes this call throw, which the
				// catch below records as a failed task.
				tasksession = evt.getTaskSession();
				// The order matters: the session row goes in first, then its stored events, then
				// queued events, and finally the flagged session object is rewritten.
				migrateTaskSessionEvent(conn, evt, evt.getState(), tasksession);

				// regular events
				primaryEvt = migrateTaskRegularEvents(conn, taskid);
				// in-memory events
				migrateTaskInMemoryEvents(conn, tasksession);

				// finalize
				updateMigratedTaskSessionEvent(conn, tasksession, primaryEvt);
				// done
				conn.commit();
			} catch (Exception e) {
				try {
					// Discards everything inserted for this task, so a failed task leaves none of
					// its rows behind.
					conn.rollback();
				} catch (Exception e1) {
					logger.error("Failed to rollback task with id=" + taskid + ".", e1);
				}
				time = new Date();
				failedTasksCount++;
				// Failures are accumulated and reported in one error entry after the loop instead
				// of stopping the run.
				failedTasks.append(format.format(time) + " Failed to migrate task with id=" + taskid + ":  " + e.getMessage() + "\n");
			}
			// Every task counts toward progress, failed or not: for 120 tasks, progress lines
			// appear at 50 and 100.
			count++;
			// Report the status every 50 tasks
			if ((count % 50) == 0) {
				logger.warn(".......... Migrated " + count + " tasks ..........");
			}
		}

		// In the all-success branch, count equals the number of tasks migrated.
		if (failedTasksCount > 0) {
			logger.error("Task persistence database is migrated. Can not migrate " + failedTasksCount + " tasks: \n" + failedTasks.toString());
		} else {
			logger.warn("Task persistence database is migrated successfully. Total Tasks Migrated = " + count);
		}
	}

	/**
	 * Find the rest of the events, according to the Task session id
	 * 
	 * @param conn
	 * @param taskid
	 * @throws Exception
	 */
	private IMSEvent migrateTaskRegularEvents(Connection conn, String taskid) throws Exception {
		ResultSet rs = null;
		PreparedStatement ps = null;
		IMSEvent primaryEvt = null;
		try {
			String eventid;
			IMSEvent evt;
			// Only events whose parent column names this task session are picked up.
			String sql = "select idmeventid from idmevent5 where parentidmtasksessionid=?";
			ps = conn.prepareStatement(sql);
			ps.setString(1, taskid);
			rs = ps.executeQuery();
			while (rs.next()) {
				eventid = rs.getString("idmeventid");
				// Events that still read as empty after the retries come back null and are skipped
				// without error.
				evt = (IMSEvent) migrateObject(conn, eventid, PersistenceProvider.EVENT_OBJECT);
				if (evt != null) {
					migrateEvent(conn, evt, evt.getState(), eventid, taskid);
					// When several primary events exist, the last one returned by the query is the
					// one kept.
					if (evt.isPrimaryEvent()) {
						primaryEvt = evt;
					}
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			DBDAOFactory.closeResultSet(rs);
			DBDAOFactory.closePreparedStatement(ps);
		}

		return primaryEvt;
	}

	/**
	 * Get in-memory events from the event queues and migrate them.
	 * 
	 * @param conn
	 * @param tasksession
	 * @throws Exception
	 */
	private void migrateTaskInMemoryEvents(Connection conn, TaskSession tasksession) throws Exception {
		// Events still held in the session's in-memory queues, not yet stored as rows; a null
		// collection means none.
		EventQueueCollection events = tasksession.getInMemoryEventCollection();
		if (events != null) {
			Iterator it = events.getPrimaryEvents().iterator();
			while (it.hasNext()) {
				IMSEvent primaryEvent = (IMSEvent) it.next();
				// Queued events are inserted as INITIAL whatever their own state; one already
				// present is skipped by migrateEvent's existence check.
				migrateEvent(conn, primaryEvent, IMSState.INITIAL, primaryEvent.getEventId(), tasksession.getTaskSessionId());
			}

			it = events.getSecondaryEvents().iterator();
			while (it.hasNext()) {
				IMSEvent secondaryEvent = (IMSEvent) it.next();
				migrateEvent(conn, secondaryEvent, IMSState.INITIAL, secondaryEvent.getEventId(), tasksession.getTaskSessionId());
			}

			it = events.getAuditEvents().iterator();
			while (it.hasNext()) {
				IMSEvent auditEvent = (IMSEvent) it.next();
				migrateEvent(conn, auditEvent, IMSState.INITIAL, auditEvent.getEventId(), tasksession.getTaskSessionId());
			}

		}
	}

	/**
	 * Migrate object from given id.
	 * 
	 * @param conn
	 * @param objectid
	 * @param type
	 *            -- type of object
	 * @return migrated object
	 * @throws Exception
	 */
	private Object migrateObject(Connection conn, String objectid, int type) throws Exception {
		ResultSet rs = null;

		PreparedStatement ps = null;

		Object obj = null;

		// Ordering by chunkid makes concatenation rebuild the encoded text in the order it was
		// written.
		String fromSql = "select chunkid,chunk from idmobject5 where idmobjectid=? order by chunkid";
		PersistenceProvider.debug("DBMigraton.migrateObject:Fetching object for Id:" + objectid);
		Vector chunks = null;

		int numRetries = 3;
		int retryCount = 0;
		boolean bRetry = true;

		// At most three attempts. After the third failure a database error is rethrown; otherwise
		// the loop ends and null is returned.
		while ( bRetry && retryCount < numRetries ){
			try {
				// Each attempt starts with a fresh vector so chunks from a failed attempt never
				// mix in.
				chunks = new Vector();

				ps = conn.prepareStatement(fromSql);
				ps.setString(1, objectid);
				rs = ps.executeQuery();

				String chunk;
				int i = 0;

				while (rs.next()) {
					chunk = rs.getString("chunk");
					i++;
					
					// A null or empty chunk at any position fails the whole attempt, even after
					// good chunks, and leaves the row loop.
					if (chunk == null || chunk.length() == 0) {
						PersistenceProvider.debug("DBMigration.migrateObject: null or empty chunk fetched at: " + i + ", for oid:" + objectid);
						bRetry = true;
						break;
					}

					// Success is marked as soon as one good chunk arrives; a later bad chunk
					// resets it above.
					bRetry = false; //Consider successful until a later chunk fails.
					chunks.add(chunk);

				}

				// No rows at all also counts as a failed attempt, e.g. three empty reads end the
				// loop with null.
				if (i == 0) {
					PersistenceProvider.debug("DBMigration.migrateObject:No Object found for ObjectId "+ objectid);
					bRetry = true;
					obj = null;
				}
			} catch (Exception e2) {
				PersistenceProvider.debug("DBMigration.migrateObject - Exception getting object id:" + e2.toString());
				bRetry = true;
				// Only the third failing attempt rethrows; earlier exceptions are dropped and
				// retried.
				if ( retryCount + 1 >= numRetries ) {
					throw e2;
				} 
			} finally {
				DBDAOFactory.closeResultSet(rs);
				DBDAOFactory.closePreparedStatement(ps);
			
				// Deserialization runs in finally only after a successful attempt; an exception
				// thrown there leaves the method with no further retry.
				if (bRetry) {
					retryCount++;
					PersistenceProvider.debug("DBMigration.migrateObject retries: " + retryCount + " for oid: " + objectid);
				} else {
					obj = joinandfixit(chunks, conn, objectid, type);
				}
				
				// Chunks are released after each attempt, since joinandfixit has already copied
				// them into its buffer.
				if ( chunks != null ){
					chunks.clear();
					chunks = null;
				}
			}
		}
		return obj;
	}

	/**
	 * Migrate an event into the new repository if it does not exist there yet. Exception during the migration will be thrown out
	 * 
	 * @param conn
	 * @param evt
	 * @param state
	 *            - state of the event
	 * @throws Exception
	 */
	private void migrateEvent(Connection conn, IMSEvent evt, IMSState state, String id, String tasksessionid) throws Exception {
		try {
			// The existence check lets reruns skip events already in the new repository, together
			// with their lock records.
			if (!this.dbProvider.doesEventExist(conn, id)) {
				this.dbProvider.insertEvent(conn, evt, state, evt.getCreateTime(), tasksessionid);
				// Each inserted event gets a lock record keyed by its id with the "EVENT" marker.
				this.dbProvider.insertLockRecord(conn, evt.getEventId(), "EVENT");
				if (evt instanceof SynchronizeUserEvent) {
					// A user synchronization event also gets a lock record keyed by its task
					// session id and the user's unique name.
					this.dbProvider.insertLockRecord(conn, tasksessionid, ((SynchronizeUserEvent) evt).getUser().getUniqueName());
				}
			}

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Migrate task session into the new repository if it does not exist there yet. Exception during the migration will be thrown out
	 * 
	 * @param conn
	 * @param evt
	 * @param state
	 *            - state of the event
	 * @throws Exception
	 */
	private void migrateTaskSessionEvent(Connection conn, IMSEvent evt, IMSState state, TaskSession ts) throws Exception {
		try {
			// A session already present is not reinserted, but the dirty flag is still cleared
			// below.
			if (!this.dbProvider.doesTaskSessionExist(conn, ts.getTaskSessionId())) {
				// The subjects description is preferred; an empty or null one falls back to the
				// task's friendly name.
				String desc = ts.getSubjectsDescription();
				if (desc != null && desc.length() > 0)
					evt.setDescription(desc);
				else
					evt.setDescription(ts.getTask().getFriendlyName());
				this.dbProvider.insertTaskSessionEvent(conn, evt, state, evt.getCreateTime());
			}
			// Runs in both branches, so the session object is marked not dirty even when no insert
			// happened.
			evt.getTaskSession().setDirty(false);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * flag TaskSession and persist
	 * @param conn
	 * @param ts
	 * @throws Exception
	 */
	private void updateMigratedTaskSessionEvent(Connection conn, TaskSession ts, IMSEvent primaryEvt) throws Exception {
		// Setting the attribute before the write means the stored session carries the flag.
		ts.setAttribute("pre_tasks_complete", "true");
		if ( primaryEvt != null ) {
			// Lets the session track the primary event found among the stored events, when there
			// is one.
			ts.trackPersistedObjects(primaryEvt);
		}
		// Rewrites the whole session object under the task-session object type.
		DBDAOFactory.updateObject(conn, ts.getTaskSessionId(), ts, PersistenceProvider.TASKSESSION_OBJECT);
	}
	
	/**
	 * Join and fix object.
	 * 
	 * @param chunks
	 * @param conn
	 * @param objectId
	 * @param type
	 * @return Object
	 * @throws Exception
	 */
	private Object joinandfixit(Vector chunks, Connection conn, String objectId, int type) throws Exception {
		Object obj = null;
		// The MIME decoder ignores line separators, so breaks inside or between chunks do not
		// break decoding.
		java.util.Base64.Decoder decoder = java.util.Base64.getMimeDecoder();
		StringBuffer stringBuffer = new StringBuffer();
		MigrationObjectInputStream ois = null;
		ByteArrayInputStream bais = null;
		ByteArrayWriter byteWriter = new ByteArrayWriter();
		byte[] bytearray = null;

		try {
			//chk if chunks vector is null or empty
			if (chunks == null || chunks.size() == 0) {
				PersistenceProvider.error("DBMigration.joinandfixit: chunks vector null or empty.");
				throw new Exception("DBMigration.joinandfixit: chunks vector null or empty.");
			}

			String chunk;
			int len;
			PersistenceProvider.debug("DBMigration.joinandfixit: joining: " + chunks.size() + " chunks");
			for (int i = 0; i < chunks.size(); i++) {
				// A null chunk is tolerated only in the last position, where it is skipped;
				// anywhere else every chunk is dumped to debug and an exception is thrown.
				if (chunks.get(i) == null) {
					PersistenceProvider.debug("DBMigration.joinandfixit: null chunk: " + i);
					for (int ii = 0; ii < chunks.size(); ii++) {
						if (chunks.get(ii) != null)
							PersistenceProvider.debug("DBMigration.joinandfixit:chunk(" + ii + "): " + (String) chunks.get(ii));
						else
							PersistenceProvider.debug("DBMigration.joinandfixit:chunk(" + ii + "): " + "null");
					}
					if (i != (chunks.size() - 1)) {
						PersistenceProvider.debug("DBMigration.joinandfixit: Middle chunk entry is null!!");
						throw new Exception("DBMigration.joinandfixit: Middle chunk entry is null!!");
					}
				} else {
					chunk = (String) chunks.get(i);
					len = chunk.length();
					PersistenceProvider.debug("DBMigration.joinandfixit: Got chunk: " + i + " size: " + len);
					stringBuffer.append(chunk);
				}
			}

			char[] src = null;

			src = stringBuffer.toString().toCharArray();
			PersistenceProvider.debug("DBMigration.joinandfixit:Reconstituted Encoded string size: " + src.length);

			// The joined text is decoded once as a whole, so chunk boundaries need not align with
			// Base64 groups.
			byteWriter.write(decoder.decode(new String(src)));
			byteWriter.flush();
			bytearray = byteWriter.toByteArray();
			PersistenceProvider.debug("DBMigration.joinandfixit:Final byte array size: " + bytearray.length);

			bais = new ByteArrayInputStream(bytearray);

			// The custom stream resolves classes through the console loader and may swap class
			// descriptors by the mProp mapping.
			ois = new MigrationObjectInputStream(bais);
			obj = ois.readObject();
		} catch (Exception e) {
			// Logged with the object id and type, then rethrown so the caller sees the failure.
			PersistenceProvider.error("DBMigration.joinandfixit " + e.toString() + ", objectid = " + objectId + ", type=" + type);
			throw e;
		}

		finally {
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
		return obj;
	}

	/**
	 * Replaces mProp with the workflow mapping for this instance, reads one event with the runtime
	 * flag, and writes it back with the same flag; failures are logged, not thrown.
	 */
	public void migrateOnTheFly(Connection conn,String oid, boolean runtime ){
		this.mProp = new MigrationProperties(true);
		try {
			Object evt = migrateObjectForWorkflow352(conn, oid, PersistenceProvider.EVENT_OBJECT, runtime);
			DBDAOFactory.updateObject(conn,oid,evt, PersistenceProvider.EVENT_OBJECT,runtime);
		} catch ( Exception e ){
			String errMsg = "Failed to migrate event " ;
			logger.error(errMsg + oid, e);
		}
	}
	
	private void migrateWorkflowedObjects(Connection conn, boolean isTask, String envOid) {
		ResultSet rs = null;
		PreparedStatement ps = null;

		// The chosen SQL binds one parameter, the environment id, and returns object ids in its
		// first column.
		String sql = isTask ? DBDAOFactory.getPendingTaskSessionIDsSQL() : DBDAOFactory.getPendingEventIDsSQL();
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, envOid);
			rs = ps.executeQuery();

			String oid = null;
			Object evt = null;
			while (rs.next()) {
				// The per-row try lets one bad object be logged while the remaining rows are still
				// processed.
				try {
					oid = rs.getString(1);

					evt = migrateObjectForWorkflow352(conn, oid, PersistenceProvider.EVENT_OBJECT);

					if (evt != null) {
						// The provider's stored fields are refreshed from the deserialized event
						// before its object bytes are rewritten.
						this.dbProvider.updateFromMigratedEventObject(conn, isTask, (IMSEvent) evt, oid);
						DBDAOFactory.updateObject(conn, oid, evt, PersistenceProvider.EVENT_OBJECT);
					} else {
						logger.error((isTask ? "Failed to migrate task " : "Failed to migrate event ") + oid);
					}
				} catch (Exception e) {
					String errMsg = isTask ? "Failed to migrate task " : "Failed to migrate event ";
					logger.error(errMsg + oid, e);
				}
			}
		} catch (Exception e) {
			String errMsg = isTask ? "Failed to load pending tasks." : "Failed to load pending events.";
			logger.error(errMsg, e);
		} finally {
			DBDAOFactory.closeResultSet(rs);
			DBDAOFactory.closePreparedStatement(ps);
		}
	}

	private Object migrateObjectForWorkflow352(Connection conn, String objectid, int type) throws Exception {
		ResultSet rs = null;

		PreparedStatement ps = null;

		Object obj = null;

		// The (true, true) variant of the SQL takes four parameters: the id and type, twice.
		String fromSql = DBDAOFactory.getObjectSQL(true, true);

		PersistenceProvider.debug("DBMigraton.migrateObjectForWorkflow352:Fetching object for Id:" + objectid);

		byte[] bytearray = null;

		int numRetries = 3;
		int retryCount = 0;
		boolean bRetry = true;

		while ( bRetry && retryCount < numRetries ){
			try {
				ps = conn.prepareStatement(fromSql);
				ps.setString(1, objectid);
				ps.setInt(2, type);
				ps.setString(3, objectid);
				ps.setInt(4, type);
				rs = ps.executeQuery();

				int i = 0;

				if (rs.next()) {
					// For SQL NULL, getBytes returns null and the length check throws, which the
					// catch treats as a failed attempt.
					bytearray = rs.getBytes("object");
					i++;
					
					if (bytearray.length == 0) {
						PersistenceProvider.debug("DBMigration.migrateObjectForWorkflow352: null or empty object fetched at: " + i + ", for oid:" + objectid);
						bRetry = true;
						// This break leaves the retry loop itself, so an empty object ends the
						// method with null after one attempt.
						break;
					}

					bRetry = false;
				}

				if (i == 0) {
					PersistenceProvider.debug("DBMigration.migrateObjectForWorkflow352:No Object found for ObjectId "+ objectid);
					bRetry = true;
					obj = null;
				}
			} catch (Exception e2) {
				PersistenceProvider.debug("DBMigration.migrateObjectForWorkflow352 - Exception getting object id:" + e2.toString());
				bRetry = true;
				if ( retryCount >= numRetries ) {
					throw e2;
				} 
			} finally {
				DBDAOFactory.closeResultSet(rs);
				DBDAOFactory.closePreparedStatement(ps);
			
				if (bRetry) {
					retryCount++;
					PersistenceProvider.debug("DBMigration.migrateObjectForWorkflow352 retries: " + retryCount + " for oid: " + objectid);
				} else {
					// Raw bytes are deserialized directly; nothing is joined or Base64-decoded on
					// this path.
					obj = fixForWorkflow352(bytearray, conn, objectid, type);
				}
				
			}
		}
		return obj;
	}
	

	private Object migrateObjectForWorkflow352(Connection conn, String objectid, int type, boolean runtime) throws Exception {
		ResultSet rs = null;

		PreparedStatement ps = null;

		Object obj = null;

		// The runtime flag selects the SQL variant; its second pair of placeholders is bound only
		// when runtime is true.
		String fromSql = DBDAOFactory.getObjectSQL(runtime, runtime);

		PersistenceProvider.debug("DBMigraton.migrateObjectForWorkflow352 On-The-Fly :Fetching object for Id:" + objectid);

		byte[] bytearray = null;

		int numRetries = 3;
		int retryCount = 0;
		boolean bRetry = true;

		while ( bRetry && retryCount < numRetries ){
			try {
				ps = conn.prepareStatement(fromSql);
				ps.setString(1, objectid);
				ps.setInt(2, type);
				// The non-runtime SQL therefore takes just the id and the type.
				if ( runtime ){
					ps.setString(3, objectid);
					ps.setInt(4, type);
				}
				rs = ps.executeQuery();

				int i = 0;

				if (rs.next()) {
					bytearray = rs.getBytes("object");
					i++;
					
					if (bytearray.length == 0) {
						PersistenceProvider.debug("DBMigration.migrateObjectForWorkflow352  On-The-Fly: null or empty object fetched at: " + i + ", for oid:" + objectid);
						bRetry = true;
						break;
					}

					bRetry = false;
				}

				if (i == 0) {
					PersistenceProvider.debug("DBMigration.migrateObjectForWorkflow352  On-The-Fly :No Object found for ObjectId "+ objectid);
					bRetry = true;
					obj = null;
				}
			} catch (Exception e2) {
				PersistenceProvider.debug("DBMigration.migrateObjectForWorkflow352  On-The-Fly - Exception getting object id:" + e2.toString());
				bRetry = true;
				if ( retryCount >= numRetries ) {
					throw e2;
				} 
			} finally {
				DBDAOFactory.closeResultSet(rs);
				DBDAOFactory.closePreparedStatement(ps);
			
				if (bRetry) {
					retryCount++;
					PersistenceProvider.debug("DBMigration.migrateObjectForWorkflow352 retries: " + retryCount + " for oid: " + objectid);
				} else {
					obj = fixForWorkflow352(bytearray, conn, objectid, type);
				}
			}
		}
		return obj;
	}
	
	private Object fixForWorkflow352(byte[] objByteArray, Connection conn, String objectId, int type) throws Exception {
		// Null or empty input is rejected before any stream is opened.
		if (objByteArray == null || objByteArray.length == 0) {
			PersistenceProvider.error("DBMigration.fixForWorkflow352: object null or empty: objectid = " + objectId + ", type=" + type);
			throw new Exception("DBMigration.fixForWorkflow352: object null or empty:  objectid = " + objectId + ", type=" + type);
		}

		Object obj = null;

		MigrationObjectInputStream ois = null;
		ByteArrayInputStream bais = null;

		try {
			bais = new ByteArrayInputStream(objByteArray);

			ois = new MigrationObjectInputStream(bais);
			// Reads a single object; the stream applies the same class resolution and descriptor
			// patching as the chunked path.
			obj = ois.readObject();
		} catch (Exception e) {
			PersistenceProvider.error("DBMigration.fixForWorkflow352 " + e.toString() + ", objectid = " + objectId + ", type=" + type);
			throw e;
		} finally {
			if (ois != null) {
				ois.close();
				ois = null;
			}

			if (bais != null) {
				bais.close();
				bais = null;
			}
		}
		return obj;
	}
	
	/**
	 * Inner, not static, so it reads the enclosing instance's current mProp and logger during
	 * every deserialization.
	 */
	private class MigrationObjectInputStream extends ObjectInputStream {

		public MigrationObjectInputStream(InputStream in) throws IOException, StreamCorruptedException {
			super(in);
		}

		/**
		 * Tries the console class loader first, logs any failure, and falls back to default
		 * resolution when that yields no class.
		 */
		protected Class resolveClass(ObjectStreamClass osc) throws IOException, ClassNotFoundException {

			Class theClass = null;
			try {
				theClass = Class.forName(osc.getName(), true, InternalServiceAccessor.getConsoleClassLoader());
			} catch (Exception e) {
				if (logger != null) {
					logger.error("Unable to resolve class: " + osc.getName(), e);
				}
			}
			if (theClass == null) {
				theClass = super.resolveClass(osc);
			}
			return theClass;
		}

        protected ObjectStreamClass readClassDescriptor ()
            throws IOException, ClassNotFoundException
        {
        	// The descriptor is read normally first, then possibly swapped for the local class's
        	// descriptor.
        	ObjectStreamClass outs = super.readClassDescriptor();
        	String classname = outs.getName();
            PersistenceProvider.debug("DBMigration$MigrationObjectInputStream.readClassDescriptor: Found class from stream " + classname);
            
        	PersistenceProvider.debug("DBMigration$MigrationObjectInputStream.readClassDescriptor: Checking of this class needs to be patched");
        	outs = checkForSerialVersionUIDReplacement(classname, outs);
        	        	
            return outs;
        } 
                
        /**
         * Swaps only when the class is listed, the local id differs from the stream's, and the
         * listed value equals the local id: stream 1, local 7, listed 7 uses the local descriptor;
         * listed 5 logs an error and keeps the stream's.
         */
        private ObjectStreamClass checkForSerialVersionUIDReplacement ( String classname, ObjectStreamClass outs ) {
        	ObjectStreamClass retVal = outs;
        	try {
        		if ( mProp.containsClass(classname) ) {
                	PersistenceProvider.debug("DBMigration$MigrationObjectInputStream.checkForPatch: Serial VersionId from stream " + outs.getSerialVersionUID());
                	ObjectStreamClass replacement = getReplacementObjectStreamClass(outs);
                	PersistenceProvider.debug("DBMigration$MigrationObjectInputStream.checkForPatch: Serial VersionId from JAVAVM " + replacement.getSerialVersionUID());
                	
                	if ( replacement.getSerialVersionUID() != outs.getSerialVersionUID() ) {
                		if ( mProp.getClassSerialVerionId(classname) == replacement.getSerialVersionUID() ) {
                            PersistenceProvider.debug("DBMigration$MigrationObjectInputStream.checkForPatch:Found mismatching Serial VersionIDs for class " + classname);
                    		retVal = replacement;
                		} else {
                            PersistenceProvider.error("DBMigration$MigrationObjectInputStream.checkForPatch: Serial VersionID doesn't match the value specified in property file");
                		}
                	} else {
                		PersistenceProvider.debug("DBMigration$MigrationObjectInputStream.checkForPatch:Serial VersionIDs match for class " + classname);
                	} 
        		} else {
        			PersistenceProvider.debug("DBMigration$MigrationObjectInputStream.checkForPatch:Class " + classname + " does not need to be patched");
        		} 
        	} catch ( ClassNotFoundException e ) {
        		// A class that cannot be loaded here keeps its stream descriptor.
        		PersistenceProvider.debug("DBMigration$MigrationObjectInputStream.checkForPatch " + e.getMessage());
        	}
        	
        	return retVal;
        }
        
        private ObjectStreamClass getReplacementObjectStreamClass ( ObjectStreamClass deserialized ) throws ClassNotFoundException {
        	String classname = deserialized.getName();
			// Loads with this code's class loader, not the console loader used in resolveClass.
			Class theClass = Class.forName(classname);
			return ObjectStreamClass.lookup(theClass);
        }
	}


	/**
	 * Holds class name to expected serial version id pairs loaded from a resource file.
	 */
	private class MigrationProperties {
		private final String MIGRATION_FILE_PARAM = "migration.properties";

		private final String WORKFLOW352_MIGRATION_FILE_PARAM = "migrationforworkflow352.properties";

		private Properties properties = new Properties();

		protected MigrationProperties(boolean isForWorkflow352) {
			initMappings(isForWorkflow352);
		}

		private void initMappings(boolean isForWorkflow352) {
			try {
				String propertyFile = isForWorkflow352 ? WORKFLOW352_MIGRATION_FILE_PARAM : MIGRATION_FILE_PARAM;
				// The resource name is relative, so the file is looked up in this class's package;
				// on any failure, an error is logged and the mapping stays empty, so no class gets
				// patched.
				this.properties.load(getClass().getResourceAsStream(propertyFile));
			} catch (Exception expn) {
				PersistenceProvider.error("DBMigration$MigrationProperties:Error reading properties file");
			}
		}

		protected boolean containsClass(String classname) {

			// Keys are fully qualified class names, matched exactly against the name read from the
			// stream.
			return this.properties.containsKey(classname);
		}

		protected long getClassSerialVerionId(String classname) {
			// The value must parse as a long; call this only after containsClass confirms the key
			// exists.
			return Long.parseLong(this.properties.getProperty(classname));
		}
	}
}
