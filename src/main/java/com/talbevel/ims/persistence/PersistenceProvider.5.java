package com.talbevel.ims.persistence;
import com.talbevel.idmutils.DBConnectionUtil;
import com.talbevel.idmutils.DBTableMetaData;
import com.talbevel.imapi.UserEvent;
import com.talbevel.ims.AbstractLongRunningEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.IMSState;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.task.TaskSessionImpl;
import com.talbevel.ims.util.EventCounter;
import com.talbevel.ims.util.UtilMethods;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class PersistenceProvider {
    public static Logger LOGGER_CHANGES = Logger.getLogger( "ims.tmt.eventChanges" );

    //--- Table metadata used to truncate column values
    protected static DBTableMetaData s_idmEvent5MetaData = null; // some columns need to be truncated before trying to store into the database
    private static DBTableMetaData tasksessionMetaData = null;
    private static DBTableMetaData lock12MetaData = null;
    private static DBTableMetaData event_objectMetaData = null;
    private DataSource dataSource;
    private static String totalCountSQL;
    private static String pendingCountSQL;
    private static String incompleteCountSQL;
    private static String invalidCountSQL;
    private static String cancelledCountSQL;
    private static String rejectedCountSQL;

    /**
     * Passed through to pick the SQL for the existence checks.
     */
    private boolean runtime = true;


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
        if (initiatorTS != null) {
            // The initiator row is inserted first if it is missing, so the initiator ID stored
            // below refers to an existing task session.
            if (!doesTaskSessionExist(conn, initiatorTS.getTaskSessionId())) {
                insertTaskSessionEvent(conn, initiatorTS.getTaskEvent(), initiatorTS.getState(), new Date());
            }
        }

        // copy transient attributes to permanent attributes
        ts.setTsAttributes(evt);

        PreparedStatement stmt = null;
        String sql = DBDAOFactory.updateTaskSessionSQL();
        try {
            stmt = conn.prepareStatement(sql);
            stmt.setInt(1, state.toInt());
            stmt.setTimestamp(2, new Timestamp(now.getTime()));
            // The description is truncated to the task session column size, not the event table's.
            stmt.setString(3, tasksessionMetaData.getTruncatedValue("description", evt.getDescription()));
            stmt.setString(4, ts.getInitiatorTaskSessionID());
            stmt.setInt(5, ts.getNestingType());
            String nextState = evt.getAttribute("next_state");
            // A missing next_state is stored as SQL NULL, not as a state value.
            if (nextState != null) {
                int iNextState = IMSState.fromString(nextState).toInt();
                stmt.setInt(6, iNextState);
            }
            else {
                stmt.setNull(6, Types.INTEGER);
            }
            // Update all event attributes
            int next = setEventStmtParameters(false, 7, stmt, evt);
            // The task session must be a TaskSessionImpl here, or a ClassCastException is thrown.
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

            DBDAOFactory.ObjectDesc evtObjDesc = DBDAOFactory.getEventObjectDesc(evt);

            // The task-session object and the event object are updated in one updateObjects call
            // when both need it. A clean task session with no event object writes nothing.
            if (ts.isObjectDirty()) {
                // Guarded so the message is built only when trace logging is on.
                if (LOGGER_CHANGES.isTraceEnabled()) {
                    LOGGER_CHANGES.trace( PersistenceProvider.class.getSimpleName() + ".updateTaskSessionEvent(): [" + id + "] TASK SESSION DIRTY");
                }
                if (evtObjDesc == null) {
                    DBDAOFactory.updateObjects(conn, new DBDAOFactory.ObjectDesc[]{
                            new DBDAOFactory.ObjectDesc(ts, id, 1)
                    });
                }
                else {
                    DBDAOFactory.updateObjects(conn, new DBDAOFactory.ObjectDesc[]{
                            new DBDAOFactory.ObjectDesc(ts, id, 1),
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
            // The isPersisted flag is checked first. An event saved once before skips the
            // existence query.
            if (evt.isPersisted() || doesEventExist(conn, id)) {
                updateEvent(conn, evt, state, new Date());
            }
            else {
                insertEvent(conn, evt, state, new Date());
            }
            // Set only after the insert or update succeeded, so a failed save is tried as an
            // insert again next time.
            evt.setPersisted();

            // We may also need to log the object if it is not already there.
            ManagedObject primaryManagedObject = evt.getPrimaryManagedObject();
            if (primaryManagedObject != null && primaryManagedObject.persisted()) {
                // Don't try to insert the Event Object if it is already inserted
                if (!evt.isPrimaryObjectPersisted() && !doesEventObjectExist(
                        conn, evt.getParentSessionId(), evt.getEventId(),
                        primaryManagedObject.getUniqueName())) {
                    insertEventObject(conn, evt, evt.getPrimaryManagedObject(),
                            true, evt.getParentSessionId());

                    // For a user event, the parent session is locked under the user's unique name
                    // together with the first primary object row.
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
                // The secondary object is skipped only when it has a different object type from
                // the primary but the same unique name (both compared ignoring case). With no
                // primary object it is always considered.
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
            // This method owns the transaction when no outer transaction is active or the
            // connection is already auto-commit. Only then does it commit, roll back and restore
            // auto-commit. Inside an outer transaction it leaves all of that to the caller.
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
            // A connection taken inside an outer transaction stays open for the rest of that
            // transaction.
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
            ps = conn.prepareStatement(DBDAOFactory.getEventObjectExistsSQL(runtime));
            ps.setString(1, tasksessionid);
            ps.setString(2, eventid);
            // Truncated the same way as in insertEventObject. Otherwise a long unique name would
            // never match its stored, shortened copy.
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
            // With no connection passed in, one is borrowed and closed here, but only outside a
            // transaction.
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
            // Same connection rule as doesEventExist: a borrowed connection is closed only outside
            // a transaction.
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
        insertEvent(conn, evt, state, now, evt.getTaskSession().getTaskSessionId());
        // Each new event gets a lock row of type "EVENT" keyed by its event id.
        insertLockRecord(conn, evt.getEventId(), "EVENT");

        // Inside a caller's transaction (auto-commit off) the parent-session lock is not inserted
        // here. In that path saveEvent adds it along with the primary event object.
        if (conn.getAutoCommit()) {
            // Lock the parent session for a persisted user
            if (evt instanceof UserEvent && ((UserEvent) evt).getUser().persisted()) {
                insertLockRecord(conn, evt.getParentSessionId(), ((UserEvent) evt).getUser().getUniqueName());
            }
        }
    }

    /**
     * Binds exactly five parameters, starting at index: workflow process, approval status,
     * decision maker, approval time and final status. Null or empty values become SQL NULL. It
     * returns the next free index; for example, starting at 10 it returns 15.
     */
    private int setEventStmtParameters(boolean insert, int index, PreparedStatement pstmt, IMSEvent evt) throws SQLException {
        // workflow process
        if (!UtilMethods.empty(evt.getTaskEventWorkflowProcess())) {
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
            // The start and update dates are both set from the same instant on insert.
            stmt.setTimestamp(4, new Timestamp(now.getTime())); // Start date
            stmt.setTimestamp(5, new Timestamp(now.getTime())); // Update date
            stmt.setString(6, evt.getEventName());
            stmt.setString(7, s_idmEvent5MetaData.getTruncatedValue("description", evt.getDescription()));

            // Bit mask stored with the event. Primary (2) excludes the other kinds, and secondary
            // (4), audit (8) and provision (0x10) are tried in that order, so at most one of them
            // is set. A long-running event also gets 0x20; for example, a long-running secondary
            // event stores 4|0x20 = 36. getEventCounter depends on these exact values.
            int type = 0;
            if (evt.isPrimaryEvent()) {
                type |= 2;
            }
            else {
                if (evt.isSecondaryEvent()) {
                    type |= 4;
                }
                else if (evt.isAuditEvent()) {
                    type |= 8;
                }
                else if (evt.isProvisionEvent()) {
                    type |= 0x10;
                }
            }

            if (evt instanceof AbstractLongRunningEvent)
                type |= 0x20;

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
            // If the insert into the main event table fails, the row is written to the completed
            // events table instead and no error reaches the caller.
            try {
                stmt.executeUpdate();
            }
            catch (Exception e) {
                // fall back to the completed events table
                insertCmplEvent(conn, evt, state, now, taskSessionId);
            }

            // Runs whichever table received the event row.
            DBDAOFactory.insertObject(conn, evt.getEventId(), evt, 2);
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
        // Same column layout and binding order as insertEvent; only the table name differs.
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

            // Must stay identical to the type computation in insertEvent so that rows in both
            // tables carry the same bits.
            int type = 0;
            if (evt.isPrimaryEvent()) {
                type |= 2;
            }
            else {
                if (evt.isSecondaryEvent()) {
                    type |= 4;
                }
                else if (evt.isAuditEvent()) {
                    type |= 8;
                }
                else if (evt.isProvisionEvent()) {
                    type |= 0x10;
                }
            }

            if (evt instanceof AbstractLongRunningEvent)
                type |= 0x20;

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

            // Layout: 1 state, 2 update time, 3 next state, 4 description, 5 to 9 event fields, 10
            // attributes, 11 event id in the WHERE clause.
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
        String countSQL = totalCountSQL;

        // Any name that matches none of these counters falls back to the total count.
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
        // The isolation clause is appended only for Derby. The other databases run the plain
        // statement.
        if (isDerby()) {
            countSQL += " WITH UR";
        }

        cntr = new EventCounter(name);

        try {
            stmt = conn.prepareStatement(countSQL);
            stmt.setString(1, id);
            stmt.setInt(2, 2);
            // These bind values match the type bits written by insertEvent: 2 is a primary event,
            // 34 is 2|0x20 (a long-running primary), 4 is a secondary event and 36 is 4|0x20 (a
            // long-running secondary). Rows of any other type are fetched but not counted.
            stmt.setInt(3, 34);
            stmt.setInt(4, 4);
            stmt.setInt(5, 36);

            rs = stmt.executeQuery();
            while (rs.next()) {
                int t = rs.getInt(2);
                if (t == 2 || t == 34) {
                    cntr.updatePrimary(rs.getInt(1));
                }
                else if (t == 4 || t == 36) {
                    cntr.updateSecondary(rs.getInt(1));
                }
            }

            // Closed and cleared here so that the finally block does not close it a second time.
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
        final int MAX_LOCK_ATTEMPTS_NUMBER = 5;

        int lockAttempts = MAX_LOCK_ATTEMPTS_NUMBER;
        boolean bExist = false;

        // Truncated the same way on every bind so that the stored value and the WHERE value match.
        String shortLockType = lock12MetaData.getTruncatedValue("lockinfo", lockType); // truncate the lock type to the column size
        PreparedStatement ps = null;

        // Allows up to six update attempts (lockAttempts runs from 5 down to 0). Each attempt that
        // updates no row inserts the lock record and then tries again.
        while (bExist == false && lockAttempts >= 0) {
            try {
                ps = conn.prepareStatement(DBDAOFactory.updateLockSQL());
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
                // An SQLException is rethrown only after the attempts are used up. Earlier ones
                // just use up one attempt.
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
        return true;
    }

    // Inserts a lock record in its own transaction
    private void insertLockRecord(String lockid, String lockType) throws Exception {
        Connection conn = DBConnectionUtil.getConnection(dataSource);
        try {
            // Its own short transaction, independent of any transaction the caller holds.
            conn.setAutoCommit(false);
            insertLockRecord(conn, lockid, lockType);
            conn.commit();
        }
        catch (Exception e) {
            // A failed lock insert is rolled back and rethrown. The connection is still returned
            // to auto-commit and closed.
            conn.rollback();
            throw e;
        }
        finally {
            conn.setAutoCommit(true);
            DBDAOFactory.closeConnection(conn);
        }
    }

}
