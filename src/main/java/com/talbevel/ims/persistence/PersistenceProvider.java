/*
 * Stores and reads task sessions, events, event-object links, lock rows, runtime status details
 * and auxiliary data through JDBC, against either the runtime data source (main tables, with
 * completed-prefix tables as a fallback) or the archive data source. Every public operation gets
 * its connection from getConnection, which returns the connection the thread registered with
 * startTransaction or else a new one from the data source, and closes it afterwards only when the
 * thread has no transaction. Write paths either commit on their own and post the event to the
 * event service at once, or, inside a thread's transaction, buffer it per thread so
 * commitTransaction can post it after the commit. Reads first try the main tables and then query
 * methods that also cover the completed tables, rebuilding an event or task session from its row
 * when its stored object cannot be read. Table metadata, the database vendor and the event count
 * queries are static and shared by all instances.
 */
package com.talbevel.ims.persistence;

import com.talbevel.idmutils.ApplicationInfoHelper;
import com.talbevel.idmutils.DBConnectionUtil;
import com.talbevel.idmutils.DBTableMetaData;
import com.talbevel.imapi.AuditEvent;
import com.talbevel.imapi.UserEvent;
import com.talbevel.ims.AbstractLongRunningEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.IMSState;
import com.talbevel.ims.auxdata.AuxDataElement;
import com.talbevel.ims.auxdata.AuxDataProvider;
import com.talbevel.ims.auxdata.InternalAuxDataElement;
import com.talbevel.ims.auxdata.InternalAuxDataProvider;
import com.talbevel.ims.bootstrap.EventService;
import com.talbevel.ims.bootstrap.SetupDatabase;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.events.IMTaskEvent;
import com.talbevel.ims.events.SynchronizeUserEvent;
import com.talbevel.ims.j2ee.ServiceLocator;
import com.talbevel.ims.statusDetail.RuntimeStatusDetail;
import com.talbevel.ims.statusDetail.RuntimeStatusDetailImpl;
import com.talbevel.ims.statusDetail.StatusAttribute;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.task.TaskSessionImpl;
import com.talbevel.ims.util.DBImportSchema;
import com.talbevel.ims.util.EventCounter;
import com.talbevel.ims.util.UtilMethods;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.metadata.TaskPersistenceDefinition;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsimpl.jdbcmanagedobject.DatabaseVendor;
import com.talbevel.llsdk6.imsimpl.jdbcmanagedobject.JDBCSchema;
import java.io.InvalidClassException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Instances hold the per-thread transaction and post-buffer maps, so a thread must call
 * startTransaction, its other operations and endTransaction on the same instance for them to share
 * one transaction.
 */
public class PersistenceProvider {
    
    /* Per-thread id used to tag log output */
    private static ThreadLocal threadLocal = new ThreadLocal<>();
    
    /**
     * Same string as the category of logger below, so the info, debug and error helpers all write
     * under this category.
     */
    public static final String PERSISTENCE_CATEGORY = "ims.tmt.persistence";
    
    /**
     * debugSQL writes to this category at debug level, so SQL text and the connection it ran on
     * appear only when this category is set to debug.
     */
    public static final String PERSISTENCE_SQL_CATEGORY = "ims.tmt.persistence.sql";
    
    /** Log4j logger that logs events changes*/
    public static Logger LOGGER_CHANGES = Logger.getLogger( "ims.tmt.eventChanges" );
    
    /**
     * Lock types used by getLockedEvent and getLockedEventState; insertTaskSessionEvent and
     * insertEvent write rows with the same literal strings, so lockObject finds them. Other lock
     * rows use a user's unique name as the type, keyed by the parent session id.
     */
    public static final String TASK_LOCK = "TASK";
    public static final String EVENT_LOCK = "EVENT";
    
    /**
     * Task session column names offered to callers; the queries in this class read the same
     * columns by literal names, for example "priority", "nesting_type" and "initiatorid" in
     * getTaskSessionFromResultSet.
     */
    public static final String TS_ID = "tasksessionid";
    public static final String TS_STATE = "state";
    public static final String TS_CREATED_TIME = "created_time";
    public static final String TS_LAST_ACCESS_TIME = "last_access_time";
    public static final String TS_SUBMITTED_BY = "user_dn";
    public static final String TS_EXECUTION_ORG = "org_dn";
    public static final String TS_TASK_NAME = "name";
    public static final String TS_TASK_DESC = "description";
    public static final String TS_APPROVED_BY = "approved_by";
    public static final String TS_PERFORMED_ON = "performed_on";
    public static final String TS_ACKNOWLEDGED = "acknowledged";
    public static final String TS_PRIORITY = "priority";
    public static final String TS_PARENTTSID = "initiatorid";
    public static final String TS_NESTING_TYPE = "nesting_type";
    public static final String TS_NUMERIC_SEQUENCE = "numericSequence";
    
    public static final String OFFLINE_ENDPOINT_NAME = "endpoint_name";
    public static final String OFFLINE_ENDPOINT_TYPE = "endpoint_type";
    public static final String OFFLINE_ENDPOINT_STATUS = "is_endpoint_offline";
    public static final String OFFLINE_TASK_NAME = "task_name";
    public static final String OFFLINE_TASK_STATUS = "task_status";
    public static final String OFFLINE_TASK_PRIORITY = "task_priority";
    public static final String OFFLINE_LAST_UPDATE_TIME = "last_updated_time";
   //Logger used by this class
   protected static Logger logger = Logger.getLogger("ims.tmt.persistence");
     
	/**
	 * Separate logger for SQL tracing, so statement logging can be switched on without the info
	 * output of logger.
	 */
	protected static Logger loggerSQL = Logger
			.getLogger(PERSISTENCE_SQL_CATEGORY);

    //--- Table metadata used to truncate column values
    protected static DBTableMetaData s_idmEvent5MetaData = null; // some columns need to be truncated before trying to store into the database

	/**
	 * Truncation metadata for the task session table, used for user_dn and description; loaded
	 * once by a constructor and left as EMPTY_TABLE when the read fails, which makes the next
	 * construction retry.
	 */
	private static DBTableMetaData tasksessionMetaData;
	/**
	 * Truncation metadata for the lock table; lockObject and insertLockRecord both cut the lock
	 * type to the lockinfo column, so the update and the insert use the same stored value.
	 */
	private static DBTableMetaData lock12MetaData = null;
	/**
	 * Truncation metadata for the event object table; the inserts and doesEventObjectExist cut
	 * object_uniquename the same way, so an existence check compares against what was stored.
	 */
	private static DBTableMetaData event_objectMetaData = null;
   
   /*
    * The default data source
    */
   private DataSource dataSource;
    
    /**
     * Count queries are built only by the runtime/archive constructor and are static, so the last
     * constructed instance sets them for all; getEventCounter needs at least one such
     * construction, since the DataSource constructor leaves them unset.
     */
    private static String totalCountSQL;
    
    /**
     * Bit flags kept in the event type column; insertEvent combines them with OR, so a long
     * running primary event stores 2|32 = 34 and a long running secondary one 4|32 = 36, which is
     * why the count and subset queries bind 2, 34, 4 and 36.
     */
    public static final int TASK_EVENT = 1;
    public static final int PRIMARY_EVENT = 2;
    public static final int SECONDARY_EVENT = 4;
    public static final int AUDIT_EVENT = 8;
    public static final int PROVISION_EVENT = 16;
    public static final int LONG_RUNNING_EVENT = 32;
    
    /**
     * Object kinds passed to the DBDAOFactory object store; a task session and its task event are
     * both stored under the task session id, told apart by these kinds.
     */
    public static final int TASKSESSION_OBJECT = 1;
    public static final int EVENT_OBJECT = 2;
    
    /**
     * Variants of the count query that add a state filter; getEventCounter picks one by counter
     * name.
     */
    private static String pendingCountSQL;
    private static String incompleteCountSQL;
    private static String invalidCountSQL;
    private static String cancelledCountSQL;
    private static String rejectedCountSQL;
    /**
     * Maps each Thread to the connection opened by its startTransaction; the entry exists only
     * until endTransaction, and isWithinTransaction and getConnection both look it up by
     * Thread.currentThread().
     */
    private Hashtable transactionMap = new Hashtable();
    /**
     * Maps each Thread to an ArrayList of items to post after its commit, either IMSEvent objects
     * or String event ids; filled by cacheEventForPost and drained by commitTransaction.
     */
    private Hashtable bufferedEvents = new Hashtable();
    
	private static final int RETRY_LIMITS = 5;
    
	/**
	 * Set only by the runtime/archive constructor and shared by all instances; isDerby,
	 * isSQLServer, isOracle and isMySql read it.
	 */
	private static DatabaseVendor dbVendor;
	/**
	 * True selects runtime queries, whose fallback paths also reach the completed-prefix tables;
	 * false selects archive tables and marks loaded events and task sessions as archived.
	 */
	private boolean runtime = true;
    
    /** Environment id used by getEvent; when not set it is looked up per event. */
    private String envOid = null;
    
    /** public PersistenceProvider Constructor **/
    public PersistenceProvider() {
        // Defaults to the runtime data source.
        this(true);
    }

    /** Looks up the runtime or archive data source, builds the event count
     * queries and loads the table meta data.
     */
    PersistenceProvider(boolean runtime) {
        // The connection here only serves the vendor lookup and the metadata reads and is closed
        // in finally; building the count SQL needs no connection.
        Connection conn = null;
		try {
	        this.runtime = runtime;
			// The JNDI alias chosen here fixes which data source this instance uses for its whole
			// life.
			if (runtime) {
				dataSource = (DataSource) ServiceLocator.getInstance()
						.lookup("alias_tp_ds");
			} else {
				dataSource = (DataSource) ServiceLocator.getInstance()
						.lookup("alias_archive_ds");
			}
            conn = DBConnectionUtil.getConnection(dataSource);
            // Overwrites the static vendor for every instance, so the last constructed provider
            // decides vendor-specific SQL for all of them.
            dbVendor = DBImportSchema.getDBVendor(conn);
            
            // Each count query below is this base text plus a state filter and the group by
            // clause, so a result row holds a count per type value; getEventCounter binds the
            // placeholders.
            String allCountSQL = DBDAOFactory.getEventCount4SQL();
            String groupByClause = " group by type";
        	totalCountSQL = allCountSQL + groupByClause;

        	StringBuffer pendingBuilder = new StringBuffer(255);
	    	pendingBuilder.append(allCountSQL);
	    	// Pending keeps only rows whose state is code 4.
	    	pendingBuilder.append(" and state in (");
	    	pendingBuilder.append(4);
	    	pendingBuilder.append(")");
	    	pendingBuilder.append(groupByClause);
        	pendingCountSQL = pendingBuilder.toString();
        	
        	StringBuffer incompleteBuilder = new StringBuffer(255);
	    	incompleteBuilder.append(allCountSQL);
	    	// Incomplete keeps every state except codes 2, 32, 128 and 256, appending " and state
	    	// not in (2,32,128,256) group by type" to the base text.
	    	incompleteBuilder.append(" and state not in (");
	    	incompleteBuilder.append(2);
	    	incompleteBuilder.append(",");
	    	incompleteBuilder.append(32);
	    	incompleteBuilder.append(",");
	    	incompleteBuilder.append(128);
	    	incompleteBuilder.append(",");
	    	incompleteBuilder.append(256);
	    	incompleteBuilder.append(")");
	    	incompleteBuilder.append(groupByClause);
        	incompleteCountSQL = incompleteBuilder.toString();
        	
        	// Invalid, cancelled and rejected each keep one state code, 2, 256 and 32; these three
        	// plus 128 are the codes the incomplete query leaves out.
        	StringBuffer invalidBuilder = new StringBuffer(255);
	    	invalidBuilder.append(allCountSQL);
	    	invalidBuilder.append(" and state = ");
	    	invalidBuilder.append(2);
	    	invalidBuilder.append(groupByClause);
        	invalidCountSQL = invalidBuilder.toString();
        	
        	StringBuffer cancelledBuilder = new StringBuffer(255);
	    	cancelledBuilder.append(allCountSQL );
	    	cancelledBuilder.append(" and state = ");
	    	cancelledBuilder.append( 256 );
	    	cancelledBuilder.append(groupByClause);
        	cancelledCountSQL = cancelledBuilder.toString();
        	
        	StringBuffer rejectedBuilder = new StringBuffer(255);
	    	rejectedBuilder.append(allCountSQL );
	    	rejectedBuilder.append(" and state = ");
	    	rejectedBuilder.append( 32 );
	    	rejectedBuilder.append(groupByClause);
        	rejectedCountSQL = rejectedBuilder.toString();
            
            // These get tables columns meta data for persisting object attributes
        	if ( s_idmEvent5MetaData == null || s_idmEvent5MetaData == DBTableMetaData.EMPTY_TABLE )
        	{
        		// Metadata is read only when missing or when an earlier read left the EMPTY_TABLE
        		// marker, so later constructions reuse loaded metadata and retry failed reads.
        		s_idmEvent5MetaData = getTableMetaData( conn, DBDAOFactory.EVENT_TABLE_NAME );
        	}
        	if ( tasksessionMetaData == null || tasksessionMetaData == DBTableMetaData.EMPTY_TABLE )
        	{
        		tasksessionMetaData = getTableMetaData( conn, DBDAOFactory.TS_TABLE_NAME );
        	}
        	if ( event_objectMetaData == null || event_objectMetaData == DBTableMetaData.EMPTY_TABLE )
        	{
        		event_objectMetaData = getTableMetaData( conn, DBDAOFactory.EVENT_OBJECT_TABLE_NAME );
        	}
        	if ( lock12MetaData == null || lock12MetaData == DBTableMetaData.EMPTY_TABLE )
        	{
        		lock12MetaData = getTableMetaData( conn, DBDAOFactory.LOCK_TABLE_NAME );
        	}
            
        }
        catch ( NamingException e ) {
        	// Lookup failures are logged rather than thrown, so the instance is still created,
        	// with a null data source and whatever static state earlier constructions left.
        	logger.error( "The " + ApplicationInfoHelper.getInstance().getJndiJdbcPrefix() + "jdbc/idm JDBC Pool and data source is not deployed or configured. " +
        		"Make sure that it is successfully deployed without errors from the App. server console.", e );
        }
        catch ( Exception e ) {
            // Any other failure, for example while opening the connection, is also only logged;
            // fields set before it keep their values.
            logger.error( "Error constructing PersistenceProvider: " + e.getMessage(),
                    e );
        }
        finally {
			// conn is still null here when the lookup or the connection attempt failed.
			DBDAOFactory.closeConnection(conn);
        }
    }

    /** Used where the DataSource is supplied directly instead of being looked up.
     * Loads the table meta data; the data source is kept only if that succeeds.
     */
    PersistenceProvider(DataSource dataSource) {
        // Unlike the constructor above, this one sets neither runtime (left true), the vendor nor
        // the count queries.
        Connection conn = null;
        try {
            conn = DBConnectionUtil.getConnection(dataSource);
        	if ( s_idmEvent5MetaData == null || s_idmEvent5MetaData == DBTableMetaData.EMPTY_TABLE )
        	{
        		s_idmEvent5MetaData = getTableMetaData( conn, DBDAOFactory.EVENT_TABLE_NAME );
        	}
        	if ( tasksessionMetaData == null || tasksessionMetaData == DBTableMetaData.EMPTY_TABLE )
        	{
        		tasksessionMetaData = getTableMetaData( conn, DBDAOFactory.TS_TABLE_NAME );
        	}
        	if ( event_objectMetaData == null || event_objectMetaData == DBTableMetaData.EMPTY_TABLE )
        	{
        		event_objectMetaData = getTableMetaData( conn, DBDAOFactory.EVENT_OBJECT_TABLE_NAME );
        	}
        	if ( lock12MetaData == null || lock12MetaData == DBTableMetaData.EMPTY_TABLE )
        	{
        		lock12MetaData = getTableMetaData( conn, DBDAOFactory.LOCK_TABLE_NAME );
        	}
        	// getTableMetaData catches its own errors, so in practice only a failure to open the
        	// connection keeps the data source from being stored.
        	this.dataSource = dataSource;
        }
        catch ( Exception e ) {
            logger.error( "Error constructing PersistenceProvider: " + e.getMessage(),
                    e );
        }
        finally {
			DBDAOFactory.closeConnection(conn);
        }
    }

    void setEnvironmentId ( String value ) {
    	// A non-null value makes getEvent and queryEvent skip the getEnvironmentId database lookup
    	// and use this environment for every id.
    	envOid = value;
    }
    
    /**
     * Every thread that runs needs to register itself so that trace/debug output can
     * be associated together.
     */
    public static void setThreadLogID(String id) {
      // The value stays with the thread until replaced, so a pooled thread keeps the last id set
      // on it.
      threadLocal.set(id);
    }
  
    /**
     * Get ID that identifies the calling thread in log output, falling back to the thread name.
     */
    public static String getThreadLogID() {
      // Threads that never registered are tagged with their thread name instead.
      String threadID  = (String) threadLocal.get();
      if(threadID == null) {
        threadID = Thread.currentThread().getName();
      }
      
      return threadID;
    }
  
    public static void info(String message) {
      // Produces lines such as "PersistenceProvider: worker-3: getEvent: id=42".
      logger.info("PersistenceProvider: " + getThreadLogID() + ": " + message);
    }
    
    public static void debug(String message) {
        logger.debug("PersistenceProvider: " + getThreadLogID() + ": " + message);
    }
  
    public static void error(String message) {
      logger.error("PersistenceProvider: " + getThreadLogID() + ": " + message);
    }
    
    public static void error(String message, Exception e) {
        logger.error("PersistenceProvider: " + getThreadLogID() + ": " + message,e);
    }
    
    /**
     * Logs the connection's toString with the SQL, which lets statements be grouped by the
     * transaction connection they ran on.
     */
    public static void debugSQL(Connection conn, String sql) {
    	loggerSQL.debug("PersistenceProvider: " + getThreadLogID() + ": conn: " + conn + " sql: " + sql);
    }
    
    
  /**
   * Get a Task Session by id; if it is not in the task session table,
   * it is looked up through queryTaskSession.
   * 
   * @param id task session id
   * @return TaskSession
   */
  public TaskSession getTaskSession(String id) throws Exception {
    info("getTaskSession: id=" + id);
    Connection conn = null;
    TaskSession ts = null;
    ResultSet rs = null;
    PreparedStatement ps = null;
    // Queries only the main (runtime) or archive task session table; completed sessions are left
    // to queryTaskSession.
    String sql = DBDAOFactory.getTaskSessionSQL(runtime);
    try {
      conn = getConnection();
      ps = conn.prepareStatement( sql );
      ps.setString( 1, id);
      debugSQL(conn, sql);
      rs = ps.executeQuery();
      if ( rs.next() ) {
        // false keeps the object read to the main table, so the class-error recovery in
        // getTaskSessionFromResultSet is not attempted here.
        ts = getTaskSessionFromResultSet(conn, rs, false);
      } else {
      	// No row: queryTaskSession repeats the lookup with the completed table included and
      	// returns null when the id is found nowhere.
      	ts = queryTaskSession( id );
      }
      return ts;
    } catch (Exception e) {
      error("getTaskSession: Exception getting task session: " + e.toString(), e);
      throw e;
    } finally {
      DBDAOFactory.closeResultSet(rs);
      DBDAOFactory.closePreparedStatement(ps);
      // Inside a transaction the connection belongs to the thread and must stay open for its later
      // calls and for commitTransaction.
      if(!isWithinTransaction()) {
        DBDAOFactory.closeConnection(conn);
        conn = null; 
      }
    }
  }
  
