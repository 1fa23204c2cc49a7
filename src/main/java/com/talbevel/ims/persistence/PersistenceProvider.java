package com.talbevel.ims.persistence;

import com.talbevel.idmutils.ApplicationInfoHelper;
import com.talbevel.idmutils.DBConnectionUtil;
import com.talbevel.idmutils.DBTableMetaData;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.IMSState;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.j2ee.ServiceLocator;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.DBImportSchema;
import com.talbevel.llsdk6.imsapi.metadata.TaskPersistenceDefinition;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsimpl.jdbcmanagedobject.DatabaseVendor;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class PersistenceProvider {
    
    /* Per-thread id used to tag log output */
    private static ThreadLocal threadLocal = new ThreadLocal<>();
    
    public static final String PERSISTENCE_CATEGORY = "ims.tmt.persistence";
    
    public static final String PERSISTENCE_SQL_CATEGORY = "ims.tmt.persistence.sql";
    
    /** Log4j logger that logs events changes*/
    public static Logger LOGGER_CHANGES = Logger.getLogger( "ims.tmt.eventChanges" );
    
    /**
     * Lock types passed to lockObject by getLockedEvent.
     */
    public static final String TASK_LOCK = "TASK";
    public static final String EVENT_LOCK = "EVENT";
    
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
	    
    protected static Logger logger = Logger
    	.getLogger(PERSISTENCE_CATEGORY);
     
	protected static Logger loggerSQL = Logger
			.getLogger(PERSISTENCE_SQL_CATEGORY);
    
    /* idmEvent5 meta data on table columns, if any */
	protected static DBTableMetaData s_idmEvent5MetaData = null;
	private static DBTableMetaData tasksessionMetaData = null;
	private static DBTableMetaData lock12MetaData = null;
	private static DBTableMetaData event_objectMetaData = null;

    private DataSource dataSource;
    
    private static String totalCountSQL;
    
    /**
     * Distinct powers of two, so several event kinds can be combined into one bit mask.
     */
    public static final int TASK_EVENT = 1;
    public static final int PRIMARY_EVENT = 2;
    public static final int SECONDARY_EVENT = 4;
    public static final int AUDIT_EVENT = 8;
    public static final int PROVISION_EVENT = 16;
    public static final int LONG_RUNNING_EVENT = 32;
    
    public static final int TASKSESSION_OBJECT = 1;
    public static final int EVENT_OBJECT = 2;
    
    private static String pendingCountSQL;
    private static String incompleteCountSQL;
    private static String invalidCountSQL;
    private static String cancelledCountSQL;
    private static String rejectedCountSQL;
    
    /**
     * Maps a Thread to the Connection of its open transaction.
     */
    private Hashtable transactionMap = new Hashtable<>();
    private Hashtable bufferedEvents = new Hashtable<>();
    
	private static final int RETRY_LIMITS = 5;
    
	private static DatabaseVendor dbVendor;

    /* Indicates that the PersistenceProvider was instantiated in the runtime
	 * environment.
	 */
    private boolean runtime = true;
    
    /** Environment id used by getEvent; when not set it is looked up per event. */
    private String envOid = null;
    
    /** public PersistenceProvider Constructor **/
    public PersistenceProvider() {
        // The default instance uses the runtime data source, not the archive one.
        this(true);
    }

    /** Looks up the runtime or archive data source, builds the event count
     * queries and loads the table meta data.
     */
    PersistenceProvider(boolean runtime) {
        Connection conn = null;
		try {
	        this.runtime = runtime;
			// Failures are logged, not thrown. If lookup fails, dataSource stays null and the
			// static count queries keep any values from an earlier instance.
			if (runtime) {
				dataSource = (DataSource) ServiceLocator.getInstance()
						.lookup("alias_tp_ds");
			} else {
				dataSource = (DataSource) ServiceLocator.getInstance()
						.lookup("alias_archive_ds");
			}
            conn = DBConnectionUtil.getConnection(dataSource);
            // dbVendor and the count queries are static, so each construction overwrites them for
            // all instances.
            dbVendor = DBImportSchema.getDBVendor(conn);
            
            String allCountSQL = DBDAOFactory.getEventCount4SQL();
            String groupByClause = " group by type";
        	// Every count query is allCountSQL plus filters plus this clause. The pending query,
        	// for example, ends in " and state in (4) group by type". allCountSQL must therefore
        	// end inside a WHERE clause that accepts " and ...".
        	totalCountSQL = allCountSQL + groupByClause;

        	StringBuffer pendingBuilder = new StringBuffer(255);
	    	pendingBuilder.append(allCountSQL);
	    	pendingBuilder.append(" and state in (");
	    	pendingBuilder.append(4);
	    	pendingBuilder.append(")");
	    	pendingBuilder.append(groupByClause);
        	pendingCountSQL = pendingBuilder.toString();
        	
        	StringBuffer incompleteBuilder = new StringBuffer(255);
	    	incompleteBuilder.append(allCountSQL);
	    	// The incomplete count excludes the four states 2, 32, 128 and 256.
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
        	logger.error( "The " + ApplicationInfoHelper.getInstance().getJndiJdbcPrefix() + "jdbc/idm JDBC Pool and data source is not deployed or configured. " +
        		"Make sure that it is successfully deployed without errors from the App. server console.", e );
        }
        catch ( Exception e ) {
            logger.error( "Error constructing PersistenceProvider: " + e.getMessage(),
                    e );
        }
        finally {
			DBDAOFactory.closeConnection(conn);
        }
    }

    /** Used where the DataSource is supplied directly instead of being looked up.
     * Loads the table meta data; the data source is kept only if that succeeds.
     */
    PersistenceProvider(DataSource dataSource) {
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
        	// Assigned only after all meta data loads succeed. Otherwise this instance keeps a
        	// null dataSource. This constructor leaves dbVendor and the count queries as they
        	// were.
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

    /**
     * When set, getEvent uses this id for every event instead of looking it up.
     */
    void setEnvironmentId ( String value ) {
    	envOid = value;
    }
    
    /**
     * Every thread that runs needs to register itself so that trace/debug output can
     * be associated together.
     */
    public static void setThreadLogID(String id) {
      // The id stays on the thread until set again, so pooled threads should set it at the start
      // of each unit of work.
      threadLocal.set(id);
    }
  
    /**
     * Get ID that identifies the calling thread in log output, falling back to the thread name.
     */
    public static String getThreadLogID() {
      String threadID  = (String) threadLocal.get();
      // Threads that never registered are logged under their thread name.
      if(threadID == null) {
        threadID = Thread.currentThread().getName();
      }
      
      return threadID;
    }
  
    public static void info(String message) {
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
    String sql = DBDAOFactory.getTaskSessionSQL(runtime);
    try {
      conn = getConnection();
      ps = conn.prepareStatement( sql );
      ps.setString( 1, id);
      debugSQL(conn, sql);
      rs = ps.executeQuery();
      // When the live query finds no row, the lookup falls back to queryTaskSession.
      if ( rs.next() ) {
        ts = getTaskSessionFromResultSet(conn, rs, false);
      } else {
      	ts = queryTaskSession( id );
      }
      return ts;
    } catch (Exception e) {
      error("getTaskSession: Exception getting task session: " + e.toString(), e);
      throw e;
    } finally {
      DBDAOFactory.closeResultSet(rs);
      DBDAOFactory.closePreparedStatement(ps);
      // Inside a transaction the connection belongs to the transaction and must stay open.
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
    	// Only the first enabled flag is tested, in the order action, alert, job, mail. With
    	// action and alert both set, an alert thread id never matches. The match is a substring
    	// test on the id.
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
    
    public IMSEvent getEvent(String id) throws Exception {
        info("getEvent: id="+id);
        IMSEvent evt = null;
        Connection conn = null;
        // Setup the environment stuff
        if (!isWithinTransaction()) {
        	// A preset envOid skips the per-event environment lookup.
        	String envid = envOid == null ? getEnvironmentId(id) : envOid;
        	TaskPersistenceDefinition tDef = InternalServiceAccessor.getImsEnvironment(envid).getEnvironmentSettingsProvider().getTaskPersistenceDefinition();
        	// Outside a transaction the event is read under a lock when isAnyThreads is set and
        	// this thread is not the enabled workpoint queue, or when a workpoint flag is set and
        	// this thread is that queue. With isAnyThreads and a workpoint flag both set, every
        	// thread takes the locked path.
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
        // Inside a transaction no lock is taken here; the read uses the thread's open connection.
        try {
        	conn = getConnection();
        	// When the direct read returns null, the event is looked up through queryEvent.
        	evt = (IMSEvent)DBDAOFactory.getObjectById2(conn, id, EVENT_OBJECT,runtime,false);
        	if( evt != null ) {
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
    
    public IMSEvent getLockedEvent(String id) throws LockedItemException, Exception {
        info("PersistenceProvider:: getLockedEvent: id=" + id);
        // The transaction connection is found by the current Thread. Without one, a fresh
        // connection is used and closed in finally.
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
        	// If a task session exists with this id the lock is of type TASK, otherwise EVENT.
        	ps = conn.prepareStatement(DBDAOFactory.getTaskSessionExistsSQL(runtime));
        	ps.setString(1, id);
        	debugSQL(conn, DBDAOFactory.getTaskSessionExistsSQL(runtime));
        	rs = ps.executeQuery();
        	boolean lockable;
            if (rs.next()) {
            	lockable = lockObject(conn,id,TASK_LOCK);
            } else {
            	lockable = lockObject(conn,id,EVENT_LOCK);
            }
            // A refused lock surfaces as a plain Exception. LockedItemException from lockObject is
            // rethrown below without being logged.
            if(!lockable) {
            	throw new Exception("No lock obtained exception");
            }
            /* Fetch object that was locked */
            evt = (IMSEvent)DBDAOFactory.getObjectById2(conn, id, EVENT_OBJECT,runtime,false);
            fillEventData( conn, evt, id );           
        } catch (LockedItemException lie) {
        	throw lie;
        } catch (Exception e) {
            error("getLockedEvent: Exception loading event with id=" + id, e);
            throw e;
        } finally {
        	DBDAOFactory.closeResultSet(rs);
        	DBDAOFactory.closePreparedStatement(ps);
        	// Outside a transaction the connection is closed here, which ends the lock's
        	// connection too.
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
        // Takes its own connection from dataSource rather than the thread's transaction
        // connection, and always closes it.
        Connection conn = DBConnectionUtil.getConnection(dataSource );
        try {
        	String eventObjectQuery = DBDAOFactory.insertEventObjectSQL(DBDAOFactory.EVENT_OBJECT_TABLE_NAME);
            ps = conn.prepareStatement(eventObjectQuery);
            ps.setString(1,taskSessionId);
            ps.setString(2,evt.getEventId());
            ps.setString(3,objectType.getFriendlyName());
            // Stored as "y" or "n", not as a boolean column.
            ps.setString(4,(isPrimary)?"y":"n");
            // The unique name is shortened to fit the object_uniquename column according to the
            // meta data loaded at construction.
            String truncatedName =
            	event_objectMetaData.getTruncatedValue( "object_uniquename", objectUniqueName );
            ps.setString(5,truncatedName);
            debugSQL(conn, eventObjectQuery);

            ps.executeUpdate();
            
        } catch (Exception e) {
        	// On any failure the row goes to the completed event-object table instead, and the
        	// first exception is dropped. Only a failure there reaches the caller.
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
            // A maxRows of zero or less leaves the JDBC default of no limit.
            if (maxRows > 0) {
                preparedStatement.setMaxRows(maxRows);
            }
            // Each of the two ids fills two placeholders: 1 and 3 take the task session id, 2 and
            // 4 the event id.
            preparedStatement.setString(1, taskSessionId);
            preparedStatement.setString(2, eventId);
            preparedStatement.setString(3, taskSessionId);
            preparedStatement.setString(4, eventId);
            rs = preparedStatement.executeQuery();

            while ( rs.next() ) {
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
    	
		// The status attribute is set before dispatch so both save paths persist it.
		evt.setAttribute("status", state.toString());
		// Task events go to saveTaskSessionEvent, all others to saveEvent.
		if(evt.isTaskEvent())  {
			saveTaskSessionEvent(evt, state, id);
		} else {
			saveEvent(evt, state, id);
		}
    }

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
            Vector specifiedTables = new Vector(3);
            String qs = null;
            // Archive searches use only the archive table. Runtime searches cover the live and
            // completed tables.
            if (!runtime) {
                qs = DBDAOFactory.createTaskSessionSearchSQL( envOid,
                		searchCriterion, indexOrder, valueList, DBDAOFactory.ARCHIVE_TABLE );
            }
            else {
		    	StringBuilder taskSessionSearchQueryBuilder = new StringBuilder();
		    	
	        	taskSessionSearchQueryBuilder.append(
	        			DBDAOFactory.createTaskSessionSearchSQL(envOid,searchCriterion,indexOrder,valueList,""));
	        	taskSessionSearchQueryBuilder.append(DBDAOFactory.SQL_UNION_ALL);
	        	// Both calls append bind values to the same valueList, so the list holds the
	        	// live-table values, then the completed-table values, matching the placeholders on
	        	// each side of the UNION ALL.
	        	taskSessionSearchQueryBuilder.append(
	        			DBDAOFactory.createTaskSessionSearchSQL(envOid,searchCriterion,indexOrder,valueList,DBDAOFactory.COMPLETED_TABLE_PREFIX));
	        	
	        	qs = taskSessionSearchQueryBuilder.toString();
            }
            
            v = new Vector();
            // check to see if any parameter values need to be set
            if (valueList.isEmpty()) { // no parameters need to be set
                st = conn.createStatement();
                // The row limit applies to the whole union before sorting, so it trims whatever
                // rows the database returns first, not the first rows in sorted order.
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
                    // Strings are lower-cased before binding. Any value that is not a String is
                    // cast to Timestamp, so another type throws ClassCastException.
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
            // Shared by all rows of this result so repeated DNs are resolved once.
            Hashtable dnMapping = new Hashtable();

            while( rs.next() == true) {
                TaskSearchResultRow tsr = new TaskSearchResultRow( envOid, rs, dnMapping );
                v.add(tsr);
                rowCount++;
            }
            debug("searchTasks: query returned " + rowCount + " rows");
	        // Rows are sorted by TaskSearchResultRow's natural order after the limit has been
	        // applied.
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
        
}
