package com.talbevel.ims.persistence;
import com.talbevel.idmutils.DBConnectionUtil;
import com.talbevel.idmutils.DBTableMetaData;
import com.talbevel.ims.AbstractLongRunningEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.IMSState;
import com.talbevel.ims.auxdata.AuxDataProvider;
import com.talbevel.ims.auxdata.InternalAuxDataElement;
import com.talbevel.ims.auxdata.InternalAuxDataProvider;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.task.TaskSessionImpl;
import com.talbevel.llsdk6.imsimpl.jdbcmanagedobject.DatabaseVendor;
import com.talbevel.llsdk6.imsimpl.jdbcmanagedobject.JDBCSchema;

import java.io.InvalidClassException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Data access for events, task sessions, locks and aux data. Each thread may have one
 * transactional connection in transactionMap. Methods use that connection when it exists and only
 * close connections they opened themselves, which is checked through isWithinTransaction().
 */
public class PersistenceProvider {
   //Logger used by this class
   protected static Logger logger = Logger.getLogger("ims.tmt.persistence");

   private static DBTableMetaData lock12MetaData = null;
   
   /*
    * The default data source
    */
   private DataSource dataSource;

   /*
    * Map of transactional Connections by thread
    */
   private Hashtable transactionMap = new Hashtable();
   
   private Hashtable bufferedEvents = new Hashtable();   

   private static DatabaseVendor dbVendor;
   
   /**
    * When false, the runtime-dependent SQL variants are used and loaded events and sessions are
    * marked archived.
    */
   private boolean runtime = true;
   
   //  ************************************************
   // ______________ Locking methods ____________
   //  ************************************************

   /**
    * Inserts a lock record unless the lock already exists.
    */
   protected void insertLockRecord(Connection conn, String lockid, String lockType) throws Exception {
      java.sql.PreparedStatement ps = null;
      try {
         // An existing lock is left as it is, without error.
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
      InternalServiceAccessor.getEventService().postEvent(evt.getTaskSession().getTaskSessionId(), evt.getEventId(), evt.getEnvironmentId(), priority);
   }
   

   private void cacheEventForPost(Object evt) throws Exception {
      // The list is created on the first call per thread. Nothing here removes it, so it keeps
      // growing until another method clears it.
      ArrayList events = (ArrayList)bufferedEvents.get(Thread.currentThread());
      if (events == null)
         events = new ArrayList(10);
      events.add(evt);
      bufferedEvents.put(Thread.currentThread(), events);
      
   }
   
   private Connection getConnection() throws SQLException {
      // A connection taken from dataSource here is owned by the caller, who must close it when not
      // within a transaction.
      Connection conn = (Connection)transactionMap.get(Thread.currentThread());
      if (conn == null) {
         conn = DBConnectionUtil.getConnection(dataSource);
      }
      return conn;
   }
   
   private void fillEventData(Connection conn, IMSEvent evt, String id) throws SQLException {
      if (evt == null)
         return;
      java.sql.PreparedStatement ps = null;
      java.sql.ResultSet rs = null;
      // The id and the archived flag are set before querying, so the event keeps them even when no
      // row matches.
      evt.setEventId(id);
      if (!runtime)
        evt.setArchived();

      try {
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
               int nextState = rs.getInt("next_state");
               // getInt gives 0 for NULL, so wasNull decides whether next_state is set at all.
               if (!rs.wasNull()) {
                  evtState = IMSState.getState(nextState);
                  evt.setAttribute("next_state",evtState.toString());
               }
               // Task Events store Task Session in event
               try {
                  // A task session that fails to load is only logged; the event is still returned
                  // with the row's other fields.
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
               int type = rs.getInt("type");
               // type is a bit set: 0x10 provision, 2 primary, 4 secondary. For example 0x12 (18)
               // gives provision and primary, not secondary.
               evt.setProvisionEvent((type & 0x10) != 0);
               evt.setPrimaryEvent((type & 2) != 0);
               evt.setSecondaryEvent((type & 4) != 0);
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
               if (!rs.wasNull()) {
            	   evt.setEventAttributes(str);
               }
   
            }
         }
      }
      catch (java.sql.SQLException e) {
         // SQL errors are logged and rethrown; the finally block still closes the result set and
         // statement.
         error("fillEventData: exception getting events for task: " + e.getMessage(), e);
         throw e;
      }
      finally {
         DBDAOFactory.closeResultSet(rs);
         DBDAOFactory.closePreparedStatement(ps);
      }
   }