  /**
   * Checks whether the thread id belongs to the workpoint queue enabled in the definition.
   */
    public boolean compareThreadIDValues(TaskPersistenceDefinition tDef, String threadID) {
    	// Only the first enabled flag in the order action, alert, job, mail is tested; with both
    	// action and alert enabled, a thread id containing only "alertq#AlertQ1" gives false. With
    	// no flag enabled the result is false.
    	if(tDef.isWorkpointActionThreads()){
    		if(threadID.contains("actionq#ActionQ1")) {
    			return true;
    		}
    	} else if(tDef.isWorkpointAlertThreads()){
    		if(threadID.contains("alertq#AlertQ1")) {
    			return true;
    		}
    	} else if(tDef.isWorkpointJobThreads()){
    		if(threadID.contains("jobq#JobQ1")) {
    			return true;
    		}
    	}else if(tDef.isWorkpointMailThreads()){
    		if(threadID.contains("mailq#MailQ1")) {
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * Loads an event by id, choosing a locked or an unlocked read, then trying the main table
     * before the completed tables.
     */
    public IMSEvent getEvent(String id) throws Exception {
        info("getEvent: id="+id);
        IMSEvent evt = null;
        Connection conn = null;
        // Setup the environment stuff
        if (!isWithinTransaction()) {
        	// The environment id decides which task persistence settings apply; a preset envOid
        	// avoids the lookup.
        	String envid = envOid == null ? getEnvironmentId(id) : envOid;
        	TaskPersistenceDefinition tDef = InternalServiceAccessor.getImsEnvironment(envid).getEnvironmentSettingsProvider().getTaskPersistenceDefinition();
        	// Two cases load the event through getLockedEvent instead: isAnyThreads is set and the
        	// thread does not match the enabled workpoint queue, or a workpoint flag is set and
        	// the thread does match it.
        	if(tDef.isAnyThreads() && !compareThreadIDValues(tDef, getThreadLogID())) {
        		return getLockedEvent(id);
        	}
        	if(tDef.isWorkpointActionThreads() || tDef.isWorkpointAlertThreads() 
        			|| tDef.isWorkpointJobThreads() || tDef.isWorkpointMailThreads()) {
        		if(compareThreadIDValues(tDef, getThreadLogID())) {
        			return getLockedEvent(id); 
        		}
        	}
        }
        try {
        	conn = getConnection();
        	// false restricts the object read to the main table; a null result falls through to
        	// queryEvent, which includes completed events.
        	evt = (IMSEvent)DBDAOFactory.getObjectById2(conn, id, EVENT_OBJECT,runtime,false);
        	if( evt != null ) {
                // fillEventData overlays the row columns (state, next state, description, approval
                // fields) onto the deserialized object.
                fillEventData( conn, evt, id );
            } 
        	else {
            	evt = queryEvent( id );
            }
        } catch (Exception e) {
            error("getEvent: No Event found for id=" + id, e);
            throw e;
        } finally {
        	if(!isWithinTransaction()) {
        		DBDAOFactory.closeConnection(conn);
        		conn = null;
        	}
        }
        return evt;
    }
    
    /**
     * Locks the task or event row and then reads the event on the same connection, so the read
     * happens under the lock.
     */
    public IMSEvent getLockedEvent(String id) throws LockedItemException, Exception {
        info("PersistenceProvider:: getLockedEvent: id=" + id);
        // Reuses the thread's transaction connection when there is one, so the lock row update
        // joins that transaction.
        Connection conn = (Connection)transactionMap.get(Thread.currentThread());
        if (conn == null) {
        	conn = getConnection();
        }
        if (conn == null){
        	throw new Exception("No transaction error!");
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        IMSEvent evt = null;
        try {
        	// An id found in the task session table is locked as a task, anything else as an
        	// event.
        	ps = conn.prepareStatement(DBDAOFactory.getTaskSessionExistsSQL(runtime));
        	ps.setString(1, id);
        	debugSQL(conn, DBDAOFactory.getTaskSessionExistsSQL(runtime));
        	rs = ps.executeQuery();
        	boolean lockable;
            if (rs.next()) {
            	// lockObject returns false after its retries when no lock row could be claimed;
            	// that case becomes an exception below.
            	lockable = lockObject(conn,id,TASK_LOCK);
            } else {
            	lockable = lockObject(conn,id,EVENT_LOCK);
            }
            if(!lockable) {
            	throw new Exception("No lock obtained exception");
            }
            /* Fetch object that was locked */
            evt = (IMSEvent)DBDAOFactory.getObjectById2(conn, id, EVENT_OBJECT,runtime,false);
            fillEventData( conn, evt, id );           
        } catch (LockedItemException lie) {
        	// Rethrown without logging so callers can handle a locked item apart from other
        	// failures.
        	throw lie;
        } catch (Exception e) {
            error("getLockedEvent: Exception loading event with id=" + id, e);
            throw e;
        } finally {
        	DBDAOFactory.closeResultSet(rs);
        	DBDAOFactory.closePreparedStatement(ps);
        	// A connection opened by this method is closed; a transaction connection stays with
        	// its thread.
        	if(!isWithinTransaction() && conn != null){
        		   debug("getLockedEvent: closing an open connection object.");
				   DBDAOFactory.closeConnection(conn);
		      	   conn = null;
	        }
        }
        
        return evt;
    }
    
	public void insertEventObject(IMSEvent evt, String objectUniqueName, ObjectType objectType, boolean isPrimary, String taskSessionId) throws Exception {
		PreparedStatement ps = null;
        // Takes its own connection from the data source, not getConnection, so the insert never
        // joins the thread's transaction and the connection is closed in every case.
        Connection conn = DBConnectionUtil.getConnection(dataSource );
        try {
        	String eventObjectQuery = DBDAOFactory.insertEventObjectSQL(DBDAOFactory.EVENT_OBJECT_TABLE_NAME);
            ps = conn.prepareStatement(eventObjectQuery);
            ps.setString(1,taskSessionId);
            ps.setString(2,evt.getEventId());
            ps.setString(3,objectType.getFriendlyName());
            // The primary flag is stored as "y" or "n".
            ps.setString(4,(isPrimary)?"y":"n");
            String truncatedName =
            	event_objectMetaData.getTruncatedValue( "object_uniquename", objectUniqueName );
            ps.setString(5,truncatedName);
            debugSQL(conn, eventObjectQuery);

            ps.executeUpdate();
            
        } catch (Exception e) {
        	// A failure of the main-table insert is not logged and the row goes to the
        	// completed-prefix event object table instead; only a failure there reaches the
        	// caller.
        	insertCmplEventObject(evt,objectUniqueName,objectType, isPrimary, taskSessionId);
        	return;
        } finally {
        	DBDAOFactory.closePreparedStatement(ps);
        	ps = null;
        	DBDAOFactory.closeConnection(conn);
        	conn = null;
        }
        return;
	}
	
	
	public void insertCmplEventObject(IMSEvent evt, String objectUniqueName, ObjectType objectType, boolean isPrimary, String taskSessionId) throws Exception {
		PreparedStatement ps = null;
        Connection conn = DBConnectionUtil.getConnection(dataSource );
        try {
            // Same five columns and values as insertEventObject, written to the completed-prefix
            // table.
            ps = conn.prepareStatement(DBDAOFactory.insertEventObjectSQL(
            		DBDAOFactory.COMPLETED_TABLE_PREFIX + DBDAOFactory.EVENT_OBJECT_TABLE_NAME));
            ps.setString(1,taskSessionId);
            ps.setString(2,evt.getEventId());
            ps.setString(3,objectType.getFriendlyName());
            ps.setString(4,(isPrimary)?"y":"n");
            
            String truncatedName =
            	event_objectMetaData.getTruncatedValue( "object_uniquename", objectUniqueName );
            ps.setString(5,truncatedName);
            ps.executeUpdate();
        } catch (Exception e) {
			error("insertEventObject: exception setting event: " + e.getMessage(), e);
			throw e;
        } finally {
        	DBDAOFactory.closePreparedStatement(ps);
        	ps = null;
        	DBDAOFactory.closeConnection(conn);
        	conn = null;
        }
        return;
	}
	
    public Vector<String> searchEventObjects(IMSEvent event, int maxRows) throws Exception {
        // Uses the event's parent session id and event id.
        return searchEventObjects(event.getParentSessionId(), event.getEventId(), maxRows);
    }

    public Vector<String> searchEventObjects(String taskSessionId, String eventId, int maxRows) throws Exception {
        Connection conn = null;
        Statement st = null;
        java.sql.ResultSet rs = null;
        Vector<String> v = new Vector<String>();
        PreparedStatement preparedStatement = null;

        try {
            conn = getConnection();
            preparedStatement = conn
            .prepareStatement(DBDAOFactory.searchEventObjectsSQL(runtime));
            // A positive maxRows caps the rows the driver returns; zero or less leaves the result
            // unlimited.
            if (maxRows > 0) {
                preparedStatement.setMaxRows(maxRows);
            }
            // The query takes the task session and event id pair twice, bound in the same order
            // both times.
            preparedStatement.setString(1, taskSessionId);
            preparedStatement.setString(2, eventId);
            preparedStatement.setString(3, taskSessionId);
            preparedStatement.setString(4, eventId);
            rs = preparedStatement.executeQuery();

            while ( rs.next() ) {
                // Only the first column of each row is collected, in query order.
                v.add(rs.getString(1)); // add id
            }
            return v;
        } catch ( Exception e ) {
            error( "searchEventObjects: Exception searching for tasks: " + e.toString(), e);
            throw e;
        } finally {
        	DBDAOFactory.closeResultSet(rs);
        	rs = null;
        	DBDAOFactory.closePreparedStatement(preparedStatement);
        	preparedStatement = null;
        	// st is never assigned in this method, so it is always null here.
        	DBDAOFactory.closeStatement(st);
        	st = null;
        	if(!isWithinTransaction()) {
        		DBDAOFactory.closeConnection(conn);
        		conn = null;
            }
        }
    }

    /**
     * Save an IMSEvent or TaskSession element.
     * 
     * Task events are saved through saveTaskSessionEvent, all other events through saveEvent.
     * 
     * @param evt Event data to save
     * @param state
     * @param id
     * @throws Exception
     */
    public void saveObject(IMSEvent evt, IMSState state, String id) throws Exception
    {
    	info("saveObject: evt=" + evt.getEventName() + " state=" + state + " id=" + id);
    	
		// The state name is put on the event before saving, so the stored object carries it as its
		// status attribute.
		evt.setAttribute("status", state.toString());
		// Task events go to the task session table, all others to the event table; each save
		// commits on its own unless the thread has a transaction.
		if(evt.isTaskEvent())  {
			saveTaskSessionEvent(evt, state, id);
		} else {
			saveEvent(evt, state, id);
		}
    }

    /**
     * Searches task sessions with criteria turned into SQL by DBDAOFactory and returns
     * TaskSearchResultRow objects sorted after loading.
     */
    public Vector searchTasks(String envOid, Vector searchCriterion, Vector indexOrder, int maxRows) throws Exception
    {
        info("searchTasks: maxRows=" + maxRows);
        Connection conn = null;
        Statement st = null;
        java.sql.ResultSet rs = null;
        List valueList = new ArrayList();
        PreparedStatement preparedStatement = null;
        Iterator it = null;
        Vector v;
        try {
            conn = getConnection();
            String qs = null;
            // Archive runs one query on the archive tables; runtime joins the main and
            // completed-prefix queries with UNION ALL, so a task is found wherever it currently
            // lives.
            if (!runtime) {
                qs = DBDAOFactory.createTaskSessionSearchSQL( envOid,
                		searchCriterion, indexOrder, valueList, DBDAOFactory.ARCHIVE_TABLE );
            }
            else {
		    	StringBuilder taskSessionSearchQueryBuilder = new StringBuilder();
		    	
	        	// valueList is passed to both calls, so the values each adds accumulate in
	        	// placeholder order and the binding loop below walks them front to back.
	        	taskSessionSearchQueryBuilder.append(
	        			DBDAOFactory.createTaskSessionSearchSQL(envOid,searchCriterion,indexOrder,valueList,""));
	        	taskSessionSearchQueryBuilder.append(DBDAOFactory.SQL_UNION_ALL);
	        	taskSessionSearchQueryBuilder.append(
	        			DBDAOFactory.createTaskSessionSearchSQL(envOid,searchCriterion,indexOrder,valueList,DBDAOFactory.COMPLETED_TABLE_PREFIX));
	        	
	        	qs = taskSessionSearchQueryBuilder.toString();
            }
            
            v = new Vector();
            // check to see if any parameter values need to be set
            if (valueList.isEmpty()) { // no parameters need to be set
                st = conn.createStatement();
                // maxRows limits the rows fetched before the sort below, so with more matches than
                // maxRows the result is the first maxRows rows in database order, then sorted.
                st.setMaxRows(maxRows);
            	debugSQL(conn, qs);
                rs = st.executeQuery(qs);
            } 
            else { // one or more parameters need to be set
                preparedStatement = conn.prepareStatement(qs);
                preparedStatement.setMaxRows(maxRows);
                it = valueList.iterator();
                int i = 0;
                while (it.hasNext()) {
                    Object val =  it.next();
                    // String values are lowercased before binding and any other value must be a
                    // Timestamp; for example ["Admin", t] binds "admin" at 1 and t at 2.
                    if (val instanceof String) {
                        i++;
                        preparedStatement.setString(i, ((String) val).toLowerCase());
                    } else {
                        i++;
                        preparedStatement.setTimestamp(i, (Timestamp) val);
                    }
                }
                debugSQL(conn, qs);
                rs = preparedStatement.executeQuery();
            }

            // these are used when fetching task creators and removing duplicates
            int rowCount = 0;
            // One dnMapping is shared by every row, so a DN resolved for one row can be reused by
            // later rows of the same search.
            Hashtable dnMapping = new Hashtable();

            while( rs.next() == true) {
                TaskSearchResultRow tsr = new TaskSearchResultRow( envOid, rs, dnMapping );
                v.add(tsr);
                rowCount++;
            }
            debug("searchTasks: query returned " + rowCount + " rows");
	        // Sorted by TaskSearchResultRow's natural ordering, which also interleaves rows from
	        // the two halves of the runtime union.
	        Collections.sort( v );
        } catch (Exception e) {
            error("searchTasks: Exception searching for tasks: "+ e.toString(), e);
            throw e;
        } finally {
        	DBDAOFactory.closeResultSet(rs);
        	rs = null;
        	DBDAOFactory.closePreparedStatement(preparedStatement);
        	preparedStatement = null;
        	DBDAOFactory.closeStatement(st);
        	st = null;
        	if(!isWithinTransaction()) {
        		DBDAOFactory.closeConnection(conn);
        		conn = null;
            }
        }
        return v;
    }

    public Vector<EventObjectResultRow> getEventObjectForEvent(String id) throws Exception{
        info ("getEventObjectForEvent: " + "id=" + id);
        PreparedStatement ps = null;
        ResultSet rs = null;

        Vector<EventObjectResultRow> eventObjectResults = new Vector<EventObjectResultRow>();
        Connection conn = null;

        try {
            conn = getConnection();
            // Reads only the table chosen by runtime; each row becomes one EventObjectResultRow in
            // query order.
            ps = conn.prepareStatement(DBDAOFactory.getEventObjectForEventSQL(runtime));
            ps.setString(1, id);
            debugSQL(conn, DBDAOFactory.getEventObjectForEventSQL(runtime));
            rs = ps.executeQuery();
            while (rs.next()) {
                EventObjectResultRow eventObjectResult = new EventObjectResultRow(rs);
                eventObjectResults.add(eventObjectResult);
            }
        } catch (Exception e) {
            error("getEventObjectForEvent: Exception getting event : " + e.toString(), e);
            throw e;
        } finally {
            DBDAOFactory.closeResultSet(rs);
            rs = null;
            DBDAOFactory.closePreparedStatement(ps);
            ps = null;

            if(!isWithinTransaction()) {
                DBDAOFactory.closeConnection(conn);
                conn = null;
            }
        }

        return eventObjectResults;
    }

    /**
     * Returns one EventDetailsResultRow per child event of a task session.
     */
    public Vector getEventsDetailsResultForTask(String id) throws Exception {

        info("getEventDetailsResultForTask: " + "id=" + id);
        PreparedStatement ps = null;
        ResultSet rs = null;

        Connection conn = null;
        StringBuilder childEventsSQLQuery = new StringBuilder();

        try {
            conn = getConnection();
            if (!runtime) {
                childEventsSQLQuery.append(DBDAOFactory.getChildEventsSQL(DBDAOFactory.ARCHIVE_TABLE));
            } else {
                childEventsSQLQuery.append(DBDAOFactory.getChildEventsSQL(DBDAOFactory.EMPTY_STRING));
            }

            // Parameter 1 is the task session id; this query is not passed to debugSQL.
            ps = conn.prepareStatement(childEventsSQLQuery.toString());
            ps.setString(1, id);
            Vector v = new Vector();
            rs = ps.executeQuery();
            while (rs.next()) {
                EventDetailsResultRow esr = new EventDetailsResultRow(rs);
                v.add(esr);
            }

            // The main or archive table is tried first, and an empty result, not an error,
            // triggers the fallback that adds completed events at runtime.
            if (!v.isEmpty()) {
                return v;
            } else {
                // no child event rows found, query the task's events directly
                return queryEventsDetailsResultForTask(id);
            }

        } catch (Exception e) {
            error("getEventsDetailsResultForTask: Exception getting events for task: " + e.toString(), e);
            throw e;
        } finally {
            DBDAOFactory.closeResultSet(rs);
            rs = null;
            DBDAOFactory.closePreparedStatement(ps);
            ps = null;

            if(!isWithinTransaction()) {
                DBDAOFactory.closeConnection(conn);
                conn = null;
            }
        }
    }

     /**
     * Retrieve a counter by id and name
     * @throws java.sql.SQLException
     */
    public EventCounter getEventCounter(String id, String name) throws SQLException
    {
        info("getEventCounter: " + "id=" + id + " name=" + name);
        EventCounter cntr = null;
        Connection conn = null;

        try {
            conn = getConnection();
            // The connection-level overload chooses the count query by counter name and feeds rows
            // to the counter by type.
            cntr = getEventCounter(conn, id, name);
            debug("getEventCounter: success " + cntr);
        }
        catch(SQLException e){
            error("getEventCounter: exception getting a counter: " + e.getMessage(), e);
            throw e;
        }
        finally {
            // Closed only outside a transaction; a transaction connection stays open for the
            // thread.
            if( !isWithinTransaction() && conn != null) {
                DBDAOFactory.closeConnection(conn);
                conn=null;
            }
        }

        debug("getEventCounter: done" + cntr);
        return cntr;
    }

    /**
     * Get the current state an event
     * @throws java.sql.SQLException
     */
    public IMSState getTaskEventState(String id) throws SQLException { 
        info("getTaskEventState: id=" + id);

        IMSState state = IMSState.UNKNOWN;
        Connection conn = null;
        ResultSet rs = null;
        PreparedStatement p1 = null;

        try {
            conn = getConnection();

            // Reads the task session's state from the main or archive table.
            p1 = conn.prepareStatement(DBDAOFactory.getTaskStateSQL(runtime));

            p1.setString(1, id);
            debugSQL(conn, DBDAOFactory.getTaskStateSQL(runtime));
            rs = p1.executeQuery();

            // When no row matches, the task is reported as COMPLETED, so a task session that has
            // left this table counts as finished and this method never returns UNKNOWN.
            if (rs.next()) {
                int nState = rs.getInt("state");
                state = IMSState.getState(nState);
            } else {
                state = IMSState.COMPLETED;
            }

            // Result set and statement are closed early and nulled, so the null checks in finally
            // skip a second close.
            if (rs != null) {
                DBDAOFactory.closeResultSet(rs);
                rs = null;
            }

            if (p1 != null) {
                DBDAOFactory.closePreparedStatement(p1);
                p1 = null;
            }


            debug("getTaskEventState: success " + state.toString());
        } catch (SQLException e) {
            error("getTaskEventState: Exception getting event state: " + e.toString(), e);
            throw e;
        } finally {
            if (rs != null) {
                DBDAOFactory.closeResultSet(rs);
                rs = null;
            }
            if (p1 != null) {
                DBDAOFactory.closePreparedStatement(p1);
                p1 = null;
            }
            if( !isWithinTransaction() && conn != null) {
                DBDAOFactory.closeConnection(conn);
                conn=null;
            }
        }

        debug("getTaskEventState: done " + state.toString());
        return state;
    }


    /**
     * Get the current state an event
     * @throws java.sql.SQLException
     */
    public IMSState getRegularEventState(String id) throws Exception {
        info("getRegularEventState: id=" + id);

        IMSState state = IMSState.UNKNOWN;
        Connection conn = null;
        ResultSet rs = null;
        PreparedStatement p1 = null;

        try {
            conn = getConnection();

            // Unlike getTaskEventState, a missing row leaves the state UNKNOWN.
            p1 = conn.prepareStatement(DBDAOFactory.getRegularEventStateSQL(runtime));

            p1.setString(1, id);
            debugSQL(conn, DBDAOFactory.getRegularEventStateSQL(runtime));
            rs = p1.executeQuery();

            if (rs.next()) {
                int nState = rs.getInt("state");
                state = IMSState.getState(nState);
            }


            debug("getEventState: success " + state.toString());
        } catch (Exception e) {
            error("getEventState: Exception getting event state: " + e.toString(), e);
            throw e;
        } finally {
            // These are closed with their own close(), so an error while closing is thrown from
            // finally.
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (p1 != null) {
                p1.close();
                p1 = null;
            }
            if( !isWithinTransaction() && conn != null) {
                DBDAOFactory.closeConnection(conn);
                conn=null;
            }
        }

        debug("getEventState: done " + state.toString());
        return state;
    }


    /**
     * Update an events state.
     * @throws Exception
     */
    public void updateEvent(String eventID, IMSState newState) throws Exception {
        info("updateEvent: eventID=" + eventID + " newState=" + newState.toString());

        Connection conn = null;
        boolean autoCommmittedConn = true;

        try {
            conn = getConnection();

            // true when no transaction is open, or when the transaction's connection is in
            // auto-commit mode; then this method runs its own transaction, commits and posts at
            // once. Inside a normal transaction it writes on the shared connection and defers the
            // post.
            autoCommmittedConn = !isWithinTransaction() || conn.getAutoCommit();

            if (autoCommmittedConn)  {
                conn.setAutoCommit(false);
            }

            // Only the next-state column and timestamp change; the task session table is updated
            // when a task session row with this id exists, the event table otherwise.
            saveEventNextState(conn, eventID, newState, isTaskEvent(conn, eventID));
            if (autoCommmittedConn) {
                //get the task session details and priority before committing the connection
                Map<String, String> tasksessionDetailsMap = getTaskSessionEnvironmentIdEventPriority(eventID);
                conn.commit();
                InternalServiceAccessor.getEventService().postEvent(tasksessionDetailsMap.get(DBDAOFactory.TS_ID), eventID,
                        tasksessionDetailsMap.get(DBDAOFactory.TS_TASK_ENVIRONMENT), Integer.parseInt(tasksessionDetailsMap.get(DBDAOFactory.TS_PRIORITY)));


            } else {
                // Only the id is buffered; commitTransaction resolves its task session,
                // environment and priority after the commit.
                cacheEventForPost(eventID);
            }

        } catch (Exception e) {
            error("updateEvent: exception update event: " + e.getMessage(), e);
            // Rolls back only a transaction this method started; a thread transaction is left for
            // endTransaction to commit or roll back.
            if (conn != null && autoCommmittedConn) {
                conn.rollback();
            }

            throw e;
        } finally {
            if (conn != null && autoCommmittedConn) {
                // Auto-commit is restored only where this method turned it off.
                conn.setAutoCommit(true);
            }

            if (!isWithinTransaction()) {
                    DBDAOFactory.closeConnection(conn);
             }
        }
    }


    /**
     * Update an IMS Event.
     *
     * @param evt  The event
     * @param newState The next state of the event
     * @throws Exception
     */
    public void updateEvent(IMSEvent evt, IMSState newState ) throws Exception
    {
        info("updateEvent: eventID=" + evt.getEventId() + " newState=" + newState.toString());

        // Set before saving so the insert or update writes the next state into the next_state
        // column.
        evt.setAttribute("next_state", newState.toString());

        String current_state_name = evt.getAttribute("status");
        IMSState current_state = IMSState.fromString(current_state_name);


        Connection conn = null;
        boolean autoCommmittedConn = true;

        try {

            conn = getConnection();
            autoCommmittedConn = !isWithinTransaction() || conn.getAutoCommit();
            if (autoCommmittedConn) {
                conn.setAutoCommit(false);
            }

            // The connection-level save does not commit; the commit below covers the whole update.
            if (evt.isTaskEvent()) {
                saveTaskSessionEvent(conn, evt, newState, evt.getEventId());
            }
            else {
                saveEvent(conn, evt, newState, evt.getEventId());
            }

            // Priority comes from the event, else its task session, else getEventPriority on the
            // parent session id, which maps values outside 1..9 to 4.
            int priority = evt.getPriority();
            if (priority == 0) {
                TaskSession evtTs = evt.checkTaskSession();
                if (evtTs != null){
                    priority = evtTs.getPriority();
                } else {
                    priority = getEventPriority(conn,evt.getParentSessionId());
                }
            }

            if (autoCommmittedConn) {
                conn.commit();
                postEvent(evt, priority);

            } else {
                // Stored on the event so commitTransaction posts with it instead of looking it up
                // again.
                evt.setPriority(priority);
                cacheEventForPost(evt);
            }

        } catch (Exception e) {
            error("updateEvent: exception update event: " + e.getMessage(), e);
            if (conn != null && autoCommmittedConn) {
                conn.rollback();
            }

            throw e;
        } finally {
            if (conn != null && autoCommmittedConn) {
                conn.setAutoCommit(true);
            }
            if (!isWithinTransaction() && conn != null ) {
                  DBDAOFactory.closeConnection(conn);
                  conn = null;
            }
        }
    }

     /**
      * Persists a task's task event and posts it, returning false when the task may not start.
      */
     public boolean startTask(TaskSession taskSession) throws Exception
    {
        info("startTask: taskSessionID=" + taskSession.getTaskSessionId());

        IMTaskEvent taskEvent = taskSession.getTaskEvent();

        // A task whose event is in a final state and may not retry is not started and false is
        // returned.
        if ((taskEvent.getState() != null) && taskEvent.getState().isFinalState() && !taskEvent.canRetry()) {
            debug("startTask: task cannot be started: " + taskEvent.getEventId());
            return false;
        }

        // The task event is saved as INITIAL with BEGIN as its next state.
        taskEvent.setAttribute("next_state", IMSState.BEGIN.toString());

        // Persist the task event
        saveObject(taskEvent, IMSState.INITIAL, taskEvent.getEventId());

        // Posts with the task session's priority as it is; only buffered IMSEvents with priority 0
        // get a priority lookup in commitTransaction.
        if (!isWithinTransaction()) {
            postEvent(taskEvent, taskSession.getPriority());
        } else {
            cacheEventForPost(taskEvent);
        }

        return true;
    }

    /**
     * Persists an event as INITIAL with next state BEGIN and posts it, or buffers it inside a
     * transaction.
     */
    public void startEvent(IMSEvent event ) throws Exception
    {
        info("startEvent: eventID=" + event.getEventId());

        // Same final-state guard as startTask, without a return value.
        if ((event.getState() != null) && event.getState().isFinalState() && !event.canRetry()) {
            debug("startEvent: event cannot be started: " + event.getEventId());
            return;
        }

        Connection conn = null;
        boolean autoCommmittedConn = true;

        try {

            conn = getConnection();
            autoCommmittedConn = !isWithinTransaction() || conn.getAutoCommit();
            if (autoCommmittedConn) {
                conn.setAutoCommit(false);
            }

            if (event.isTaskEvent()) {
                event.setAttribute("next_state", IMSState.BEGIN.toString());
                saveTaskSessionEvent(conn, event, IMSState.INITIAL, event.getEventId());
            } else {
                // With a null connection doesEventExist uses getConnection, which inside a
                // transaction is this same connection and otherwise a separate one that it closes.
                if (!event.isPersisted() && !doesEventExist(null, event.getEventId())) {
                    event.setAttribute("next_state", IMSState.BEGIN.toString());
                    saveEvent(conn, event, IMSState.INITIAL, event.getEventId());
                } else {
                    // For an event already stored only the state columns change, current INITIAL
                    // and next BEGIN, with evttype 2 selecting the event table; the stored object
                    // is not rewritten.
                    event.setPersisted();
                    saveEventState(conn, event.getEventId(), IMSState.INITIAL, IMSState.BEGIN, 2);
                }
            }

            int priority = event.getPriority();
            if (priority == 0) {
                TaskSession evtTs = event.checkTaskSession();
                if (evtTs != null){
                    priority = evtTs.getPriority();
                } else {
                    priority = getEventPriority(conn,event.getParentSessionId());
                }
            }

            if (autoCommmittedConn) {
                conn.commit();
                postEvent(event, priority);
            } else {
                event.setPriority(priority);
                cacheEventForPost(event);
            }

        } catch (Exception e) {
            error("startEvent: exception starting event: " + e.getMessage(), e);
            if (conn != null && autoCommmittedConn) {
                conn.rollback();
            }

            throw e;
        } finally {
            if (conn != null && autoCommmittedConn) {
                conn.setAutoCommit(true);
            }
            if (!isWithinTransaction() && conn != null ) {
                  DBDAOFactory.closeConnection(conn);
                  conn = null;
            }
        }
    }

    /**
     * Audits an event through its task session and then keeps it in task persistence for later
     * processing.
     */
    public void auditEvent(AuditEvent auditEvent) throws Exception
    {
        info("auditEvent: eventName=" + auditEvent.getEventName());
        IMSEvent event =null;
        // Only IMSEvent instances can be persisted; anything else is logged and ignored.
        if (auditEvent instanceof IMSEvent) {
             event = (IMSEvent)auditEvent;
        }

        if (event == null) {
            error("auditEvent: audit event " + auditEvent.getEventName() + " not instance of IMSEvent.");
            return;
        }

        TaskSessionImpl ts = (TaskSessionImpl) event.getTaskSession();
        // auditTask runs first because its outcome decides whether the task session state is AUDIT
        // and the event is written to the audit provider.
        ts.auditTask();

        if (ts.getState() == IMSState.AUDIT) {
            debug("auditEvent: auditing event " + event.getEventName() + " with ID " + event.getEventId());
            InternalServiceAccessor.getAuditProviderService().write(event);
        }

        debug("auditEvent: adding event " + event.getEventName() + " with ID " + event.getEventId() + " into task persistence");

        // Every audit event is also kept in task persistence, as INITIAL with AUDIT as the next
        // state.
        event.setAttribute("next_state", IMSState.AUDIT.toString());
        event.setState(IMSState.INITIAL);
        saveObject(event, IMSState.INITIAL, event.getEventId());

        if (!isWithinTransaction()) {
            postEvent(event, event.getTaskSession().getPriority());
        } else {
            cacheEventForPost(event);
        }

    }

    /**
     * Get a lock.
     * @param lockid The id of the lock to obtain. This is meant to be a task session id.
     * @param lockType The type of the lock.
     * @throws Exception
     */
    public Lock getLock(String lockid, String lockType, String envOid) throws Exception
    {
        info("getLock: lockid=" + lockid + " lockType=" + lockType);

        Connection conn = null;
        boolean autoCommmittedConn = true;
        Lock lock = null;

        try {

            conn = getConnection();
            autoCommmittedConn= !isWithinTransaction() || conn.getAutoCommit();
            if (autoCommmittedConn) {
                conn.setAutoCommit(false);
            }

            // A Lock is returned only when lockObject succeeded; when all its retries fail, null
            // is returned.
            if (lockObject(conn, lockid, lockType)) {
                if (autoCommmittedConn) {
                    // The connection, still without auto-commit, is handed to the Lock and not
                    // closed here; finally closes it only when no lock was made.
                    lock = new Lock(conn, envOid);
                } else {
                    // Inside a transaction the lock lives in the thread's transaction, so the Lock
                    // holds no connection.
                    lock = new Lock();
                }
            }

        } catch (Exception e) {
            // On error lock is null, so finally closes a connection this method opened.
            lock = null;
            throw e;
        } finally {
            if (lock == null && !isWithinTransaction()) {
                DBDAOFactory.closeConnection(conn);
                conn = null;
            }
        }

        return lock;
    }

    public void startTransaction() throws SQLException{
        startTransaction(false);
    }
    public void startTransaction(boolean createReadOnlyConnection) throws SQLException{
        info("startTransaction");
        Connection conn = null;
        try {
            // Opens a new connection even if the thread already has one registered; the put below
            // then replaces the earlier entry.
            conn = DBConnectionUtil.getConnection(dataSource);
            conn.setAutoCommit(false);
            // On MySQL the isolation is set to READ_COMMITTED; other vendors keep the connection's
            // default.
            if(isMySql()) { 
            	conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            }
            transactionMap.put(Thread.currentThread(), conn);
        } catch (SQLException sqlex){
            error("startTransaction: " + sqlex.getMessage());
            DBDAOFactory.closeConnection(conn);
            throw sqlex;
        }
    }

    public void endTransaction(boolean hasError) throws Exception{
        info("starting endTransaction");
        // With no registered connection this only logs.
        Connection conn = (Connection)transactionMap.get(Thread.currentThread());
        if(conn != null) {
            try {
                // Commits, or rolls back when hasError is true, and posts buffered events after a
                // successful commit.
                commitTransaction(hasError);
            }catch (SQLException e) {
                throw e;
            }
            finally {
                // The entry is removed before the connection is closed, so afterwards
                // isWithinTransaction is false even if commitTransaction threw.
                transactionMap.remove(Thread.currentThread());
                try {
                    // Per JDBC, switching auto-commit back on while a transaction is pending
                    // commits it, so work done after commitTransaction, such as the lock rows it
                    // adds, is committed here.
                    if (!conn.getAutoCommit()) {
                        conn.setAutoCommit(true);
                    }
                } catch (Exception e){
                    error("endTransaction: could not set auto commit: " + e.getMessage(), e);
                }
                DBDAOFactory.closeConnection(conn);
                conn = null;
            }
        }
        info("finished endTransaction");
    }

    /**
     * Ends the unit of work on the thread's connection without releasing it; endTransaction calls
     * this and then removes and closes the connection.
     */
    public void commitTransaction(boolean hasError) throws Exception {
        info("starting commitTransaction");
        Connection conn = (Connection)transactionMap.get(Thread.currentThread());
        if(conn != null) {
            try {
                // A connection in auto-commit mode has nothing pending, so neither commit nor
                // rollback is called.
                if(!conn.getAutoCommit()) {
                    if (hasError) {
                        conn.rollback();
                    } else {
                        conn.commit();
                    }
                }
            }catch (SQLException e) {
                // Marks the failure so the finally block below does not post buffered events for
                // work that was not committed.
                hasError = true;
                throw e;
            }
            finally {
                // Buffered events are posted only after a successful commit; on rollback the list
                // is dropped without posting.
                if (!hasError) {
                    try {
                        ArrayList events = (ArrayList)bufferedEvents.get(Thread.currentThread());
                        if (events != null && events.size() > 0) {

                            //now that we have committed the transaction, add all the locks we need
                            Iterator it = events.iterator();
                            while (it.hasNext()) {
                                Object eventObject = it.next();
                                // For each buffered SynchronizeUserEvent a lock row keyed by its
                                // task session and typed with the user's unique name is written on
                                // the transaction connection; it becomes durable with the next
                                // commit, for example the auto-commit switch in endTransaction.
                                if (eventObject instanceof SynchronizeUserEvent) {
                                    IMSEvent event = (IMSEvent)eventObject;
                                    insertLockRecord(conn, event.getTaskSession().getTaskSessionId(),
                                            ((SynchronizeUserEvent)event).getUser().getUniqueName());
                                }
                            }

                            EventService service = InternalServiceAccessor.getEventService();
                            it = events.iterator();
                            while (it.hasNext()) {
                                Object eventObject = it.next();

                                String envoid = null;
                                String eventId = null;
                                String taskSessionId = null;
                                int priority = 0;
                                // String entries are ids buffered by updateEvent; the lookup runs
                                // on the still-registered transaction connection, which it
                                // therefore leaves open.
                                if (eventObject instanceof String) {
                                    eventId = (String)eventObject;

                                    Map<String, String> tasksessionDetailsMap = getTaskSessionEnvironmentIdEventPriority(eventId);
                                    // All three entries must be found; otherwise the id is logged
                                    // and left unposted.
                                    if(tasksessionDetailsMap.size() == 3) {
                                        taskSessionId = tasksessionDetailsMap.get(DBDAOFactory.TS_ID);
                                        envoid = tasksessionDetailsMap.get(DBDAOFactory.TS_TASK_ENVIRONMENT);
                                        priority = Integer.parseInt(tasksessionDetailsMap.get(DBDAOFactory.TS_PRIORITY));
                                    } else {
                                        error("commitTransaction finally: could not find buffered event [" + eventId+ "] to post " + tasksessionDetailsMap.toString());
                                    }
                                } else {
                                    IMSEvent event = (IMSEvent)eventObject;
                                    eventId = event.getEventId();
                                    envoid = event.getEnvironmentId();
                                    taskSessionId = event.getParentSessionId();
                                    priority = event.getPriority();
                                    // An IMSEvent buffered with priority 0 gets the priority
                                    // looked up by its parent session id, mapped into 1..9.
                                    if (priority == 0) {
                                        priority = getEventPriority(taskSessionId);
                                    }
                                }
                                // Posted entries are removed from the list; entries missing an id
                                // stay, but the whole list is dropped below.
                                if (eventId != null && taskSessionId != null) {
                                    service.postEvent(taskSessionId, eventId, envoid,  priority);
                                    it.remove();
                                }
                            }
                            if(events.isEmpty()) {
                                events = null;
                            }
                        }
                    } catch (Exception e){
                        error ("endTransaction: could not post bufferent events: " + e.getMessage(), e);
                        // After a posting failure the rethrow skips the remove below, so the
                        // remaining buffered entries stay with the thread for its next
                        // commitTransaction.
                        throw e;
                    }
                }
                // Clears the thread's buffer after posting or after a rollback.
                bufferedEvents.remove(Thread.currentThread());
            }
        }
        info("finished commitTransaction");
    }
    public boolean isWithinTransaction() {
        // A thread that never called startTransaction, or already called endTransaction, gets
        // false.
        return transactionMap.get(Thread.currentThread()) != null;
    }
    
    public Vector getPrimaryEvents(String id) throws Exception {
        info("getPrimaryEvents: id=" + id);
        // Primary subset: type 2 or 34, i.e. primary with or without the long running bit.
        return getEventsSubset(id, true);
    }
    public Vector getPrimaryEvents(TaskSession tasksession) throws Exception {
            String id = tasksession.getTaskSessionId();
        Vector events = getPrimaryEvents(id);
        Iterator it = events.iterator();
        // Each loaded event gets the caller's TaskSession instance instead of its own deserialized
        // copy.
        while (it.hasNext()) {
            ((IMSEvent)it.next()).setTaskSession(tasksession);
        }
        return events;
    }

    public Vector getSecondaryEvents(String id) throws Exception {
        info("getSecondaryEvents: id=" + id);
        // Secondary subset: type 4 or 36.
        return getEventsSubset(id, false);
    }

    public HashMap<String, IMSState> getChildEventStates(String id, int evtType) throws Exception {

        info("getChildEventStates() " + id + " " + evtType);
        PreparedStatement ps = null;
        ResultSet rs = null;

        // LinkedHashMap keeps the row order of the query; a repeated event id keeps its first
        // position but the last state read.
        HashMap<String, IMSState> eventStates = new LinkedHashMap<String, IMSState>();
        Connection conn = null;

        try {
            conn = getConnection();
            ps = conn.prepareStatement(DBDAOFactory.getChildEventStateSQL());
            ps.setString(1, id);
            ps.setInt(2, evtType);
            debugSQL(conn, DBDAOFactory.getChildEventStateSQL());
            rs = ps.executeQuery();

            while (rs.next()) {
                String eventId = rs.getString("eventid");
                int nState = rs.getInt("state");
                eventStates.put(eventId, IMSState.getState(nState));
            }
        } catch (Exception e) {
            error("getChildEventStates() " + id + " " + evtType, e);
            throw e;
        } finally {
            DBDAOFactory.closeResultSet(rs);
            rs = null;
            DBDAOFactory.closePreparedStatement(ps);
            ps = null;
            if (!isWithinTransaction()) {
                DBDAOFactory.closeConnection(conn);
                conn = null;
            }
        }
        return eventStates;
    }
    public Vector getSecondaryEvents(TaskSession tasksession) throws Exception {
        String id = tasksession.getTaskSessionId();
        Vector events = getSecondaryEvents(id);
        Iterator it = events.iterator();
        while (it.hasNext()) {
            ((IMSEvent)it.next()).setTaskSession(tasksession);
        }
        return events;
    }
    public Vector getEvents(Collection eventIds) throws Exception {
        // By default completed events are included.
        return getEvents(eventIds, true);
    }

    /**
     * get one or more IMSEvent objects from the Event DB.
     * @param eventIds a collection of the IDs of the events you wish to retrieve
     * @param queryCompleted whether completed events are queried as well
     * @return Vector of returned IMSEvent objects
     * @exception Exception
     */
    public Vector getEvents(Collection eventIds, boolean queryCompleted) throws Exception
    {
        int size = eventIds.size();
        Vector<IMSEvent> events = new Vector<IMSEvent>(size);
        Connection conn = null;
        // A single id uses the one-object read with class-error recovery and more ids use the bulk
        // fetch; an empty collection returns an empty Vector without touching the database.
        if (size == 1) //use single event lookup
        {
	    String eventId = (String)eventIds.iterator().next();
	    IMSEvent evt = null;
	    try
	    {
	        conn = getConnection();
	        evt = (IMSEvent)DBDAOFactory.getObjectById2(conn, eventId, EVENT_OBJECT, runtime, queryCompleted);
	        // fillEventData ignores a null event, so an id with no stored object yields an empty
	        // Vector.
	        fillEventData(conn, evt, eventId);
        }
        catch (InvalidClassException ice)
        {
            // An event object that fails to deserialize because of the named class is rebuilt from
            // its row by queryEventNoObject, but only when completed events are queried and a
            // connection exists; otherwise, or if the rebuild fails, the original exception is
            // thrown.
            if (!queryCompleted || !ice.classname.equals("org.apache.commons.fileupload.disk.DiskFileItem") || conn == null)
            {
                error("getEvents() " + eventIds.toString() + ": " + ice.getMessage());
                throw ice;
            }
            error("getEvents() Failed to read event object " + eventId + ": " + ice.getMessage());
            try
            {
                evt = queryEventNoObject(conn, eventId);
            }
            catch (Exception ne) { throw ice;}
        }
        catch (IllegalStateException ise)
        {
            // Same recovery for an IllegalStateException whose text contains the given message.
            if (!queryCompleted || !ise.toString().contains("DiskFileItem.serializable is not true") || conn == null)
            {
                error("getEvents() " + eventIds.toString() + ": " + ise.getMessage());
                throw ise;
            }
            error("getEvents() Failed to read event object " + eventId + ": " + ise.getMessage());
            try
            {
                evt = queryEventNoObject(conn, eventId);
            }
            catch (Exception ne) { throw ise;}
        }
        catch (Exception e)
        {
            error("getEvents() " + eventIds.toString() + ": " + e.getMessage());
            throw e;
        }
        finally
        {
            if (!isWithinTransaction())
            {
                DBDAOFactory.closeConnection(conn);
                conn = null;
            }
	    }
        if (evt != null)
            events.add(evt);
    }
    else if (size > 1)
    {
	    try
	    {
            conn = getConnection();
            // Returns stored objects keyed by event id; ids without an object are absent from the
            // map, and the result follows the map's iteration order, not that of eventIds.
            Map<String,Object> objs = DBDAOFactory.fetchObjectsByIds(conn, eventIds, EVENT_OBJECT, runtime, queryCompleted);
	        if (objs != null)
            {
                for (Map.Entry<String, Object> entry : objs.entrySet())
                {
                    IMSEvent evt = (IMSEvent)entry.getValue();
                    // With completed events included, an empty event name marks an unusable object
                    // and the event is rebuilt from its row; a failed rebuild is logged and that
                    // id skipped.
                    if (!queryCompleted || !evt.getEventName().isEmpty())
                        fillEventData(conn, evt, entry.getKey());
                    else {
                        try
                        {
                            evt = queryEventNoObject(conn, entry.getKey());
                        }
                        catch (Exception ne) {
                            evt = null;
                            error("getEvents() failed to get " + entry.getKey(), ne);
                        }
                    }
                    if (evt != null)
                        events.add(evt);
                }

            }
        }
        catch (Exception e)
        {
		    error("getEvents() " + eventIds.toString() + ": " + e.getMessage());
		    throw e;
        }
        finally
        {
            if (!isWithinTransaction())
		    {
                DBDAOFactory.closeConnection(conn);
                conn = null;
            }
        }
	    }
        return events;
    }
    
    /**
     * acknowledge completion of a task session
     * @param id event ID
     * @exception Exception
     */
    public void acknowledgeTaskCompletion(String id) throws Exception
    {
        info("acknowledgeTaskCompletion: id=" + id);
        Connection conn = null;
        PreparedStatement statement = null;
        try
        {
            conn = getConnection();
            // Marks the task session acknowledged; parameter 1 is its id.
            statement = conn.prepareStatement(DBDAOFactory.getAcknowledgeTaskSessionSQL());
            statement.setString(1, id);
            debugSQL(conn, DBDAOFactory.getAcknowledgeTaskSessionSQL());
            statement.executeUpdate();
            // Closed and nulled here so the finally block does not close it twice.
            if (statement != null)
            {
                DBDAOFactory.closePreparedStatement(statement);
                statement = null;
            }
            debug("acknowledgeTaskCompletion: success");
        }
        catch (Exception e)
        {
            error("acknowledgeTaskCompletion: exception acknowledging task completion: " + e.toString(), e);
            throw e;
        }
        finally
        {
            if (statement != null)
            {
                DBDAOFactory.closePreparedStatement(statement);
                statement = null;
            }
            if (!isWithinTransaction() && conn != null)
            {
                DBDAOFactory.closeConnection(conn);
                conn = null;
            }
        }
        debug("ackowledgeTaskCompletion: done");
    }

    /**
     * synchronized serialises calls on this instance only; other provider instances can insert
     * concurrently.
     */
    public synchronized int saveRuntimeStatusDetail(RuntimeStatusDetail rsd) throws Exception
    {
        info("saveRuntimeStatusDetail");
	    Connection conn = null;
	    CallableStatement statement = null;
	    int current_id = -1;
		try
	    {
            conn = getConnection();
            statement = conn.prepareCall(DBDAOFactory.insertRuntimeStatusDetailSQL());
            // The origination time must be set; its Date is converted to a SQL timestamp.
            statement.setTimestamp(1, new java.sql.Timestamp(rsd.getOriginationTime().getTime()));
            statement.setString(2, rsd.getParentIMEventID());
            statement.setString(3, rsd.getParentID());
            statement.setString(4, rsd.getSourceIdentifier());
            statement.setString(5, rsd.getServerName());
            statement.setString(6, rsd.getProvDomainName());
            statement.setString(7, rsd.getDisplayName());
            statement.setString(8, rsd.getRawDescriptionText());           
	        statement.setString(9, rsd.getDescriptionType()); 
	        //Limit sql params to 1024
	        if (rsd.getDescriptionParam()!= null && rsd.getDescriptionParam().length() > 1024) {
	    	    // For example a 1500-character parameter string is stored as its first 1024
	    	    // characters; null is bound as null.
	    	    statement.setString(10, rsd.getDescriptionParam().substring(0,1024));
	        } else {
	    	    statement.setString(10, rsd.getDescriptionParam());
	        }
	        statement.setString(11, rsd.getAdmindn());
	        statement.setString(12, rsd.getAdminName());
	        statement.setInt(13, rsd.getImportance());
	        // Parameter 14 is an output returning the id of the new row, which callers pass to
	        // saveRuntimeStatusDetailAttr and getRuntimeStatusDetailAttr.
	        statement.registerOutParameter(14, java.sql.Types.INTEGER);
	        debugSQL(conn, DBDAOFactory.insertRuntimeStatusDetailSQL());
	        statement.executeUpdate();
	        current_id = statement.getInt(14);
            debug("saveRuntimeStatusDetail: current RuntimeStatusDetail id is : " + current_id);
        } 
		catch (Exception e) 
		{
	        error("saveRuntimeStatusDetail: exception in saving the runtimestatusdetail: " + e.getMessage(), e);
            throw e;
        } 
		finally 
		{
            if (statement!=null)
            {
                DBDAOFactory.closeCallableStatement(statement);
                statement=null;
            }
            if (conn != null && !isWithinTransaction())
			{
				DBDAOFactory.closeConnection(conn);
				conn = null;
			}
		}
	    debug("saveRuntimeStatusDetail: done");
	    return current_id;
    }

    /**
     * Writes a status detail's attributes under the record id returned by saveRuntimeStatusDetail.
     */
    public void saveRuntimeStatusDetailAttr(RuntimeStatusDetail rsd, int rsdRecordId) throws Exception
    {
        info("saveRuntimeStatusDetailAttr: recordID=" + rsdRecordId);
	    Connection conn = null;
	    CallableStatement statement = null;
	    try 
	    {
            conn = getConnection();
            statement = conn.prepareCall(DBDAOFactory.insertRuntimeStatusDetailAttrSQL());
            Map attrs = rsd.getAttributes();
            StatusAttribute rsdAttr = null;
            debug("saveRuntimeStatusDetailAttr: " + attrs.size() + " attributes to write for ID: " + rsdRecordId);
            Object newval = null;
			Object oldval = null;
            if (attrs != null) 
            {
                for(Iterator it = attrs.values().iterator(); it.hasNext(); ) 
                {
                    rsdAttr = (StatusAttribute) it.next();
                    // Parameters 1 to 4, 7 and 8 are the same for an attribute's OLD and NEW rows;
                    // only 5 (the value) and 6 (OLD or NEW) change between the two executions.
                    statement.setInt(1, rsdRecordId);
                    statement.setInt(2, ObjectType.CUSTOM.marshall());
                    statement.setString(3,"RuntimeStatusDetail");
                    statement.setString(4, rsdAttr.getAttrname());
                    statement.setString(7, rsdAttr.getType());
                    statement.setString(8, rsdAttr.getAdditionalInfo());
                    // An attribute yields up to two rows: with old "a" and new "b" one OLD and one
                    // NEW row, with only a new value just the NEW row, with neither no row. Values
                    // are cast to String.
                    oldval = rsdAttr.getOldValue();
                    if(null != oldval) 
                    {
						statement.setString(5, (String)oldval);
						statement.setString(6, "OLD");
                        debugSQL(conn, DBDAOFactory.insertRuntimeStatusDetailAttrSQL());
                        statement.executeUpdate();
                    }
                    newval = rsdAttr.getNewValue();
                    if(null != newval) 
                    {
						statement.setString(5, (String)newval);
						statement.setString(6, "NEW");
                        debugSQL(conn, DBDAOFactory.insertRuntimeStatusDetailAttrSQL());
                        statement.executeUpdate();
                    }
                }
            }
        } 
	    catch (Exception e) 
	    {
			error("saveRuntimeStatusDetailAttr: exception in saving the attributes " + e.toString(), e);
            throw e;
        } 
		finally 
		{
            if (statement!=null)
            {
                DBDAOFactory.closeCallableStatement(statement);
                statement=null;
            }
            if (conn != null && !isWithinTransaction())
			{
				DBDAOFactory.closeConnection(conn);
				conn = null;
			}
        }
        debug("saveRuntimeStatusDetailAttr: done");
    }

    public Collection getRuntimeStatusDetailAttr(int rsdRecordId) throws Exception
    {
        info("getRuntimeStatusDetailAttr: recordID=" + rsdRecordId);
		Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
	    Vector retVal = new Vector();
	    StatusAttribute rsdAttr = null;
	    try
	    {
            conn = getConnection();
	        ps = conn.prepareStatement(DBDAOFactory.getRuntimeStatusDetailAttrSQL(runtime));
            ps.setInt(1, rsdRecordId);
            debugSQL(conn,DBDAOFactory.getRuntimeStatusDetailAttrSQL(runtime));
            rs=ps.executeQuery();
            if( null != rs)
            {
	            while(rs.next())
                {
	                // Each row fills either the old or the new slot according to its status, so an
	                // attribute saved with both values comes back as two StatusAttribute entries.
	                String status = rs.getString("status");
                    String value = rs.getString("attrvalue");
	                rsdAttr = new StatusAttribute(rs.getString("attrname"),
                        (status.equals("OLD")? value: null),
                        (status.equals("NEW")? value: null),
                            rs.getString("attrType"), rs.getString("additionalInfo"));
	                retVal.add(rsdAttr);
		        }
            }
        }
	    catch (Exception ex)
	    {
			error("getRuntimeStatusDetailAttr: exception in retrieving the rsd attributes " + ex.getMessage(), ex);
            throw ex;
        } 
		finally 
		{
            DBDAOFactory.closeResultSet(rs);
            rs=null;
            if (ps!=null)
            {
                DBDAOFactory.closePreparedStatement(ps);
                ps=null;
            }
            if (conn != null && !isWithinTransaction())
			{
				DBDAOFactory.closeConnection(conn);
				conn = null;
			}
        }
        return retVal;
    }

    /**
     * Return all StatusDetails for an event and a source
     * @param eventID
     * @param sourceIdentifier
     * @return collection of status details
     * @exception Exception
     */
    @Deprecated
    public Collection getRuntimeStatusDetails(String eventID, String sourceIdentifier) throws Exception
    {
        // Returns each status detail as a Hashtable of display strings, with the time formatted to
        // milliseconds.
        info("getRuntimeStatusDetails: eventID=" + eventID + " sourceIdentifier=" + sourceIdentifier);
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        Vector retVal = new Vector();
	    try
	    {
            conn = getConnection();
            StringBuilder queryBuilder = new StringBuilder();
            // Runtime reads the main and the completed status detail tables joined by UNION ALL;
            // archive reads one table.
            if (runtime) {
                queryBuilder.append(DBDAOFactory.getRuntimeStatusDetailsSQL(DBDAOFactory.RUNTIME_STATUS_DETAIL12_TABLE_NAME));
                queryBuilder.append(DBDAOFactory.SQL_UNION_ALL);
                queryBuilder.append(DBDAOFactory.getRuntimeStatusDetailsSQL("cmpl_rsDetail12"));
            } else {
                queryBuilder.append(DBDAOFactory.getRuntimeStatusDetailsSQL(DBDAOFactory.ARCHIVE_TABLE + DBDAOFactory.RUNTIME_STATUS_DETAIL12_TABLE_NAME));
            }
            ps = conn.prepareStatement(queryBuilder.toString());
            ps.setString(1, eventID);
            ps.setString(2,sourceIdentifier);
            // The second half of the union needs the same event id and source pair; the archive
            // query has only two placeholders.
            if (runtime) {
                ps.setString(3, eventID);
                ps.setString(4,sourceIdentifier);
            }            
            rs=ps.executeQuery();
            if( null != rs)
            {
               while(rs.next())
               {
                   Hashtable attribs = new Hashtable();
                   // ID
                   attribs.put("id",Integer.toString(rs.getInt("id")));

                   // ORIGINATION TIME
                   Timestamp ts = rs.getTimestamp("originationTime");
                   // Nanoseconds become milliseconds, e.g. 500000000 ns gives 500.
                   int millis = ts.getNanos()/1000000;
                   // Replaces Timestamp's variable fraction with exactly three digits: a time part
                   // printed as 10:15:30.5 becomes 10:15:30.500, and 10:15:30.0 becomes
                   // 10:15:30.000.
                   String origtime= ts.toString().replaceFirst("(\\.)\\d*$", "$1") + String.format("%03d", millis);
                   attribs.put("originationTime", origtime);

                   // PARENT ID
                   attribs.put("parentID", rs.getString("parentID")  == null ? "" : rs.getString("parentID"));

                   // SOURCE IDENTIFIER
                   attribs.put("sourceIdentifier", rs.getString("sourceIdentifier"));

                   // SERVER NAME
                   attribs.put("serverName", rs.getString("serverName"));

                   // PROV DOMAIN NAME
                   attribs.put("provDomainName", rs.getString("provDomainName") == null ? "" : rs.getString("provDomainName"));

                   // DISPLAY NAME
                   attribs.put("displayName", rs.getString("displayName"));

                   // DESCRIPTION
                   String description = RuntimeStatusDetailImpl.convertDescriptionInLocalizedFormat(rs.getString("description"), rs.getString("descriptionType"), rs.getString("descriptionParam"));
                   // A null description is stored as an empty string so every map has a non-null
                   // description.
                   if (description == null)
                     description = "";
                   attribs.put("description", description);

                   // ADMIN DN
                   attribs.put("admindn", rs.getString("admindn"));

                   // ADMIN NAME
                   attribs.put("adminName", rs.getString("adminName"));

                   // IMPORTANCE
                   attribs.put("importance", new Integer(rs.getInt("importance")));
                   retVal.add(attribs);
	 }
       }
	    } 
		catch (Exception ex) 
		{
			error("getRuntimeStatusDetails: exception in retrieving the rsd: " + ex.getMessage(), ex);
            throw ex;
        } 
		finally 
		{
            DBDAOFactory.closeResultSet(rs);
            rs=null;
            if (ps!=null) 
            {
                DBDAOFactory.closePreparedStatement(ps);
                ps=null;
            }
            if (conn != null && !isWithinTransaction()) 
			{
				DBDAOFactory.closeConnection(conn);
				conn = null;
			}
		}
        debug("getRuntimeStatusDetails: done");
        return retVal;
    }
    
    /**
     * Builds RuntimeStatusDetail objects from the same rows as getRuntimeStatusDetails, each with
     * its attributes attached.
     */
    public Collection<RuntimeStatusDetail> getRuntimeStatusDetailObjects(String eventID, String sourceIdentifier) throws Exception
    {
        info("getRuntimeStatusDetails: eventID=" + eventID + " sourceIdentifier=" + sourceIdentifier);
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        Vector<RuntimeStatusDetail> retVal = new Vector<RuntimeStatusDetail>();
	    try
	    {
            conn = getConnection();
            StringBuilder queryBuilder = new StringBuilder();
            if (runtime) {
                // EMPTY_STRING plus the table name gives the main table; the second half reads the
                // completed table.
                queryBuilder.append(DBDAOFactory.getRuntimeStatusDetailsSQL(DBDAOFactory.EMPTY_STRING 
                        +DBDAOFactory.RUNTIME_STATUS_DETAIL12_TABLE_NAME));
                queryBuilder.append(DBDAOFactory.SQL_UNION_ALL);
                queryBuilder.append(DBDAOFactory.getRuntimeStatusDetailsSQL("cmpl_rsDetail12"));
            } else {
                queryBuilder.append(
                        DBDAOFactory.getRuntimeStatusDetailsSQL(DBDAOFactory.ARCHIVE_TABLE + DBDAOFactory.RUNTIME_STATUS_DETAIL12_TABLE_NAME));
            }
            ps = conn.prepareStatement(queryBuilder.toString()); 
            ps.setString(1, eventID);
            ps.setString(2,sourceIdentifier);
            if (runtime) {
              ps.setString(3, eventID);
              ps.setString(4,sourceIdentifier);
            }            
            rs=ps.executeQuery();
            if( null != rs)
            {
               while(rs.next())
               {
                   RuntimeStatusDetailImpl statusDetail = new RuntimeStatusDetailImpl();
                   // ORIGINATION TIME
                   statusDetail.setOriginationTime(rs.getTimestamp("originationTime"));
                   
                   // PARENT ID
                   statusDetail.setParentID(rs.getString("parentID")  == null ? "" : rs.getString("parentID"));
                   
                   // SOURCE IDENTIFIER
                   statusDetail.setSourceIdentifier(rs.getString("sourceIdentifier"));
                   
                   // SERVER NAME
                   statusDetail.setServerName(rs.getString("serverName"));

                   // PROV DOMAIN NAME
                   statusDetail.setProvDomainName(rs.getString("provDomainName") == null ? "" : rs.getString("provDomainName"));

                   // DISPLAY NAME
                   statusDetail.setDisplayName(rs.getString("displayName"));

                   // DESCRIPTION
                   String description = RuntimeStatusDetailImpl.convertDescriptionInLocalizedFormat(rs.getString("description"), rs.getString("descriptionType"), rs.getString("descriptionParam"));
                   statusDetail.setDescription(description);
                   

                   // ADMIN DN
                   statusDetail.setAdmindn(rs.getString("admindn"));

                   // ADMIN NAME
                   statusDetail.setAdminName(rs.getString("adminName"));

                   // IMPORTANCE
                   statusDetail.setImportance(rs.getInt("importance"));
                   //set the attributes
                   int id = rs.getInt("id");
                   // Attributes are read per row; outside a transaction each call opens and closes
                   // its own connection while this one stays open.
                   Collection rsdAttrs = getRuntimeStatusDetailAttr(id);
                   for(final Object statusAttr : rsdAttrs) {
                       final StatusAttribute currentAttribute = (StatusAttribute) statusAttr; 
                       statusDetail.addAttribute(currentAttribute);
                   }
                   
                   retVal.add(statusDetail);
               }
            }
        } 
        catch (Exception ex) 
        {
            error("getRuntimeStatusDetails: exception in retrieving the rsd: " + ex.getMessage(), ex);
            throw ex;
        } 
        finally 
        {
            // Closing the statement also closes its result set under JDBC.
            if (ps != null) 
            {
                DBDAOFactory.closePreparedStatement(ps);
                ps = null;
            }
            if (conn != null && !isWithinTransaction()) 
            {
                DBDAOFactory.closeConnection(conn);
                conn = null;
            }
        }
        debug("getRuntimeStatusDetails: done");
        return retVal;
    }
 
    /**
     * Return all StatusDetails for an event, from all sources
     * @param eventID 
     * @return collection of status details
     * @exception Exception
     */
    public Collection getRuntimeStatusDetails(String eventID) throws Exception
  {
      // Passes "%" as the source identifier to cover all sources.
      return getRuntimeStatusDetails(eventID, "%");
  }
  
  public String getDescFromEventsRuntimeStatus(String eventId) throws Exception {
      info("getDescFromEventsRuntimeStatus: eventId=" + eventId);
      
      Connection conn = null;
      
      try {
	  conn = getConnection();
	  // The query and the choice of tables are left to DBDAOFactory, which receives the runtime
	  // flag.
	  String description = DBDAOFactory.getDescFromEventsRuntimeStatus(conn, eventId, runtime);
	  debug("getDescFromEventsRuntimeStatus: done eventId=" + eventId);
	  return description;
      } catch (Exception e) {
	  error("getDescFromEventsRuntimeStatus - Exception fetching the runtimedetail fro event: " + e.toString(), e);
	  throw e;
      } finally {
	  if (conn != null && !isWithinTransaction()) {
	      DBDAOFactory.closeConnection(conn);
	      conn = null;
	  }
      }
  }
    
    private int getEventPriority(Connection conn, String eventId) throws Exception
    {
        info("getEventPriority: id=" + eventId);
    	PreparedStatement statement = null;
        ResultSet rs = null;
        int priority = 0;
        try
        {
        	    // First lookup: the id as a task session id.
        	    statement = conn.prepareStatement(DBDAOFactory.getTasksessionPrioritySQL());
        	    statement.setString(1, eventId);
        	    debugSQL(conn, DBDAOFactory.getTasksessionPrioritySQL());
        	    rs=statement.executeQuery();
        	    if (rs.next())
        	    { 
        	    	    // A failing read of the column is ignored, leaving priority 0, which the
        	    	    // range check below turns into 4.
        	    	    try { priority = rs.getInt("priority");} //could throw n/a
        	    	    catch (Exception e) {}
        	    }
        	    else
        	    {
        	        rs.close();
        	        statement.close();
        	        // Second lookup: the task session of a regular event in the main or archive
        	        // table.
        	        statement = conn.prepareStatement(DBDAOFactory.getRegularEventTasksessionPrioritySQL(runtime));
                    statement.setString(1, eventId);
                    debugSQL(conn, DBDAOFactory.getRegularEventTasksessionPrioritySQL(runtime));
                    rs=statement.executeQuery();
                    if (rs.next()) {
                        try
                        { 
                            priority = rs.getInt("priority");
                        } //could throw n/a
                        catch (Exception e)
                        {
                        }
                    } 
                    else if (runtime) {
                        // Third lookup, runtime only: the task session of an event in the
                        // completed table.
                        rs.close();
                        statement.close();
                        statement = conn.prepareStatement(DBDAOFactory.getRegularCmplEventTasksessionPrioritySQL());
                        statement.setString(1, eventId);
                        debugSQL(conn, DBDAOFactory.getRegularCmplEventTasksessionPrioritySQL());
                        rs=statement.executeQuery();
                        if (rs.next()) {
                            try
                            {
                                priority = rs.getInt("priority");
                            } //could throw n/a
                            catch (Exception e)
                            {
                            }
                        }

                    }
        	    }
	    }
	    catch (Exception e)
	    {
            error("getTaskSession: exception getting task session: " + e.getMessage(), e);
	        throw e;
        }
        finally
        {
            DBDAOFactory.closeResultSet(rs);
            DBDAOFactory.closePreparedStatement(statement);
        }
        // Anything outside 1..9 becomes 4: 0 (also what getInt gives for NULL, and the value when
        // no row was found) gives 4, 12 gives 4, 7 stays 7.
        if (priority == 0 || priority < 0 || priority > 9) 
        	    priority = 4;
	    return priority;
    }

    public int getEventPriority(String eventId) throws Exception
    { 
		info("getEventPriority: id=" + eventId);
		Connection conn = null;
		try
		{
			conn = getConnection();
		    // The shared lookup never closes the connection; this wrapper closes it outside a
		    // transaction.
		    return getEventPriority(conn, eventId);
		}
		catch (Exception e)
		{
		    error("getTaskSession: exception getting task session: " + e.getMessage(), e);
		    throw e;
		}
		finally
		{
            if (!isWithinTransaction() && conn != null)
			{
                DBDAOFactory.closeConnection(conn);
                conn = null;
            }
        }
    }

    /**
     * Get one aux data element below the given parent, matching name and type
     *
     * @return AuxDataElement
     */
    public AuxDataElement getAuxDataChild(String envoid, int parentId, String name, String type) {
      info("getAuxDataChild: envid=" + envoid + " parentid=" + parentId + "name=" + name + "type=" + type);
      String sql = DBDAOFactory.getAuxDataChildrenFilterSQL();
      // Placeholders in order: environment, parent id, name pattern, type pattern; a null name or
      // type matches everything.
      Object[] arguments = { envoid, new java.lang.Integer(parentId),  transformFilter(name), transformFilter(type) };
      // true makes queryAuxData return the first matching row, or null when there is none or the
      // query fails.
      return (AuxDataElement) queryAuxData(envoid, sql, arguments, true);
    }
    
    /**
     * Get filtered collection of aux data elements below the given parent, matching name and type
     *
     * @return Collection
     */
    public Collection getAuxDataChildrenFilter(String envoid, int parentId, String name, String type) {
      info("getAuxDataChildrenFilter: envid=" + envoid + " parentid=" + parentId + "name=" + name + "type=" + type);
      String sql = DBDAOFactory.getAuxDataChildrenFilterSQL();
      Object[] arguments = { envoid, new java.lang.Integer(parentId),  transformFilter(name), transformFilter(type) };
      // Same query returning every match; errors give an empty collection.
      return (Collection) queryAuxData(envoid, sql, arguments, false);
    }
    
    /**
     * get collection of aux data elements below the given parent
     *
     * @return Collection
     */
    public Collection getAuxDataChildren(String envoid, int parentId) {
      info("getAuxDataChildren: envid=" + envoid + " parentid=" + parentId);
      String sql = DBDAOFactory.getAuxDataChildrenSQL();
      Object[] arguments =  { envoid, new java.lang.Integer(parentId) };
      return (Collection) queryAuxData(envoid, sql, arguments, false);
    }

    /**
     * get list of aux data providers
     * @return Collection
     */
    public Collection getAuxProviders(String envoid) {
      info("getAuxProviders: envid=" + envoid);
      String sql = DBDAOFactory.getAllAuxDataProvidersSQL();
      // Only internal providers (type 0) with a root element come back; providers without one are
      // logged and left out.
      return (Collection) queryProviders(envoid, sql, new Object[] {envoid}, false);
    }
    
    /** Returns the aux data provider of which a specified element is a member.
     * @return AuxDataProvider
     */
    public AuxDataProvider getAuxProviderFromElement(String envoid, int elementId) {
      info("getAuxDataProviderFromElement: envid=" + envoid  + " elementid=" + elementId);
      String sql = DBDAOFactory.getAuxDataProviderFromElementSQL();
      // Element id comes before the environment here, the reverse of the element queries, to match
      // this SQL's placeholders.
      Object[] arguments = {  new java.lang.Integer(elementId), envoid };
      return (AuxDataProvider) queryProviders(envoid, sql, arguments, true);
    }

    /**
     * Returns the parent element of the given child, or null when there is none or the query
     * fails.
     */
    public AuxDataElement getAuxDataParent(String envoid, int childId)
    {
        info("getAuxDataParent: envid=" + envoid + " childid=" +
                childId);

        String sql = DBDAOFactory.getAuxDataParentSQL();
        Object[] arguments = {envoid, new Integer(childId)};
        return (AuxDataElement)queryAuxData(envoid, sql, arguments, true);
    }


    /**
     * Saves an auxiliary data element to the configuration repository.
     * @param envoid The environment object id.
     * @param name Name of the aux data element.
     * @param type Aux data type.
     * @param displayName Display name of the aux data element.
     * @param parentId Parent element's id.
     * @param providerId Provider id.
     * @param precedence Precedence of the element.
     * @return The auxiliary data object.
     */
    public AuxDataElement createAuxDataElement(String envoid, String name,
            String type, String displayName, int parentId, int providerId,
			int precedence)
    {
        info("createAuxDataElement: envid=" + envoid + " name=" + name +
                " type=" + type + " displayName=" + displayName + " parentid=" +
                parentId + " providerid=" + providerId);
        Connection conn = null;
        CallableStatement cstmt = null;

        try
        {
            conn = getConnection();

            // Outside a transaction auto-commit is switched on so the insert commits by itself.
            if(!isWithinTransaction())
            {
                conn.setAutoCommit(true);
            }

            cstmt = conn.prepareCall(DBDAOFactory.insertAuxDataSQL());

            cstmt.setString(1, envoid);

            // Missing parent or provider ids (zero or negative) are written as 0 on Derby and as
            // SQL NULL elsewhere.
            if(parentId > 0)
            {
                cstmt.setInt(2, parentId);
            }
            else if(isDerby())
            {
                cstmt.setInt(2, 0);
            }
            else
            {
                cstmt.setNull(2, java.sql.Types.INTEGER);
            }

            cstmt.setInt(3, precedence);

            if(providerId > 0)
            {
                cstmt.setInt(4, providerId);
            }
            else if(isDerby())
            {
                cstmt.setInt(4, 0);
            }
            else
            {
                cstmt.setNull(4, java.sql.Types.INTEGER);
            }

            cstmt.setString(5, name);
            cstmt.setString(6, type);
            cstmt.setString(7, displayName);
            // Parameter 8 returns the id the database assigned to the new element.
            cstmt.registerOutParameter(8, java.sql.Types.INTEGER);

            debugSQL(conn, DBDAOFactory.insertAuxDataSQL());

            cstmt.executeUpdate();

            int elementId = cstmt.getInt(8);

            return new
                    InternalAuxDataElement(envoid, name, type, displayName,
                    elementId, providerId);
        }
        catch(Exception e)
        {
            error("createAuxDataElement: exception in saving the aux data: " +
                    e.getMessage(), e);
            // Failures are logged and null returned; callers must check for null.
            return null;
        }
        finally
        {
            if(cstmt != null)
            {
                DBDAOFactory.closeCallableStatement(cstmt);
                cstmt = null;
            }

            if(!isWithinTransaction())
            {
                if(conn != null)
                {
                    DBDAOFactory.closeConnection(conn);
                    conn = null;
                }
            }
        }
    }

    /**
     * Creates a new internal aux data provider.
     * @param envoid The environment object id.
     * @param displayName Provider's display name.
     * @param description A description for the provider.
     * @param fileName File name for prepopulated providers.
     * @param rootElement The root element for the provider.
     * @return The instantiated aux data provider.
     */
    public AuxDataProvider createInternalAuxDataProvider(String envoid,
			String displayName, int precedence, String description, String fileName,
            InternalAuxDataElement rootElement)
    {
        info("createInternalAuxDataProvider: envid=" + envoid +
                " displayName=" + displayName + " filename=" + fileName);
        Connection conn = null;
        CallableStatement cstmt = null;

        try
        {
            conn = getConnection();

            if(!isWithinTransaction())
            {
                conn.setAutoCommit(true);
            }

            // Insert the provider data
            cstmt = conn.prepareCall(DBDAOFactory.insertAuxDataProviderSQL());
            cstmt.setString(1, envoid);
	        // Provider type 0 is the only type queryProviders turns into a provider object.
	        cstmt.setInt(2, 0);
            cstmt.setString(3, displayName);
            cstmt.setInt(4, precedence);
            cstmt.setString(5, description);
            // The root element id is a String that must parse as an int; otherwise the
            // NumberFormatException is caught below and null returned.
            cstmt.setInt(6, Integer.parseInt(rootElement.getId()));
            cstmt.setString(7, fileName);
            cstmt.setString(8, null);
            cstmt.registerOutParameter(9, java.sql.Types.INTEGER);

            debugSQL(conn, DBDAOFactory.insertAuxDataProviderSQL());

            cstmt.executeUpdate();

            // The new provider id from output parameter 9 becomes the String id of the returned
            // provider.
            int providerId = cstmt.getInt(9);
            return new InternalAuxDataProvider(envoid,
                    Integer.toString(providerId), precedence, description,
					displayName, fileName, rootElement);
        }
        catch(Exception e)
        {
            error("createInternalAuxDataProvider: exception in saving the aux " +
                    "data provider: " + e.getMessage(), e);
            return null;
        }
        finally
        {
            if(cstmt != null)
            {
                DBDAOFactory.closeCallableStatement(cstmt);
                cstmt = null;
            }

            if(!isWithinTransaction())
            {
                if(conn != null)
                {
                    DBDAOFactory.closeConnection(conn);
                    conn = null;
                }
            }
        }
    }


   /**
    * Updates the provider id of an aux data element.  The element will now
    * be owned by a provider.
    * @param elementId The id of the element to update.
    * @param providerId The provider id.
    * @param envoid The environment object id.
    */
    public void updateAuxDataElementProviderId(int elementId, int providerId,
            String envoid)
    {
        info("updateAuxDataElementProviderId: envid=" + envoid +
                " elementid=" + elementId + " providerid=" + providerId);
        PreparedStatement stat = null;
        Connection conn = null;

        try
        {
            conn = getConnection();

            stat = conn.prepareStatement(DBDAOFactory.
                    updateAuxDataElementProviderIdSQL());

            // providerId, elementId and environment bind in that order.
            stat.setInt(1, providerId);
            stat.setInt(2, elementId);
            stat.setString(3, envoid);

            debugSQL(conn, DBDAOFactory.updateAuxDataElementProviderIdSQL());

            stat.executeUpdate();
        }
        catch(Exception e)
        {
            // Failures are only logged; callers are not told the update did not happen.
            error("UpdateAuxDataElementProviderId: error updating the provider id " +
                    "of an aux data element", e);
        }
        finally
        {
            DBDAOFactory.closePreparedStatement(stat);
            if(!isWithinTransaction())
            {
                if(conn != null)
                {
                    DBDAOFactory.closeConnection(conn);
                    conn = null;
                }
            }
        }
    }

    public void deleteAuxProvider(String envoid, int providerId)
    {
        info("deleteAuxDataProvider: envid=" + envoid + " providerid=" +
                providerId);

        PreparedStatement stat = null;
        ResultSet rs = null;
        Connection conn = null;

        try
        {
            conn = getConnection();

            // Unlink any aux data elements that this provider owns first.
            stat = conn.prepareStatement(DBDAOFactory.unlinkAuxProviderSQL());

            // Four steps on one connection, dependents first: unlink elements, unlink element
            // data, delete element data, delete the provider. An error stops the sequence and is
            // only logged; earlier steps are not undone here.
            stat.setInt(1, providerId);
            stat.setString(2, envoid);

            debugSQL(conn, DBDAOFactory.unlinkAuxProviderSQL());
            stat.execute();
            stat.close();

            // Unlink any aux data element data that is owned by this provider.
            stat = conn.prepareStatement(DBDAOFactory.unlinkAuxProviderDataSQL());

            stat.setInt(1, providerId);
            stat.setString(2, envoid);

            debugSQL(conn, DBDAOFactory.unlinkAuxProviderDataSQL());
            stat.execute();
            stat.close();

            // Delete the auxdata element data for the provider
            stat = conn.prepareStatement(DBDAOFactory.deleteAuxProviderDataSQL());

            stat.setInt(1, providerId);
            stat.setString(2, envoid);

            debugSQL(conn, DBDAOFactory.deleteAuxProviderDataSQL());
            stat.execute();
            stat.close();

            // Finally, delete the provider itself
            stat = conn.prepareStatement(DBDAOFactory.deleteAuxProviderSQL());
            stat.setInt(1, providerId);
            stat.setString(2, envoid);

            debugSQL(conn, DBDAOFactory.deleteAuxProviderSQL());
            stat.execute();
            stat.close();
        }
        catch(Exception e)
        {
            error("deleteAuxDataProvider: error deleting persistence provider",
                    e);
        }
        finally
        {
            DBDAOFactory.closeResultSet(rs);
            DBDAOFactory.closePreparedStatement(stat);
            if(!isWithinTransaction())
            {
                if(conn != null)
                {
                    DBDAOFactory.closeConnection(conn);
                    conn = null;
                }
            }
        }
    }



    public AuxDataElement getAuxDataChildById(String envoid, int parentId,
            int childId)
    {
        info("getAuxDataChildById: envid=" + envoid +
                " parentid=" + parentId + " childid=" + childId);
        String sql = DBDAOFactory.getAuxDataChildByIdSQL();
        Object[] arguments = {envoid, new Integer(parentId), new Integer(childId)};
        return (AuxDataElement)queryAuxData(envoid, sql, arguments, true);
    }

    public AuxDataElement getAuxDataElementById(String envoid, int id)
    {
        info("getAuxDataElementById: envid=" + envoid + " id=" + id);

        String sql = DBDAOFactory.getAuxDataElementByIdSQL();
        Object[] arguments = {envoid, new Integer(id)};
        return (AuxDataElement)queryAuxData(envoid, sql, arguments, true);
    }

    /**
     * Returns the nested task sessions of a parent with the given nesting type as TaskSession
     * objects.
     */
    public List getNestedTaskSessions(String tasksessionid, int nestingType) throws
            Exception
    {
        info("getNestedTaskSessions: id=" + tasksessionid + " nestingtype=" +
                nestingType);
        List nestedTasks = new Vector();
        Connection conn = null;
        TaskSession ts = null;
        ResultSet rs = null;
        PreparedStatement pstmt = null;

        try
        {
            conn = getConnection();
            // true asks for the two-part form; at runtime both parts need the parent id and
            // nesting type.
            String nestedTasksQuery = DBDAOFactory.getNestedTaskSessionsSQL(runtime, true);

			pstmt = conn.prepareStatement(nestedTasksQuery);
            pstmt.setString(1, tasksessionid);
			pstmt.setInt(2, nestingType);
			if(runtime){
				pstmt.setString(3, tasksessionid);
				pstmt.setInt(4, nestingType);
			}
            debugSQL(conn, nestedTasksQuery);
            rs = pstmt.executeQuery();
            while(rs.next())
            {
                // Rows become full TaskSession objects whose stored objects are read from the main
                // table only.
                ts = getTaskSessionFromResultSet(conn, rs, false);
                if(ts != null)
                {
                    nestedTasks.add(ts);
                }
            }
        }
        catch(Exception e)
        {
            error("getNestedTaskSessions: exception getting nested task session: " +
                    e.getMessage(), e);
            throw e;
        }
        finally
        {
            DBDAOFactory.closeResultSet(rs);
            DBDAOFactory.closePreparedStatement(pstmt);

            if(!isWithinTransaction())
            {
                DBDAOFactory.closeConnection(conn);
                conn = null;
            }
        }
        return nestedTasks;
    }

	public TaskSearchResultRow getTaskSearchResultRow(String envId,
			String taskSessionId) throws Exception
	{
		info("getEventDetailsResultForTask: id=" + taskSessionId);
		PreparedStatement ps = null;
		ResultSet rs = null;
		TaskSearchResultRow taskSearchResultRow = null;
		Connection conn= null;
		try
		{
			conn = getConnection();
			ps = conn.prepareStatement(DBDAOFactory.
									getTaskSessionSQL(runtime));
			ps.setString(1, taskSessionId);
			Hashtable dnMapping = new Hashtable();
			debugSQL(conn, DBDAOFactory.getTaskSessionSQL(runtime));
			rs = ps.executeQuery();
			// A task session in the main or archive table is returned from here; otherwise the
			// union lookup decides, giving null when the id is unknown.
			if (rs.next())
			{
				taskSearchResultRow = new TaskSearchResultRow(envId, rs, dnMapping);
				return taskSearchResultRow;
			}
			else
			{
				return queryTaskSearchResultRow(envId, taskSessionId);
			}
		}
		catch (Exception e)
		{
			error("getTaskSearchResultRow: Exception getting events for task: " +
					e.toString(), e);
			throw e;
		}
		finally
		{
			DBDAOFactory.closeResultSet(rs);
			rs = null;
			DBDAOFactory.closePreparedStatement(ps);
			ps = null;
			if(!isWithinTransaction())
			{
				DBDAOFactory.closeConnection(conn);
				conn = null;
			}
		}
	}

    public List getNestedTaskSessionIDs(String tasksessionid, int nestingType)
            throws Exception
    {
        info("getNestedTaskSessionIDs: id=" + tasksessionid + " nestingtype=" +
                nestingType);
        List nestedTaskIDs = new Vector();
        Connection conn = null;
        ResultSet rs = null;
        PreparedStatement pstmt = null;

        try
        {
            conn = getConnection();

            pstmt = conn.prepareStatement(DBDAOFactory.
                    getNestedTaskSessionIDsSQL(runtime));
            // Reads only the main or archive table and returns the ids in query order.
            pstmt.setString(1, tasksessionid);
            pstmt.setInt(2, nestingType);

            debugSQL(conn, DBDAOFactory.getNestedTaskSessionIDsSQL(runtime));

            rs = pstmt.executeQuery();
            while(rs.next())
            {
                nestedTaskIDs.add(rs.getString(1));
            }
        }
        catch(Exception e)
        {
            error("getNestedTaskSessionIDs: exception getting nested task " +
                    "session IDs: " + e.getMessage(), e);
            throw e;
        }
        finally
        {
            DBDAOFactory.closeResultSet(rs);
            DBDAOFactory.closePreparedStatement(pstmt);

            if(!isWithinTransaction())
            {
                if(conn != null)
                {
                    DBDAOFactory.closeConnection(conn);
                    conn = null;
                }
            }
        }
        return nestedTaskIDs;
    }

    public List searchNestedTaskSessions(String tasksessionid, int nestingType)
            throws Exception
    {
        info("searchNestedTaskSessions: id=" + tasksessionid + " nestingtype=" +
                nestingType);
        List nestedTasks = new Vector();
        Connection conn = null;
        ResultSet rs = null;
        PreparedStatement pstmt = null;

        try
        {
            conn = getConnection();
            String nestedTaskQuery = DBDAOFactory.getNestedTaskSessionsSQL(runtime, true);

            pstmt = conn.prepareStatement(nestedTaskQuery);
            pstmt.setString(1, tasksessionid);
            pstmt.setInt(2, nestingType);
			if(runtime){
				pstmt.setString(3, tasksessionid);
				pstmt.setInt(4, nestingType);
			}

            debugSQL(conn, nestedTaskQuery);

            rs = pstmt.executeQuery();
            TaskSearchResultRow tsr = null;
            Hashtable dnMapping = new Hashtable();

            while(rs.next())
            {
                // Each row is labelled with its own environment id, so nested sessions from other
                // environments keep theirs.
                tsr = new TaskSearchResultRow(rs.getString("environmentid"), rs,
                        dnMapping);
                nestedTasks.add(tsr);
            }
        }
        catch(Exception e)
        {
            error("searchNestedTaskSessions: exception getting nested task " +
                    "session: " + e.getMessage(), e);
            throw e;
        }
        finally
        {
            DBDAOFactory.closeResultSet(rs);
            DBDAOFactory.closePreparedStatement(pstmt);

            if(!isWithinTransaction())
            {
                if(conn != null)
                {
                    DBDAOFactory.closeConnection(conn);
                    conn = null;
                }
            }
        }
        return nestedTasks;
    }

    /**
     * Pages through nested task sessions, selecting rows by a 1-based start and a length.
     */
    public List searchNestedTaskSessions(String tasksessionid, int nestingType,
            int start, int length) throws Exception
    {
        info("searchNestedTaskSessions: id=" + tasksessionid + " nestingtype=" +
                nestingType + " start=" + start + " length=" + length);

        // start is 1-based and end inclusive: start 11 and length 10 give rows 11 to 20.
        int end = start + length - 1;
        List nestedTasks = new Vector();
        Connection conn = null;
        ResultSet rs = null;
        PreparedStatement pstmt = null;
        PreparedStatement pstmt2 = null;
        ResultSet rs2 = null;

        try
        {
            conn = getConnection();
            //if using sqlserver - pull back all task session IDs then filter
            //  based on page size and start index during retrieval of each
            //  task session
            if(isSQLServer())
            {
                // On SQL Server every nested id is read and paging is done here by counting rows
                // from 1.
                pstmt = conn.prepareStatement(DBDAOFactory
                        .getNestedTaskSessionIDsSQL(runtime));
                pstmt.setString(1, tasksessionid);
                pstmt.setInt(2, nestingType);

                debugSQL(conn, DBDAOFactory.getNestedTaskSessionIDsSQL(runtime));

                rs = pstmt.executeQuery();

                TaskSearchResultRow tsr = null;
                Hashtable dnMapping = null;

                //while there is another nested task session with an ID retrieve
                //  the row and add it to the result set, only if it is within
                //  the page requested
                int count = 0;
                while(rs.next())
                {
                    // Rows before start are skipped and the loop stops at the first row past end;
                    // with start 3 and length 2 only rows 3 and 4 are loaded.
                    count++;

                    //is this task within the page?
                    if(count < start)
                    {
                        //skip it
                        continue;
                    }

                    //have we retrieved all task requested?
                    if(count > end)
                    {
                        //leave the loop - we already have enough task
                        //  session rows
                        break;
                    }

                    // One task session query per id in the page, each with a fresh dnMapping.
                    pstmt2 = conn.prepareStatement(DBDAOFactory.getTaskSessionSQL(runtime));
                    pstmt2.setString(1, rs.getString(1));

                    debugSQL(conn, DBDAOFactory.getTaskSessionSQL(runtime));

                    rs2 = pstmt2.executeQuery();

                    dnMapping = new Hashtable();

                    while(rs2.next())
                    {

                        tsr = new TaskSearchResultRow(rs2.getString("environmentid"), rs2,
                                dnMapping);
                        nestedTasks.add(tsr);
                    }

                    rs2.close();
                    pstmt2.close();
                }

                // The finally block still closes the statements and, outside a transaction, the
                // connection.
                return nestedTasks;
            }

            pstmt = conn.prepareStatement(DBDAOFactory
                    .getPagedNestedTaskSessionsSQL(runtime));
            pstmt.setString(1, tasksessionid);
            pstmt.setInt(2, nestingType);
            // Other databases page in SQL with the same inclusive start and end.
            pstmt.setInt(3, start);
            pstmt.setInt(4, end);

            debugSQL(conn, DBDAOFactory.getPagedNestedTaskSessionsSQL(runtime));

            rs = pstmt.executeQuery();

            TaskSearchResultRow tsr = null;
            Hashtable dnMapping = new Hashtable();

            while(rs.next())
            {
                tsr = new TaskSearchResultRow(rs.getString("environmentid"), rs,
                        dnMapping);
                nestedTasks.add(tsr);
            }
        }
        catch(Exception e)
        {
            error("searchNestedTaskSessions: exception getting nested task " +
                    "session: " + e.getMessage(), e);
            throw e;
        }
        finally
        {
            DBDAOFactory.closeResultSet(rs2);
            DBDAOFactory.closePreparedStatement(pstmt2);

            DBDAOFactory.closeResultSet(rs);
            DBDAOFactory.closePreparedStatement(pstmt);

            if(!isWithinTransaction())
            {
                if(conn != null)
                {
                    DBDAOFactory.closeConnection(conn);
                    conn = null;
                }
            }
        }
        return nestedTasks;
    }


	private static DBTableMetaData getTableMetaData(Connection conn,
			String tableName)
	{
		DBTableMetaData tableMetaDataObj = null;
		// Synchronised on DBTableMetaData.class so metadata reads from all instances and threads
		// run one at a time.
		synchronized (DBTableMetaData.class)
		{
			try
			{
				tableMetaDataObj = DBTableMetaData.getTableMetaData(conn, tableName);
			}
			catch (Exception ex)
			{
				// A failed read yields the EMPTY_TABLE marker, which the constructors recognise
				// and retry.
				tableMetaDataObj = DBTableMetaData.EMPTY_TABLE;

				error("readTableMetaData: could not get metadata for the table "
						+ tableName + ": " + ex.getMessage(), ex);
			}
		}
		return tableMetaDataObj;
	}

	private void saveTaskSessionEvent(IMSEvent evt, IMSState state, String id)
			throws Exception
	{
		Connection conn = null;
		boolean autoCommmittedConn = true;

		try
		{
			conn = getConnection();

			// Same commit rule as updateEvent: its own transaction unless the thread has one with
			// auto-commit off.
			autoCommmittedConn = ! this.isWithinTransaction()
                                 ||
                                 conn.getAutoCommit();

			if(autoCommmittedConn)
			{
				conn.setAutoCommit(false);
			}

			saveTaskSessionEvent(conn, evt, state, id);

			if(autoCommmittedConn)
			{
				conn.commit();
			}
		}
		catch(Exception e)
		{
			error("saveTaskSessionEvent: exception saving task session: " +
					e.getMessage(), e);
			if((conn != null) && autoCommmittedConn)
			{
				conn.rollback();
			}
			throw e;
		}
		finally
		{
			if((conn != null) && autoCommmittedConn)
			{
				conn.setAutoCommit(true);
			}

            if(!isWithinTransaction())
            {
                if(conn != null)
                {
                    DBDAOFactory.closeConnection(conn);
                    conn = null;
                }
            }
		}
	}

	private void saveTaskSessionEvent(Connection conn, IMSEvent evt,
			IMSState state, String id) throws Exception
	{
		try
		{
			// Inserts only when the event is not flagged persisted and no row exists; either
			// condition alone leads to an update.
			if(!evt.isPersisted() && !doesTaskSessionExist(conn, id))
			{
				insertTaskSessionEvent(conn, evt, state, new Date());
			}
			else
			{
				updateTaskSessionEvent(conn, evt, state, id, new Date());
			}

			// Marks the event persisted and its task session clean only after the insert or update
			// succeeded.
			evt.setPersisted();
			evt.getTaskSession().setDirty(false);
		}
		catch(Exception e)
		{
			error("saveTaskSessionEvent: exception saving task session: " +
					e.getMessage(), e);
			throw e;
		}
	}


	protected boolean doesTaskSessionExist(Connection conn, String id)
			throws Exception
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			ps = conn.prepareStatement(DBDAOFactory.getTaskSessionExistsSQL(runtime));
			ps.setString(1, id);
			debugSQL(conn, DBDAOFactory.getTaskSessionExistsSQL(runtime));
			rs = ps.executeQuery();
			// true when at least one row matches.
			return rs.next();
		}
		catch (Exception e)
		{
			error("doesTaskSessionExist: exception getting task session: " +
					e.getMessage(), e);
			throw e;
		}
		finally
		{
			DBDAOFactory.closeResultSet(rs);
			DBDAOFactory.closePreparedStatement(ps);
		}
	}

	protected void insertTaskSessionEvent(Connection conn, IMSEvent evt,
			IMSState state, Date now) throws Exception
	{
		TaskSession ts = evt.getTaskSession();
		// Writes the session row, any missing initiators and both stored objects; the TASK lock
		// row follows.
		insertTaskSessionAndTSEvent(conn, evt, state, now, ts);

		// Insert a lock record to lock this task session.
		insertLockRecord(conn, ts.getTaskSessionId(), "TASK");
	}

	protected void insertTaskSessionAndTSEvent(Connection conn, IMSEvent evt,
			IMSState state, Date now, TaskSession ts)
			throws Exception
	{
		TaskSession initiatorTS = ts.getInitiatorTaskSession();

		if(initiatorTS != null)
		{
			// Missing initiator sessions are inserted first through insertTaskSessionEvent, which
			// recurses up the initiator chain, so ancestors are stored before this session.
			if(!doesTaskSessionExist(conn, initiatorTS.getTaskSessionId()))
			{
				insertTaskSessionEvent(conn, initiatorTS.getTaskEvent(),
									   initiatorTS.getState(), new Date());
			}
		}
		// Status goes on the session as a transient value before setTsAttributes copies event
		// values onto the session.
		ts.setTransientAttribute("status", state.toString());
		ts.setTsAttributes(evt);

		PreparedStatement pstmt = null;
		String sql = DBDAOFactory.insertTaskSessionSQL();
		try
		{
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, ts.getTaskSessionId());
			pstmt.setInt(2, state.toInt());
			pstmt.setTimestamp(3, new Timestamp(now.getTime()));
			pstmt.setTimestamp(4, new Timestamp(now.getTime()));

			// Public tasks store "PUBLIC TASK" in user_dn; others store the administrator's unique
			// name, cut to the column width.
			String userDn = "N/A";
			if (!ts.getTask().isPublic())
			{
				userDn = ts.getTSContext().getAdministrator().getUniqueName();
			}
			else
			{
				userDn = "PUBLIC TASK";
			}
			pstmt.setString(5, tasksessionMetaData.getTruncatedValue("user_dn", userDn));

			// The org name is bound without truncation.
			String orgDN = evt.getOrgName();
			pstmt.setString(6, orgDN);

			pstmt.setString(7, ts.getIMSEnvironment());

            // Names longer than 512 characters keep their first 512.
            String taskName = ts.getTask().getFriendlyName();
            if (taskName.length() > 512)
            {
                taskName = taskName.substring(0, 512);
            }
			pstmt.setString(8, taskName);
			pstmt.setString(9, tasksessionMetaData.getTruncatedValue(
                "description", evt.getDescription()));

			pstmt.setString(10, "n");

			pstmt.setString(11, ts.getAttribute("parentId"));
			pstmt.setInt(12, ts.getTask().getActionType().marshall());
			pstmt.setInt(13, ts.getPriority());
			pstmt.setString(14, ts.getInitiatorTaskSessionID());
			pstmt.setInt(15, ts.getNestingType());
			// No next_state attribute writes NULL; otherwise the state name is converted to its
			// code.
			String nextState = evt.getAttribute("next_state");
			if (nextState != null)
			{
				int iNextState = IMSState.fromString(nextState).toInt();
				pstmt.setInt(16, iNextState);
			}
			else
			{
				pstmt.setNull(16, java.sql.Types.INTEGER);
			}

			// Parameters 17 to 21 get the five workflow fields and the returned index, 22, takes
			// the task session attributes.
			int nextindex = setEventStmtParameters(true, 17, pstmt, evt);

			String tsattrs = ((TaskSessionImpl)ts).getTsAttributes();
			if(tsattrs == null)
			{
				pstmt.setNull(nextindex, java.sql.Types.VARCHAR);
			}
			else
			{
				pstmt.setString(nextindex, tsattrs);
			}

			debugSQL(conn, sql);
			pstmt.executeUpdate();


			// Object kinds: 1 = task session, 2 = task session event
			DBDAOFactory.insertObjects(
					conn,
					new DBDAOFactory.ObjectDesc(ts, ts.getTaskSessionId(), TASKSESSION_OBJECT),
					new DBDAOFactory.ObjectDesc(evt, ts.getTaskSessionId(), EVENT_OBJECT));
		}
		catch (Exception e)
		{
			error("insertTaskSessionEvent: exception getting task session: " +
					e.getMessage() + " and the tasksessionid = " +
					ts.getTaskSessionId(), e);
			throw e;
		}
		finally
		{
			DBDAOFactory.closePreparedStatement(pstmt);
			pstmt = null;
		}
	}


    private void updateTaskSessionEvent(Connection conn,
                                        IMSEvent evt,
                                        IMSState state,
                                        String id,
                                        Date now) throws Exception {
        TaskSession ts = evt.getTaskSession();

        // update the task session with the last event status
        ts.setTransientAttribute("status", state.toString());

        // make sure the initiator task session is persisted
        TaskSession initiatorTS = ts.getInitiatorTaskSession();
        // As on insert, a missing initiator chain is stored before this update.
        if (initiatorTS != null) {
            if (!doesTaskSessionExist(conn, initiatorTS.getTaskSessionId())) {
                insertTaskSessionEvent(conn, initiatorTS.getTaskEvent(), initiatorTS.getState(), new Date());
            }
        }

        // copy transient attributes to permanent attributes
        ts.setTsAttributes(evt);

        PreparedStatement stmt = null;
        String sql = DBDAOFactory.updateTaskSessionSQL();
        try {
            // Parameter layout: 1 state, 2 time, 3 description, 4 initiator id, 5 nesting type, 6
            // next state, 7 to 11 workflow fields, 12 attributes, 13 the task session id in the
            // WHERE part.
            stmt = conn.prepareStatement(sql);
            stmt.setInt(1, state.toInt());
            stmt.setTimestamp(2, new Timestamp(now.getTime()));
            stmt.setString(3, tasksessionMetaData.getTruncatedValue("description", evt.getDescription()));
            stmt.setString(4, ts.getInitiatorTaskSessionID());
            stmt.setInt(5, ts.getNestingType());
            String nextState = evt.getAttribute("next_state");
            if (nextState != null) {
                int iNextState = IMSState.fromString(nextState).toInt();
                stmt.setInt(6, iNextState);
            }
            else {
                stmt.setNull(6, Types.INTEGER);
            }
            // Update all event attributes
            int next = setEventStmtParameters(false, 7, stmt, evt);
            String tsattrs = ((TaskSessionImpl)ts).getTsAttributes();
            if (tsattrs == null) {
                stmt.setNull(next++, Types.VARCHAR);
            }
            else {
                stmt.setString(next++, tsattrs);
            }
            stmt.setString(next, id);
            debugSQL(conn, sql);
            stmt.executeUpdate();

            // A null descriptor means the event object needs no rewrite.
            DBDAOFactory.ObjectDesc evtObjDesc = DBDAOFactory.getEventObjectDesc(evt);

            // Objects are rewritten only as needed: the session object when it is dirty, the event
            // object when a descriptor exists, together in one updateObjects call.
            if (ts.isObjectDirty()) {
                if (LOGGER_CHANGES.isTraceEnabled()) {
                    LOGGER_CHANGES.trace( PersistenceProvider.class.getSimpleName() + ".updateTaskSessionEvent(): [" + id + "] TASK SESSION DIRTY");
                }
                if (evtObjDesc == null) {
                    DBDAOFactory.updateObjects(conn, new DBDAOFactory.ObjectDesc[]{
                            new DBDAOFactory.ObjectDesc(ts, id, TASKSESSION_OBJECT)
                    });
                }
                else {
                    DBDAOFactory.updateObjects(conn, new DBDAOFactory.ObjectDesc[]{
                            new DBDAOFactory.ObjectDesc(ts, id, TASKSESSION_OBJECT),
                            evtObjDesc
                    });
                }
            }
            else if (evtObjDesc != null) {
                DBDAOFactory.updateObjects(conn, new DBDAOFactory.ObjectDesc[]{
                        evtObjDesc
                });
            }
        }
        catch (Exception e) {
            error("updateTaskSessionEvent: exception setting task session: " + e.getMessage(), e);
            throw e;
        }
        finally {
            DBDAOFactory.closePreparedStatement(stmt);
            stmt = null;
        }
    }

    private void saveEvent(Connection conn,
                           IMSEvent evt,
                           IMSState state,
                           String id) throws Exception {
        try {
            // An update happens when the event is flagged persisted or its row already exists;
            // otherwise it is inserted.
            if (evt.isPersisted() || doesEventExist(conn, id)) {
                updateEvent(conn, evt, state, new Date());
            }
            else {
                insertEvent(conn, evt, state, new Date());
            }
            evt.setPersisted();

            // We may also need to log the object if it is not already there.
            ManagedObject primaryManagedObject = evt.getPrimaryManagedObject();
            // Only managed objects that are themselves persisted get an event object row.
            if (primaryManagedObject != null && primaryManagedObject.persisted()) {
                // Don't try to insert the Event Object if it is already inserted
                if (!evt.isPrimaryObjectPersisted() && !doesEventObjectExist(
                        conn, evt.getParentSessionId(), evt.getEventId(),
                        primaryManagedObject.getUniqueName())) {
                    // The event-level flag plus the existence check keep a second save from
                    // inserting the same link row.
                    insertEventObject(conn, evt, evt.getPrimaryManagedObject(),
                            true, evt.getParentSessionId());

                    // A primary user also gets a lock row on the parent session, typed with the
                    // user's unique name.
                    if (evt instanceof UserEvent) {
                        insertLockRecord(conn, evt.getParentSessionId(), ((UserEvent) evt).getUser().getUniqueName());
                    }
                }

                // 'Mark' that treatment has been performed on the primary object
                evt.setPrimaryObjectPersisted();
            }

            // We may also need to log the object if it is not already there.
            ManagedObject secondaryManagedObject = evt.getSecondaryManagedObject();
            if (secondaryManagedObject != null && secondaryManagedObject.persisted()) {
                // A secondary object is linked when there is no primary, when both types share a
                // name ignoring case, or when their unique names differ; it is skipped only when a
                // primary of another type has the same unique name, e.g. a User and a Group both
                // named x.
                if ((primaryManagedObject == null || primaryManagedObject.getObjectType().getFriendlyName().
                        equalsIgnoreCase(secondaryManagedObject.getObjectType().getFriendlyName()) ||
                        !primaryManagedObject.getUniqueName().equalsIgnoreCase(
                                secondaryManagedObject.getUniqueName()))) {
                    // Don't persist if already inserted
                    if (!evt.isSecondaryObjectPersisted() && !doesEventObjectExist(
                            conn, evt.getParentSessionId(), evt.getEventId(),
                            secondaryManagedObject.getUniqueName())) {
                        insertEventObject(conn, evt, evt.getSecondaryManagedObject(),
                                false, evt.getParentSessionId());
                    }

                    // 'Mark' that treatment has been performed on the secondary object
                    evt.setSecondaryObjectPersisted();
                }
            }
        }
        catch (Exception e) {
            error("saveEvent: exception saving event: " + e.getMessage(), e);
            throw e;
        }
    }

    private void saveEvent(IMSEvent evt,
                           IMSState state,
                           String id) throws Exception {
        Connection conn = null;
        boolean autoCommmittedConn = true;
        try {
            conn = getConnection();
            autoCommmittedConn = !isWithinTransaction() || conn.getAutoCommit();
            // run the save in its own transaction
            if (autoCommmittedConn) {
                conn.setAutoCommit(false);
            }
            saveEvent(conn, evt, state, id);

            if (autoCommmittedConn) {
                conn.commit();
            }
        }
        catch (Exception e) {
            error("saveEvent: exception saving event: " + e.getMessage(), e);
            if (conn != null && autoCommmittedConn) {
                conn.rollback();
            }
            throw e;
        }
        finally {
            if (conn != null && autoCommmittedConn) {
                conn.setAutoCommit(true);
            }
            if (!isWithinTransaction() && conn != null) {
                DBDAOFactory.closeConnection(conn);
                conn = null;
            }
        }
    }

    protected boolean doesEventObjectExist(Connection conn,
                                           String tasksessionid,
                                           String eventid,
                                           String objUniqueName) throws Exception {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // The unique name is truncated like on insert so a long name still matches its stored
            // form.
            ps = conn.prepareStatement(DBDAOFactory.getEventObjectExistsSQL(runtime));
            ps.setString(1, tasksessionid);
            ps.setString(2, eventid);
            String uname = event_objectMetaData.getTruncatedValue("object_uniquename", objUniqueName);
            ps.setString(3, uname);
            debugSQL(conn, DBDAOFactory.getEventObjectExistsSQL(runtime));
            rs = ps.executeQuery();
            return (rs.next());
        }
        catch (Exception e) {
            error("doesEventObjectExist: exception getting task session: " + e.getMessage(), e);
            throw e;
        }
        finally {
            DBDAOFactory.closeResultSet(rs);
            DBDAOFactory.closePreparedStatement(ps);
        }
    }

