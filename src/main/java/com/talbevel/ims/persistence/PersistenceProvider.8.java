package com.talbevel.ims.persistence;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.IMSState;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.task.TaskSessionImpl;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class PersistenceProvider
{
    private boolean runtime = true;


    public void updateEvent(String eventID, IMSState newState, boolean isTaskEvent) throws Exception
    {
        info("updateEvent: eventID=" + eventID + " newState=" + newState.toString() + " istask=" + isTaskEvent);
        Connection conn = null;
        boolean autoCommmittedConn = true;
        try {
            conn = getConnection();
            // Commit locally only when there is no outer transaction or the connection is already
            // in auto-commit mode. Otherwise the outer transaction owns the commit, and posting
            // waits until then.
            autoCommmittedConn = !isWithinTransaction() || conn.getAutoCommit();
            if(autoCommmittedConn){
                conn.setAutoCommit(false);
            }

            // The state change and the queue post must stay in this order. The event is posted
            // only after its new state is committed, so the queue never sees an uncommitted state.
            saveEventNextState(conn, eventID, newState, isTaskEvent);
            if(autoCommmittedConn){
                Map<String, String> tasksessionDetailsMap = getTaskSessionEnvironmentIdEventPriority(eventID);               
                conn.commit();

                // This runs after the commit. If posting or Integer.parseInt fails, the saved
                // state stays committed and the exception is still rethrown.
                InternalServiceAccessor.getEventService().postEvent(tasksessionDetailsMap.get(DBDAOFactory.TS_ID), eventID,
                        tasksessionDetailsMap.get(DBDAOFactory.TS_TASK_ENVIRONMENT), Integer.parseInt(tasksessionDetailsMap.get(DBDAOFactory.TS_PRIORITY)));
            }else{
                // Inside an outer transaction nothing is committed yet, so the event is cached and
                // posted later instead of now.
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
            // Auto-commit is restored only when this method turned it off, so an outer
            // transaction's setting is left alone.
            if (conn != null && autoCommmittedConn) {
                conn.setAutoCommit(true);
            }
            // Inside a transaction the connection belongs to that transaction and must stay open.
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
        // An event in a final state that cannot be retried is neither saved nor posted.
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
                // An event found only by the database lookup is marked persisted here, so later
                // calls take this branch without querying again.
                event.setPersisted(); // migrate
                saveEventState(conn, event.getEventId(), IMSState.INITIAL, IMSState.BEGIN, 2);
            }
            else {
                event.setAttribute("next_state", IMSState.BEGIN.toString());
                saveEvent(conn, event, IMSState.INITIAL, event.getEventId()); // when saved we always set state to INITIAL
            }

            if(autoCommmittedConn){
                conn.commit();
                postEvent(event, priority);
            }else{
                // The priority is stored on the event because the deferred post reads it from the
                // cached event.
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


    private Map<String, Map<String, Object>> getTaskSessionEventData(Connection conn, String tsid) throws Exception
    {
        // A LinkedHashMap keeps the rows in query order, and callers rely on this map for the
        // attributes of each fetched object.
        Map<String, Map<String, Object>> eventsAttributes = new LinkedHashMap<String, Map<String, Object>>();

        PreparedStatement ps = null;
        ResultSet rs = null;
        String sqlstr = DBDAOFactory.getPrimarySecondaryEventsSQL();
        
        try {
            ps = conn.prepareStatement(sqlstr);
            ps.setString(1, tsid);
            // These type values must match getEventsSubset: 2 and 34 select primary events, 4 and
            // 36 select secondary ones. Keep the debug text below in step with them.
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


    private Map<String, Object> getEventDataFromResultSet(ResultSet rs) throws SQLException
    {
        // The 9 covers the fixed keys name, type, description, last_access_time, state,
        // next_state, created_on, approvaltime and attributes, plus one per string attribute.
        Map<String, Object> data = new HashMap<String, Object>(9+DBDAOFactory.EVENT_STR_ATTRIBUTES_14_2.size());
        data.put("name", rs.getString("name"));
        data.put("type", rs.getInt("type"));
        data.put("description", rs.getString("description"));
        data.put("last_access_time", rs.getTimestamp("last_access_time"));
        data.put("state", IMSState.getState(rs.getInt("state")));
        // getInt returns 0 for SQL NULL and the value is always stored. fillEventData therefore
        // gets 0 here, never null.
        data.put("next_state", rs.getInt("next_state"));

        for (String attr : DBDAOFactory.EVENT_STR_ATTRIBUTES_14_2)
        {
            String str = rs.getString(attr);
            // wasNull refers to the column read just before it, so each check must directly follow
            // its getter.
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


    private void fillEventData(IMSEvent evt, Map<String, Object> data)
    {
        // type is a bit set, and more than one flag can hold. For example, 34 gives primary true,
        // secondary false and provision false, because 34 & 0x10 is 0.
        int type = (Integer)data.get("type");
        evt.setProvisionEvent((type & 0x10) != 0);
        evt.setPrimaryEvent((type & 2) != 0);
        evt.setSecondaryEvent((type & 4) != 0);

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

        // For task events the attributes come from the task session, so the event row's attributes
        // column is ignored.
        if (!evt.isTaskEvent()) {
            obj = data.get("attributes");
            if (obj != null) {
                evt.setEventAttributes((String)obj);
            }
        }
    }//fillEventData


    private void fillEventDataFromResultSet(IMSEvent evt, ResultSet rs) throws SQLException
    {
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


    public List<IMSEvent> getTaskSessionEventList(String tsid) throws Exception
    {
        info("getTaskSessionEventList() " + tsid);

        List<IMSEvent> events = null;
        Connection conn = null;
        try {
            conn = getConnection();
            Map<String, Map<String, Object>> eventsAttributes = getTaskSessionEventData(conn, tsid);
            // The last argument is true here, unlike getTaskSessionEvents and getEventsSubset.
            Map<String, Object> objs = DBDAOFactory.fetchObjectsByIds(conn, eventsAttributes.keySet(),
                                                             2, runtime, true);
            // Returns null, not an empty list, when no objects are fetched.
            if (objs != null)
            {
                events = new ArrayList<IMSEvent>(eventsAttributes.size());

                for (Map.Entry<String, Object> entry : objs.entrySet())
                {
                    IMSEvent evt = (IMSEvent)entry.getValue();
                    Map<String, Object> attrs =  eventsAttributes.get(entry.getKey());
                    // An event object with an empty name is rebuilt from its row's name column. If
                    // the task session cannot be found, the event is left out.
                    if (evt.getEventName().isEmpty()) {
                        evt = queryEventNoObject(tsid, entry.getKey(), (String)attrs.get("name"));
                    }
                    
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


    public Map.Entry<List<IMSEvent>, List<IMSEvent>> getTaskSessionEvents(String tsid) throws Exception
    {
        info("getTaskSessionEvents(): " + tsid);
        Connection conn = null;
        // Both lists start empty, so the result is never null even when nothing is found.
        Map.Entry<List<IMSEvent>, List<IMSEvent>> events = new AbstractMap.SimpleEntry<List<IMSEvent>, List<IMSEvent>>(new LinkedList<IMSEvent>(),
                                                                                                                  new LinkedList<IMSEvent>());
        try {
            conn = getConnection();
            Map<String, Map<String, Object>> eventsAttributes = getTaskSessionEventData(conn, tsid);
            Map<String, Object> objs = DBDAOFactory.fetchObjectsByIds(conn, eventsAttributes.keySet(), 2,
                                            runtime, false);
            if (objs != null)
            {
                for (Map.Entry<String, Object> entry : objs.entrySet()) {
                    IMSEvent evt = (IMSEvent)entry.getValue();
                    evt.setEventId(entry.getKey());
                    Map<String, Object> attrs =  eventsAttributes.get(entry.getKey());
                    fillEventData(evt, attrs);
                    // Primary takes precedence when both bits are set. Events with neither bit,
                    // such as provisioning-only ones, are dropped.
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

            saveEventNextState(conn, event.getEventId(), newState, event.isTaskEvent());
            
            int priority = event.getPriority();
            // A priority of 0 means unset. It is then taken from the attached task session, or
            // else read from the database by parent session id.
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
                ps.setInt(2, 2);
                ps.setInt(3, 34);
            }
            else
            {
                ps.setInt(2, 4);
                ps.setInt(3, 36);
            }
            
            // The debug text must mirror the values bound above.
            debugSQL(conn, sqlstr + "(" + tsid + ", " +  (primary ? "2,34" : "4,36") + ")");
            
            rs = ps.executeQuery();
            while (rs.next())
            {
                Map<String, Object> attrs = getEventDataFromResultSet(rs);
                eventsAttributes.put(rs.getString("eventid"), attrs);
            }//while
            
            // The result set and statement are closed before fetchObjectsByIds so they are not
            // held open during that call. They are set to null so the finally block does not close
            // them again.
            DBDAOFactory.closeResultSet(rs);
            rs = null;
            DBDAOFactory.closePreparedStatement(ps);
            ps = null;
                
            info("getEventsSubset() fetching objects: " + eventsAttributes.keySet().toString());
            
            Map<String, Object> objs = DBDAOFactory.fetchObjectsByIds(conn, eventsAttributes.keySet(), 2,
                                         runtime, false);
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
        // Never returns null. Callers always get a Vector, possibly empty.
        return v == null ? new Vector<IMSEvent>() : v;
    }//getEventsSubset


    
    private void fillTaskEventData(Connection conn, IMSEvent evt, TaskSession ts) throws Exception
    {
        // A null event is a no-op.
        if (evt == null)
            return;

        // The event takes the task session id as its own.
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


    public void updateFromMigratedEventObject(Connection conn, boolean isTask, IMSEvent evt, String id) throws Exception
    {
        PreparedStatement p1 = null;

        String sql = isTask ? DBDAOFactory.migrateTaskSessionSQL() : DBDAOFactory.migrateEventSQL();
        
        try {
            p1 = conn.prepareStatement(sql);
 
            // Parameters are bound in order: event fields from index 1, with the returned index
            // used next, then attributes, then id as the last parameter.
            int next = setEventStmtParameters(false, 1, p1, evt);
            String attrs = null;
            if (isTask) {
                TaskSession ts = evt.getTaskSession();
                if (ts != null) {
                    // Task attributes require the TaskSessionImpl implementation. A missing task
                    // session stores NULL attributes.
                    attrs = ((TaskSessionImpl)ts).getTsAttributes();
                }
            }
            else {
                attrs = evt.getEventAttributes();
            }
            
            if (attrs == null) {
                // NULL is bound with an explicit VARCHAR type because a null string has no type to
                // infer.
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
    
    
    private IMSEvent queryEventNoObject(Connection conn, String id) throws Exception
    {
        IMSEvent imsEvent = null;
        
        PreparedStatement prepareStatement = null;
        ResultSet resultSet = null;

        boolean newConn = false;
        try {
            // A connection is opened only when none is given, and only that one is closed
            // afterwards, and never inside a transaction.
            if (conn == null) {
                conn = getConnection();
                newConn = true;
            }
            
            prepareStatement = conn.prepareStatement(DBDAOFactory.getEventSQL(runtime, true));
            prepareStatement.setString(1, id);
            
            // The runtime query takes the id a second time, while the archive query takes it once.
            if (runtime) {
                prepareStatement.setString(2, id);
            }
 
            resultSet = prepareStatement.executeQuery();
            
            // Returns null when no row matches or its task session cannot be found.
            if (resultSet.next()) {
                String tsId = resultSet.getString("tasksessionid");
                TaskSession ts = queryTaskSession(tsId);
                if (ts != null)
                {
                    imsEvent = new IMSEvent(ts, resultSet.getString("name"));

                    imsEvent.setPersisted();
                    imsEvent.setEventId(id);
                    
                    if (!runtime) {
                        imsEvent.setArchived();
                    }
                    
                    int type = resultSet.getInt("type");
                    imsEvent.setProvisionEvent((type & 0x10) != 0);
                    imsEvent.setPrimaryEvent((type & 2) != 0);
                    imsEvent.setSecondaryEvent((type & 4) != 0);
                    
                    imsEvent.setDescription(resultSet.getString("description"));                    
                    imsEvent.setLastUpdateTime(resultSet.getTimestamp("last_access_time"));
                    
                    IMSState evtState = IMSState.getState(resultSet.getInt("state"));
                    imsEvent.setState(evtState);
                    imsEvent.setAttribute("status", evtState.toString());
                    
                    int nextState = resultSet.getInt("next_state");
                    // Unlike getEventDataFromResultSet, a NULL next_state leaves the attribute
                    // unset instead of mapping 0.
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
    
    
    private IMSEvent queryEventNoObject(String tsId, String id, String name)
    {
        IMSEvent imsEvent = null;
        // A null name yields null without querying the task session.
        if (name != null)
        {
            TaskSession ts = null;
            try {
                ts = queryTaskSession(tsId);
            }
            catch (Exception e) {
                // A failed task session lookup is logged and swallowed, so the caller just gets
                // null.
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
     * rs must already be positioned on a task session row. Its environment id selects both the
     * admin task provider and the user provider.
     */
    private TaskSessionImpl queryTaskSessionNoObject(ResultSet rs, String id) throws Exception
    {
        TaskSessionImpl ts = null;
        
        String envId = rs.getString(DBDAOFactory.TS_TASK_ENVIRONMENT);
        
        ts = new TaskSessionImpl(envId,
                InternalServiceAccessor.getAdminTaskProvider(envId).findAdminTask(rs.getString("name")),
                InternalServiceAccessor.getUserProvider(envId).findUser(rs.getString("user_dn"), new Vector().elements()),
                id, null, true);

        ts.setCreationTime(rs.getTimestamp("created_time"));
        
        return ts;
    }//queryTaskSessionNoObject
    
}//PersistenceProvider