   /**
    * Migrations use a fresh connection rather than the thread's transactional one, and always
    * close it.
    */
   public boolean doMigration() throws Exception{
      info("doMigration");
      Connection conn = null;
      try {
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

   /**
    * These checks read the static dbVendor, which is null until assigned.
    */
   protected final static boolean isSQLServer() {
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

   /**
    * Maps each row to an element from columns in this order: 1 id, 2 name, 3 type, 4 display name,
    * 5 provider id. arguments must not be null, and it binds positionally from 1. With singleValue
    * the first row is returned, or null if there are none; otherwise a Vector of all rows. Any
    * error is logged and gives the same null or empty Vector, so a failure looks the same as no
    * rows.
    */
   private Object queryAuxData(String envoid, String sql, Object[] arguments, boolean singleValue) {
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
            int id = rs.getInt(1);
            String name = rs.getString(2);
            String type = rs.getString(3);
            String displayName = rs.getString(4);
            int providerId = rs.getInt(5);
            InternalAuxDataElement ipn = new InternalAuxDataElement(envoid, name, type, displayName, id, providerId);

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

   /**
    * Reads provider columns 1 to 6 and element columns 8 to 11; column 7 is not read. The return
    * rules match queryAuxData. An unknown type throws inside the loop and is caught below, so one
    * bad row discards every row already collected.
    */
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
            int providerId = rs.getInt(1);
            int providerType = rs.getInt(2);
            String providerDisplayName = rs.getString(3);
            int providerPrecedence = rs.getInt(4);
            String providerDescription = rs.getString(5);
            String fileName = rs.getString(6);

            // internal stuff only below
            int elementId = rs.getInt(8);
            // getInt returns 0 for SQL NULL, so wasNull is the only way to tell a provider without
            // a root element from element id 0.
            boolean noElement = rs.wasNull();
            String elementType = rs.getString(9);
            String elementName = rs.getString(10);
            String elementDisplayName = rs.getString(11);

            AuxDataProvider prov = null;
            switch (providerType) {
               case 0:
                  // An internal provider with no root element is logged and skipped; the remaining
                  // rows are still read.
                  if (noElement) {
                     error("queryProviders: an internal aux data provider (id=" + providerId + ") had no root element and so could not be used");
                     prov = null;
                  }
                  else {
                     InternalAuxDataElement element = new InternalAuxDataElement(envoid, elementName, elementType, elementDisplayName, elementId, providerId);
                     prov = new InternalAuxDataProvider(envoid, Integer.toString(providerId), providerPrecedence, providerDescription, providerDisplayName, fileName, element);
                  }
                  break;
               // The Error thrown here is not caught by catch (Exception), so type 1 reaches the
               // caller instead of giving an empty result.
               case 1:
                  // no longer implemented
                  throw new Error();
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
      // A null filter matches everything. For example " ab*c? " becomes "ab%c_"; a % or _ already
      // in the filter passes through as a wildcard.
      if (filter == null)
         return "%";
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

      // priority and nesting_type are read separately, so a result set lacking either column keeps
      // the default of 0 or -1 instead of failing.
      try {
         priority = rs.getInt("priority");
      }
      catch (Exception e) {}
      try {
         nestingType = rs.getInt("nesting_type");
      }
      catch (Exception e) {}
      initiatorTaskSessionID = rs.getString("initiatorid");
      
      // Anything outside 1..9, including 0 from a NULL or missing column, becomes 4. For example,
      // 12 becomes 4 and 7 stays 7.
      if (priority == 0 || priority < 0 || priority > 9) {
         priority = 4;
      }
      String taskSessionID = rs.getString("tasksessionid");
      
      TaskSessionImpl ts = null;
      try {
         ts = (TaskSessionImpl)DBDAOFactory.getObjectById2(conn, taskSessionID, 1, runtime, queryCmplTableAlso);
      } catch (InvalidClassException ice) {
         // Only when the completed table is also queried and the stored object needs DiskFileItem
         // is the session rebuilt from the row without the object. Every other class failure is
         // rethrown.
         if (!queryCmplTableAlso || !ice.classname.equals("org.apache.commons.fileupload.disk.DiskFileItem")) {
            throw ice;
         }
         error("getTaskSessionFromResultSet() Failed to read TaskSession object " + taskSessionID + ": " + ice.getMessage());
         ts = queryTaskSessionNoObject(rs, taskSessionID);
      } catch (IllegalStateException ise) {
         // This is the same fallback for the DiskFileItem deserialization refusal, matched by its
         // message text.
         if (!queryCmplTableAlso || !ise.toString().contains("DiskFileItem.serializable is not true")) {
            throw ise;
         }
         error("getTaskSessionFromResultSet() Failed to read TaskSession object " + taskSessionID + ": " + ise.getMessage());
         ts = queryTaskSessionNoObject(rs, taskSessionID);
      } catch (Exception e) {
         error("queryEventData() No TaskSession object read for id=" + taskSessionID + ": " + e.getMessage());
         throw e;
      }
      
      // Row values are applied on top of the loaded object.
      ts.setPriority(priority);
      ts.setInitiatorTaskSessionID(initiatorTaskSessionID);
      ts.setNestingType(nestingType);
      if (!runtime)
         ts.setArchived();
      
      // state and next_state become transient attributes only when the column is not NULL.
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
      
      String jsonAttrs = rs.getString("attributes");
      if (!rs.wasNull())
         ts.setTsAttributes(jsonAttrs);
      
      return ts;
   }

   /**
    * Event ids are collected first and the events loaded afterwards. Only long-running events
    * whose NODEIDENFIER attribute equals node, ignoring case, are kept. node must not be null.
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
         Vector events = getEvents(eventIds, false);
         if (events != null) {
            for (Object evtObj : events) {
               if (evtObj instanceof AbstractLongRunningEvent && node.equalsIgnoreCase(((IMSEvent)evtObj).getAttribute("NODEIDENFIER"))) {
                  results.add((IMSEvent)evtObj);
               }
            }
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

   /**
    * The state and the next state are both set to newState.
    */
   public void saveEventState(String eventID, IMSState newState) throws Exception {
      saveEventState(eventID, newState, newState, 0);
   }

   public void saveEventState(String eventID, IMSState newState, int evttype) throws Exception {
      saveEventState(eventID, newState, newState, evttype);
   }

   /**
    * Rolls back only a connection it opened; inside a transaction the rollback is left to whoever
    * owns the transaction.
    */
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
    * look it up. Errors are logged here and not rethrown.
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
         p = conn.prepareStatement(sql);
         // The parameters are 1 the current time, 2 the state, 3 the next state or NULL, and 4 the
         // event id.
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
      }
      finally {
         DBDAOFactory.closePreparedStatement(p);
      }
   }

   private boolean isTaskEvent(Connection conn, String eventID) throws Exception {
      return doesTaskSessionExist(conn, eventID);
   }

   private void saveEventNextState(Connection conn, String eventID, IMSState newState, boolean taskEvent) throws Exception {
      info("saveEventNextState: eventID=" + eventID + " newState=" + newState);
      java.sql.PreparedStatement p = null;
      // The table is chosen by whether a task session with this id exists.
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
   
   /**
    * Errors are rethrown without a rollback, unlike saveEventState.
    */
   public void saveEventNextState(String eventID, IMSState newState) throws Exception {
      info("saveEventNextState: eventID=" + eventID + " newState=" + newState);
      Connection conn = null;
      try {
         conn = getConnection();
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

   /**
    * Lookup order is task session, then the completed task session (runtime only), then regular
    * event, then the completed regular event (runtime only). Returns null if none match.
    */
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
         if (rs.next()) {
            envId = rs.getString(1);
         } else {
            if (runtime) {
               // The previous result set and statement are closed before the variables are reused;
               // the finally block closes only the last pair.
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

   public IMSState getLockedEventState(String id) throws LockedItemException, Exception {
      return getLockedEventState(id, 0);
   }
}
