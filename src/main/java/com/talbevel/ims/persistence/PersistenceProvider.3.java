package com.talbevel.ims.persistence;

import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.auxdata.AuxDataElement;
import com.talbevel.ims.auxdata.AuxDataProvider;
import com.talbevel.ims.statusDetail.RuntimeStatusDetail;
import com.talbevel.ims.statusDetail.RuntimeStatusDetailImpl;
import com.talbevel.ims.statusDetail.StatusAttribute;
import com.talbevel.llsdk6.imsapi.type.ObjectType;

import java.io.InvalidClassException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class PersistenceProvider
{
    /**
     * Selects the live tables, together with the completed-event tables, instead of the archive
     * tables in every query below.
     */
    private boolean runtime = true;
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
        // An empty collection skips both branches and returns an empty Vector without opening a
        // connection.
        if (size == 1) //use single event lookup
        {
	    // The single ID must be a String, or the cast fails before any connection is opened.
	    String eventId = (String)eventIds.iterator().next();
	    IMSEvent evt = null;
	    try
	    {
	        conn = getConnection();
	        evt = (IMSEvent)DBDAOFactory.getObjectById2(conn, eventId, 2, runtime, queryCompleted);
	        fillEventData(conn, evt, eventId);
        }
        catch (InvalidClassException ice)
        {
            // Only a DiskFileItem class mismatch, met while completed events are also queried and
            // with an open connection, falls back to reading the event without its stored object.
            // Every other case logs and rethrows. If the fallback also fails, the original
            // exception is rethrown, not the fallback's.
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
            // Same fallback as the InvalidClassException branch, matched on the message text
            // instead of the class name. Changing that message elsewhere turns this branch back
            // into a plain rethrow.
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
            // Inside a transaction the connection is left open, because the transaction owns it.
            // Otherwise it is closed here on every path.
            if (!isWithinTransaction())
            {
                DBDAOFactory.closeConnection(conn);
                conn = null;
            }
	    }
        // A null lookup result adds nothing, so one requested ID can give an empty Vector.
        if (evt != null)
            events.add(evt);
    }
    else if (size > 1)
    {
	    try
	    {
            conn = getConnection();
            Map<String,Object> objs = DBDAOFactory.fetchObjectsByIds(conn, eventIds, 2, runtime, queryCompleted);
	        // A null map from the batch fetch gives an empty result, not an error.
	        if (objs != null)
            {
                for (Map.Entry<String, Object> entry : objs.entrySet())
                {
                    IMSEvent evt = (IMSEvent)entry.getValue();
                    // With completed events queried, an empty event name triggers the fallback
                    // read by ID. Here a failed fallback only logs and drops that one event, so
                    // the batch still returns the rest, unlike the single-ID path, which fails the
                    // whole call.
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
            statement = conn.prepareStatement(DBDAOFactory.getAcknowledgeTaskSessionSQL());
            statement.setString(1, id);
            debugSQL(conn, DBDAOFactory.getAcknowledgeTaskSessionSQL());
            statement.executeUpdate();
            // Closed and nulled here, so the finally block does not close it a second time.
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
     * Synchronized, so inserts through this instance run one at a time. The new record ID comes
     * back through out-parameter 14. On failure the exception propagates and no ID is returned.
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
	    	    statement.setString(10, rsd.getDescriptionParam().substring(0,1023));
	        } else {
	    	    statement.setString(10, rsd.getDescriptionParam());
	        }
	        statement.setString(11, rsd.getAdmindn());
	        statement.setString(12, rsd.getAdminName());
	        statement.setInt(13, rsd.getImportance());
	        // The out parameter is registered before execution and read only after executeUpdate.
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
     * Writes up to two rows per attribute, one tagged OLD and one tagged NEW. An attribute with
     * both values null writes nothing. Values are cast to String, so non-String values fail the
     * cast.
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
                    // Parameters 1 to 4, 7 and 8 are set once per attribute and shared by both the
                    // OLD and NEW executions. Only 5 and 6 change between them.
                    statement.setInt(1, rsdRecordId);
                    statement.setInt(2, ObjectType.CUSTOM.marshall());
                    statement.setString(3,"RuntimeStatusDetail");
                    statement.setString(4, rsdAttr.getAttrname());
                    statement.setString(7, rsdAttr.getType());
                    statement.setString(8, rsdAttr.getAdditionalInfo());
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
	                String status = rs.getString("status");
                    String value = rs.getString("attrvalue");
	                // Each row is one status value, so an attribute saved with both OLD and NEW
	                // comes back as two entries: one holding only the old value, one holding only
	                // the new. A status other than OLD or NEW yields an entry with both values
	                // null.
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
        info("getRuntimeStatusDetails: eventID=" + eventID + " sourceIdentifier=" + sourceIdentifier);
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        Vector retVal = new Vector();
	    try
	    {
            conn = getConnection();
            StringBuilder queryBuilder = new StringBuilder();
            // In runtime mode the live table and the completed table are joined with UNION ALL, so
            // the event and source placeholders appear twice. Archive mode has one select and two
            // placeholders. The bindings below must stay in step with whichever shape is built.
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
                   // The fraction that Timestamp.toString prints is replaced by whole
                   // milliseconds. For example, nanos 123456789 print as .123456789 and are
                   // rewritten as .123.
                   int millis = ts.getNanos()/1000000;
                   String origtime= ts.toString().replaceFirst("(\\.)\\d*$", "$1") + Integer.toString(millis);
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
                   // A null description is stored as an empty string, because Hashtable does not
                   // accept null values.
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
                // Same query shape and bindings as getRuntimeStatusDetails, but each row is built
                // into a RuntimeStatusDetailImpl with its attributes attached, not a Hashtable.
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
                   // Unlike the Hashtable variant, a null description is passed through as null.
                   statusDetail.setDescription(description);
                   

                   // ADMIN DN
                   statusDetail.setAdmindn(rs.getString("admindn"));

                   // ADMIN NAME
                   statusDetail.setAdminName(rs.getString("adminName"));

                   // IMPORTANCE
                   statusDetail.setImportance(rs.getInt("importance"));
                   //set the attributes
                   int id = rs.getInt("id");
                   // Runs one more query per status-detail row. Each call asks getConnection for a
                   // connection and closes it only when no transaction is active.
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
      // Passes "%" as the source so that details from all sources are returned, per the contract
      // above.
      return getRuntimeStatusDetails(eventID, "%");
  }
  
  public String getDescFromEventsRuntimeStatus(String eventId) throws Exception {
      info("getDescFromEventsRuntimeStatus: eventId=" + eventId);
      
      Connection conn = null;
      
      try {
	  conn = getConnection();
	  // In a transaction the connection stays open after the lookup, and the transaction closes
	  // it.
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
    
    /**
     * Uses the caller's connection and never closes it. The public overload owns that connection.
     * Lookup order is the task session table, then the regular event table for the current mode,
     * then, only in runtime mode, the completed-event table. The first row found wins.
     */
    private int getEventPriority(Connection conn, String eventId) throws Exception
    {
        info("getEventPriority: id=" + eventId);
    	PreparedStatement statement = null;
        ResultSet rs = null;
        int priority = 0;
        try
        {
        	    statement = conn.prepareStatement(DBDAOFactory.getTasksessionPrioritySQL());
        	    statement.setString(1, eventId);
        	    debugSQL(conn, DBDAOFactory.getTasksessionPrioritySQL());
        	    rs=statement.executeQuery();
        	    if (rs.next())
        	    { 
        	    	    // A failure reading the column is ignored and leaves priority at 0, which
        	    	    // the range check below maps to 4.
        	    	    try { priority = rs.getInt("priority");} //could throw n/a
        	    	    catch (Exception e) {}
        	    }
        	    else
        	    {
        	        // The previous result set and statement are closed before the variables are
        	        // reused, because the finally block can only close the last ones assigned.
        	        rs.close();
        	        statement.close();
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
        // Any priority outside 1 to 9, including the 0 left when no row or column was read,
        // becomes 4. For example 0 and 12 both give 4, and 7 stays 7.
        if (priority == 0 || priority < 0 || priority > 9) 
        	    priority = 4;
	    return priority;
    }

    /**
     * Opens the connection for the private lookup and closes it only when no transaction is
     * active.
     */
    public int getEventPriority(String eventId) throws Exception
    { 
		info("getEventPriority: id=" + eventId);
		Connection conn = null;
		try
		{
			conn = getConnection();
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
      // Name and type pass through transformFilter before binding. The argument order must follow
      // the placeholders of the children-filter SQL.
      Object[] arguments = { envoid, new java.lang.Integer(parentId),  transformFilter(name), transformFilter(type) };
      // The boolean asks for a single element here, matching the cast to AuxDataElement. The
      // filter methods pass false and cast to Collection.
      AuxDataElement result = (AuxDataElement) queryAuxData(envoid, sql, arguments, true);
      return result;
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
      Collection results = (Collection) queryAuxData(envoid, sql, arguments, false);
      return results;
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
      Collection results = (Collection) queryAuxData(envoid, sql, arguments, false);
      return results;
    }

    /**
     * get list of aux data providers
     * @return Collection
     */
    public Collection getAuxProviders(String envoid) {
      info("getAuxProviders: envid=" + envoid);
      String sql = DBDAOFactory.getAllAuxDataProvidersSQL();
      return (Collection) queryProviders(envoid, sql, new Object[] {envoid}, false);
    }
    
    /** Returns the aux data provider of which a specified element is a member.
     * @return AuxDataProvider
     */
    public AuxDataProvider getAuxProviderFromElement(String envoid, int elementId) {
      info("getAuxDataProviderFromElement: envid=" + envoid  + " elementid=" + elementId);
      String sql = DBDAOFactory.getAuxDataProviderFromElementSQL();
      // The element ID comes before envoid here, the reverse of the other lookups. The order must
      // follow getAuxDataProviderFromElementSQL's placeholders.
      Object[] arguments = {  new java.lang.Integer(elementId), envoid };
      return (AuxDataProvider) queryProviders(envoid, sql, arguments, true);
    }
}
