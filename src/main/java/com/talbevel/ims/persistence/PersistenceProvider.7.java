package com.talbevel.ims.persistence;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.IMSState;
import com.talbevel.ims.bootstrap.SetupDatabase;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.metadata.TaskPersistenceDefinition;
import com.talbevel.llsdk6.imsapi.type.ObjectType;

import java.io.InvalidClassException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Reads and writes events, task sessions and their objects over JDBC. Each read opens its own
 * connection unless a transaction is active, in which case the connection stays open for it.
 */
public class PersistenceProvider
{
    protected static Logger logger = Logger.getLogger("ims.tmt.persistence");    

    /**
     * Maps the thread to its open transaction Connection. Methods look up their connection by the
     * current thread, so a transaction is only visible to the thread that started it.
     */
    private Hashtable transactionMap = new Hashtable();
    private boolean runtime = true;
	private String envOid = null;                 
    
	public IMSState getLockedEventState(String id, int evttype) throws LockedItemException, Exception
    {
        info("getLockedEventState: id=" + id );                                                

        IMSState state = IMSState.UNKNOWN;
        
        // Needs a transaction already open on the calling thread, since its connection is found by
        // thread. This method never opens or closes that connection.
        Connection conn = (Connection)transactionMap.get(Thread.currentThread());
        if (conn == null)                       
            throw (new Exception("No transaction error!"));            
                               
        PreparedStatement ps = null;
        ResultSet rs = null;
        
        try 
		{			                                              
			boolean isTaskSession = false;

			// evttype 0: unknown, look it up; 1: task session
			if ( evttype == 0 )
				isTaskSession = doesTaskSessionExist( conn , id );
			else
				isTaskSession = (evttype == 1 );

			// The row is locked before its state is read. A refused lock ends the call with an
			// exception rather than returning a state.
			boolean lockable = false;
			if ( isTaskSession )
				lockable = lockObject( conn, id, "TASK");
			else						                                              
				lockable = lockObject( conn, id, "EVENT");

			if ( !lockable )
				throw (new Exception("No lock obtained exception"));            

			String sql = isTaskSession ?
						 DBDAOFactory.getTaskStateSQL(runtime) :
                         DBDAOFactory.getRegularEventStateSQL(runtime);
			
            ps = conn.prepareStatement(sql);                           
            ps.setString(1, id);

            debugSQL(conn,DBDAOFactory.getTaskSessionSQL(runtime));
            rs = ps.executeQuery();

            // With no matching row, the state stays UNKNOWN rather than null.
            if (rs.next()) 
			{
				int nState = rs.getInt("state");					
				state = IMSState.getState(nState);
            }                       
                                                    
            debug("getLockedEventState: success " + state.toString());                            
        } 
		catch (LockedItemException lie)
		{						
			// A LockedItemException is passed on without the error log that other failures get.
			throw lie;
		}
		catch (Exception e) 
		{
            error("getLockedEventState: Exception loading event with id=" + id, e);
            throw e;
        } 
		finally 
		{                                                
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
		int existingTransactionLevel = -1;
		try
		{			
			conn = getConnection();

            // get the event's children
			ps = conn.prepareStatement(DBDAOFactory.getChildEventsSubsetSQL());
			ps.setString(1, id);
			// 4 is the secondary bit on its own. 36 is 0x04 + 0x20 = 0x24, the mask given below.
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
			
			// The connection is closed only when no transaction is active. Inside one, it is left
			// open for the transaction to use and close.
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
                // getInt returns 0 for SQL NULL, so wasNull is what tells a missing next state
                // from state 0. A missing next state, or no row at all, returns null.
                if ( !rs.wasNull() )                               
                    state = IMSState.getState(nextState);                                                            
			}			

			// state can be null here, and then it is logged as "null".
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
		// Stays 0 when the query returns no row.
		int userEventCount = 0;
		try
		{
			conn = getConnection();	

			ps = conn.prepareStatement(DBDAOFactory.getEventObjectTypeCountSQL());
			ps.setString(1,id);
			ps.setString(2,type.getFriendlyName());
			debugSQL(conn, DBDAOFactory.getEventObjectTypeCountSQL());
			
			rs  = ps.executeQuery();
			
			if (rs.next())
			{				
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
		// Runs on the caller's connection and leaves it open, so commit and close belong to the
		// caller.
		PreparedStatement ps = null;
		ResultSet rs = null;
			
		try
		{		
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
			
			// An unknown event ID gives false rather than an exception. The finally block still
			// releases the statement and connection.
			if ( !rs.next() )
				return false;

			int type = rs.getInt("type");

			// bit 0x20 marks a long running event
			return (type & 0x20) != 0;			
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
		
		// With sequences disabled, no query is run and null is returned. An enabled lookup with no
		// row also returns null.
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

		TaskSession ts = null;
		ResultSet rs = null;
		PreparedStatement  preparedStatement = null;

		try 
		{
			conn	= getConnection();
			preparedStatement = conn.prepareStatement(DBDAOFactory.getTaskSessionEnvironmentIdEventPriorityQuery());
			preparedStatement.setString(1, eventId);
			rs = preparedStatement.executeQuery();

			// The lookups run in order: the combined query, then the regular task session query,
			// then, at runtime only, the completed one. The first row found wins. If none match,
			// the map comes back empty, and a column may still put a null value into it.
			if (rs.next()) 
			{
				tasksessionDetailsMap.put(DBDAOFactory.TS_ID, rs.getString(1));
				tasksessionDetailsMap.put(DBDAOFactory.TS_TASK_ENVIRONMENT, rs.getString(2));
				tasksessionDetailsMap.put(DBDAOFactory.TS_PRIORITY, rs.getString(3));
			}
			else 
			{
				// The previous result set and statement are closed before their variables are
				// reused, since the finally block only closes the last ones.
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
            sqlStatement = connection.prepareStatement(DBDAOFactory.getTaskSessionSQL(runtime,true));
			sqlStatement.setString(1, id);
			// At runtime the task session SQL takes the same ID in a second placeholder. Outside
			// runtime it has only one.
			if ( runtime )
				sqlStatement.setString(2, id);			
            resultSet = sqlStatement.executeQuery();

            // Returns null when no task session matches.
            if (resultSet.next())
            {                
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

        if (!isWithinTransaction()) 
		{
			// Outside a transaction, the thread settings of the task persistence definition can
			// send the read to getLockedEvent instead. With any-threads set, that happens when
			// this thread's ID does not match. With a workpoint thread kind set, it happens when
			// the ID does match. No connection is opened on either path.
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
				// Only an InvalidClassException for DiskFileItem, or an IllegalStateException with
				// the serializable message, falls back to loading the event without its object.
				// Any other failure is rethrown unchanged. If the fallback itself fails, the first
				// exception is the one thrown.
				imsEvent = (IMSEvent) DBDAOFactory.getObjectById2(connection, id, 2, runtime, true);
			} catch (InvalidClassException ice) {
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
			// This runs after either load path. When both paths produced no event, it does nothing
			// and the method returns null.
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
            // At runtime, the live and completed child events are joined with UNION ALL, so each
            // half binds the ID once. Outside runtime, only the archive table is read, with one
            // placeholder.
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

			// An ID with no child events gives an empty Vector, not null.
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
		StringBuilder sb = new StringBuilder();

		// The ID is set before the lookup, so the event carries it even when no row is found.
		// Outside runtime, the event is also marked archived.
		imsEvent.setEventId(id);
		if ( !runtime )
			imsEvent.setArchived();

		try {	
			// Task events are read from the task session query. Other events are read from the
			// event query, which also carries the type bits and the attributes column.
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
					// The state is stored both as the event state and as the "status" attribute.
					// The "next_state" attribute is set only when the column is not NULL.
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
					imsEvent.setProvisionEvent( (type & 0x10) != 0);                    
					imsEvent.setPrimaryEvent( (type & 2) != 0);                    
					imsEvent.setSecondaryEvent( (type & 4) != 0);                    
                        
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

					// Attributes are applied only when the column is not NULL, so any attributes
					// already on the event are kept otherwise.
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

			// A new, empty mapping is handed to each result row built here.
			Hashtable dnMapping = new Hashtable();
			debugSQL( conn, sql );
			rs = ps.executeQuery();

			// Returns null when the task session ID has no row.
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
		// The connection is taken before the try block. If getConnection fails, nothing is left to
		// close.
		Connection tpConnection = getConnection();
		CallableStatement moveTaskStatement = null;
		info("PersistenceProvider:: move:: tasksessionId is "+tasksessionId);
		try 
		{
			// The task is moved by the moveByTaskId stored procedure, called through the JDBC
			// escape syntax with the task session ID.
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
}
