package com.talbevel.ims.persistence;
import com.talbevel.idmutils.DBTableMetaData;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.IMSState;
import com.talbevel.ims.auxdata.AuxDataElement;
import com.talbevel.ims.auxdata.AuxDataProvider;
import com.talbevel.ims.auxdata.InternalAuxDataElement;
import com.talbevel.ims.auxdata.InternalAuxDataProvider;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.task.TaskSessionImpl;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Class responsible for saving task and event data.
 */

public class PersistenceProvider
{

	/**
	 * This field is dereferenced in insertTaskSessionAndTSEvent to truncate user_dn and
	 * description, so it must be set before a task session is inserted.
	 */
	private static DBTableMetaData tasksessionMetaData;
	/**
	 * When true, the runtime variants of the task session SQL are used, and nested session queries
	 * bind their parameters twice.
	 */
	private boolean runtime = true;

    public AuxDataElement getAuxDataParent(String envoid, int childId)
    {
        info("getAuxDataParent: envid=" + envoid + " childid=" +
                childId);

        String sql = DBDAOFactory.getAuxDataParentSQL();
        // Arguments are bound in this order, environment id first.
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

            if(!isWithinTransaction())
            {
                conn.setAutoCommit(true);
            }

            cstmt = conn.prepareCall(DBDAOFactory.insertAuxDataSQL());

            cstmt.setString(1, envoid);

            // A parent id of zero or below means no parent. Derby gets 0 in that column and other
            // databases get SQL NULL. The provider id at parameter 4 follows the same rule.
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
            cstmt.registerOutParameter(8, java.sql.Types.INTEGER);

            debugSQL(conn, DBDAOFactory.insertAuxDataSQL());

            cstmt.executeUpdate();

            // The insert call returns the generated element id through output parameter 8.
            int elementId = cstmt.getInt(8);

            AuxDataElement returnElement = new
                    InternalAuxDataElement(envoid, name, type, displayName,
                    elementId, providerId);
            return returnElement;
        }
        catch(Exception e)
        {
            // Any failure is logged and reported as a null return, not as an exception.
            error("createAuxDataElement: exception in saving the aux data: " +
                    e.getMessage(), e);
            return null;
        }
        finally
        {
            if(cstmt != null)
            {
                DBDAOFactory.closeCallableStatement(cstmt);
                cstmt = null;
            }

            // Inside a transaction the connection stays open for the enclosing work. It is closed
            // only when this call ran on its own.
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
	        // For internal providers created here, parameter 2 is always 0 and parameter 8 is
	        // always NULL.
	        cstmt.setInt(2, 0);
            cstmt.setString(3, displayName);
            cstmt.setInt(4, precedence);
            cstmt.setString(5, description);
            // The root element id must be numeric text. Anything else throws NumberFormatException
            // here, which is caught and gives a null return.
            cstmt.setInt(6, Integer.parseInt(rootElement.getId()));
            cstmt.setString(7, fileName);
            cstmt.setString(8, null);
            cstmt.registerOutParameter(9, java.sql.Types.INTEGER);

            debugSQL(conn, DBDAOFactory.insertAuxDataProviderSQL());

            cstmt.executeUpdate();

            // Output parameter 9 carries the generated provider id, which is stored on the
            // provider as text.
            int providerId = cstmt.getInt(9);
            AuxDataProvider newProvider = new InternalAuxDataProvider(envoid,
                    Integer.toString(providerId), precedence, description,
					displayName, fileName, rootElement);
            return newProvider;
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

            stat.setInt(1, providerId);
            stat.setInt(2, elementId);
            stat.setString(3, envoid);

            debugSQL(conn, DBDAOFactory.updateAuxDataElementProviderIdSQL());

            stat.executeUpdate();
        }
        catch(Exception e)
        {
            // Failures are logged and swallowed, so the caller gets no signal that the update did
            // not happen.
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

    /**
     * Order matters: elements and element data that refer to the provider are unlinked, the
     * provider's element data is deleted, and the provider row goes last. Errors are logged and
     * not rethrown, so callers cannot tell whether the delete happened.
     */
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

            stat.setInt(1, providerId);
            stat.setString(2, envoid);

            debugSQL(conn, DBDAOFactory.unlinkAuxProviderSQL());
            stat.execute();
            // Each statement is closed before the variable is reused for the next one. The finally
            // block closes only the last.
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
            String nestedTasksQuery = DBDAOFactory.getNestedTaskSessionsSQL(runtime, true);

			pstmt = conn.prepareStatement(nestedTasksQuery);
            pstmt.setString(1, tasksessionid);
			pstmt.setInt(2, nestingType);
			// The runtime variant of the query repeats the session id and nesting type as
			// parameters 3 and 4. The other variant takes only two parameters.
			if(runtime){
				pstmt.setString(3, tasksessionid);
				pstmt.setInt(4, nestingType);
			}
            debugSQL(conn, nestedTasksQuery);
            rs = pstmt.executeQuery();
            while(rs.next())
            {
                // Rows for which no task session can be built come back as null and are left out
                // of the list.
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
			// Only the first matching row is used. When none matches, the lookup falls back to
			// queryTaskSearchResultRow.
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
            pstmt.setString(1, tasksessionid);
            pstmt.setInt(2, nestingType);

            debugSQL(conn, DBDAOFactory.getNestedTaskSessionIDsSQL(runtime));

            rs = pstmt.executeQuery();
            while(rs.next())
            {
                // Only the first column of each row is collected.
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
			// As in getNestedTaskSessions, only the runtime query has the second pair of
			// parameters.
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

    public List searchNestedTaskSessions(String tasksessionid, int nestingType,
            int start, int length) throws Exception
    {
        info("searchNestedTaskSessions: id=" + tasksessionid + " nestingtype=" +
                nestingType + " start=" + start + " length=" + length);

        // The page is inclusive and counts from 1: start=11 and length=10 give end=20, meaning
        // rows 11 through 20.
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
                // count is the 1-based position of the current id. Positions before start are
                // skipped and the loop stops at the first position past end, so at most length
                // sessions are fetched, with one query each.
                while(rs.next())
                {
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

                // Returning here still runs the finally block, which closes both statement pairs
                // and the connection.
                return nestedTasks;
            }

            // Other databases page in SQL. start and end are bound as parameters 3 and 4 whatever
            // the runtime flag is.
            pstmt = conn.prepareStatement(DBDAOFactory
                    .getPagedNestedTaskSessionsSQL(runtime));
            pstmt.setString(1, tasksessionid);
            pstmt.setInt(2, nestingType);
            pstmt.setInt(3, start);
            pstmt.setInt(4, end);

            debugSQL(conn, DBDAOFactory.getPagedNestedTaskSessionsSQL(runtime));

            rs = pstmt.executeQuery();

            TaskSearchResultRow tsr = null;
            // One dnMapping is shared by all rows of this result. The SQL Server branch starts a
            // new one for each session.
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
		// Metadata lookups are serialized on the DBTableMetaData class. A failed lookup is logged
		// and yields EMPTY_TABLE instead of an exception.
		synchronized (DBTableMetaData.class)
		{
			try
			{
				tableMetaDataObj = DBTableMetaData.getTableMetaData(conn, tableName);
			}
			catch (Exception ex)
			{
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

			// This method owns the transaction only when there is no enclosing one or the
			// connection is still in autocommit mode. Only then does it turn autocommit off,
			// commit, roll back on failure and restore autocommit. Inside a caller's transaction
			// with autocommit off, commit and rollback are left to the caller.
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
			// Autocommit is switched back on after every owned save, whether it committed or
			// rolled back, so the next user of the connection gets autocommit.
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
			// A session row is inserted only when the event was never persisted and no row with
			// this id exists yet. Checking the database as well keeps an insert from being tried
			// for an id that is already stored while the flag is still false.
			if(!evt.isPersisted() && !doesTaskSessionExist(conn, id))
			{
				insertTaskSessionEvent(conn, evt, state, new Date());
			}
			else
			{
				updateTaskSessionEvent(conn, evt, state, id, new Date());
			}

			// Both flags change only after the insert or update succeeded. On an exception they
			// keep their old values, so a later save goes down the same path again.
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


	/**
	 * Returns true when the exists query returns at least one row. The caller's connection is used
	 * and left open.
	 */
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
		// The session and event rows are written before the lock record, which is keyed by the
		// same session id with kind TASK.
		insertTaskSessionAndTSEvent(conn, evt, state, now, ts);

		// Insert a lock record to lock this task session.
		insertLockRecord(conn, ts.getTaskSessionId(), "TASK");
	}

	protected void insertTaskSessionAndTSEvent(Connection conn, IMSEvent evt,
			IMSState state, Date now, TaskSession ts)
			throws Exception
	{
		TaskSession initiatorTS = ts.getInitiatorTaskSession();

		// A missing initiator session is inserted first, with its own event and lock record, so
		// its row exists before this row stores its id in parameter 14. The call recurses, so a
		// whole chain of missing initiators is inserted, the outermost first.
		if(initiatorTS != null)
		{
			if(!doesTaskSessionExist(conn, initiatorTS.getTaskSessionId()))
			{
				insertTaskSessionEvent(conn, initiatorTS.getTaskEvent(),
									   initiatorTS.getState(), new Date());
			}
		}
		// The status and event attributes are set on the session before its attributes are read
		// back for the insert.
		ts.setTransientAttribute("status", state.toString());
		ts.setTsAttributes(evt);

		PreparedStatement pstmt = null;
		String sql = DBDAOFactory.insertTaskSessionSQL();
		try
		{
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, ts.getTaskSessionId());
			pstmt.setInt(2, state.toInt());
			// Both timestamp columns get the same instant.
			pstmt.setTimestamp(3, new Timestamp(now.getTime()));
			pstmt.setTimestamp(4, new Timestamp(now.getTime()));

			String userDn = "N/A";
			// Non-public tasks record the administrator's unique name, and public tasks record the
			// fixed text PUBLIC TASK. The value is cut to the size of the user_dn column taken
			// from table metadata.
			if (!ts.getTask().isPublic())
			{
				userDn = ts.getTSContext().getAdministrator().getUniqueName();
			}
			else
			{
				userDn = "PUBLIC TASK";
			}
			pstmt.setString(5, tasksessionMetaData.getTruncatedValue("user_dn", userDn));

			String orgDN = evt.getOrgName();
			pstmt.setString(6, orgDN);

			pstmt.setString(7, ts.getIMSEnvironment());

            String taskName = ts.getTask().getFriendlyName();
            // The friendly name is cut to its first 512 characters, not by column metadata.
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
			String nextState = evt.getAttribute("next_state");
			// Without a next_state attribute the column is SQL NULL. Otherwise the state name is
			// converted to its integer code.
			if (nextState != null)
			{
				int iNextState = IMSState.fromString(nextState).toInt();
				pstmt.setInt(16, iNextState);
			}
			else
			{
				pstmt.setNull(16, java.sql.Types.INTEGER);
			}

			// setEventStmtParameters fills the event columns from index 17 and returns the next
			// free index, where the session attributes go.
			int nextindex = setEventStmtParameters(true, 17, pstmt, evt);

			// The cast requires the session to be a TaskSessionImpl. Any other implementation
			// throws ClassCastException, which is logged and rethrown.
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
					new DBDAOFactory.ObjectDesc(ts, ts.getTaskSessionId(), 1),
					new DBDAOFactory.ObjectDesc(evt, ts.getTaskSessionId(), 2));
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

}
