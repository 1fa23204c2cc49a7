package com.talbevel.ims.persistence;
import com.talbevel.idmutils.DBConnectionUtil;
import com.talbevel.imapi.AuditEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.IMSState;
import com.talbevel.ims.bootstrap.EventService;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.events.IMTaskEvent;
import com.talbevel.ims.events.SynchronizeUserEvent;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.task.TaskSessionImpl;
import com.talbevel.ims.util.EventCounter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import javax.sql.DataSource;

/**
 * Reads and writes event, task session, lock and counter rows, and ties each thread to at most one
 * open transaction. While the current thread has a transaction, connections are left open for it;
 * otherwise each call closes the connection it obtained before returning.
 */
public class PersistenceProvider {

    private DataSource dataSource;
    /**
     * Maps a Thread to the Connection of its open transaction. An entry here is what makes
     * isWithinTransaction true, and only endTransaction removes it and closes that connection.
     */
    private Hashtable transactionMap = new Hashtable();
    /**
     * Maps a Thread to the events held back until its transaction commits. commitTransaction
     * accepts both String event ids and IMSEvent objects in these lists.
     */
    private Hashtable bufferedEvents = new Hashtable();
    private boolean runtime = true;

    public Vector<EventObjectResultRow> getEventObjectForEvent(String id) throws Exception{
        info ("getEventObjectForEvent: " + "id=" + id);
        PreparedStatement ps = null;
        ResultSet rs = null;

        Vector<EventObjectResultRow> eventObjectResults = new Vector<EventObjectResultRow>();
        Connection conn = null;

        try {
            conn = getConnection();
            ps = conn.prepareStatement(DBDAOFactory.getEventObjectForEventSQL(runtime));
            ps.setString(1, id);
            debugSQL(conn, DBDAOFactory.getEventObjectForEventSQL(runtime));
            rs = ps.executeQuery();
            // Rows keep query order, and an id with no rows gives an empty Vector rather than
            // null.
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

    public Vector getEventsDetailsResultForTask(String id) throws Exception {

        info("getEventDetailsResultForTask: " + "id=" + id);
        PreparedStatement ps = null;
        ResultSet rs = null;

        Connection conn = null;
        StringBuilder childEventsSQLQuery = new StringBuilder();

        try {
            conn = getConnection();
            // When runtime is false the archive tables are queried.
            if (!runtime) {
                childEventsSQLQuery.append(DBDAOFactory.getChildEventsSQL(DBDAOFactory.ARCHIVE_TABLE));
            } else {
                childEventsSQLQuery.append(DBDAOFactory.getChildEventsSQL(DBDAOFactory.EMPTY_STRING));
            }

            ps = conn.prepareStatement(childEventsSQLQuery.toString());
            ps.setString(1, id);
            Vector v = new Vector();
            rs = ps.executeQuery();
            while (rs.next()) {
                EventDetailsResultRow esr = new EventDetailsResultRow(rs);
                v.add(esr);
            }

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
            cntr = getEventCounter(conn, id, name);
            debug("getEventCounter: success " + cntr);
        }
        catch(SQLException e){
            error("getEventCounter: exception getting a counter: " + e.getMessage(), e);
            throw e;
        }
        finally {
            // The connection is closed here only outside a transaction, since inside one it
            // belongs to the transaction.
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

            p1 = conn.prepareStatement(DBDAOFactory.getTaskStateSQL(runtime));

            p1.setString(1, id);
            debugSQL(conn, DBDAOFactory.getTaskStateSQL(runtime));
            rs = p1.executeQuery();

            // A task with no state row is treated as COMPLETED.
            if (rs.next()) {
                int nState = rs.getInt("state");
                state = IMSState.getState(nState);
            } else {
                state = IMSState.COMPLETED;
            }

            // The result set and statement are closed early here. The null checks in finally keep
            // them from being closed twice.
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

            p1 = conn.prepareStatement(DBDAOFactory.getRegularEventStateSQL(runtime));

            p1.setString(1, id);
            debugSQL(conn, DBDAOFactory.getRegularEventStateSQL(runtime));
            rs = p1.executeQuery();

            // A regular event with no state row stays UNKNOWN, unlike getTaskEventState, which
            // reports COMPLETED.
            if (rs.next()) {
                int nState = rs.getInt("state");
                state = IMSState.getState(nState);
            }


            debug("getEventState: success " + state.toString());
        } catch (Exception e) {
            error("getEventState: Exception getting event state: " + e.toString(), e);
            throw e;
        } finally {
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

            // This method owns commit and rollback when there is no outer transaction, or when the
            // connection is already in auto-commit mode. Otherwise the outer transaction commits,
            // and the event is posted from commitTransaction.
            autoCommmittedConn = !isWithinTransaction() || conn.getAutoCommit();

            if (autoCommmittedConn)  {
                conn.setAutoCommit(false);
            }

            saveEventNextState(conn, eventID, newState, isTaskEvent(conn, eventID));
            if (autoCommmittedConn) {
                //get the task session details and priority before committing the connection
                Map<String, String> tasksessionDetailsMap = getTaskSessionEnvironmentIdEventPriority(eventID);
                conn.commit();
                InternalServiceAccessor.getEventService().postEvent(tasksessionDetailsMap.get(DBDAOFactory.TS_ID), eventID,
                        tasksessionDetailsMap.get(DBDAOFactory.TS_TASK_ENVIRONMENT), Integer.parseInt(tasksessionDetailsMap.get(DBDAOFactory.TS_PRIORITY)));


            } else {
                // Inside a transaction the event id is buffered, and its session, environment and
                // priority are looked up again when commitTransaction posts it.
                cacheEventForPost(eventID);
            }

        } catch (Exception e) {
            error("updateEvent: exception update event: " + e.getMessage(), e);
            if (conn != null && autoCommmittedConn) {
                conn.rollback();
            }

            throw e;
        } finally {
            if (conn != null && autoCommmittedConn) {
                // Restores auto-commit only on a connection this method switched off.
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

        // next_state is set on the event before it is saved, so the persisted row carries the
        // target state.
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

            if (evt.isTaskEvent()) {
                saveTaskSessionEvent(conn, evt, newState, evt.getEventId());
            }
            else {
                saveEvent(conn, evt, newState, evt.getEventId());
            }

            int priority = evt.getPriority();
            // A priority of 0 means unset. It is taken from the attached task session, or from the
            // parent session in the database when none is attached.
            if (priority == 0) {
                TaskSession evtTs = ((IMSEvent)evt).checkTaskSession();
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
                // The resolved priority is stored on the event so that commitTransaction posts it
                // with the same value instead of looking it up again.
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

     public boolean startTask(TaskSession taskSession) throws Exception
    {
        info("startTask: taskSessionID=" + taskSession.getTaskSessionId());

        IMTaskEvent taskEvent = taskSession.getTaskEvent();

        // A task already in a final state can be started again only if it allows a retry.
        // Otherwise false is returned and nothing is saved.
        if ((taskEvent.getState() != null) && taskEvent.getState().isFinalState() && !taskEvent.canRetry()) {
            debug("startTask: task cannot be started: " + taskEvent.getEventId());
            return false;
        }

        taskEvent.setAttribute("next_state", IMSState.BEGIN.toString());

        // Persist the task event
        saveObject(taskEvent, IMSState.INITIAL, taskEvent.getEventId());

        if (!isWithinTransaction()) {
            postEvent(taskEvent, taskSession.getPriority());
        } else {
            cacheEventForPost(taskEvent);
        }

        return true;
    }

    public void startEvent(IMSEvent event ) throws Exception
    {
        info("startEvent: eventID=" + event.getEventId());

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
                // A non-task event is inserted only if it is neither marked persisted nor already
                // in the database. An existing one has just its state moved from INITIAL to BEGIN,
                // and it is marked persisted.
                if (!event.isPersisted() && !doesEventExist(null, event.getEventId())) {
                    event.setAttribute("next_state", IMSState.BEGIN.toString());
                    saveEvent(conn, event, IMSState.INITIAL, event.getEventId());
                } else {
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

    public void auditEvent(AuditEvent auditEvent) throws Exception
    {
        info("auditEvent: eventName=" + auditEvent.getEventName());
        IMSEvent event =null;
        if (auditEvent instanceof IMSEvent) {
             event = (IMSEvent)auditEvent;
        }

        // Audit events that are not IMSEvents are logged and ignored.
        if (event == null) {
            error("auditEvent: audit event " + auditEvent.getEventName() + " not instance of IMSEvent.");
            return;
        }

        // The task session must be a TaskSessionImpl, or this cast throws ClassCastException.
        TaskSessionImpl ts = (TaskSessionImpl) event.getTaskSession();
        ts.auditTask();

        // auditTask decides whether the session is in AUDIT. Only then is the event written to the
        // audit provider, but it is saved into task persistence either way.
        if (ts.getState() == IMSState.AUDIT) {
            debug("auditEvent: auditing event " + event.getEventName() + " with ID " + event.getEventId());
            InternalServiceAccessor.getAuditProviderService().write(event);
        }

        debug("auditEvent: adding event " + event.getEventName() + " with ID " + event.getEventId() + " into task persistence");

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

            // Returns null when lockObject refuses the lock.
            if (lockObject(conn, lockid, lockType)) {
                if (autoCommmittedConn) {
                    // With its own connection, the lock takes that connection with auto-commit
                    // still off. This method does not close it. Inside a transaction the lock
                    // belongs to the transaction, so the Lock gets no connection.
                    lock = new Lock(conn, envOid);
                } else {
                    lock = new Lock();
                }
            }

        } catch (Exception e) {
            lock = null;
            throw e;
        } finally {
            // The connection is closed only when no lock was handed out and no transaction owns
            // it.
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
    /**
     * createReadOnlyConnection has no effect here. Each call stores a fresh connection with
     * auto-commit off for the current thread.
     */
    public void startTransaction(boolean createReadOnlyConnection) throws SQLException{
        info("startTransaction");
        Connection conn = null;
        try {
            conn = DBConnectionUtil.getConnection(dataSource);
            conn.setAutoCommit(false);
            // On MySQL the isolation level is set to READ_COMMITTED explicitly. Other databases
            // keep their default.
            if(isMySql()) { 
            	conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            }
            transactionMap.put(Thread.currentThread(), conn);
        } catch (SQLException sqlex){
            error("startTransaction: " + sqlex.getMessage());
            throw sqlex;
        }
    }

    /**
     * Does nothing when the thread has no transaction. The mapping is removed, auto-commit
     * restored and the connection closed even when the commit throws, so a failed commit never
     * leaves the thread marked as inside a transaction.
     */
    public void endTransaction(boolean hasError) throws Exception{
        info("starting endTransaction");
        Connection conn = (Connection)transactionMap.get(Thread.currentThread());
        if(conn != null) {
            try {
                commitTransaction(hasError);
            }catch (SQLException e) {
                throw e;
            }
            finally {
                transactionMap.remove(Thread.currentThread());
                try {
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
     * Commits, or rolls back when hasError is true, but only if the connection has auto-commit
     * off. Buffered events are posted only after a successful commit, so the event service never
     * sees a change that could still be rolled back. On error they are dropped unposted.
     */
    public void commitTransaction(boolean hasError) throws Exception {
        info("starting commitTransaction");
        Connection conn = (Connection)transactionMap.get(Thread.currentThread());
        if(conn != null) {
            try {
                if(!conn.getAutoCommit()) {
                    if (hasError) {
                        conn.rollback();
                    } else {
                        conn.commit();
                    }
                }
            }catch (SQLException e) {
                throw e;
            }
            finally {
                if (!hasError) {
                    try {
                        ArrayList events = (ArrayList)bufferedEvents.get(Thread.currentThread());
                        if (events != null && events.size() > 0) {

                            //now that we have committed the transaction, add all the locks we need
                            Iterator it = events.iterator();
                            while (it.hasNext()) {
                                Object eventObject = (Object)it.next();
                                if (eventObject instanceof SynchronizeUserEvent) {
                                    IMSEvent event = (IMSEvent)eventObject;
                                    // These lock inserts run on the connection after its commit.
                                    // When called from endTransaction, restoring auto-commit there
                                    // commits them, because JDBC commits an open transaction when
                                    // auto-commit is switched on.
                                    insertLockRecord(conn, event.getTaskSession().getTaskSessionId(),
                                            ((SynchronizeUserEvent)event).getUser().getUniqueName());
                                }
                            }

                            EventService service = InternalServiceAccessor.getEventService();
                            it = events.iterator();
                            while (it.hasNext()) {
                                Object eventObject = (Object)it.next();

                                String envoid = null;
                                String eventId = null;
                                String taskSessionId = null;
                                int priority = 0;
                                if (eventObject instanceof String) {
                                    eventId = (String)eventObject;

                                    Map<String, String> tasksessionDetailsMap = getTaskSessionEnvironmentIdEventPriority(eventId);
                                    // The lookup must return all three entries: session id,
                                    // environment and priority. Otherwise the event is logged and
                                    // skipped, and it is lost when the thread's list is removed
                                    // below.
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
                                    // A priority of 0 means none was set, so the parent session's
                                    // priority is looked up instead.
                                    if (priority == 0) {
                                        priority = getEventPriority(taskSessionId);
                                    }
                                }
                                if (eventId != null && taskSessionId != null) {
                                    service.postEvent(taskSessionId, eventId, envoid,  priority);
                                    // Only posted entries leave the list. Skipped ones stay until
                                    // the whole list is dropped below.
                                    it.remove();
                                }
                            }
                            if(events.isEmpty()) {
                                events = null;
                            }
                        }
                    } catch (Exception e){
                        error ("endTransaction: could not post bufferent events: " + e.getMessage(), e);
                        throw e;
                    }
                }
                bufferedEvents.remove(Thread.currentThread());
            }
        }
        info("finished commitTransaction");
    }
    /**
     * Transactions are tracked per thread, so work started on one thread never sees another
     * thread's transaction.
     */
    public boolean isWithinTransaction() {
        return transactionMap.get(Thread.currentThread()) != null;
    }
    
    public Vector getPrimaryEvents(String id) throws Exception {
        info("getPrimaryEvents: id=" + id);
        return getEventsSubset(id, true);
    }
    /**
     * Every event returned is bound to the given session object.
     */
    public Vector getPrimaryEvents(TaskSession tasksession) throws Exception {
            String id = tasksession.getTaskSessionId();
        Vector events = getPrimaryEvents(id);
        Iterator it = events.iterator();
        while (it.hasNext()) {
            ((IMSEvent)it.next()).setTaskSession(tasksession);
        }
        return events;
    }

    public Vector getSecondaryEvents(String id) throws Exception {
        info("getSecondaryEvents: id=" + id);
        return getEventsSubset(id, false);
    }

    public HashMap<String, IMSState> getChildEventStates(String id, int evtType) throws Exception {

        info("getChildEventStates() " + id + " " + evtType);
        PreparedStatement ps = null;
        ResultSet rs = null;

        // LinkedHashMap keeps the query's row order. A repeated event id keeps its first position
        // but takes the last state read.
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
    /**
     * Every event returned is bound to the given session object.
     */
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
        return getEvents(eventIds, true);
    }
}