    protected boolean doesEventExist(Connection conn, String id) throws Exception {
        PreparedStatement ps = null;
        ResultSet rs = null;
        boolean nullConn = false;
        try {
            // With a null connection getConnection supplies one, which is closed again only when
            // it is not the thread's transaction connection.
            if (conn == null) {
                conn = getConnection();
                nullConn = true;
            }
            ps = conn.prepareStatement(DBDAOFactory.getEventExistsSQL(runtime));
            ps.setString(1, id);
            debugSQL(conn, DBDAOFactory.getEventExistsSQL(runtime));
            rs = ps.executeQuery();
            return (rs.next());
        }
        catch (Exception e) {
            error("doesEventExist: exception getting task session: " + e.getMessage(), e);
            throw e;
        }
        finally {
            DBDAOFactory.closeResultSet(rs);
            DBDAOFactory.closePreparedStatement(ps);
            if (nullConn && !isWithinTransaction()) {
                DBDAOFactory.closeConnection(conn);
            }
        }
    }

    private boolean doesLockExist(Connection conn,
                                  String lockid,
                                  String lockType) throws Exception {
        PreparedStatement ps = null;
        ResultSet rs = null;
        boolean nullConn = false;
        try {
            if (conn == null) {
                conn = getConnection();
                nullConn = true;
            }

            ps = conn.prepareStatement(DBDAOFactory.selectLockSQL());
            ps.setString(1, lockid);
            ps.setString(2, lockType);
            debugSQL(conn, DBDAOFactory.selectLockSQL());
            rs = ps.executeQuery();
            return (rs.next());
        }
        catch (Exception e) {
            error("doesLockExist: exception getting lock: " + e.getMessage(), e);
            throw e;
        }
        finally {
            DBDAOFactory.closeResultSet(rs);
            DBDAOFactory.closePreparedStatement(ps);
            if (nullConn && !isWithinTransaction()) {
                DBDAOFactory.closeConnection(conn);
            }
        }
    }

    private void insertEvent(final Connection conn,
                             final IMSEvent evt,
                             final IMSState state,
                             final Date now) throws Exception {
        // The event row is tied to the task session id taken from the event's task session.
        insertEvent(conn, evt, state, now, evt.getTaskSession().getTaskSessionId());
        // Each new event gets an EVENT lock row so getLockedEvent and getLockedEventState can
        // claim it later.
        insertLockRecord(conn, evt.getEventId(), "EVENT");

        // The per-user parent session lock is added here only on a connection in auto-commit mode.
        if (conn.getAutoCommit()) {
            // Lock the parent session for a persisted user
            if (evt instanceof UserEvent && ((UserEvent) evt).getUser().persisted()) {
                insertLockRecord(conn, evt.getParentSessionId(), ((UserEvent) evt).getUser().getUniqueName());
            }
        }
    }

    /**
     * Binds the five workflow columns in fixed order (workflow process, approval status, decision
     * maker, approval time, final status) from index on and returns the next free index, so index
     * 10 gives back 15; inserts, updates and migration use the same order.
     */
    private int setEventStmtParameters(boolean insert, int index, PreparedStatement pstmt, IMSEvent evt) throws SQLException {
        // workflow process
        if (!UtilMethods.empty(evt.getTaskEventWorkflowProcess())) {
            // An empty workflow process is stored as NULL like a missing one; the other fields
            // become NULL only when null.
            pstmt.setString(index++, evt.getTaskEventWorkflowProcess());
        }
        else {
            pstmt.setNull(index++, Types.VARCHAR);
        }

        // approval status
        if (evt.getApprovalStatus() != null) {
            pstmt.setString(index++, evt.getApprovalStatus());
        }
        else {
            pstmt.setNull(index++, Types.VARCHAR);
        }

        // decision maker
        if (evt.getDecisionMaker() != null) {
            pstmt.setString(index++, evt.getDecisionMaker());
        }
        else {
            pstmt.setNull(index++, Types.VARCHAR);
        }

        // approval time
        if (evt.getApprovalTime() != null) {
            pstmt.setTimestamp(index++, new Timestamp(evt.getApprovalTime().getTime()));
        }
        else {
            pstmt.setNull(index++, Types.TIMESTAMP);
        }

        // final status
        if (evt.getFinalStatus() != null) {
            pstmt.setString(index++, evt.getFinalStatus());
        }
        else {
            pstmt.setNull(index++, Types.VARCHAR);
        }
        return index;
    }

    protected void insertEvent(Connection conn,
                               IMSEvent evt,
                               IMSState state,
                               Date now, String taskSessionId) throws Exception {
        PreparedStatement stmt = null;
        String sql = DBDAOFactory.insertEventSQL();
        try {
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, evt.getEventId());
            stmt.setInt(2, state.toInt());
            stmt.setString(3, taskSessionId);
            stmt.setTimestamp(4, new Timestamp(now.getTime())); // Start date
            stmt.setTimestamp(5, new Timestamp(now.getTime())); // Update date
            stmt.setString(6, evt.getEventName());
            stmt.setString(7, s_idmEvent5MetaData.getTruncatedValue("description", evt.getDescription()));

            // Primary excludes the other kinds; otherwise secondary, audit and provision are
            // checked in that order and only the first match is stored. The long running bit is
            // added on top, so a long running secondary event stores 36.
            int type = 0;
            if (evt.isPrimaryEvent()) {
                type |= PRIMARY_EVENT;
            }
            else {
                if (evt.isSecondaryEvent()) {
                    type |= SECONDARY_EVENT;
                }
                else if (evt.isAuditEvent()) {
                    type |= AUDIT_EVENT;
                }
                else if (evt.isProvisionEvent()) {
                    type |= PROVISION_EVENT;
                }
            }

            if (evt instanceof AbstractLongRunningEvent)
                type |= LONG_RUNNING_EVENT;

            stmt.setInt(8, type);
            // set state columns according to event attributes
            String nextState = evt.getAttribute("next_state");
            if (nextState != null) {
                int iNextState = IMSState.fromString(nextState).toInt();
                stmt.setInt(9, iNextState);
            }
            else {
                stmt.setNull(9, Types.INTEGER);
            }

            // Parameters 10 to 14 are the workflow fields; the attributes go to 15.
            int next = setEventStmtParameters(true, 10, stmt, evt);
            String attrs = evt.getEventAttributes();
            if (attrs == null) {
                stmt.setNull(next, Types.VARCHAR);
            }
            else {
                stmt.setString(next, attrs);
            }
            debugSQL(conn, sql);
            // If the insert into the main event table fails, the row is written to the completed
            // events table instead; an error reaches the caller only if that insert fails as well.
            try {
                stmt.executeUpdate();
            }
            catch (Exception e) {
                // fall back to the completed events table
                insertCmplEvent(conn, evt, state, now, taskSessionId);
            }

            // The event object is stored whichever table received the row, keyed by event id.
            DBDAOFactory.insertObject(conn, evt.getEventId(), evt, EVENT_OBJECT);
        }
        catch (Exception e) {
            error("insertEvent: exception setting event: " + e.getMessage() + ", Event id = " + evt.getEventId(), e);
            throw e;
        }
        finally {
            DBDAOFactory.closePreparedStatement(stmt);
            stmt = null;
        }
    }

    // Inserts the event into the completed events table
    private void insertCmplEvent(Connection conn,
                                 IMSEvent evt,
                                 IMSState state,
                                 Date now, String taskSessionId) throws Exception {
        PreparedStatement stmt = null;
        // Same statement layout as insertEvent, in the completed-prefix event table; errors are
        // logged and passed up.
        String sql = DBDAOFactory.insertEventSQL(DBDAOFactory.COMPLETED_TABLE_PREFIX + DBDAOFactory.EVENT_TABLE_NAME);
        try {
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, evt.getEventId());
            stmt.setInt(2, state.toInt());
            stmt.setString(3, taskSessionId);
            stmt.setTimestamp(4, new Timestamp(now.getTime())); // Start date
            stmt.setTimestamp(5, new Timestamp(now.getTime())); // Update date
            stmt.setString(6, evt.getEventName());
            stmt.setString(7, s_idmEvent5MetaData.getTruncatedValue("description", evt.getDescription()));

            int type = 0;
            if (evt.isPrimaryEvent()) {
                type |= PRIMARY_EVENT;
            }
            else {
                if (evt.isSecondaryEvent()) {
                    type |= SECONDARY_EVENT;
                }
                else if (evt.isAuditEvent()) {
                    type |= AUDIT_EVENT;
                }
                else if (evt.isProvisionEvent()) {
                    type |= PROVISION_EVENT;
                }
            }

            if (evt instanceof AbstractLongRunningEvent)
                type |= LONG_RUNNING_EVENT;

            stmt.setInt(8, type);
            // set state columns according to event attributes
            String nextState = evt.getAttribute("next_state");
            if (nextState != null) {
                int iNextState = IMSState.fromString(nextState).toInt();
                stmt.setInt(9, iNextState);
            }
            else {
                stmt.setNull(9, Types.INTEGER);
            }

            int next = setEventStmtParameters(true, 10, stmt, evt);
            String attrs = evt.getEventAttributes();
            if (attrs == null) {
                stmt.setNull(next, Types.VARCHAR);
            }
            else {
                stmt.setString(next, attrs);
            }
            debugSQL(conn, sql);
            try {
                stmt.executeUpdate();
            }
            catch (Exception e) {
                throw e;
            }
        }
        catch (Exception e) {
            error("insertCmplEvent: exception setting event: " + e.getMessage() + ", Event id = " + evt.getEventId(), e);
            throw e;
        }
        finally {
            DBDAOFactory.closePreparedStatement(stmt);
            stmt = null;
        }
    }

    /**
     * Inserts an event object into the database
     *
     * @param evt             The event that references the object
     * @param obj             The object to insert
     * @param taskSessionId   The taskSession ID
     * @param isPrimaryObject true if this is the primary object
     * @throws Exception Database error if an error happens
     */
    private void insertEventObject(Connection conn,
                                   IMSEvent evt,
                                   ManagedObject obj,
                                   boolean isPrimaryObject,
                                   String taskSessionId) throws Exception {
        // Connection-level version used by saveEvent; the caller's transaction covers it and no
        // fallback table is tried.
        PreparedStatement stmt = null;
        try {
            String eventObjectQuery = DBDAOFactory.insertEventObjectSQL(DBDAOFactory.EVENT_OBJECT_TABLE_NAME);
            stmt = conn.prepareStatement(eventObjectQuery);

            stmt.setString(1, taskSessionId);
            stmt.setString(2, evt.getEventId());
            stmt.setString(3, obj.getObjectType().getFriendlyName());
            stmt.setString(4, isPrimaryObject ? "y" : "n");
            String truncatedName = event_objectMetaData.getTruncatedValue("object_uniquename", obj.getUniqueName());
            stmt.setString(5, truncatedName);
            debugSQL(conn, eventObjectQuery);

            stmt.executeUpdate();
        }
        catch (Exception e) {
            error("insertEventObject: exception setting event: " + e.getMessage() + ", Event object=" + evt.getEventId(), e);
            throw e;
        }
        finally {
            DBDAOFactory.closePreparedStatement(stmt);
            stmt = null;
        }
    }

    private void updateEvent(Connection conn,
                             IMSEvent evt,
                             IMSState state,
                             Date now) throws Exception {
        PreparedStatement stmt = null;
        String sql = DBDAOFactory.updateEventSQL();
        try {
            stmt = conn.prepareStatement(sql);
            // Parameter layout: 1 state, 2 time, 3 next state, 4 description, 5 to 9 workflow
            // fields, 10 attributes, 11 event id.
            stmt.setInt(1, state.toInt());
            stmt.setTimestamp(2, new Timestamp(now.getTime()));
            // set state columns according to event attributes
            String nextState = evt.getAttribute("next_state");
            int iNextState = -1;
            if (nextState != null) {
                iNextState = IMSState.fromString(nextState).toInt();
                stmt.setInt(3, iNextState);
            }
            else {
                stmt.setNull(3, Types.INTEGER);
            }

            stmt.setString(4, s_idmEvent5MetaData.getTruncatedValue("description", evt.getDescription()));

            int next = setEventStmtParameters(false, 5, stmt, evt);
            String attrs = evt.getEventAttributes();
            if (attrs == null) {
                stmt.setNull(next++, Types.VARCHAR);
            }
            else {
                stmt.setString(next++, attrs);
            }
            stmt.setString(next, evt.getEventId());
            debugSQL(conn, sql);
            stmt.executeUpdate();

            // re-persist the event object as well
            DBDAOFactory.ObjectDesc desc = DBDAOFactory.getEventObjectDesc(evt);
            if (desc != null) {
                DBDAOFactory.updateObjects(conn, new DBDAOFactory.ObjectDesc[]{
                        desc
                });
            }
        }
        catch (Exception e) {
            error("updateEvent: exception setting event: " + e.getMessage(), e);
            throw e;
        }
        finally {
            DBDAOFactory.closePreparedStatement(stmt);
            stmt = null;
        }
    }

    private EventCounter getEventCounter(final Connection conn, final String id, final String name) throws SQLException {
        EventCounter cntr = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Unknown counter names fall back to the total count over all states.
        String countSQL = totalCountSQL;

        if (EventCounter.PENDING_COUNTER.equals(name)) {
            countSQL = pendingCountSQL;
        }
        else if (EventCounter.INCOMPLETE_COUNTER.equals(name)) {
            countSQL = incompleteCountSQL;
        }
        else if (EventCounter.INVALID_COUNTER.equals(name)) {
            countSQL = invalidCountSQL;
        }
        else if (EventCounter.CANCELLED_COUNTER.equals(name)) {
            countSQL = cancelledCountSQL;
        }
        else if (EventCounter.REJECTED_COUNTER.equals(name)) {
            countSQL = rejectedCountSQL;
        }
        // On Derby " WITH UR" is appended to the chosen query.
        if (isDerby()) {
            countSQL += " WITH UR";
        }

        cntr = new EventCounter(name);

        try {
            stmt = conn.prepareStatement(countSQL);
            // Parameter 1 is the task session id; 2 to 5 are the type values 2, 34, 4 and 36,
            // primary and secondary each with and without the long running bit.
            stmt.setString(1, id);
            stmt.setInt(2, 2);
            stmt.setInt(3, 34);
            stmt.setInt(4, 4);
            stmt.setInt(5, 36);

            rs = stmt.executeQuery();
            while (rs.next()) {
                // Column 2 is the type and column 1 its count: rows (5, 2), (3, 34), (7, 4) call
                // updatePrimary with 5 and 3 and updateSecondary with 7; rows of other types are
                // ignored.
                int t = rs.getInt(2);
                if (t == 2 || t == 34) {
                    cntr.updatePrimary(rs.getInt(1));
                }
                else if (t == 4 || t == 36) {
                    cntr.updateSecondary(rs.getInt(1));
                }
            }

            if (rs != null) {
                DBDAOFactory.closeResultSet(rs);
                rs = null;
            }
        }
        catch (SQLException e) {
            error("getEventCounter: exception getting a counter: (" + countSQL + ")" + e.getMessage(), e);
            throw e;
        }
        finally {
            if (rs != null) {
                DBDAOFactory.closeResultSet(rs);
                rs = null;
            }
            if (stmt != null) {
                DBDAOFactory.closePreparedStatement(stmt);
                stmt = null;
            }
        }
        return cntr;
    }
    
    /**
     * Locks object preventing concurrency problems
     *
     * @param conn    connection to be used
     * @param lockid
     * @param lockType
     * @return true if successful
     * @throws Exception if error occurs
     */
    private boolean lockObject(final Connection conn, final String lockid, final String lockType) throws Exception {
        // Claiming a lock is an update that must touch exactly one row; when it does not, the lock
        // row is inserted on a separate connection and the update retried.
        final int MAX_LOCK_ATTEMPTS_NUMBER = 5;

        int lockAttempts = MAX_LOCK_ATTEMPTS_NUMBER;
        boolean bExist = false;

        String shortLockType = lock12MetaData.getTruncatedValue("lockinfo", lockType); // truncate the lock type to the column size
        PreparedStatement ps = null;

        // Failed updates count lockAttempts down from 5 and the loop runs while it is at least 0,
        // so up to six updates are tried before false is returned.
        while (bExist == false && lockAttempts >= 0) {
            try {
                ps = conn.prepareStatement(DBDAOFactory.updateLockSQL());
                // The truncated lock type is bound twice, at 1 and 3, around the lock id.
                ps.setString(1, shortLockType);
                ps.setString(2, lockid);
                ps.setString(3, shortLockType);
                debugSQL(conn, DBDAOFactory.updateLockSQL());
                int count = ps.executeUpdate();
                if (count == 1) {
                    bExist = true;
                }

                if (bExist == false) {
                    lockAttempts--;
                    error("PersistenceProvider:: lockObject: ps execute returns " + count);
                    // insert the lock record if it does not exist yet
                    insertLockRecord(lockid, lockType);
                }

                if (lockAttempts < MAX_LOCK_ATTEMPTS_NUMBER) {
                    debug("lockObject: locktype=" + shortLockType + " lockid=" + lockid + " exists");
                }
                else {
                    debug("lockObject: locktype=" + shortLockType + " lockid=" + lockid + " exists" + " - retried " +
                            (MAX_LOCK_ATTEMPTS_NUMBER - lockAttempts) + " times");
                }
            }
            catch (SQLException e1) {
                // SQL errors are retried while attempts remain; the error that arrives once
                // lockAttempts has reached 0 is logged and thrown.
                if (lockAttempts == 0) {
                    error("lockObject: locktype=" + shortLockType + "lockid=" + lockid +
                            " - unable to lock the object - reached retry limits", e1);
                    throw e1;
                }
                lockAttempts--;
            }
            finally {
                DBDAOFactory.closePreparedStatement(ps);
                ps = null;
            }
        }
        return bExist;
    }

    // Inserts a lock record in its own transaction
    private void insertLockRecord(String lockid, String lockType) throws Exception {
        // A separate connection from the data source commits the lock row independently of the
        // caller's connection and transaction.
        Connection conn = DBConnectionUtil.getConnection(dataSource);
        try {
            conn.setAutoCommit(false);
            insertLockRecord(conn, lockid, lockType);
            conn.commit();
        }
        catch (Exception e) {
            // The lock row insert is rolled back and the error passed up; auto-commit is restored
            // before the connection closes.
            conn.rollback();
            throw e;
        }
        finally {
            conn.setAutoCommit(true);
            DBDAOFactory.closeConnection(conn);
        }
    }
   
   //  ************************************************
   // ______________ Locking methods ____________
   //  ************************************************

   /**
    * Inserts a lock record unless the lock already exists.
    */
   protected void insertLockRecord(Connection conn, String lockid, String lockType) throws Exception {
      java.sql.PreparedStatement ps = null;
      try {
         // Check then insert, so an existing row with the same id and type is left as it is.
         if (!doesLockExist(conn, lockid, lockType)) // job of this method is to insert the row
         {
            ps = conn.prepareStatement(DBDAOFactory.insertLockSQL());
            // Truncate lock type if needed
            String shortLockType = lock12MetaData.getTruncatedValue("lockinfo", lockType);
 
            ps.setString(1, lockid);
            ps.setString(2, shortLockType);
   
            debugSQL(conn, DBDAOFactory.insertLockSQL());
            
            ps.executeUpdate();
         }
      }
      catch (Exception e) {
         throw e;
      }
      finally {
         DBDAOFactory.closePreparedStatement(ps);
      }
   }

   /*
    * posts the given event to the event service
    */
   private void postEvent(IMSEvent evt, int priority) throws Exception {
      // Posts under the id of the event's task session, not getParentSessionId.
      InternalServiceAccessor.getEventService().postEvent(evt.getTaskSession().getTaskSessionId(), evt.getEventId(), evt.getEnvironmentId(), priority);
   }
   

   private void cacheEventForPost(Object evt) throws Exception {
      // Lists are created on first use per thread with room for ten items and grow as needed.
      ArrayList events = (ArrayList)bufferedEvents.get(Thread.currentThread());
      if (events == null)
         events = new ArrayList(10);
      events.add(evt);
      bufferedEvents.put(Thread.currentThread(), events);
      
   }
   
   private Connection getConnection() throws SQLException {
      // The thread's transaction connection if one is registered, else a new connection that the
      // caller must close.
      Connection conn = (Connection)transactionMap.get(Thread.currentThread());
      if (conn == null) {
         conn = DBConnectionUtil.getConnection(dataSource);
      }
      return conn;
   }
   
   private void fillEventData(Connection conn, IMSEvent evt, String id) throws SQLException {
      // A null event is tolerated so callers can pass an unchecked lookup result.
      if (evt == null)
         return;
      java.sql.PreparedStatement ps = null;
      java.sql.ResultSet rs = null;
      // The id is set from the argument so the event carries the id it was loaded by.
      evt.setEventId(id);
      if (!runtime)
        evt.setArchived();

      try {
         // Task events read the task session row with the same id; regular events read the event
         // row.
         if (evt.isTaskEvent()) {
            String sql = DBDAOFactory.getTaskSessionSQL(runtime);
            ps = conn.prepareStatement(sql);
            ps.setString(1, id);
   
            debugSQL(conn, sql);
            rs = ps.executeQuery();
   
            if (rs.next()) {
               evt.setDescription(rs.getString("description"));
               evt.setLastUpdateTime(rs.getTimestamp("last_access_time"));
               IMSState evtState = IMSState.getState(rs.getInt("state"));
               evt.setState(evtState);
			   evt.setAttribute("status",evtState.toString());
               // getInt gives 0 for NULL, so wasNull decides whether a next state exists; without
               // one the attribute is left as the object had it.
               int nextState = rs.getInt("next_state");
               if (!rs.wasNull()) {
                  evtState = IMSState.getState(nextState);
                  evt.setAttribute("next_state",evtState.toString());
               }
               // Task Events store Task Session in event
               try {
                  // The task session is rebuilt from the same row; a failure is only logged and
                  // the event keeps its own task session.
                  TaskSession ts = getTaskSessionFromResultSet(conn, rs, false);
                  if (ts != null)
                     evt.setTaskSession(ts);
               }
               catch (Exception e) {
                  error("fillEventData: exception getting task session for taskevent: " + id, e);
               }
               // Fill result-set specific outputs
               fillEventDataFromResultSet(evt, rs);
            }
         }
         else {
            String sql = DBDAOFactory.getEventSQL(runtime);
            ps = conn.prepareStatement(sql);
            ps.setString(1, id);
   
            debugSQL(conn, sql);
            rs = ps.executeQuery();
   
            if (rs.next()) {
               // The type bits set the provision, primary and secondary flags; e.g. 34 sets
               // primary only, since the long running bit has no flag here.
               int type = rs.getInt("type");
               evt.setProvisionEvent((type & PROVISION_EVENT) != 0);
               evt.setPrimaryEvent((type & PRIMARY_EVENT) != 0);
               evt.setSecondaryEvent((type & SECONDARY_EVENT) != 0);
               evt.setDescription(rs.getString("description"));
               evt.setLastUpdateTime(rs.getTimestamp("last_access_time"));
               IMSState evtState = IMSState.getState(rs.getInt("state"));
               evt.setState(evtState);
			   evt.setAttribute("status",evtState.toString());
               int nextState = rs.getInt("next_state");
               if (!rs.wasNull()) {
                  evtState = IMSState.getState(nextState);
                  evt.setAttribute("next_state",evtState.toString());
               }
               // Fill result-set specific outputs
               fillEventDataFromResultSet(evt, rs);
               // regular events may carry stored attributes of their own
               String str = rs.getString ("attributes");
               // Only regular events take the attributes column; task events get theirs through
               // the task session.
               if (!rs.wasNull()) {
            	   evt.setEventAttributes(str);
               }
   
            }
         }
      }
      catch (java.sql.SQLException e) {
         error("fillEventData: exception getting events for task: " + e.getMessage(), e);
         throw e;
      }
      finally {
         DBDAOFactory.closeResultSet(rs);
         DBDAOFactory.closePreparedStatement(ps);
      }
   }

   public boolean doMigration() throws Exception{
      info("doMigration");
      Connection conn = null;
      try {
         // Migration uses its own connection from the data source, outside any thread transaction,
         // and always closes it.
         DBMigration migrator = new DBMigration(this, logger);
         conn = DBConnectionUtil.getConnection(dataSource);
         return migrator.doMigration(conn);
      }
      catch (Exception e) {
         throw e;
      }
      finally {
         DBDAOFactory.closeConnection(conn);
      }
   }
   
   public boolean doMigration(String envOid) throws Exception {
      info("doMigration");
      Connection conn = null;
      try {
         DBMigration migrator = new DBMigration(this, logger);
         conn = DBConnectionUtil.getConnection(dataSource);
         return migrator.doMigration(conn,envOid);
      }
      catch (Exception e) {
         throw e;
      }
      finally {
         DBDAOFactory.closeConnection(conn);
      }
   }
   
   public boolean doMigration(String envOid, String states) throws Exception {
        info("doMigration");
        Connection conn = null;
        try {
            DBMigration migrator = new DBMigration(this, logger);
            conn = DBConnectionUtil.getConnection(dataSource);
            return migrator.doMigration(conn, envOid, states);
        } catch (Exception e) {
            throw e;
        } finally {
            DBDAOFactory.closeConnection(conn);
        }
    }

   public void doMigrationForWorkflow352(String envOid) throws Exception {
      info("doMigration");
      Connection conn = null;
      try {
         DBMigration migrator = new DBMigration(this, logger);
         conn = DBConnectionUtil.getConnection(dataSource);
         migrator.doMigrationForWorkflow352(conn, envOid);
      }
      catch (Exception e) {
         throw e;
      }
      finally {
         DBDAOFactory.closeConnection(conn);
      }
   }

   public void doMigrationForWorkflow352OnTheFly(String oid, boolean runtime) throws Exception {
      info("doMigrationOnTheFly");
      Connection conn = null;
      try {
         DBMigration migrator = new DBMigration(this, logger);
         conn = DBConnectionUtil.getConnection(dataSource);
         migrator.migrateOnTheFly(conn, oid, runtime);
      }
      catch (Exception e) {
         throw e;
      }
      finally {
         DBDAOFactory.closeConnection(conn);
      }
   }

   protected final static boolean isSQLServer() {
      // The vendor checks read the static vendor, which only the runtime/archive constructor sets.
      return JDBCSchema.isMsSqlDb(dbVendor);
   }

   protected final static boolean isDerby() {
      return JDBCSchema.isDerbyDb(dbVendor);
   }

   protected final static boolean isOracle() {
      return JDBCSchema.isOracleDb(dbVendor);
   }
   
   protected final static boolean isMySql() {
      return JDBCSchema.isMySqlDb(dbVendor);
   }

   protected static final DatabaseVendor getDatabaseVendor() {
      return dbVendor;
   }

   private Object queryAuxData(String envoid, String sql, Object[] arguments, boolean singleValue) {
      Connection conn = null;
      java.sql.PreparedStatement stat = null;
      java.sql.ResultSet rs = null;
      try {
         conn = getConnection();
         stat = conn.prepareStatement(sql);
         // Arguments bind in array order with setObject, so index 0 goes to placeholder 1.
         for (int i=0;i<arguments.length;i++)
            stat.setObject(i+1,arguments[i]);
         debugSQL(conn, sql);
         rs = stat.executeQuery();
         Vector results = new Vector();

         while (rs.next()) {
            // Columns in order: id, name, type, display name, provider id.
            int id = rs.getInt(1);
            String name = rs.getString(2);
            String type = rs.getString(3);
            String displayName = rs.getString(4);
            int providerId = rs.getInt(5);
            InternalAuxDataElement ipn = new InternalAuxDataElement(envoid, name, type, displayName, id, providerId);

            // Single-value mode returns the first row's element at once; null means no row.
            if (singleValue)
               return ipn;
            else
               results.add(ipn);
         }
         if (singleValue)
            return null;
         else
            return results;
      }
      catch (Exception e) {
         // Errors are logged, not thrown: null in single mode, an empty Vector otherwise.
         error("queryAuxData: error fetching auxiliary data: " + e.getMessage(), e);
         if (singleValue)
            return null;
         else
            return new Vector();
      }
      finally {
         DBDAOFactory.closeResultSet(rs);
         DBDAOFactory.closePreparedStatement(stat);
         if (!isWithinTransaction() && conn != null) {
            DBDAOFactory.closeConnection(conn);
            conn = null;
         }
      }
   }

   private Object queryProviders(String envoid, String sql, Object[] arguments, boolean singleValue) {
      Connection conn = null;
      java.sql.PreparedStatement stat = null;
      java.sql.ResultSet rs = null;
      try {
         conn = getConnection();
         stat = conn.prepareStatement(sql);
         for (int i=0;i<arguments.length;i++)
            stat.setObject(i+1,arguments[i]);
         debugSQL(conn, sql);
         rs = stat.executeQuery();
         Vector results = new Vector();

         while (rs.next()) {
            // Columns 1 to 6 describe the provider and 8 to 11 its root element; column 7 is not
            // read.
            int providerId = rs.getInt(1);
            int providerType = rs.getInt(2);
            String providerDisplayName = rs.getString(3);
            int providerPrecedence = rs.getInt(4);
            String providerDescription = rs.getString(5);
            String fileName = rs.getString(6);

            // internal stuff only below
            int elementId = rs.getInt(8);
            // wasNull after reading column 8 tells whether the provider has a root element.
            boolean noElement = rs.wasNull();
            String elementType = rs.getString(9);
            String elementName = rs.getString(10);
            String elementDisplayName = rs.getString(11);

            AuxDataProvider prov = null;
            switch (providerType) {
               // Type 0 is an internal provider; one without a root element is logged and skipped.
               case 0:
                  if (noElement) {
                     error("queryProviders: an internal aux data provider (id=" + providerId + ") had no root element and so could not be used");
                     prov = null;
                  }
                  else {
                     InternalAuxDataElement element = new InternalAuxDataElement(envoid, elementName, elementType, elementDisplayName, elementId, providerId);
                     prov = new InternalAuxDataProvider(envoid, Integer.toString(providerId), providerPrecedence, providerDescription, providerDisplayName, fileName, element);
                  }
                  break;
               // Type 1 throws an Error, which the catch of Exception below does not intercept, so
               // it reaches the caller.
               case 1:
                  // no longer implemented
                  throw new Error();
               // Other types throw an Exception that the catch below logs, returning null or an
               // empty Vector.
               default:
                  throw new Exception("An aux data provider fetched from the database had an unknown type: " + providerType);
            }
            if (prov != null) {
               if (singleValue)
                  return prov;
               else
                  results.add(prov);
            }
         }
         if (singleValue)
            return null;
         else
            return results;
      }
      catch (Exception e) {
         error("queryProviders: error fetching auxiliary data: " + e.getMessage(), e);
         if (singleValue)
            return null;
         else
            return new Vector();
      }
      finally {
         DBDAOFactory.closeResultSet(rs);
         DBDAOFactory.closePreparedStatement(stat);
         if (!isWithinTransaction() && conn != null) {
            DBDAOFactory.closeConnection(conn);
            conn = null;
         }
      }
   }

   /**
    * Transforms a filter into a SQL-like expression.
    * This simply does a substitution of ? and * characters.
    * @param filter the filter to transform
    */
   private String transformFilter(String filter) {
      // Null becomes "%" so an absent filter matches everything.
      if (filter == null)
         return "%";
      // After trimming, * becomes % and ? becomes _, so " ab*c? " gives "ab%c_".
      filter = filter.trim();
      filter = filter.replace('*','%');
      filter = filter.replace('?','_');
      return filter;
   }


   /**
    * @throws Exception when we failed to read the TaskSession object
    */
   private TaskSession getTaskSessionFromResultSet(Connection conn, java.sql.ResultSet rs, boolean queryCmplTableAlso) throws Exception {
      int priority = 0;
      int nestingType = -1;
      String initiatorTaskSessionID = null;

      try {
         // A missing priority column leaves 0, which the range check then turns into 4.
         priority = rs.getInt("priority");
      }
      catch (Exception e) {}
      try {
         // A missing nesting_type column leaves -1.
         nestingType = rs.getInt("nesting_type");
      }
      catch (Exception e) {}
      initiatorTaskSessionID = rs.getString("initiatorid");
      
      if (priority == 0 || priority < 0 || priority > 9) {
         priority = 4;
      }
      String taskSessionID = rs.getString("tasksessionid");
      
      TaskSessionImpl ts = null;
      try {
         // queryCmplTableAlso both widens the object read to completed sessions and allows the
         // recovery below.
         ts = (TaskSessionImpl)DBDAOFactory.getObjectById2(conn, taskSessionID, TASKSESSION_OBJECT, runtime, queryCmplTableAlso);
      } catch (InvalidClassException ice) {
         // A session object that fails on the named class is rebuilt from the row by
         // queryTaskSessionNoObject; outside completed-table queries the error is rethrown.
         if (!queryCmplTableAlso || !ice.classname.equals("org.apache.commons.fileupload.disk.DiskFileItem")) {
            throw ice;
         }
         error("getTaskSessionFromResultSet() Failed to read TaskSession object " + taskSessionID + ": " + ice.getMessage());
         ts = queryTaskSessionNoObject(rs, taskSessionID);
      } catch (IllegalStateException ise) {
         if (!queryCmplTableAlso || !ise.toString().contains("DiskFileItem.serializable is not true")) {
            throw ise;
         }
         error("getTaskSessionFromResultSet() Failed to read TaskSession object " + taskSessionID + ": " + ise.getMessage());
         ts = queryTaskSessionNoObject(rs, taskSessionID);
      } catch (Exception e) {
         error("queryEventData() No TaskSession object read for id=" + taskSessionID + ": " + e.getMessage());
         throw e;
      }
      
      // Priority, initiator id, nesting type and the archive flag come from the row or this
      // provider, overriding the stored object.
      ts.setPriority(priority);
      ts.setInitiatorTaskSessionID(initiatorTaskSessionID);
      ts.setNestingType(nestingType);
      if (!runtime)
         ts.setArchived();
      
      // A NULL state leaves the transient status untouched.
      int st = rs.getInt("state");
      if (!rs.wasNull()) {
         IMSState evtState = IMSState.getState(st);
         ts.setTransientAttribute("status", evtState.toString());
      }
      st = rs.getInt("next_state");
      if (!rs.wasNull()) {
         IMSState evtNextState = IMSState.getState(st);
         ts.setTransientAttribute("next_state", evtNextState.toString());
      }
      
      // Non-NULL attribute text replaces the session attributes.
      String jsonAttrs = rs.getString("attributes");
      if (!rs.wasNull())
         ts.setTsAttributes(jsonAttrs);
      
      return ts;
   }

   /**
    * Returns long running events of an environment whose node attribute matches the given node.
    */
   public Vector getExecutingEvents(String envOid, String node) throws Exception {
      info("getExecutingEvents: envOid=" + envOid);
      Connection conn = null;
      java.sql.PreparedStatement stat = null;
      java.sql.ResultSet rs = null;
      Vector results = new Vector();
      try {
         conn = getConnection();
         stat = conn.prepareStatement(DBDAOFactory.getExecutingEventsSQL());
         stat.setString(1, envOid);
         rs = stat.executeQuery();
         List<String> eventIds = new LinkedList<String>();
         while (rs.next()) {
            eventIds.add(rs.getString("eventid"));
         }
         // Only main-table events are loaded; completed ones are not considered.
         Vector events = getEvents(eventIds, false);
         if (events != null) {
            for (Object evtObj : events) {
               // Kept: long running events whose "NODEIDENFIER" attribute equals node ignoring
               // case.
               if (evtObj instanceof AbstractLongRunningEvent && node.equalsIgnoreCase(((IMSEvent)evtObj).getAttribute("NODEIDENFIER"))) {
                  results.add((IMSEvent)evtObj);
               }
            }
            // The intermediate list is cleared once filtered.
            events.clear();
         }
      }
      catch (Exception e) {
         error("getExecutingEvents: error fetching long running events: " + e.getMessage(), e);
         throw e;
      }
      finally {
         DBDAOFactory.closeResultSet(rs);
         DBDAOFactory.closePreparedStatement(stat);
         if (!isWithinTransaction() && conn != null) {
            DBDAOFactory.closeConnection(conn);
            conn = null;
         }
      }
      return results;
   }

   public void saveEventState(String eventID, IMSState newState) throws Exception {
      // Both the current and the next state are set to newState, and 0 lets the table be found by
      // lookup.
      saveEventState(eventID, newState, newState, 0);
   }

   public void saveEventState(String eventID, IMSState newState, int evttype) throws Exception {
      saveEventState(eventID, newState, newState, evttype);
   }

   private void saveEventState(String eventID, IMSState currentState, IMSState newState, int evttype) throws Exception {
      info("saveEventState: eventID=" + eventID + " newState=" + newState.toString());
      Connection conn = null;
      java.sql.PreparedStatement p = null;
      try {
         conn = getConnection();
         saveEventState(conn, eventID, currentState, newState, evttype);
      }
      catch (Exception e) {
         error("saveEventState: exception saving event: " + e.getMessage(), e);
         // Rolled back only outside a transaction; a thread transaction is left to endTransaction.
         if (conn != null && !isWithinTransaction()) {
            conn.rollback();
         }
         throw e;
      }
      finally {
         DBDAOFactory.closePreparedStatement(p);
         if (!isWithinTransaction() && conn != null) {
            DBDAOFactory.closeConnection(conn);
            conn = null;
         }
      }
   }

   /**
    * evttype 1 updates the task session state and any other value updates the event state; 0 means
    * look it up. Errors are logged here and rethrown.
    */
   private void saveEventState(Connection conn, String eventID, IMSState currentState, IMSState newState, int evttype) throws Exception {
      info("saveEventState: eventID=" + eventID + " newState=" + newState.toString());
      java.sql.PreparedStatement p = null;
      try {
         // event type 0 is unknown: 1 for task events, 2 otherwise
         if (evttype == 0)
            evttype = (doesTaskSessionExist(conn, eventID) ? 1 : 2);
         String sql;
         if (evttype == 1)
            sql = DBDAOFactory.updateTaskStateSQL();
         else
            sql = DBDAOFactory.updateEventStateSQL();
         // Parameter layout: 1 time, 2 current state, 3 next state or NULL, 4 id.
         p = conn.prepareStatement(sql);
         p.setTimestamp(1,new java.sql.Timestamp(new java.util.Date().getTime()));
         p.setInt(2,currentState.toInt());
         if (newState != null) {
            int iNextState = newState.toInt();
            p.setInt(3, iNextState);
         }
         else
            p.setNull(3, java.sql.Types.INTEGER);
         p.setString(4,eventID);
         p.executeUpdate();
      }
      catch (Exception e) {
         error("saveEventState: exception saving event: " + e.getMessage(), e);
         throw e;
      }
      finally {
         DBDAOFactory.closePreparedStatement(p);
      }
   }

   private boolean isTaskEvent(Connection conn, String eventID) throws Exception {
      // An id counts as a task event when a task session row with that id exists.
      return doesTaskSessionExist(conn, eventID);
   }

   private void saveEventNextState(Connection conn, String eventID, IMSState newState, boolean taskEvent) throws Exception {
      info("saveEventNextState: eventID=" + eventID + " newState=" + newState);
      java.sql.PreparedStatement p = null;
      // Task ids update the task session table, others the event table; layout is 1 time, 2 next
      // state or NULL, 3 id.
      String sql = taskEvent ? DBDAOFactory.updateTaskNextStateSQL() : DBDAOFactory.updateEventNextStateSQL();
      try {
         p = conn.prepareStatement(sql);
         p.setTimestamp(1,new java.sql.Timestamp(new java.util.Date().getTime()));
         if (newState != null) {
            int iNextState = newState.toInt();
            p.setInt(2, iNextState);
         }
         else
            p.setNull(2, java.sql.Types.INTEGER);
         p.setString(3,eventID);
         p.executeUpdate();
      }
      catch (Exception e) {
         error("saveEventNextState1: exception saving event: " + e.getMessage(), e);
         throw e;
      }
      finally {
         DBDAOFactory.closePreparedStatement(p);
      }
   }
   
   public void saveEventNextState(String eventID, IMSState newState) throws Exception {
      info("saveEventNextState: eventID=" + eventID + " newState=" + newState);
      Connection conn = null;
      try {
         conn = getConnection();
         // No explicit commit is issued here; outside a transaction the connection is closed
         // afterwards.
         saveEventNextState(conn, eventID, newState, isTaskEvent(conn, eventID));
      } catch (Exception e) {
         error("saveEventNextState: exception saving event: " + e.getMessage(), e);
         throw e;
      } finally {
         if (!isWithinTransaction() && conn != null) {
            DBDAOFactory.closeConnection(conn);
            conn = null;
         }
      }
   }

   public String getEnvironmentId(String eventID) throws Exception {
      info("getEnvironmentId: eventID=" + eventID);
      Connection conn = null;
      java.sql.PreparedStatement p = null;
      java.sql.ResultSet rs = null;
      String envId = null;
      try {
         conn = getConnection();

         String sql = DBDAOFactory.getTaskSessionEnvironmentIdSQL(runtime);
         p = conn.prepareStatement(sql);
         p.setString(1, eventID);
         rs = p.executeQuery();
         // Lookups run in order until one finds a row: task session table, completed task session
         // table (runtime), event table, completed event table (runtime); null when none does.
         if (rs.next()) {
            envId = rs.getString(1);
         } else {
            if (runtime) {
               DBDAOFactory.closeResultSet(rs);
               DBDAOFactory.closePreparedStatement(p);
               sql = DBDAOFactory.getCmplTaskSessionEnvironmentIdSQL();
               p = conn.prepareStatement(sql);
               p.setString(1, eventID);
               rs = p.executeQuery();
               if (rs.next()) {
                  envId = rs.getString(1);
               }
            }
            // The event lookups run whenever no value was found yet, including when a task session
            // row held a NULL environment.
            if (envId == null) {
               DBDAOFactory.closeResultSet(rs);
               DBDAOFactory.closePreparedStatement(p);
               sql = DBDAOFactory.getRegularEventEnvironmentIdSQL(runtime);
               p = conn.prepareStatement(sql);
               p.setString(1, eventID);
               rs = p.executeQuery();
               if (rs.next()) {
                  envId = rs.getString(1);
               } else if (runtime) {
                  DBDAOFactory.closeResultSet(rs);
                  DBDAOFactory.closePreparedStatement(p);
                  sql = DBDAOFactory.getRegularCmplEventEnvironmentIdSQL();
                  p = conn.prepareStatement(sql);
                  p.setString(1, eventID);
                  rs = p.executeQuery();
                  if (rs.next()) {
                     envId = rs.getString(1);
                  }
               }
            }
         }
      }
      catch (Exception e) {
         error("getEnvironmentId: exception geting environment from event: " + e.getMessage(), e);
         throw e;
      }
      finally {
         DBDAOFactory.closeResultSet(rs);
         DBDAOFactory.closePreparedStatement(p);
         if (!isWithinTransaction() && conn != null) {
            DBDAOFactory.closeConnection(conn);
            conn = null;
         }
      }
      return envId;
   }

   /**
    * Same as the two-argument form with evttype 0, which finds the table by lookup.
    */
   public IMSState getLockedEventState(String id) throws LockedItemException, Exception {
      return getLockedEventState(id, 0);
   }
    
	public IMSState getLockedEventState(String id, int evttype) throws LockedItemException, Exception
    {
        info("getLockedEventState: id=" + id );                                                

        IMSState state = IMSState.UNKNOWN;
        
        // Requires a thread transaction; without one an exception is thrown before any lock is
        // taken.
        Connection conn = (Connection)transactionMap.get(Thread.currentThread());
        if (conn == null)                       
            throw (new Exception("No transaction error!"));            
                               
        PreparedStatement ps = null;
        ResultSet rs = null;
        
        try 
		{			                                              
			// Values other than 0 and 1 are treated as regular events.
			boolean isTaskSession = false;

			// evttype 0: unknown, look it up; 1: task session
			if ( evttype == 0 )
				isTaskSession = doesTaskSessionExist( conn , id );
			else
				isTaskSession = (evttype == 1 );

			boolean lockable = false;
			if ( isTaskSession )
				lockable = lockObject( conn, id, "TASK");
			else						                                              
				lockable = lockObject( conn, id, "EVENT");

			if ( !lockable )
				throw (new Exception("No lock obtained exception"));            

			// After locking, the state is read from the task session or event table; no row leaves
			// UNKNOWN.
			String sql = isTaskSession ?
						 DBDAOFactory.getTaskStateSQL(runtime) :
                         DBDAOFactory.getRegularEventStateSQL(runtime);
			
            ps = conn.prepareStatement(sql);                           
            ps.setString(1, id);

            debugSQL(conn,DBDAOFactory.getTaskSessionSQL(runtime));
            rs = ps.executeQuery();

            if (rs.next()) 
			{
				int nState = rs.getInt("state");					
				state = IMSState.getState(nState);
            }                       
                                                    
            debug("getLockedEventState: success " + state.toString());                            
        } 
		catch (LockedItemException lie)
		{						
			throw lie;
		}
		catch (Exception e) 
		{
            error("getLockedEventState: Exception loading event with id=" + id, e);
            throw e;
        } 
		finally 
		{                                                
            // The transaction connection is never closed here; it belongs to the thread.
            DBDAOFactory.closeResultSet(rs);            
            DBDAOFactory.closePreparedStatement(ps);            					          
        }

        return state;
    }

	public Vector getSecondaryEventIDs(String id) throws Exception
	{
		info("getSecondaryEventsStatus: id=" + id);        		

		PreparedStatement ps = null;
		ResultSet rs = null;		
		Vector eventIDs = new Vector();
		Connection conn = null;
		try
		{			
			conn = getConnection();

            // get the event's children
			ps = conn.prepareStatement(DBDAOFactory.getChildEventsSubsetSQL());
			ps.setString(1, id);
			// Parameter 2 is the plain secondary type; only ids are returned, in query order.
			ps.setInt(2, 4);
			// type mask: secondary (0x04) and long running (0x20)
			ps.setInt(3, 36 );

			debugSQL(conn, DBDAOFactory.getChildEventsSubsetSQL());
			rs = ps.executeQuery();
			while (rs.next())
			{
                String evtId = rs.getString("eventid");                				
                eventIDs.add( evtId ); 				
			}		
		}
		catch (Exception e)
		{
			error("getSecondaryEventsStatus: exception getting event IDs for task: " + e.toString(), e);
			throw e;			
		}
		finally
		{						
			DBDAOFactory.closeResultSet(rs);
			rs = null;
			DBDAOFactory.closePreparedStatement(ps);			
			ps = null;
			
			if (!isWithinTransaction() && conn != null)
			{
				DBDAOFactory.closeConnection(conn);				
				conn = null;
			}
		}

		return eventIDs;
	}

	public IMSState getRegularEventNextState(String id) throws Exception
    {
        info("getRegularEventNextState: id=" + id);                                		
		
		IMSState state = null;
		Connection conn = null;	
        ResultSet rs = null;
		PreparedStatement p1 = null;
		try
		{
			conn = getConnection();			

			
			p1 = conn.prepareStatement(DBDAOFactory.getRegularEventNextState());
			p1.setString(1, id);
            debugSQL(conn, DBDAOFactory.getRegularEventNextState());            
            rs = p1.executeQuery();

			if (rs.next())
			{
                int nextState = rs.getInt("next_state");
                // null, not UNKNOWN, when no row exists or next_state is NULL.
                if ( !rs.wasNull() )                               
                    state = IMSState.getState(nextState);                                                            
			}			

			debug("getRegularEventNextState: success " + state);                                            
		}
		catch (Exception e)
		{
			error("getRegularEventNextState: Exception getting event state: " + e.toString(), e);
			throw e;
		}
		finally
		{		
            DBDAOFactory.closeResultSet(rs);                       
			DBDAOFactory.closePreparedStatement(p1);                       
			if (!isWithinTransaction() && conn != null)
			{
				DBDAOFactory.closeConnection(conn);
				conn = null;
			}
		}
		return state;	
    }
    
	public IMSState getTaskEventNextState(String id) throws Exception
    {
        info("getTaskEventNextState: id=" + id);                                		
		
		IMSState state = null;
		Connection conn = null;	
        ResultSet rs = null;
		PreparedStatement p1 = null;
		try
		{
			conn = getConnection();			

			
			p1 = conn.prepareStatement(DBDAOFactory.getTaskNextStateSQL());
			p1.setString(1, id);
            debugSQL(conn, DBDAOFactory.getTaskNextStateSQL());            
            rs = p1.executeQuery();

			if (rs.next())
			{
                // Same rule for task sessions: null when there is no row or next_state is NULL.
                int nextState = rs.getInt("next_state");
                if ( !rs.wasNull() )                               
                    state = IMSState.getState(nextState);                                                                            
			}			

			debug("getTaskEventNextState: success " + state);                                            
		}
		catch (Exception e)
		{
			error("getTaskEventNextState: Exception getting event state: " + e.toString(), e);
			throw e;
		}
		finally
		{		
            DBDAOFactory.closeResultSet(rs);                       
			DBDAOFactory.closePreparedStatement(p1);                       
			if (!isWithinTransaction() && conn != null)
			{
				DBDAOFactory.closeConnection(conn);
				conn = null;
			}
		}
		return state;	
    }

	/**
     * @param id  event id
     * @param type  object type to count
	 * @return count of this object types
	 * @throws Exception
     * */
	public int getEventObjectCount(String id, ObjectType type) throws Exception
	{
		info("getEventObjectCount: id=" + id);
		PreparedStatement ps = null;
		ResultSet rs = null;

		Connection conn = null;		
		int userEventCount = 0;
		try
		{
			conn = getConnection();	

			ps = conn.prepareStatement(DBDAOFactory.getEventObjectTypeCountSQL());
			ps.setString(1,id);
			// The object type is matched by its friendly name, the form the inserts store.
			ps.setString(2,type.getFriendlyName());
			debugSQL(conn, DBDAOFactory.getEventObjectTypeCountSQL());
			
			rs  = ps.executeQuery();
			
			if (rs.next())
			{				
				// 0 when the query returns no row.
				userEventCount = rs.getInt(1);
			}
	
		}
		catch (Exception e)
		{
			error("getEventObjectCount: exception getting events for task: " + e.toString(), e);
			throw e;
		}
		finally
		{			
			DBDAOFactory.closeResultSet(rs);
			DBDAOFactory.closePreparedStatement(ps);			
			if (!isWithinTransaction()) 
			{
				DBDAOFactory.closeConnection(conn);
				conn = null;
			}
		}
		return userEventCount;		
	}
	/**
     * @param tasksessionid  tasksession id
     * @param eventid  event id
     * @param object_type  object type
     * @param isprimary  whether a primary object
     * @param object_uniquename
     * */
	public void insertEventObject(Connection conn, String tasksessionid, String eventid,
								 String object_type, String isprimary,String object_uniquename) throws Exception
	{		
		PreparedStatement ps = null;
		ResultSet rs = null;
			
		try
		{		
			// Values are stored as passed, without truncation, on the caller's connection, which
			// is not closed; the other inserts write isprimary as "y" or "n".
			ps = conn.prepareStatement(DBDAOFactory.insertEventObjectSQL(DBDAOFactory.EVENT_OBJECT_TABLE_NAME));

			ps.setString(1, tasksessionid);
			ps.setString(2, eventid);
			ps.setString(3, object_type);
			ps.setString(4, isprimary);
			ps.setString(5, object_uniquename);
			ps.execute();
		}					
		catch (Exception e)
		{
			error("insertEventObject: exception insertign event_object -" + e.toString() + ", event id = " + eventid);
			throw e;			
		}
		finally
		{			
			DBDAOFactory.closeResultSet(rs);
			DBDAOFactory.closePreparedStatement(ps);
		}
    }

	/***
	*   determine if an event is a long running event
	*
	***/
	public boolean isLongRunningEvent(String id) throws Exception
	{
		info("isLongRunningEventIDs: id=" + id);
		PreparedStatement ps = null;
		ResultSet rs = null;

		Connection conn = null;		
		try
		{
			conn = getConnection();	

			ps = conn.prepareStatement(DBDAOFactory.getRegularEventTypeSQL());
			ps.setString(1,id);
			debugSQL(conn, DBDAOFactory.getRegularEventTypeSQL());
			
			rs  = ps.executeQuery();
			
			// An id with no event row is not long running.
			if ( !rs.next() )
				return false;

			int type = rs.getInt("type");

			// bit 0x20 marks a long running event
			return (type & LONG_RUNNING_EVENT) != 0;			
		}
		catch (Exception e)
		{
			error("isLongRunningEvent: exception retrieving type for event: " + e.toString(), e);
			throw e;
		}
		finally
		{			
			DBDAOFactory.closeResultSet(rs);
			rs = null;
			DBDAOFactory.closePreparedStatement(ps);			
			ps = null;
			if (!isWithinTransaction() && conn != null)
			{
				DBDAOFactory.closeConnection(conn);
				conn = null;
			}
		}
	}

	/**
     * @param tsID task session id
     * @return seqID
     * @throws if there's issue when getting seq by task session id
     * */
	public String getSeqId(String tsID) throws Exception 
	{
		info("getEnvironmentId: tsID=" + tsID);		
		Connection conn = null;	
		PreparedStatement p = null;
		ResultSet rs = null;
		String seqId = null;
		
		// With sequences disabled null is returned without a database call.
		if(SetupDatabase.isSequenceEnable()) {
			try 
			{
				conn = getConnection();
	
				String sql = DBDAOFactory.getSeqIDSQL(runtime);			
				p = conn.prepareStatement(sql);
				p.setString(1, tsID);
	            rs = p.executeQuery();
				if (rs.next())
				{
					seqId = rs.getString(1);
				}    
			} catch (Exception e) {
				error("getSeqId: exception geting seqID from task session: " + e.getMessage(), e);
				throw e;
			}
			finally 
			{			            
				DBDAOFactory.closeResultSet(rs);
				DBDAOFactory.closePreparedStatement(p);
				
				if (!isWithinTransaction() && conn != null)
				{
					DBDAOFactory.closeConnection(conn);					
					conn = null;
				}
			}			
		}
		return seqId;
	}	
	
	/*
		Gets the task session id, task environment and priority for the given event id,
		falling back to the regular and, at runtime, the completed task session queries
	 */
	public Map<String, String> getTaskSessionEnvironmentIdEventPriority(String eventId) throws Exception 
	{
		info("getTaskSession: id=" + eventId);
		Map<String, String> tasksessionDetailsMap = new HashMap<>();
		Connection conn = null;

		ResultSet rs = null;
		PreparedStatement  preparedStatement = null;

		try 
		{
			conn	= getConnection();
			preparedStatement = conn.prepareStatement(DBDAOFactory.getTaskSessionEnvironmentIdEventPriorityQuery());
			preparedStatement.setString(1, eventId);
			rs = preparedStatement.executeQuery();

			// Each found row fills the three keys with column values as strings; with no row
			// anywhere the map stays empty, which callers detect by its size.
			if (rs.next()) 
			{
				tasksessionDetailsMap.put(DBDAOFactory.TS_ID, rs.getString(1));
				tasksessionDetailsMap.put(DBDAOFactory.TS_TASK_ENVIRONMENT, rs.getString(2));
				tasksessionDetailsMap.put(DBDAOFactory.TS_PRIORITY, rs.getString(3));
			}
			else 
			{
				DBDAOFactory.closeResultSet(rs);
				DBDAOFactory.closePreparedStatement(preparedStatement);
				preparedStatement = conn.prepareStatement(DBDAOFactory.getRegularTaskSessionEnvironmentIdEventPriorityQuery(runtime));
				preparedStatement.setString(1, eventId);
				rs = preparedStatement.executeQuery();
				
				if (rs.next()) 
				{
					tasksessionDetailsMap.put(DBDAOFactory.TS_ID, rs.getString(1));
					tasksessionDetailsMap.put(DBDAOFactory.TS_TASK_ENVIRONMENT, rs.getString(2));
					tasksessionDetailsMap.put(DBDAOFactory.TS_PRIORITY, rs.getString(3));
				}
				else if ( runtime ) 
				{				
					DBDAOFactory.closeResultSet(rs);					
					DBDAOFactory.closePreparedStatement(preparedStatement);

					preparedStatement = conn.prepareStatement(DBDAOFactory.getRegularCmplTaskSessionEnvironmentIdEventPriorityQuery());
					preparedStatement.setString(1, eventId);
					rs = preparedStatement.executeQuery();

					if (rs.next())
					{
						tasksessionDetailsMap.put(DBDAOFactory.TS_ID, rs.getString(1));
						tasksessionDetailsMap.put(DBDAOFactory.TS_TASK_ENVIRONMENT, rs.getString(2));
						tasksessionDetailsMap.put(DBDAOFactory.TS_PRIORITY, rs.getString(3));
					}
				}
			}
		}
		catch (Exception e) 
		{
			error("getTaskSession: Exception getting task session: " + e.toString(), e);
			throw e;
		}
		finally 
		{			
			DBDAOFactory.closeResultSet(rs);
			DBDAOFactory.closePreparedStatement(preparedStatement);
			
			if (!isWithinTransaction()) 
			{
				DBDAOFactory.closeConnection(conn);
				conn = null;
			}
		}
		return tasksessionDetailsMap;
	}

	/**
	 * Looks a task session up in the main and, at runtime, completed tables, rebuilding it from
	 * its row when its object cannot be read.
	 */
	public TaskSession queryTaskSession(String id) throws Exception
    {
        info("queryTaskSession: id=" + id);

		Connection connection = null;
		TaskSession taskSession = null;
        ResultSet resultSet = null;
        PreparedStatement sqlStatement = null;
        
		try 
		{			
			connection = getConnection();
            // The two-table form takes the id twice at runtime; the archive form takes it once.
            sqlStatement = connection.prepareStatement(DBDAOFactory.getTaskSessionSQL(runtime,true));
			sqlStatement.setString(1, id);
			if ( runtime )
				sqlStatement.setString(2, id);			
            resultSet = sqlStatement.executeQuery();

            if (resultSet.next())
            {                
                // true allows the object read and its recovery to cover completed sessions.
                taskSession = getTaskSessionFromResultSet(connection, resultSet, true);                                    
			}            
		} 
		catch (Exception e) 
		{
			error("getTaskSession: Exception getting task session: " + e.toString(), e);
			throw e;
		} 
		finally 
		{			
            DBDAOFactory.closeResultSet(resultSet);
            DBDAOFactory.closePreparedStatement(sqlStatement);

			if (!isWithinTransaction()) 
            {			
				DBDAOFactory.closeConnection(connection);
				connection = null;
			}

		}
		return taskSession;
	}
	
	public IMSEvent queryEvent(String id) throws Exception    
    {    	             		        	
		Connection connection = null;	
        IMSEvent imsEvent = null;

        // Same lock routing as getEvent, so a thread that should lock gets the event through
        // getLockedEvent.
        if (!isWithinTransaction()) 
		{
			String envid = envOid == null ? this.getEnvironmentId(id) : envOid;
			TaskPersistenceDefinition tDef = InternalServiceAccessor.getImsEnvironment(envid).getEnvironmentSettingsProvider().getTaskPersistenceDefinition();
			if (tDef.isAnyThreads() && !compareThreadIDValues(tDef, getThreadLogID())) {
				return getLockedEvent(id);
			} else if ((tDef.isWorkpointActionThreads() || tDef.isWorkpointAlertThreads() || tDef.isWorkpointJobThreads() || tDef.isWorkpointMailThreads()) 
						&& compareThreadIDValues(tDef, getThreadLogID())) {
				return getLockedEvent(id);
			}
		}
		
		try 
		{						            		                
            connection = getConnection();          
			try {			
				// true includes completed events in the object read.
				imsEvent = (IMSEvent) DBDAOFactory.getObjectById2(connection, id, EVENT_OBJECT, runtime, true);
			} catch (InvalidClassException ice) {
				// Recovery as in getEvents, without the queryCompleted condition, since this read
				// always includes completed events.
				String s = "org.apache.commons.fileupload.disk.DiskFileItem";
				if (!ice.classname.equals(s))
					throw ice;

				error("queryEvent() Failed to read event object " + id + ": " + ice.getMessage());
				try {
					// fall back to loading the event without its serialized object
					imsEvent = queryEventNoObject(connection, id);					
				}
				catch (Exception ne) {
					// but do not mask the original exception
					throw ice;
				}
			}
			catch (IllegalStateException ise) {
				String s = "DiskFileItem.serializable is not true";
				if (!ise.toString().contains(s))
					throw ise;

				error("queryEvent() Failed to read event object " + id + ": " + ise.getMessage());
				try {
					// fall back to loading the event without its serialized object
					imsEvent = queryEventNoObject(connection, id);					
				}
				catch (Exception ne) {
					// but do not mask the original exception
					throw ise;
				}
			}
			// Row values are applied after either path, so a rebuilt event gets the same fields
			// again; a null event is ignored.
			queryEventData(connection, imsEvent, id);
		} 
		catch (Exception e) 
		{   
			error("queryEvent: No Event found for id=" + id, e);             
			throw e;            		               
		} 
		finally 
		{            
			if (!isWithinTransaction()) 
			{
				DBDAOFactory.closeConnection(connection);
				connection = null;
			}        
		}        

		return imsEvent;
	}

	/**
	 * Like getEventsDetailsResultForTask but covering completed events at runtime in a single
	 * query.
	 */
	public Vector queryEventsDetailsResultForTask(String id) throws Exception
	{
		info("queryEventsDetailsResultForTask: id=" + id);     
             		
		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;
		Connection connection = null;
        Vector events;
		StringBuilder childEventsSQLQuery = new StringBuilder();
		try
		{			        
			connection = getConnection();			            
            // Archive reads one table; runtime joins main and completed child events with UNION
            // ALL, binding the id once per half.
            if ( !runtime )
				childEventsSQLQuery.append(DBDAOFactory.getChildEventsSQL(DBDAOFactory.ARCHIVE_TABLE));
			else
			{
				childEventsSQLQuery.append(DBDAOFactory.getChildEventsSQL(DBDAOFactory.EMPTY_STRING));
				childEventsSQLQuery.append(DBDAOFactory.SQL_UNION_ALL);
				childEventsSQLQuery.append(DBDAOFactory.getChildEventsSQL(DBDAOFactory.COMPLETED_TABLE_PREFIX));
			}

			preparedStatement = connection.prepareStatement(childEventsSQLQuery.toString());
			preparedStatement.setString(1, id);
			if ( runtime )
				preparedStatement.setString(2, id);

			events = new Vector();

			resultSet = preparedStatement.executeQuery();
			while (resultSet.next())
			{
				EventDetailsResultRow esr = new EventDetailsResultRow(resultSet);				
				events.add(esr);
			}		
		}
		catch (Exception e)
		{
			error("getEventsDetailsResultForTask: Exception getting events for task: " + e.toString(), e);
			throw e;			
		}
		finally
		{			
			DBDAOFactory.closeResultSet(resultSet);
			resultSet = null;
			DBDAOFactory.closePreparedStatement(preparedStatement);			
			preparedStatement = null;
			
			if (!isWithinTransaction())
			{
				DBDAOFactory.closeConnection(connection);				
				connection = null;
			}
		}

       return events;
	}

	private void queryEventData(Connection conn, IMSEvent imsEvent, String id)
					throws SQLException
	{
		if (imsEvent == null)
			return;

		PreparedStatement prepareStatement = null;
        ResultSet resultSet = null;

		imsEvent.setEventId(id);
		if ( !runtime )
			imsEvent.setArchived();

		try {	
			// Like fillEventData but with the two-table queries; the task branch does not attach a
			// task session, and the id is bound twice at runtime.
			if (imsEvent.isTaskEvent()) {
				prepareStatement = conn.prepareStatement(DBDAOFactory.getTaskSessionSQL(runtime,true));
				prepareStatement.setString(1, id);
				if ( runtime )
					prepareStatement.setString(2, id);				
				resultSet = prepareStatement.executeQuery();
				if (resultSet.next())
				{				
					imsEvent.setDescription(resultSet.getString("description"));				                        
					imsEvent.setLastUpdateTime(resultSet.getTimestamp("last_access_time"));				                        
					IMSState evtState = IMSState.getState(resultSet.getInt("state"));
					imsEvent.setState(evtState);
					imsEvent.setAttribute("status", evtState.toString());

					int nextState = resultSet.getInt("next_state");
					if ( !resultSet.wasNull() )
					{                                
						evtState = IMSState.getState(nextState);
						imsEvent.setAttribute("next_state", evtState.toString());
					}

					fillEventDataFromResultSet(imsEvent,resultSet);                    					
				}
			} else {
				prepareStatement = conn.prepareStatement(DBDAOFactory.getEventSQL( runtime,true));			
				prepareStatement.setString(1, id);				
				if ( runtime )
					prepareStatement.setString(2, id);				
				resultSet = prepareStatement.executeQuery();
				if (resultSet.next())
				{															
					int type = resultSet.getInt("type");                            
					// type bits: 0x10 provisioning, 0x02 primary, 0x04 secondary
					imsEvent.setProvisionEvent( (type & PROVISION_EVENT) != 0);                    
					imsEvent.setPrimaryEvent( (type & PRIMARY_EVENT) != 0);                    
					imsEvent.setSecondaryEvent( (type & SECONDARY_EVENT) != 0);                    
                        
					imsEvent.setDescription(resultSet.getString("description"));                        
					imsEvent.setLastUpdateTime(resultSet.getTimestamp("last_access_time"));                        
					IMSState evtState = IMSState.getState(resultSet.getInt("state"));
					imsEvent.setState(evtState);
					imsEvent.setAttribute("status", evtState.toString());
					int nextState = resultSet.getInt("next_state");
					if ( !resultSet.wasNull() ) {
						evtState = IMSState.getState(nextState);
						imsEvent.setAttribute("next_state", evtState.toString());
					}

					fillEventDataFromResultSet(imsEvent, resultSet);

					String attrs = resultSet.getString("attributes");
					if (!resultSet.wasNull()) {
						imsEvent.setEventAttributes(attrs);
					}
				}
			} 
		}  
		catch (SQLException e) 
		{   
			error("fillEventData: exception getting events for task: " + e.getMessage(), e);
			throw e;
		}
		finally 
		{     
			DBDAOFactory.closeResultSet(resultSet);
			DBDAOFactory.closePreparedStatement(prepareStatement);						          
		}
	}
	
	public TaskSearchResultRow queryTaskSearchResultRow(String envId, String taskSessionId) throws Exception
	{
		info("getEventDetailsResultForTask: id=" + taskSessionId);

		PreparedStatement ps = null;
		ResultSet rs = null;

		TaskSearchResultRow taskSearchResultRow = null;
	
		String sql = DBDAOFactory.getTaskSessionSQL(runtime, true);

		Connection conn = null;
		try
		{
			conn = getConnection();			

			ps = conn.prepareStatement( sql );
			ps.setString(1, taskSessionId);
			if ( runtime )
				ps.setString(2, taskSessionId);				

			Hashtable dnMapping = new Hashtable();
			debugSQL( conn, sql );
			rs = ps.executeQuery();

			// null when neither table has the session.
			if (rs.next())
			{
				taskSearchResultRow = new TaskSearchResultRow(envId, rs, dnMapping);			
			}		
		}
		catch (Exception e)
		{
			error("getTaskSearchResultRow: Exception getting events for task: " + e.toString(), e);
			throw e;			
		}
		finally
		{			
			DBDAOFactory.closeResultSet(rs);
			rs = null;
			DBDAOFactory.closePreparedStatement(ps);			
			ps = null;
			
			if (!isWithinTransaction())
			{
				DBDAOFactory.closeConnection(conn);				
				conn = null;
			}
		}       		

		return taskSearchResultRow;
	}
	public void move( String tasksessionId ) throws Exception 
	{
		// The connection is taken before the try, so a failure to get it propagates without the
		// cleanup below.
		Connection tpConnection = getConnection();
		CallableStatement moveTaskStatement = null;
		info("PersistenceProvider:: move:: tasksessionId is "+tasksessionId);
		try 
		{
			// A stored procedure named moveByTaskId receives the task session id; the move itself
			// happens in the database.
			moveTaskStatement = tpConnection.prepareCall("{call moveByTaskId(?)}");
			moveTaskStatement.setString(1, tasksessionId);
			moveTaskStatement.executeUpdate();
		}
		catch (SQLException e) 
		{
			logger.error("Error while moving task with tasksessionid  '" + tasksessionId + "'");
			throw e;
		}
		finally 
		{
			DBDAOFactory.closeCallableStatement(moveTaskStatement);
			moveTaskStatement = null;			
			if (!isWithinTransaction()) 
			{
				DBDAOFactory.closeConnection(tpConnection);				
				tpConnection = null;
			}
		}		
	}


    /**
     * Variant of updateEvent(String, IMSState) for callers that already know whether the id is a
     * task.
     */
    public void updateEvent(String eventID, IMSState newState, boolean isTaskEvent) throws Exception
    {
        info("updateEvent: eventID=" + eventID + " newState=" + newState.toString() + " istask=" + isTaskEvent);
        Connection conn = null;
        boolean autoCommmittedConn = true;
        try {
            conn = getConnection();
            autoCommmittedConn = !isWithinTransaction() || conn.getAutoCommit();
            if(autoCommmittedConn){
                conn.setAutoCommit(false);
            }

            // The caller states whether the id is a task, so no task session lookup is made.
            saveEventNextState(conn, eventID, newState, isTaskEvent);
            if(autoCommmittedConn){
                Map<String, String> tasksessionDetailsMap = getTaskSessionEnvironmentIdEventPriority(eventID);               
                conn.commit();

                InternalServiceAccessor.getEventService().postEvent(tasksessionDetailsMap.get(DBDAOFactory.TS_ID), eventID,
                        tasksessionDetailsMap.get(DBDAOFactory.TS_TASK_ENVIRONMENT), Integer.parseInt(tasksessionDetailsMap.get(DBDAOFactory.TS_PRIORITY)));
            }else{
                cacheEventForPost(eventID);
            }
        }
        catch (Exception e) {
            error("updateEvent: exception update event: " + e.getMessage(), e);
            if (conn != null && autoCommmittedConn) {
                conn.rollback();
            }
            throw e;
        }
        finally {
            if (conn != null && autoCommmittedConn) {
                conn.setAutoCommit(true);
            }
            if (!isWithinTransaction()) {
                DBDAOFactory.closeConnection(conn);                
            }
        }
    }//updateEvent


    /**
     * Persist <code>IMSEvent</code> and post it to <code>EventQueue</code>.
     * Does nothing if the event is in a final state and is not
     * eligible for retry.
     * @throws Exception if persistence fails.
     */
    public void startEvent(IMSEvent event, int priority) throws Exception
    {
        info("startEvent: eventID=" + event.getEventId());
        // Same final-state guard as startEvent(IMSEvent).
        if (event.getState() != null && event.getState().isFinalState() && !event.canRetry()) {
            debug("startEvent: event cannot be started: " + event.getEventId());
            return;
        }

        Connection conn = null;
        boolean autoCommmittedConn = true;
        try {
            conn = getConnection();
            autoCommmittedConn = !isWithinTransaction() || conn.getAutoCommit();
            if(autoCommmittedConn){
                conn.setAutoCommit(false);
            }

            // Save it if it is not already persisted or has gone through migration
            if (event.isTaskEvent()) {
                event.setAttribute("next_state", IMSState.BEGIN.toString());
                saveTaskSessionEvent(conn, event, IMSState.INITIAL, event.getEventId()); // when saved we always set state to INITIAL
            }
            else if (event.isPersisted() || doesEventExist(null, event.getEventId())) {
                // An existing event only gets its state columns set, current INITIAL and next
                // BEGIN, in the event table.
                event.setPersisted(); // migrate
                saveEventState(conn, event.getEventId(), IMSState.INITIAL, IMSState.BEGIN, 2);
            }
            else {
                event.setAttribute("next_state", IMSState.BEGIN.toString());
                saveEvent(conn, event, IMSState.INITIAL, event.getEventId()); // when saved we always set state to INITIAL
            }

            if(autoCommmittedConn){
                conn.commit();
                // The caller's priority is posted as given; no fallback lookup or range mapping is
                // applied.
                postEvent(event, priority);
            }else{
                event.setPriority(priority);
                cacheEventForPost(event);
            }
        }
        catch (Exception e) {
            error("startEvent: exception starting event: " + e.getMessage(), e);
            if (conn != null && autoCommmittedConn) {
                conn.rollback();
            }
            throw e;
        }
        finally {
            if (conn != null && autoCommmittedConn) {
                conn.setAutoCommit(true);
            }
            if (!isWithinTransaction() && conn != null) {
                DBDAOFactory.closeConnection(conn);
                conn = null;
            }
        }
    }//startEvent


    /**
     * Reads all primary and secondary event rows of a task session into per-event column maps.
     */
    private Map<String, Map<String, Object>> getTaskSessionEventData(Connection conn, String tsid) throws Exception
    {
        // Keyed by event id in query order, so the object fetch that follows can look up each
        // event's column values.
        Map<String, Map<String, Object>> eventsAttributes = new LinkedHashMap<String, Map<String, Object>>();

        PreparedStatement ps = null;
        ResultSet rs = null;
        String sqlstr = DBDAOFactory.getPrimarySecondaryEventsSQL();
        
        try {
            ps = conn.prepareStatement(sqlstr);
            ps.setString(1, tsid);
            // Both the primary (2, 34) and secondary (4, 36) type values are bound, so the map
            // holds both kinds.
            ps.setInt(2, 2);
            ps.setInt(3, 34);
            ps.setInt(4, 4);
            ps.setInt(5, 36);
            
            debugSQL(conn, new StringBuilder(sqlstr).append(" (").append(tsid).append(",")
                        .append(2).append(",").append(34).append(",")
                        .append(4).append(",").append(36).append(")").toString());
            
            rs = ps.executeQuery();
            while (rs.next())
            {
                Map<String, Object> attrs = getEventDataFromResultSet(rs);
                eventsAttributes.put(rs.getString("eventid"), attrs);
            }//while
        }
        catch (Exception e) {
            error("getTaskSessionEventData: exception getting events for task: " + tsid, e);
            throw e;
        }
        finally {
            DBDAOFactory.closeResultSet(rs);
            rs = null;
            DBDAOFactory.closePreparedStatement(ps);
            ps = null;
        }
        return eventsAttributes;
    }//getTaskSessionEventData


    /**
     * Copies one event row into a map of column values, leaving out optional columns that are
     * NULL.
     */
    private Map<String, Object> getEventDataFromResultSet(ResultSet rs) throws SQLException
    {
        // Capacity allows for nine fixed entries plus the string attribute columns.
        Map<String, Object> data = new HashMap<String, Object>(9+DBDAOFactory.EVENT_STR_ATTRIBUTES_14_2.size());
        data.put("name", rs.getString("name"));
        data.put("type", rs.getInt("type"));
        data.put("description", rs.getString("description"));
        data.put("last_access_time", rs.getTimestamp("last_access_time"));
        data.put("state", IMSState.getState(rs.getInt("state")));
        // getInt returns 0 for SQL NULL, so the value is stored only when wasNull is false.
        // fillEventData therefore gets null for a NULL column.
        int nextStateValue = rs.getInt("next_state");
        if (!rs.wasNull()) {
            data.put("next_state", nextStateValue);
        }

        // Each listed string column is stored only when not NULL, so fillEventData can tell unset
        // values by a missing key.
        for (String attr : DBDAOFactory.EVENT_STR_ATTRIBUTES_14_2)
        {
            String str = rs.getString(attr);
            if (!rs.wasNull()) {
                data.put(attr, str);
            }
        }//for
        
        Timestamp ts = rs.getTimestamp("created_on");
        if (!rs.wasNull()) {
            data.put("created_on", ts);
        }
        
        ts = rs.getTimestamp("approvaltime");
        if (!rs.wasNull()) {
            data.put("approvaltime", ts);
        }

        String str = rs.getString("attributes");
        if (!rs.wasNull()) {
            data.put("attributes", str);
        }
        return data;
    }//getEventDataFromResultSet


    /**
     * Applies a column map from getEventDataFromResultSet to an event.
     */
    private void fillEventData(IMSEvent evt, Map<String, Object> data)
    {
        // type and state are always put by getEventDataFromResultSet; a map from elsewhere must
        // contain both.
        int type = (Integer)data.get("type");
        evt.setProvisionEvent((type & PROVISION_EVENT) != 0);
        evt.setPrimaryEvent((type & PRIMARY_EVENT) != 0);
        evt.setSecondaryEvent((type & SECONDARY_EVENT) != 0);

        evt.setDescription((String)data.get("description"));
        evt.setLastUpdateTime((Timestamp)data.get("last_access_time"));

        IMSState evtState = (IMSState)data.get("state");
        evt.setState(evtState);
        evt.setAttribute("status", evtState.toString());

        Integer nextState = (Integer)data.get("next_state");
        if (nextState != null) {
            evtState = IMSState.getState(nextState);
            evt.setAttribute("next_state", evtState.toString());
        }

        Object obj = data.get("taskeventwfapproval");
        if (obj != null) {
            evt.setTaskEventWorkflow((String)obj);
        }

        obj = data.get("finalstatus");
        if (obj != null) {
            evt.setFinalStatus((String)obj);
        }

        obj = data.get("approvalstatus");
        if (obj != null) {
            evt.setApprovalStatus((String)obj);
        }

        obj = data.get("decisionmaker");
        if (obj != null) {
            evt.setDecisionMaker((String)obj);
        }

        obj = data.get("approvaltime");
        if (obj != null) {
            evt.setApprovalTime((Timestamp)obj);
        }

        // Only regular events take the attributes value here.
        if (!evt.isTaskEvent()) {
            obj = data.get("attributes");
            if (obj != null) {
                evt.setEventAttributes((String)obj);
            }
        }
    }//fillEventData


    private void fillEventDataFromResultSet(IMSEvent evt, ResultSet rs) throws SQLException
    {
        // Each of the five columns is copied only when not NULL; NULL leaves the event's current
        // value.
        String str = rs.getString("taskeventwfapproval");
        if (!rs.wasNull()) {
            evt.setTaskEventWorkflow(str);
        }

        str = rs.getString("finalstatus");
        if (!rs.wasNull()) {
            evt.setFinalStatus(str);
        }

        str = rs.getString("approvalstatus");
        if (!rs.wasNull()) {
            evt.setApprovalStatus(str);
        }

        str = rs.getString("decisionmaker");
        if (!rs.wasNull()) {
            evt.setDecisionMaker(str);
        }

        Timestamp ts = rs.getTimestamp("approvaltime");
        if (!rs.wasNull()) {
            evt.setApprovalTime(ts);
        }
    }//fillEventDataFromResultSet


    /**
     * Returns every primary and secondary event of a task session, completed ones included, with
     * row data applied.
     */
    public List<IMSEvent> getTaskSessionEventList(String tsid) throws Exception
    {
        info("getTaskSessionEventList() " + tsid);

        List<IMSEvent> events = null;
        Connection conn = null;
        try {
            conn = getConnection();
            Map<String, Map<String, Object>> eventsAttributes = getTaskSessionEventData(conn, tsid);
            // true includes completed events so all ids from the row query can be found.
            Map<String, Object> objs = DBDAOFactory.fetchObjectsByIds(conn, eventsAttributes.keySet(),
                                                             EVENT_OBJECT, runtime, true);
            if (objs != null)
            {
                events = new ArrayList<IMSEvent>(eventsAttributes.size());

                for (Map.Entry<String, Object> entry : objs.entrySet())
                {
                    IMSEvent evt = (IMSEvent)entry.getValue();
                    Map<String, Object> attrs =  eventsAttributes.get(entry.getKey());
                    // An empty name marks an unusable object; the event is rebuilt from the row's
                    // name, and the column values are applied below.
                    if (evt.getEventName().isEmpty()) {
                        evt = queryEventNoObject(tsid, entry.getKey(), (String)attrs.get("name"));
                    }
                    
                    // Events whose task session cannot be found are dropped; null is returned
                    // instead of a list when no objects came back.
                    if (evt != null)
                    {
                        evt.setEventId(entry.getKey());
                        fillEventData(evt, attrs);
                        events.add(evt);
                    }
                }//for
            }
        }
        catch (Exception e) {
            error("getTaskSessionEventList() " + tsid, e);
            throw e;
        }
        finally {
            if (!isWithinTransaction()) {
                DBDAOFactory.closeConnection(conn);
                conn = null;
            }
        }
        return events;
    }//getTaskSessionEventList


    /**
     * Splits a task session's events into primary and secondary lists, reading main-table objects
     * only.
     */
    public Map.Entry<List<IMSEvent>, List<IMSEvent>> getTaskSessionEvents(String tsid) throws Exception
    {
        info("getTaskSessionEvents(): " + tsid);
        Connection conn = null;
        // The key holds primary events and the value secondary ones, each in the fetched map's
        // order.
        Map.Entry<List<IMSEvent>, List<IMSEvent>> events = new AbstractMap.SimpleEntry<List<IMSEvent>, List<IMSEvent>>(new LinkedList<IMSEvent>(),
                                                                                                                  new LinkedList<IMSEvent>());
        try {
            conn = getConnection();
            Map<String, Map<String, Object>> eventsAttributes = getTaskSessionEventData(conn, tsid);
            Map<String, Object> objs = DBDAOFactory.fetchObjectsByIds(conn, eventsAttributes.keySet(), EVENT_OBJECT,
                                            runtime, false);
            if (objs != null)
            {
                for (Map.Entry<String, Object> entry : objs.entrySet()) {
                    IMSEvent evt = (IMSEvent)entry.getValue();
                    evt.setEventId(entry.getKey());
                    Map<String, Object> attrs =  eventsAttributes.get(entry.getKey());
                    fillEventData(evt, attrs);
                    // An event flagged as both goes to the primary list only; events with neither
                    // flag are dropped.
                    if (evt.isPrimaryEvent()) {
                        events.getKey().add(evt);
                    }
                    else if (evt.isSecondaryEvent()) {
                        events.getValue().add(evt);
                    }
                }//for
            }
        }
        catch (Exception e) {
            error("getTaskSessionEvents() " + tsid, e);
            throw e;
        }
        finally {
            if (!isWithinTransaction()) {
                DBDAOFactory.closeConnection(conn);
                conn = null;
            }
        }
        return events;
    }//getTaskSessionEvents
    
    
    /**
     * Update IMSEvent state and post it to <code>EventQueue</code>.
     * @param event
     * Task session primary or secondary event or provisioning event
     * @param newState
     * new IMSEvent state
     * @throws Exception
     * if persistence fails
     * @see com.talbevel.ims.IMSEvent#getState()
     */
    public void updateEventState(IMSEvent event, IMSState newState) throws Exception
    {
        info("updateEventState: eventID=" + event.getEventId() + " newState=" + newState.toString());
        
        Connection conn = null;
        boolean autoCommmittedConn = true;
        try {
            conn = getConnection();
            autoCommmittedConn = !isWithinTransaction() || conn.getAutoCommit();
            if(autoCommmittedConn){
                conn.setAutoCommit(false);
            }

            // Only the next state changes; the event's own flag chooses the task or event table.
            saveEventNextState(conn, event.getEventId(), newState, event.isTaskEvent());
            
            int priority = event.getPriority();
            if (priority == 0)
            {
                TaskSession evtTs = event.checkTaskSession();
                if (evtTs != null)
                    priority = evtTs.getPriority();
                else
                    priority = getEventPriority(conn, event.getParentSessionId());
            }
            
            if(autoCommmittedConn){
                conn.commit();
                // Posted under the parent session id, unlike postEvent, which uses the id of the
                // event's task session.
                InternalServiceAccessor.getEventService().postEvent(event.getParentSessionId(), event.getEventId(),
                                                                    event.getEnvironmentId(), priority);
            }else{
                event.setPriority(priority);
                cacheEventForPost(event);
            }
        }
        catch (Exception e) {
            error("updateEventState: exception update event: " + e.getMessage(), e);
            if (conn != null && autoCommmittedConn) {
                conn.rollback();
            }
            throw e;
        }
        finally {
            if (conn != null && autoCommmittedConn) {
                conn.setAutoCommit(true);
            }
            if (!isWithinTransaction()) {
                DBDAOFactory.closeConnection(conn);                
            }
        }
    }//updateEventState


    private Vector getEventsSubset(String tsid, boolean primary) throws Exception
    {
        info("getEventsSubset() " + tsid + " " + (primary ? "primary" : "secondary"));
        
        Vector<IMSEvent> v = null;
        Map<String, Map<String, Object>> eventsAttributes = new LinkedHashMap<String, Map<String, Object>>();
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        String sqlstr =  DBDAOFactory.getEventsSubsetSQL();
        try {
            conn = getConnection();
            ps = conn.prepareStatement(sqlstr);
            ps.setString(1, tsid);
            if (primary)
            {
                // Primary uses types 2 and 34, secondary 4 and 36.
                ps.setInt(2, 2);
                ps.setInt(3, 34);
            }
            else
            {
                ps.setInt(2, 4);
                ps.setInt(3, 36);
            }
            
            debugSQL(conn, sqlstr + "(" + tsid + ", " +  (primary ? "2,34" : "4,36") + ")");
            
            rs = ps.executeQuery();
            while (rs.next())
            {
                Map<String, Object> attrs = getEventDataFromResultSet(rs);
                eventsAttributes.put(rs.getString("eventid"), attrs);
            }//while
            
            // The row cursor is closed before the object fetch, which reuses the same connection.
            DBDAOFactory.closeResultSet(rs);
            rs = null;
            DBDAOFactory.closePreparedStatement(ps);
            ps = null;
                
            info("getEventsSubset() fetching objects: " + eventsAttributes.keySet().toString());
            
            Map<String, Object> objs = DBDAOFactory.fetchObjectsByIds(conn, eventsAttributes.keySet(), EVENT_OBJECT,
                                         runtime, false);
            // Only events with a stored object are returned; ids without one are left out.
            if (objs != null)
            {
                v = new Vector<IMSEvent>(eventsAttributes.size());
                for (Map.Entry<String, Object> entry : objs.entrySet())
                {
                    IMSEvent evt = (IMSEvent)entry.getValue();
                    evt.setEventId(entry.getKey());
                    Map<String, Object> attrs = eventsAttributes.get(entry.getKey());
                    fillEventData(evt, attrs);
                    v.add(evt);
                }//for
            }
        }
        catch (Exception e) {
            error("getEventsSubset() " + tsid + " " + (primary ? "primary" : "secondary"), e);
            throw e;
        }
        finally {
            DBDAOFactory.closeResultSet(rs);
            rs = null;
            DBDAOFactory.closePreparedStatement(ps);
            ps = null;
            if (!isWithinTransaction()) {
                DBDAOFactory.closeConnection(conn);
                conn = null;
            }
        }
        // An empty Vector stands in for an empty fetch so callers never get null.
        return v == null ? new Vector<IMSEvent>() : v;
    }//getEventsSubset


    
    private void fillTaskEventData(Connection conn, IMSEvent evt, TaskSession ts) throws Exception
    {
        if (evt == null)
            return;

        evt.setEventId(ts.getTaskSessionId());
        
        if (!runtime) {
            evt.setArchived();
        }

        // fill IMSEvent attributes from task session attributes
        String state = (String)ts.getTransientAttribute("status");
        if (state != null) {
            evt.setState(IMSState.fromString(state));
            evt.setAttribute("status", state);
        }
        String nextstate = (String)ts.getTransientAttribute("next_state");
        if (nextstate != null)
        {
            evt.setAttribute("next_state", nextstate);
        }

        evt.setTaskSession(ts);
        evt.setPersisted();
    }//fillTaskEventData


    /**
     * Writes values taken from a migrated event object back to its row on the caller's connection,
     * without closing it.
     */
    public void updateFromMigratedEventObject(Connection conn, boolean isTask, IMSEvent evt, String id) throws Exception
    {
        PreparedStatement p1 = null;

        // Layout: workflow fields 1 to 5, attributes 6, id 7.
        String sql = isTask ? DBDAOFactory.migrateTaskSessionSQL() : DBDAOFactory.migrateEventSQL();
        
        try {
            p1 = conn.prepareStatement(sql);
 
            int next = setEventStmtParameters(false, 1, p1, evt);
            String attrs = null;
            // For task events the attributes come from the task session, or NULL when the event
            // has none.
            if (isTask) {
                TaskSession ts = evt.getTaskSession();
                if (ts != null) {
                    attrs = ((TaskSessionImpl)ts).getTsAttributes();
                }
            }
            else {
                attrs = evt.getEventAttributes();
            }
            
            if (attrs == null) {
                p1.setNull(next++, java.sql.Types.VARCHAR);
            }
            else {
                p1.setString(next++, attrs);
            }
            p1.setString(next, id);

            debugSQL(conn, sql);
            
            p1.executeUpdate();

        }
        catch (Exception e) {
            error("updateFromMigratedEventObject", e);
            throw e;
        }
        finally {
            DBDAOFactory.closePreparedStatement(p1);
            p1 = null;
        }
    }//updateFromMigratedEventObject
    
    
    /**
     * Rebuilds an event from its row when its stored object cannot be used.
     */
    private IMSEvent queryEventNoObject(Connection conn, String id) throws Exception
    {
        IMSEvent imsEvent = null;
        
        PreparedStatement prepareStatement = null;
        ResultSet resultSet = null;

        // Set when this method opened the connection, so only such a connection is closed again.
        boolean newConn = false;
        try {
            if (conn == null) {
                conn = getConnection();
                newConn = true;
            }
            
            // The two-table form covers completed events; at runtime the id is bound twice.
            prepareStatement = conn.prepareStatement(DBDAOFactory.getEventSQL(runtime, true));
            prepareStatement.setString(1, id);
            
            if (runtime) {
                prepareStatement.setString(2, id);
            }
 
            resultSet = prepareStatement.executeQuery();
            
            if (resultSet.next()) {
                String tsId = resultSet.getString("tasksessionid");
                // The task session is loaded separately, on its own connection outside a
                // transaction; without it no event is built and null is returned.
                TaskSession ts = queryTaskSession(tsId);
                if (ts != null)
                {
                    // A new IMSEvent is built from the row's name and filled from the row's
                    // columns, as fillEventData does for a stored object.
                    imsEvent = new IMSEvent(ts, resultSet.getString("name"));

                    imsEvent.setPersisted();
                    imsEvent.setEventId(id);
                    
                    if (!runtime) {
                        imsEvent.setArchived();
                    }
                    
                    int type = resultSet.getInt("type");
                    imsEvent.setProvisionEvent((type & PROVISION_EVENT) != 0);
                    imsEvent.setPrimaryEvent((type & PRIMARY_EVENT) != 0);
                    imsEvent.setSecondaryEvent((type & SECONDARY_EVENT) != 0);
                    
                    imsEvent.setDescription(resultSet.getString("description"));                    
                    imsEvent.setLastUpdateTime(resultSet.getTimestamp("last_access_time"));
                    
                    IMSState evtState = IMSState.getState(resultSet.getInt("state"));
                    imsEvent.setState(evtState);
                    imsEvent.setAttribute("status", evtState.toString());
                    
                    int nextState = resultSet.getInt("next_state");
                    // As in getEventDataFromResultSet, a NULL next_state leaves the attribute
                    // unset.
                    if (!resultSet.wasNull()) {
                        evtState = IMSState.getState(nextState);
                        imsEvent.setAttribute("next_state", evtState.toString());
                    }

                    fillEventDataFromResultSet(imsEvent, resultSet);

                    String str = resultSet.getString("attributes");
                    if (!resultSet.wasNull()) {
                        imsEvent.setEventAttributes(str);
                    }
                }
            }
        }
        catch (SQLException e) {
            error("queryEventNoObject() " + id, e);
            throw e;
        }
        finally {
            DBDAOFactory.closeResultSet(resultSet);
            DBDAOFactory.closePreparedStatement(prepareStatement);
            if (newConn && !isWithinTransaction()) {
                DBDAOFactory.closeConnection(conn);
                conn = null;
            }
        }
        return imsEvent;
    }//queryEventNoObject
    
    
    /**
     * Rebuilds a bare event from a task session id and a name, without any row data.
     */
    private IMSEvent queryEventNoObject(String tsId, String id, String name)
    {
        IMSEvent imsEvent = null;
        // Without a name nothing can be built and null is returned.
        if (name != null)
        {
            TaskSession ts = null;
            try {
                // A failed task session lookup is logged and gives null instead of an exception.
                ts = queryTaskSession(tsId);
            }
            catch (Exception e) {
                error("queryEventNoObject() failed to query task session " + tsId, e);
            }
            
            if (ts != null)
            {
                imsEvent = new IMSEvent(ts, name);
                imsEvent.setPersisted();
                if (!runtime)
                {
                    imsEvent.setArchived();
                }
            }
        }
        return imsEvent;
    }//queryEventNoObject


    /**
     * Creates a task session from row columns when its stored object cannot be read.
     */
    private TaskSessionImpl queryTaskSessionNoObject(ResultSet rs, String id) throws Exception
    {
        TaskSessionImpl ts = null;
        
        // The environment id from the row selects the task and user providers used to rebuild the
        // session.
        String envId = rs.getString(DBDAOFactory.TS_TASK_ENVIRONMENT);
        
        // The task is found by the row's name and the user by user_dn; the id comes from the
        // caller.
        ts = new TaskSessionImpl(envId,
                InternalServiceAccessor.getAdminTaskProvider(envId).findAdminTask(rs.getString("name")),
                InternalServiceAccessor.getUserProvider(envId).findUser(rs.getString("user_dn"), new Vector().elements()),
                id, null, true);

        // Only the creation time is copied from the row here; priority, state and attributes are
        // applied afterwards by getTaskSessionFromResultSet.
        ts.setCreationTime(rs.getTimestamp("created_time"));
        
        return ts;
    }//queryTaskSessionNoObject
        
}
