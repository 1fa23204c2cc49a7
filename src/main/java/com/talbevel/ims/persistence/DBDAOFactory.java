/*
 * Builds the SQL text for the task session, event, object, lock, runtime status and auxiliary data
 * tables. PersistenceProvider decides whether each statement gets SQL Server hints, a Derby
 * isolation clause or plain SQL, and runtime and queryCmplTableAlso flags pick the live, cmpl_ or
 * archive_ copy of each table. A few statements run here directly: serialized objects are read
 * back with retries through fetchObjectById and fetchObjectsByIds, and written in JDBC batches
 * through insertObjects and updateObjects. Events carry an MD5 checksum of their stored bytes, so
 * getEventObjectDesc can return null for an unchanged event and pass bytes it already computed to
 * updateObjects through ObjectDesc. Search criteria become SQL through createTaskSessionSearchSQL,
 * generateSQLSearchFilters and getSqlSearchExpString, which append bound values to a caller's list
 * in clause order.
 */
package com.talbevel.ims.persistence;

import com.talbevel.idmutils.DBConnectionUtil;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.ims.statusDetail.RuntimeStatusDetailImpl;
import com.talbevel.ims.tabhandlers.SubmittedTasksTabHandler;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.abstractinterface.BaseObjectList;
import com.talbevel.llsdk6.imsapi.search.SearchExpression;
import com.talbevel.llsdk6.imsapi.type.OperatorType;
import com.talbevel.llsdk6.imsimpl.BaseObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Every member is static; per-call state lives only in ObjectDesc instances and in the statements
 * and result sets each method opens and closes itself.
 */
public class DBDAOFactory
{
/**
 * Prefixes placed in front of a base table name: archive_ names the copy read when runtime is
 * false, cmpl_ the completed copy that runtime reads can union in. These and the names below are
 * public and not final, so any reassignment changes every statement built after it.
 */
public static String ARCHIVE_TABLE               = "archive_";
public static String COMPLETED_TABLE_PREFIX      = "cmpl_";
public static String EMPTY_STRING                = "";
/**
 * Base names of the live tables; archive and completed copies are formed by prepending
 * ARCHIVE_TABLE or COMPLETED_TABLE_PREFIX to these.
 */
public static String TS_TABLE_NAME               = "tasksession12_5";
public static String EVENT_TABLE_NAME            = "event12_5";
public static String OBJECT_TABLE_NAME           = "object12_5";
public static String EVENT_OBJECT_TABLE_NAME     = "event_object12_5";
public static String LOCK_TABLE_NAME             = "lock12_5";
public static String RSD_ATTRIBUTE12_TABLE_NAME  = "rsdAttribute12";
public static String RS_DETAIL12_TABLE_NAME      = "rsDetail12";
public static String OFFLINE_ENDPOINT_TASK_TABLE_NAME = "OFFLINE_ENDPOINT_TASK";
public static String RUNTIME_STATUS_DETAIL12_TABLE_NAME  = "runtimeStatusDetail12";

/**
 * Task session column names used by the search builders; TS_ID and TS_NUMERIC_SEQ also select the
 * validTaskId check in getSqlSearchExpString.
 */
public static String TS_ID                       = "tasksessionid";
public static String TS_STATE                    = "state";
public static String TS_DESCRIPTION              = "description";
public static String TS_CREATED_TIME             = "created_time";
public static String TS_LAST_ACCESS_TIME              = "last_access_time";
public static String TS_SUBMITTED_BY             = "user_dn";
public static String TS_EXECUTION_ORG            = "org_dn";
public static String TS_TASK_NAME                = "name";
public static String TS_TASK_ENVIRONMENT         = "environmentid";
public static String TS_PRIORITY                 = "priority";
public static String TS_ACTION_TYPE              = "action_type";
public static String TS_NUMERIC_SEQ              = "numericSequence";

public static String OFFLINE_TASK_NAME           = "task_name";
public static String OFFLINE_ENDPOINT_NAME       = "endpoint_name";
public static String OFFLINE_ENDPOINT_TYPE       = "endpoint_type";

public static String EVENT_ID                    = "eventid";
public static String EVENT_STATE                 = "state";
public static String EVENT_CREATED_TIME          = "created_on";
public static String EVENT_LAST_ACCESS_TIME           = "last_access_time";
public static String EVENT_NAME                  = "name";
public static String EVENT_DESCRIPTION           = "description";
public static String EVENT_TYPE                  = "type";

public static String OBJECT_TYPE                 = "object_type";
public static String IS_PRIMARY                  = "isprimary";
public static String OBJECT_UNIQUENAME           = "object_uniquename";

/**
 * SQL fragments for the search builders; most carry their own surrounding spaces, so they can be
 * concatenated without extra separators.
 */
public static String SQL_SELECT                  = "select ";
public static String SQL_FROM                    = " from ";
public static String SQL_WHERE                   = " where ";
public static String SQL_AND                     = " and ";
public static String SQL_OR                      = " or ";
public static String SQL_AS                      = " as ";
public static String SQL_BETWEEN                 = " between ";
public static String SQL_ORDERBY                 = " order by ";
public static String SQL_LIKE                    = " like ";
public static String SQL_UNION_ALL               = " union all ";
public static String SQL_WILDCARD_CHAR           = "*";
public static String SQL_NOT_EQUAL               = " <> ";
public static String SQL_EQUAL_CHAR              = " = ";
public static String SQL_SPACE_CHAR              = " ";
public static String SQL_SINGLEQUOTE_CHAR        = "'";
public static String SQL_FIELD_SEPARATOR_CHAR    = " , ";
public static String SQL_PARAMETER_CHAR          = "?";
public static String SQL_OPENPAREN_CHAR          = "(";
public static String SQL_CLOSEPAREN_CHAR         = ")";
public static String SQL_LIKE_WILDCARD_CHAR      = "%";

/**
 * Temporary bulk loader table read by getTmpBlkLoderSQL, keyed by task session id.
 */
public static String TBLKLD_TABLE_NAME        = "tmp_Bulkloader12_5";
public static String TBLKLD_ROW_ID            = "row_id";
public static String TBLKLD_DATA              = "data";

/**
 * The six column names assigned by UPDATE_COLUMNS_14_2; EVENT_STR_ATTRIBUTES_14_2 lists four of
 * them.
 */
public static final String COLUMN_TASKWFAPPROVALPROCESS = "taskeventwfapproval";
public static final String COLUMN_FINALSTATUS           = "finalstatus";
public static final String COLUMN_APPROVALSTATUS        = "approvalstatus";
public static final String COLUMN_APPROVALTIME          = "approvaltime";
public static final String COLUMN_DECISIONMAKER         = "decisionmaker";
public static final String COLUMN_ATTRIBUTES            = "attributes";

/**
 * Compared with InvalidClassException.classname in both fetch methods: fetchObjectById stops
 * retrying and rethrows on a match, while fetchObjectsByIds turns the row into an empty IMSEvent
 * when reading events with completed tables.
 */
public static final String FILE_UPLOAD_DESERIALIZTION_CLASS = "org.apache.commons.fileupload.disk.DiskFileItem";
/**
 * Looked for as a substring of an IllegalStateException's text; the fetch methods handle a match
 * the same way as the class name above.
 */
public static final String DISKFILEITEM_NOT_SERIALIZABLE = "DiskFileItem.serializable is not true";

/**
 * Search attributes that getSqlSearchExpString binds as java.sql.Timestamp values instead of
 * strings.
 */
public static List<String> timeList = Arrays.asList(new String[] {"created_time", "last_access_time"});

/**
 * Appended to a time filter that contains no colon, so a bare date becomes text that
 * Timestamp.valueOf accepts.
 */
private static String ESCAPE_TIME_END         = " 00:00:00.0";

/**
 * logger is handed to the deserializer and reports checksum failures; LOGGER_CHANGES only gets
 * debug traces of event change detection, each guarded by isDebugEnabled so the messages are built
 * only when that level is on.
 */
private static Logger logger = Logger.getLogger("ims.tmt.persistence");
private static Logger LOGGER_CHANGES = Logger.getLogger("ims.tmt.eventChanges");

/**
 * Fifteen columns with fifteen placeholders; positional binds must follow this column order, so a
 * column added here needs a placeholder in EVENT12_5_VALUES and a matching bind.
 */
private static String EVENT12_5_COLUMNS = "eventid, state, tasksessionid, created_on, last_access_time, name, description, type, next_state, taskeventwfapproval, approvalstatus, decisionmaker, approvaltime, finalstatus, attributes";
private static String EVENT12_5_VALUES = "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?";
/**
 * Twenty-two task session columns and twenty-two placeholders; getArchiveTaskSessionSQL and
 * getArchiveTaskSessionQuery can append numericSequence as a twenty-third.
 */
private static String TASKSSESSION12_5_COLUMNS = "tasksessionid, state, created_time, last_access_time, user_dn, org_dn, environmentid, name, description, acknowledged, parent_of_wf_id, action_type, priority, initiatorid, nesting_type, next_state, taskeventwfapproval, approvalstatus, decisionmaker, approvaltime, finalstatus, attributes";
private static String TASKSSESSION12_5_VALUES = "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?";
/**
 * Six assignments shared by updateEventSQL, updateTaskSessionSQL, migrateTaskSessionSQL and
 * migrateEventSQL; each binds them right after its own columns and before the key, e.g. positions
 * 1 to 6 in the migrate statements with the id at 7.
 */
private static String UPDATE_COLUMNS_14_2 = " taskeventwfapproval=?, approvalstatus=?, decisionmaker=?, approvaltime=?, finalstatus=?, attributes=?";

/**
 * Reads one serialized object row and deserializes it, making at most three attempts. Only a row
 * with a non-empty object column ends the loop; no row or an empty column leaves bRetry true, so
 * the query repeats and null is returned after the third attempt. Other exceptions are retried and
 * rethrown on the third attempt, except the two failures tied to FILE_UPLOAD_DESERIALIZTION_CLASS
 * and DISKFILEITEM_NOT_SERIALIZABLE, which leave at once. A failure naming the TableID class runs
 * the on-the-fly migration before the next attempt.
 */
static Object fetchObjectById(Connection conn, String objectId, int type, boolean runtime, boolean queryCmplTableAlso)
    throws Exception {
    PersistenceProvider.debug("fetchObjectById: fetching object for id: "+objectId);
    PreparedStatement ps2 = null;
    ResultSet rs2 = null;
    Object obj = null;
    // retries caps the attempts; i is incremented in the finally block only when the attempt ended
    // with bRetry still true.
    int retries = 3;
    int i = 0;
    boolean bRetry = true;
    // Built once outside the loop: four placeholders when runtime and queryCmplTableAlso are both
    // true, because the live and cmpl_ tables are unioned, otherwise two.
    String sql = getObjectSQL(runtime, queryCmplTableAlso);
    while (bRetry == true && i < retries) {
        try {
            ps2 = conn.prepareStatement(sql);

            ps2.setString(1,objectId);
            ps2.setInt(2, type);
            // Second pair of binds for the cmpl_ branch; this condition mirrors the one
            // getObjectSQL uses to add that branch.
            if(runtime && queryCmplTableAlso){
                ps2.setString(3,objectId);
                ps2.setInt(4, type);
            }
            PersistenceProvider.debugSQL(conn,sql+"("+objectId+","+Integer.toString(type)+")");
            rs2 = ps2.executeQuery();
            // Only the first row is read, even when the union returns one from each table.
            if (rs2.next()){
                byte[] bytearray = rs2.getBytes("object");
                if ((bytearray != null)&&(bytearray.length>0)){

                    ByteArrayInputStream bais = new ByteArrayInputStream(bytearray);
                    // Cleared before deserializing; the catch blocks below set it back to true, so
                    // a failed read still counts as an attempt.
                    bRetry = false;
                    // Events read from the live table alone are deserialized with a list that
                    // collects their BaseObjects, which setBaseObjects then receives with true; a
                    // union read skips that collection.
                    if(type == PersistenceProvider.EVENT_OBJECT){
                    	if(!queryCmplTableAlso){
                            List<BaseObject> list = new LinkedList<BaseObject>();
                    	    obj = InternalServiceAccessor.readObjectWithContextClassloader(bais, list, logger);
                    	    ((IMSEvent)obj).setBaseObjects(true,list);
                    	} else {
                    		// In both event branches the event then receives the MD5 of the stored
                    		// bytes and is marked persisted; getEventObjectDesc later compares
                    		// against that checksum to decide whether the event needs writing.
                    		obj = InternalServiceAccessor.readObjectWithContextClassloader(bais, logger);
                    	}
                    	((IMSEvent)obj).setObjChecksum(checkSum(bytearray));
                        ((IMSEvent)obj).setPersisted();
                    }else{
                    	// Non-event objects get neither BaseObject collection nor a checksum.
                    	obj = InternalServiceAccessor.readObjectWithContextClassloader(bais, logger);
                    }
                }
            }
        } catch (InvalidClassException ice){
            // For this class retrying is skipped: bRetry is cleared and the exception is rethrown
            // at once.
            if(ice.classname.equals(FILE_UPLOAD_DESERIALIZTION_CLASS)){
                bRetry = false;
                throw ice;
            }else if (ice.toString().contains("com.workpoint.common.util.TableID")){
            	// doMigrationForWorkflow352OnTheFly runs for this objectId, then the loop
            	// continues so the next attempt rereads the row.
            	PersistenceProvider provider = new PersistenceProvider(runtime);
            	provider.doMigrationForWorkflow352OnTheFly(objectId, runtime);
            }
            bRetry = true;
            // On the last allowed attempt (i is 2 when retries is 3) the failure is logged and
            // rethrown instead of retried.
            if(i == retries - 1) {
                    PersistenceProvider.error("fetchObjectById: tried '" +retries+"' times, exception getting object by id: " + objectId,ice);
                    throw ice;
            }
        } catch (IllegalStateException ise) {
            // Same immediate rethrow as the class-name case, chosen by the exception's text.
            if (ise.toString().contains(DISKFILEITEM_NOT_SERIALIZABLE)) {
                bRetry = false;
                throw ise;
            }
            bRetry = true;
            if(i == retries - 1) {
                    PersistenceProvider.error("fetchObjectById: tried '" +retries+"' times, exception getting object by id: " + objectId,ise);
                    throw ise;
            }
        }   
        catch(Exception e2){
            // Any other failure, SQL or deserialization, follows the same count-then-rethrow rule.
            bRetry = true;
            if(i == retries - 1) {
                    PersistenceProvider.error("fetchObjectById: tried '" +retries+"' times, exception getting object by id: " + objectId,e2);
                    throw e2;
            }
        }
        finally
        {
            // Closed after every attempt, successful or not, so a retry prepares a fresh
            // statement; nulling the variables keeps a later pass from closing a stale one.
            closeResultSet(rs2); rs2 = null;
            closePreparedStatement(ps2); ps2 = null;
            // Only an unfinished attempt increments i; a successful read leaves bRetry false and
            // the while condition ends the loop.
            if(bRetry == true)
            {
                i++;
                PersistenceProvider.debug("fetchObjectById:  retries="+i+" oid="+objectId);
            }
        }
    }
    // Null when no attempt found a usable row.
    return obj;
} 

/**
 * Delegates to fetchObjectById; SQLException and LockedItemException get their stack traces
 * printed to standard error before being rethrown unchanged, and other exceptions pass through
 * untouched.
 */
static Object getObjectById2(Connection conn, String objectId, int type, boolean runtime, boolean queryCmplTableAlso) throws  LockedItemException, Exception
{
    Object obj = null;
    try
    {
        obj = fetchObjectById(conn,objectId,type,runtime,queryCmplTableAlso);
    }
    catch(SQLException se)
    {
        se.printStackTrace();
        throw se;
    }
    catch(LockedItemException lie)
    {
        lie.printStackTrace();
        throw lie;
    }
    return obj;
}

// Reads the localized runtime status description of an event
public static String getDescFromEventsRuntimeStatus(Connection conn, String eventId, boolean runtime) throws Exception {
    PersistenceProvider.debug("getDescFromEventsRuntimeStatus: eventid:"+eventId);
    PreparedStatement ps = null;
    ResultSet rs = null;
    String description = null;
    try {
        StringBuilder queryBuilder = new StringBuilder();
        // Runtime unions the live runtimeStatusDetail12 table with cmpl_rsDetail12, so eventId is
        // bound twice; otherwise only archive_runtimeStatusDetail12 is read with one bind. Only
        // the first row is converted by RuntimeStatusDetailImpl, and with no row the result stays
        // null.
        if(runtime) {
             queryBuilder.append(getEventRunTimeStatusDetailSQL(RUNTIME_STATUS_DETAIL12_TABLE_NAME));
             queryBuilder.append(SQL_UNION_ALL);
             queryBuilder.append(getEventRunTimeStatusDetailSQL("cmpl_rsDetail12"));
       }
        else {
             queryBuilder.append(getEventRunTimeStatusDetailSQL(ARCHIVE_TABLE +RUNTIME_STATUS_DETAIL12_TABLE_NAME));
        }
        ps = conn.prepareStatement(queryBuilder.toString());
        ps.setString(1, eventId);
        if (runtime)
        {
            ps.setString(2, eventId);
        }
        PersistenceProvider.debugSQL(conn, queryBuilder.toString());
        rs = ps.executeQuery();
        if (null!=rs && rs.next())
        {
            description = RuntimeStatusDetailImpl.convertDescriptionInLocalizedFormat(rs.getString("description"), rs.getString("descriptionType"), rs.getString("descriptionParam"));
        }     
    } catch (Exception e) {
        PersistenceProvider.error("getDescFromEventsRuntimeStatus: exception getting event's runtimestatus description: " + e.getMessage(),e);
        throw e;
    } finally {
        closeResultSet(rs);rs=null;
        closePreparedStatement(ps);ps=null;
    }
    return description;
}
/**
 * Single-object form of insertObjects; the descriptor holds no precomputed bytes.
 */
static void insertObject(Connection conn, String objectId, Object evt, int type)
    throws Exception {
    insertObjects(conn, new ObjectDesc(evt, objectId, type));
} 

/**
 * Inserts every descriptor on one prepared statement as a single JDBC batch. An empty argument
 * returns before touching the connection; any failure is logged and rethrown.
 */
static void insertObjects(Connection conn, ObjectDesc... descriptors) throws
    Exception {
    if (descriptors.length == 0)
        return;
    PreparedStatement p = null;
    try {
        p = conn.prepareStatement(insertObjectSQL());
        for (ObjectDesc desc : descriptors) {
            PersistenceProvider.debug("insertObject: inserting object for objectid=" +
                                      desc.getId() + "," + desc.getType() + ")");
            // Binds follow insertObjectSQL: objectid, objecttype, then the bytes serialized right
            // here with serializeObject.
            p.setString(1, desc.getId());
            p.setInt(2, desc.getType());
            p.setBytes(3, serializeObject(desc.getObject()));
            PersistenceProvider.debugSQL(conn,
                                         insertObjectSQL() + "(" + desc.getId() +
                                         "," + desc.getType() + ") - batched");
            // addBatch keeps the values just bound, so the next descriptor can overwrite the same
            // parameters.
            p.addBatch();
        }
        // All rows go in one executeBatch call; no commit is issued here.
        p.executeBatch();
    } catch (Exception e) {
        PersistenceProvider.error("insertObject: exception inserting objects",
                                  e);
        throw e;
    } finally {
        closePreparedStatement(p);
    }

} 

/**
 * Removes the row keyed by both objectId and type; with no matching row executeUpdate simply
 * affects nothing.
 */
static void deleteObject(Connection conn, String objectId, int type)
    throws Exception {
    PersistenceProvider.debug("insertObject: saving object for objectid=" +
                              objectId + "," + type + ")");
    PreparedStatement p = null;
    try {

        p = conn.prepareStatement(deleteObjectSQL());
        p.setString(1, objectId);
        p.setInt(2, type);
        PersistenceProvider.debugSQL(conn,
                                     deleteObjectSQL() + "(" + objectId + "," +
                                     type + ")");
        p.executeUpdate();
    } catch (Exception e) {
        PersistenceProvider.error("deleteObject: exception deleting object", e);
        throw e;
    } finally {
        closePreparedStatement(p);
        p = null;
    }
}

/**
 * Always writes to the live object table; the overload below takes runtime to reach the archive
 * table.
 */
static void updateObject(Connection conn, String objectId, Object evt, int type)
    throws Exception {
    updateObjects(conn, new ObjectDesc[] { new ObjectDesc(evt, objectId, type) });
} 

/**
 * runtime false sends the update to archive_object12_5 through updateObjectSQL(boolean).
 */
static void updateObject(Connection conn, String objectId, Object evt, int type, boolean runtime)
    throws Exception {
    updateObjects(conn, runtime, new ObjectDesc[] { new ObjectDesc(evt, objectId, type) });
} 

/**
 * Batched update of the live object table. Bytes come from getObjectSerialized, so a descriptor
 * from getEventObjectDesc reuses the bytes whose checksum was just stored, and a plain descriptor
 * is serialized on demand. The finally block calls updateEventChanges for every event descriptor
 * whether the batch succeeded or threw, and casts its object to IMSEvent.
 */
static void updateObjects(Connection conn, ObjectDesc... descriptors) throws Exception {
    if (descriptors.length == 0)
        return;
    PreparedStatement p = null;
    String sql = updateObjectSQL();
    try {
        p = conn.prepareStatement(sql);
        for (ObjectDesc desc : descriptors) {
            PersistenceProvider.debug("updateObject: updating object for objectid=" +
                                      desc.getId() + "," + desc.getType() + ")");
            // Order matches the SQL: new bytes first, then the objectid and objecttype of the
            // WHERE clause.
            p.setBytes(1, desc.getObjectSerialized());
            p.setString(2, desc.getId());
            p.setInt(3, desc.getType());
            PersistenceProvider.debugSQL(conn, sql + "(" + desc.getId() + "," + desc.getType() + ") - batched");
            p.addBatch();
        }
        p.executeBatch();
    } catch (Exception e) {
        PersistenceProvider.error("updateObject: exception updating objects",
                                  e);
        throw e;
    } finally {
        closePreparedStatement(p);
        for (ObjectDesc desc : descriptors) {
            if (desc.type == PersistenceProvider.EVENT_OBJECT) ((IMSEvent) desc.getObject()).updateEventChanges();
        }
    }
} 
/**
 * Same as the overload above, except that runtime false targets the archive object table.
 */
static void updateObjects(Connection conn, boolean runtime, ObjectDesc... descriptors) throws Exception {
    if (descriptors.length == 0)
        return;
    PreparedStatement p = null;
    String sql = updateObjectSQL(runtime);
    try {
        p = conn.prepareStatement(sql);
        for (ObjectDesc desc : descriptors) {
            PersistenceProvider.debug("updateObject: updating object for objectid=" +
                                      desc.getId() + "," + desc.getType() + ")");
            p.setBytes(1, desc.getObjectSerialized());
            p.setString(2, desc.getId());
            p.setInt(3, desc.getType());
            PersistenceProvider.debugSQL(conn, sql + "(" + desc.getId() + "," + desc.getType() + ") - batched");
            p.addBatch();
        }
        p.executeBatch();
    } catch (Exception e) {
        PersistenceProvider.error("updateObject: exception updating objects",
                                  e);
        throw e;
    } finally {
        closePreparedStatement(p);
        for (ObjectDesc desc : descriptors) {
            if (desc.type == PersistenceProvider.EVENT_OBJECT) ((IMSEvent) desc.getObject()).updateEventChanges();
        }
    }
} 

/**
 * Standard Java serialization into memory; close flushes the stream's buffered data, so
 * toByteArray must come after it.
 */
public static byte[] serializeObject(Object obj) throws Exception {
    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bOut);
    out.writeObject(obj);
    out.close();
    return bOut.toByteArray();
} 

/**
 * Serializes obj through a stream that is itself a BaseObjectList, so serialization code holding
 * the stream can register BaseObjects through addBaseObject; they land in list in call order.
 * getEventObjectDesc uses this to capture the BaseObjects of a change-tracking event.
 */
public static byte[] serializeObject(Object obj,  List<BaseObject> list) throws Exception {
    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
    // Local class, so each call binds its own list; a null list makes addBaseObject do nothing.
    class BaseObjectListOutputStream extends  ObjectOutputStream implements BaseObjectList
    {
        private List<BaseObject> objects = null;
        public BaseObjectListOutputStream(OutputStream out, List<BaseObject> bolist) throws IOException {
            super(out);
            objects = bolist;
        }
        public void addBaseObject(BaseObject bo)
        {
            if(objects != null) objects.add(bo);
        }
    }
    BaseObjectListOutputStream out = new BaseObjectListOutputStream(bOut,list);
    out.writeObject(obj);
    out.close();
    return bOut.toByteArray();
} 

/**
 * One event row by eventid from event12_5, or archive_event12_5 when runtime is false; on SQL
 * Server WITH (NOLOCK) reads without taking shared locks.
 */
static String getEventSQL(boolean runtime) {
    if (!runtime) {
        if (PersistenceProvider.isSQLServer())
            return "select * from " + ARCHIVE_TABLE + EVENT_TABLE_NAME + " WITH (NOLOCK) where eventid=?";
        else
            return "select * from " + ARCHIVE_TABLE + EVENT_TABLE_NAME + " where eventid=?";
        
    } else {
        if (PersistenceProvider.isSQLServer())
            return "select * from " + EVENT_TABLE_NAME + " WITH (NOLOCK) where eventid=?";
        else
            return "select * from " + EVENT_TABLE_NAME + " where eventid=?";
    }
}

/**
 * Runtime reads can union the cmpl_ table, adding a second eventid placeholder that must be bound
 * too; non-runtime reads fall back to the archive-only form and ignore queryCmplTableAlso.
 */
static String getEventSQL(boolean runtime, boolean queryCmplTableAlso) {
    if (!runtime) {
        return getEventSQL(runtime);        
    }else {
        if (PersistenceProvider.isSQLServer())
            return "select * from " + EVENT_TABLE_NAME + " WITH (NOLOCK) where eventid=?" + (queryCmplTableAlso?
                        SQL_UNION_ALL + " select * from " + COMPLETED_TABLE_PREFIX + EVENT_TABLE_NAME
                        + " WITH (NOLOCK) where eventid=? "
                        :"");
        else
            return "select * from " + EVENT_TABLE_NAME + " where eventid=?" + (queryCmplTableAlso?
                        SQL_UNION_ALL + " select * from " + COMPLETED_TABLE_PREFIX + EVENT_TABLE_NAME
                        + " where eventid=? "
                       :"");
    }
    
}

/**
 * Reads the live event table unioned with cmpl_event12_5, with no archive_ prefix; both eventid
 * placeholders take the same id. On Derby the trailing WITH UR sets uncommitted-read isolation for
 * the whole statement.
 */
static String getArchiveEventSQL() {

    if (PersistenceProvider.isSQLServer())
        return "select * from " + EVENT_TABLE_NAME + " WITH (NOLOCK) where eventid=?" + SQL_UNION_ALL +
            "select * from " + COMPLETED_TABLE_PREFIX + EVENT_TABLE_NAME + " WITH (NOLOCK) where eventid=?";
    else if (PersistenceProvider.isDerby())
        return "select * from " + EVENT_TABLE_NAME + " where eventid=?" + SQL_UNION_ALL +
            "select * from " + COMPLETED_TABLE_PREFIX + EVENT_TABLE_NAME + " where eventid=? WITH UR";
    else
        return "select * from " + EVENT_TABLE_NAME + " where eventid=?" + SQL_UNION_ALL +
            "select * from " + COMPLETED_TABLE_PREFIX + EVENT_TABLE_NAME + " where eventid=?";
    
}

/**
 * Returns a constant 1 per matching row, so callers only test whether a row exists. Derby
 * statements here and below end with WITH UR, its uncommitted-read clause, paralleling NOLOCK on
 * SQL Server.
 */
static String getEventExistsSQL(boolean runtime) {
    
    String tablePrefix = runtime ? "" : ARCHIVE_TABLE;
    if (PersistenceProvider.isSQLServer())
        return "select 1 from " + tablePrefix + EVENT_TABLE_NAME + " WITH (NOLOCK) where eventid=?";
    else if (PersistenceProvider.isDerby())
        return "select 1 from " + tablePrefix + EVENT_TABLE_NAME + " where eventid=? WITH UR";
    else
        return "select 1 from " + tablePrefix + EVENT_TABLE_NAME + " where eventid=?";
}

/**
 * Reads only the type column of one live event; one eventid bind.
 */
static String getRegularEventTypeSQL(){ 
    if(PersistenceProvider.isSQLServer())
        return "select type from " + EVENT_TABLE_NAME + " WITH (NOLOCK) where eventid=?";
    else if (PersistenceProvider.isDerby())
        return "select type from " + EVENT_TABLE_NAME + " where eventid=? WITH UR";
    else
        return "select type from " + EVENT_TABLE_NAME + " where eventid=?";
}

/**
 * All link rows of one event, from the live or archive_ link table.
 */
static String getEventObjectForEventSQL(boolean runtime){
    String tablePrefix = "";
    
    if(!runtime)
        tablePrefix = ARCHIVE_TABLE;
        
    if(PersistenceProvider.isSQLServer())
        return "select * from " + tablePrefix + EVENT_OBJECT_TABLE_NAME + " WITH (NOLOCK) where eventid=?";
    else if (PersistenceProvider.isDerby())
        return "select * from " + tablePrefix + EVENT_OBJECT_TABLE_NAME + " where eventid=? WITH UR";
    else
        return "select * from " + tablePrefix + EVENT_OBJECT_TABLE_NAME + " where eventid=?";
}

/**
 * One link row by its three-part key, bound in order tasksessionid, eventid, object_uniquename.
 */
static String getEventObjectSQL(boolean runtime){
    String tablePrefix = "";
    
    if(!runtime)
        tablePrefix = ARCHIVE_TABLE;
        
    if(PersistenceProvider.isSQLServer()){
        return "select * from " + tablePrefix + EVENT_OBJECT_TABLE_NAME
            + " WITH (NOLOCK) where tasksessionid=? and eventid=? and object_uniquename=?";
	}else if (PersistenceProvider.isDerby()){
		 return "select * from " + tablePrefix + EVENT_OBJECT_TABLE_NAME
                 + " where tasksessionid=? and eventid=? and object_uniquename=?  WITH UR";
    }else{
        return "select * from " + tablePrefix + EVENT_OBJECT_TABLE_NAME
            + " where tasksessionid=? and eventid=? and object_uniquename=?";
	}
}

/**
 * Existence form of getEventObjectSQL with the same three binds.
 */
static String getEventObjectExistsSQL(boolean runtime){
	
    String tablePrefix = runtime ? "" : ARCHIVE_TABLE;

    if(PersistenceProvider.isSQLServer())
        return "select 1 from " + tablePrefix + EVENT_OBJECT_TABLE_NAME
            + " WITH (NOLOCK) where tasksessionid=? and eventid=? and object_uniquename=?";
    else if(PersistenceProvider.isDerby())
        return "select 1 from " + tablePrefix + EVENT_OBJECT_TABLE_NAME
        	+ " where tasksessionid=? and eventid=? and object_uniquename=?  WITH UR";
    else
        return "select 1 from " + tablePrefix + EVENT_OBJECT_TABLE_NAME
        	+ " where tasksessionid=? and eventid=? and object_uniquename=?";
}

/**
 * Event ids with the literal state and type values written below, limited to task sessions of one
 * environment, which is the single bind.
 */
static String getExecutingEventsSQL() {
    // Written into the IN list as text; these values are not bound.
    String typeString = "34, 36";
    if (PersistenceProvider.isSQLServer())
        return new StringBuilder().append("select eventid from ").append(EVENT_TABLE_NAME)
            .append(" WITH (NOLOCK) where state=").append(8).append(" and type in (").append(typeString)
            .append(") and (tasksessionid in (select tasksessionid from ").append(TS_TABLE_NAME)
            .append(" WITH (NOLOCK) where environmentid=? ))").toString();
    else if (PersistenceProvider.isDerby())
        return new StringBuilder().append("select eventid from ").append(EVENT_TABLE_NAME).append(" where state=")
            .append(8).append(" and type in (").append(typeString)
            .append(") and (tasksessionid in (select tasksessionid from ").append(TS_TABLE_NAME)
            .append(" where environmentid=? )) WITH UR").toString();
    else
        return new StringBuilder().append("select eventid from ").append(EVENT_TABLE_NAME).append(" where state=")
            .append(8).append(" and type in (").append(typeString)
            .append(") and (tasksessionid in (select tasksessionid from ").append(TS_TABLE_NAME)
            .append(" where environmentid=? ))").toString();
}

/**
 * Insert into the live event table; getArchiveEventQuery reuses the one-argument form with a
 * prefixed table name.
 */
static String insertEventSQL(){
    return insertEventSQL(EVENT_TABLE_NAME);
}

/**
 * SQL Server gets WITH (ROWLOCK), asking for row-level locks on the insert; the column and
 * placeholder lists are the same for every database.
 */
static String insertEventSQL(String tableName) {
    if(PersistenceProvider.isSQLServer()) return
        "insert into "+tableName+" WITH (ROWLOCK) ("+EVENT12_5_COLUMNS+") values("+
            EVENT12_5_VALUES+")";
    else return
        "insert into "+tableName+" ("+EVENT12_5_COLUMNS+") values("+EVENT12_5_VALUES+")";
}

/**
 * Five binds: tasksessionid, eventid, object_type, isprimary, object_uniquename.
 */
static String insertEventObjectSQL(String tableName) {
    if(PersistenceProvider.isSQLServer()) return
        "insert into "+tableName+" WITH (ROWLOCK) (tasksessionid,eventid,object_type,isprimary,object_uniquename)" +
    		"values (?,?,?,?,?)";
    else
        return "insert into "+tableName+" (tasksessionid,eventid,object_type,isprimary,object_uniquename)" +
	    "values (?,?,?,?,?)";
}

/**
 * Binds state, last_access_time, next_state, description at 1 to 4, the six UPDATE_COLUMNS_14_2
 * values at 5 to 10, and eventid at 11.
 */
static String updateEventSQL()
{
    if (PersistenceProvider.isSQLServer())
        return
            "update "+EVENT_TABLE_NAME+" WITH (ROWLOCK) set state=?,last_access_time=?, next_state=?, description=?,"+
            UPDATE_COLUMNS_14_2+" where eventid=?";
    else
        return "update "+EVENT_TABLE_NAME+" set state=?,last_access_time=?, next_state=?, description=?, "+
            UPDATE_COLUMNS_14_2+" where eventid=?";
}

/**
 * next_state of one live event by eventid.
 */
static String getRegularEventNextState()
{
        if (PersistenceProvider.isSQLServer())
        return
                "select next_state from "+EVENT_TABLE_NAME+" WITH (NOLOCK) where eventid=?";
        else if(PersistenceProvider.isDerby())
        	return
            "select next_state from "+EVENT_TABLE_NAME+" where eventid=? WITH UR";
        else
            return
                "select next_state from "+EVENT_TABLE_NAME+" where eventid=?";
}

/**
 * Binds last_access_time, state, next_state, then eventid at 4; updateEventNextStateSQL below
 * leaves state untouched and moves eventid to 3.
 */
static String updateEventStateSQL()
{
    if (PersistenceProvider.isSQLServer())
        return "update "+EVENT_TABLE_NAME+" WITH (ROWLOCK) set last_access_time=?, state=?, next_state=? where eventid=?";
    else
        return "update "+EVENT_TABLE_NAME+" set last_access_time=?, state=?, next_state=? where eventid=?";
}

static String updateEventNextStateSQL()
{
    if (PersistenceProvider.isSQLServer())
        return "update "+EVENT_TABLE_NAME+" WITH (ROWLOCK) set last_access_time=?, next_state=? where eventid=?";
    else
        return "update "+EVENT_TABLE_NAME+" set last_access_time=?, next_state=? where eventid=?";
}


/**
 * Task session counterpart of getRegularEventNextState, keyed by tasksessionid.
 */
static String getTaskNextStateSQL()
{
        if (PersistenceProvider.isSQLServer())
        return
                "select next_state from "+TS_TABLE_NAME+" WITH (NOLOCK) where tasksessionid=?";
        else if(PersistenceProvider.isDerby())
        	return
            "select next_state from "+TS_TABLE_NAME+" where tasksessionid=? WITH UR";
        else
            return
                "select next_state from "+TS_TABLE_NAME+" where tasksessionid=?";
}

/**
 * Binds last_access_time, state, next_state, tasksessionid; the next-state variant below drops
 * state, leaving three binds.
 */
static String updateTaskStateSQL()
{
    if (PersistenceProvider.isSQLServer())
        return "update "+TS_TABLE_NAME+" WITH (ROWLOCK) set last_access_time=?, state=?, next_state=? where tasksessionid=?";
    else
        return "update "+TS_TABLE_NAME+" set last_access_time=?, state=?, next_state=? where tasksessionid=?";
}

static String updateTaskNextStateSQL()
{
    if (PersistenceProvider.isSQLServer())
        return "update "+TS_TABLE_NAME+" WITH (ROWLOCK) set last_access_time=?, next_state=? where tasksessionid=?";
    else
        return "update "+TS_TABLE_NAME+" set last_access_time=?, next_state=? where tasksessionid=?";
}

/**
 * tablePrefix is used as given, so callers pick the live (empty prefix), cmpl_ or archive_ table.
 * Only the Derby form orders rows by created_on.
 */
static String getChildEventsSQL(String tablePrefix) {
    if (PersistenceProvider.isSQLServer())
        return "select * from " + tablePrefix + EVENT_TABLE_NAME + " WITH (NOLOCK) where tasksessionid=? ";
    else if (PersistenceProvider.isDerby())
        // ordered in a derived table, so that two of them can be joined with union all
        return "select * from (select * from " + tablePrefix + EVENT_TABLE_NAME
        	+ " where tasksessionid=?  order by created_on) e";
    else
        return "select * from " + tablePrefix + EVENT_TABLE_NAME + " where tasksessionid=?  ";
}

/**
 * Three binds: tasksessionid, then two type values for the IN list.
 */
static String getChildEventsSubsetSQL()
{
        if(PersistenceProvider.isSQLServer())
            return "select eventid from "+EVENT_TABLE_NAME+" WITH (NOLOCK) where tasksessionid=? and type in (?, ?)";
        else if (PersistenceProvider.isDerby())
        	return "select eventid from "+EVENT_TABLE_NAME+" where tasksessionid=? and type in (?, ?) WITH UR";
        else
        return "select eventid from "+EVENT_TABLE_NAME+" where tasksessionid=? and type in (?, ?)";
}

/**
 * eventid and state pairs for one task session and one bound type.
 */
static String getChildEventStateSQL()
{
        if(PersistenceProvider.isSQLServer())
            return "select eventid, state from "+EVENT_TABLE_NAME+" WITH (NOLOCK) where tasksessionid=? and type=?";
        else if (PersistenceProvider.isDerby())
        	return "select eventid, state from "+EVENT_TABLE_NAME+" where tasksessionid=? and type=? WITH UR";
        else
            return "select eventid, state from "+EVENT_TABLE_NAME+" where tasksessionid=? and type=?";
}

/**
 * Twenty-two binds in TASKSSESSION12_5_COLUMNS order.
 */
static String insertTaskSessionSQL() {
    if (PersistenceProvider.isSQLServer())
        return
            "insert into "+TS_TABLE_NAME+" WITH (ROWLOCK) ("+TASKSSESSION12_5_COLUMNS+") values ("+
            TASKSSESSION12_5_VALUES+")";
    else
        return
            "insert into "+TS_TABLE_NAME+" ("+TASKSSESSION12_5_COLUMNS+") values ("+TASKSSESSION12_5_VALUES+")";
}

/**
 * Binds state, last_access_time, description, initiatorid, nesting_type, next_state at 1 to 6, the
 * six UPDATE_COLUMNS_14_2 values at 7 to 12, and tasksessionid at 13.
 */
static String updateTaskSessionSQL() {
    if (PersistenceProvider.isSQLServer())
        return
            "update "+TS_TABLE_NAME+
            " WITH (ROWLOCK) set state=?,last_access_time=?, description=?,  initiatorid=?, nesting_type=?, next_state=?,"+
            UPDATE_COLUMNS_14_2+" where tasksessionid=?";
    else
        return "update "+TS_TABLE_NAME+
            " set state=?,last_access_time=?, description=?, initiatorid=?, nesting_type=?, next_state=?,"+
            UPDATE_COLUMNS_14_2+" where tasksessionid=?";
}

/**
 * One task session row by id, from archive_ when runtime is false; tablePrefix only matters inside
 * that branch.
 */
static String getTaskSessionSQL(boolean runtime)
{
    String tablePrefix = "";
    if(!runtime) {
        tablePrefix = ARCHIVE_TABLE;
        if(PersistenceProvider.isSQLServer())
            return "select * from " + tablePrefix + TS_TABLE_NAME + " WITH (NOLOCK) where tasksessionid=?";
        else
            return "select * from " + tablePrefix + TS_TABLE_NAME + " where tasksessionid=?";
    }
    if(PersistenceProvider.isSQLServer())
        return "select * from " + TS_TABLE_NAME + " WITH (NOLOCK) where tasksessionid=? ";
    else
        return "select * from " + TS_TABLE_NAME + " where tasksessionid=?";

}

/**
 * With runtime and queryCmplTableAlso the live and cmpl_ rows are unioned and the id is bound
 * twice; non-runtime delegates to the archive-only form.
 */
static String getTaskSessionSQL(boolean runtime, boolean queryCmplTableAlso)
{
    if(!runtime)
        return getTaskSessionSQL(runtime);
    else {
        if(PersistenceProvider.isSQLServer())
            return "select * from " + TS_TABLE_NAME + " WITH (NOLOCK) where tasksessionid=? " +( queryCmplTableAlso? 
                        SQL_UNION_ALL + " select * from " + COMPLETED_TABLE_PREFIX + TS_TABLE_NAME +
                        " WITH (NOLOCK) where tasksessionid=?":"");
        else
            return "select * from " + TS_TABLE_NAME + " where tasksessionid=?" +
                ( queryCmplTableAlso? 
                SQL_UNION_ALL + " select * from " + COMPLETED_TABLE_PREFIX + TS_TABLE_NAME +
                " where tasksessionid=?":"");
    }
}

/**
 * Lists the columns explicitly so both sides of the union have the same shape; isWithSequence adds
 * numericSequence, making twenty-three. Reads the live and cmpl_ tables, not archive_, with the id
 * bound at 1 and 2.
 */
static String getArchiveTaskSessionSQL(boolean isWithSequence){
    String columns = TASKSSESSION12_5_COLUMNS+ (isWithSequence?", numericSequence":"");
    if (PersistenceProvider.isSQLServer())
        return "select " + columns + " from " + TS_TABLE_NAME + " WITH (NOLOCK) where tasksessionid=? " +
            SQL_UNION_ALL +
            " select " + columns + " from " + COMPLETED_TABLE_PREFIX + TS_TABLE_NAME +
            " WITH (NOLOCK) where tasksessionid=?";
    else
        return "select " + columns + " from " + TS_TABLE_NAME + " where tasksessionid=?" +
            SQL_UNION_ALL +
            " select " + columns + " from " + COMPLETED_TABLE_PREFIX + TS_TABLE_NAME +
            " where tasksessionid=?";
}

static String getTaskSessionExistsSQL(boolean runtime)
{
    String tablePrefix = runtime ? "" : ARCHIVE_TABLE;
    if(PersistenceProvider.isSQLServer())
        return "select 1 from " + tablePrefix + TS_TABLE_NAME + " WITH (NOLOCK) where tasksessionid=?";
    else if (PersistenceProvider.isDerby())
        return "select 1 from " + tablePrefix + TS_TABLE_NAME + " where tasksessionid=? WITH UR";
    else
        return "select 1 from " + tablePrefix + TS_TABLE_NAME + " where tasksessionid=?";
}

/**
 * Sets acknowledged to the literal 'Y' for one live task session.
 */
static String getAcknowledgeTaskSessionSQL() {
    if (PersistenceProvider.isSQLServer())
        return
            "update "+TS_TABLE_NAME+" WITH (ROWLOCK) set acknowledged='Y' where tasksessionid=?";
    else
        return
            "update "+TS_TABLE_NAME+" set acknowledged='Y' where tasksessionid=?";
}

/**
 * Children of one initiator: binds initiatorid and nesting_type, and the same pair again for the
 * cmpl_ branch when queryCmplTables is true. This runtime form has no ORDER BY; the non-runtime
 * path delegates to the one-argument form, which orders by created_time.
 */
static String getNestedTaskSessionsSQL(boolean runtime, boolean queryCmplTables)
{
    if(!runtime)
        return getNestedTaskSessionsSQL(runtime);
    else {
        if(PersistenceProvider.isSQLServer())
            return "select * from " + TS_TABLE_NAME + " WITH (NOLOCK) where initiatorid=? and nesting_type=?" +
                (queryCmplTables? 
                        SQL_UNION_ALL + " select * from " + COMPLETED_TABLE_PREFIX + TS_TABLE_NAME +
                        " WITH (NOLOCK) where initiatorid=? and nesting_type=?": "");
        else
            return "select * from " + TS_TABLE_NAME + " where initiatorid=? and nesting_type=?" +
                (queryCmplTables? 
                SQL_UNION_ALL + " select * from " + COMPLETED_TABLE_PREFIX + TS_TABLE_NAME +
                " where initiatorid=? and nesting_type=?" : "");
    }
}

/**
 * Oldest first by created_time; runtime false reads the archive_ table.
 */
static String getNestedTaskSessionsSQL(boolean runtime)
{
    String tablePrefix = "";
    if(!runtime)
        tablePrefix = ARCHIVE_TABLE;
    if(PersistenceProvider.isSQLServer())
        return "select * from " + tablePrefix + TS_TABLE_NAME +
            " WITH (NOLOCK) where initiatorid=? and nesting_type=? order by created_time asc";
    else if (PersistenceProvider.isDerby())
        return "select * from " + tablePrefix + TS_TABLE_NAME +
        " where initiatorid=? and nesting_type=? order by created_time asc WITH UR";
    else
        return "select * from " + tablePrefix + TS_TABLE_NAME +
        " where initiatorid=? and nesting_type=? order by created_time asc";
}

/**
 * Same filter and order as getNestedTaskSessionsSQL, returning only the ids.
 */
static String getNestedTaskSessionIDsSQL(boolean runtime)
{
    String tablePrefix = "";
    if(!runtime)
        tablePrefix = ARCHIVE_TABLE;
    if(PersistenceProvider.isSQLServer())
        return "select tasksessionid from " + tablePrefix + TS_TABLE_NAME +
            " WITH (NOLOCK) where initiatorid=? and nesting_type=? order by created_time asc";
    else if (PersistenceProvider.isDerby())
        return "select tasksessionid from " + tablePrefix + TS_TABLE_NAME +
        " where initiatorid=? and nesting_type=? order by created_time asc WITH UR";
    else
        return "select tasksessionid from " + tablePrefix + TS_TABLE_NAME +
        " where initiatorid=? and nesting_type=? order by created_time asc";
}

/**
 * Task session ids in the literal state written below for one environment; environmentid is the
 * only bind.
 */
static String getPendingTaskSessionIDsSQL()
{
            if(PersistenceProvider.isSQLServer())
 return "select tasksessionid from " + TS_TABLE_NAME + " WITH (NOLOCK) where state = 4 AND environmentid = ?";
        else if (PersistenceProvider.isDerby())
            return "select tasksessionid from " + TS_TABLE_NAME + " where state = 4 AND environmentid = ? WITH UR";
        else 
            return "select tasksessionid from " + TS_TABLE_NAME + " where state = 4 AND environmentid = ?";
}

/**
 * Event ids in that same literal state, limited by a subquery to task sessions of the bound
 * environment.
 */
static String getPendingEventIDsSQL()
{
    if(PersistenceProvider.isSQLServer())
            return "select eventid from " + EVENT_TABLE_NAME +
            " WITH (NOLOCK) where state = 4 AND tasksessionid in (select tasksessionid from " + TS_TABLE_NAME +
            " WITH (NOLOCK) where environmentid = ?)";
        else if (PersistenceProvider.isDerby())
            return "select eventid from " + EVENT_TABLE_NAME +
            " where state = 4 AND tasksessionid in (select tasksessionid from " + TS_TABLE_NAME +
            " where environmentid = ?) WITH UR";
        else
            return "select eventid from " + EVENT_TABLE_NAME +
            " where state = 4 AND tasksessionid in (select tasksessionid from " + TS_TABLE_NAME +
            " where environmentid = ?)";
    
}

// Paged query of nested task sessions; not available on SQL Server
static String getPagedNestedTaskSessionsSQL(boolean runtime)
{
    String tablePrefix = "";
    if(!runtime)
        tablePrefix = ARCHIVE_TABLE;
    // Callers must handle the null returned here on SQL Server.
    if(PersistenceProvider.isSQLServer())
        return null;

        // The inner query sorts, the middle one numbers rows with the rownum pseudo-column, and
        // the outer BETWEEN keeps an inclusive range. Binds: initiatorid, nesting_type, first row,
        // last row; pages of ten use 1 and 10, then 11 and 20. Only fifteen task session columns
        // are selected, none of the 14_2 approval columns.
        return
        "select * from (SELECT t.*, rownum r FROM (SELECT tasksessionid,state,created_time,last_access_time,user_dn,org_dn,environmentid,name,description,acknowledged,parent_of_wf_id,action_type,priority,initiatorid,nesting_type FROM " +
        tablePrefix + TS_TABLE_NAME +
        " where initiatorid=? and nesting_type=? order by created_time asc ) t ) where r between ? and ?";
}

/**
 * Three binds: objectid, objecttype, serialized bytes, as set by insertObjects.
 */
static String insertObjectSQL(){
    if(PersistenceProvider.isSQLServer())
        return
            "insert into "+OBJECT_TABLE_NAME+" WITH (ROWLOCK) (objectid,objecttype,object) values (?,?,?)";
    else
        return
            "insert into "+OBJECT_TABLE_NAME+" (objectid,objecttype,object) values (?,?,?)";
}

/**
 * Non-runtime reads only archive_object12_5 and ignores queryCmplTableAlso; runtime reads the live
 * table and, with the flag, unions cmpl_object12_5, giving four binds: id, type, id, type.
 */
static String getObjectSQL(boolean runtime, boolean queryCmplTableAlso){
    String tablePrefix = "";
    if(!runtime) {
         tablePrefix = ARCHIVE_TABLE;
         if(PersistenceProvider.isSQLServer()) return
             "select object from " + tablePrefix + OBJECT_TABLE_NAME + " WITH (NOLOCK) where objectid=? and objecttype=? ";
         else return
             "select object from " + tablePrefix + OBJECT_TABLE_NAME + " where objectid=? and objecttype=?";
    }
    if(PersistenceProvider.isSQLServer())
        return
            "select object from " + OBJECT_TABLE_NAME + " WITH (NOLOCK) where objectid=? and objecttype=? " +
                (queryCmplTableAlso? 
                        SQL_UNION_ALL + " select object from " + COMPLETED_TABLE_PREFIX + OBJECT_TABLE_NAME +
                        " WITH (NOLOCK) where objectid=? and objecttype=?":"");
    else
        return
            "select object from " + OBJECT_TABLE_NAME + " where objectid=? and objecttype=?" + 
                (queryCmplTableAlso? 
                        SQL_UNION_ALL + "select object from " + COMPLETED_TABLE_PREFIX + OBJECT_TABLE_NAME +
                        " where objectid=? and objecttype=?":"");
}

/**
 * runtime false targets archive_object12_5; binds are bytes, objectid, objecttype.
 */
static String updateObjectSQL(boolean runtime){
    String tablePrefix = "";
    if(!runtime)
        tablePrefix = ARCHIVE_TABLE;
    if(PersistenceProvider.isSQLServer()) return
        "update "+tablePrefix+OBJECT_TABLE_NAME+" WITH (ROWLOCK) set object=? where "+
        "objectid=? and objecttype=?";
    else return
        "update "+tablePrefix+OBJECT_TABLE_NAME+" set object=? where "+
        "objectid=? and objecttype=?";
}

/**
 * Always the live table; used by the updateObjects overload without a runtime flag.
 */
static String updateObjectSQL(){
    if(PersistenceProvider.isSQLServer())
        return "update "+OBJECT_TABLE_NAME+" WITH (ROWLOCK) set object=? where objectid=? and objecttype=?";
    else
        return "update "+OBJECT_TABLE_NAME+" set object=? where objectid=? and objecttype=?";
}

/**
 * Deletes by objectid and objecttype from the live table.
 */
static String deleteObjectSQL()
{
    if(PersistenceProvider.isSQLServer())
        return "delete from "+OBJECT_TABLE_NAME+" WITH (ROWLOCK) where objectid=? and objecttype=?";
    else
        return "delete from "+OBJECT_TABLE_NAME+" where objectid=? and objecttype=?";
}

/**
 * tableName is taken as given, so getDescFromEventsRuntimeStatus can union two of these; on SQL
 * Server the bound eventID is converted to varchar(max) before the comparison.
 */
static String getEventRunTimeStatusDetailSQL(String tableName){
    if(PersistenceProvider.isSQLServer())
        return
            "select description,descriptionType,descriptionParam from " + tableName
            + " WITH (NOLOCK) where eventID =convert(varchar(max),?) ";
    else if (PersistenceProvider.isDerby())
        return
            "select description,descriptionType,descriptionParam from " + tableName + " where eventID =? ";
    else 
        return
            "select description,descriptionType,descriptionParam from " + tableName + " where eventID =? ";
}

/**
 * Removes a lock row only when both lockid and lockinfo match, so a caller passing a different
 * lockinfo deletes nothing.
 */
static String deleteLockSQL()
{
    if(PersistenceProvider.isSQLServer())
        return
            "delete from "+LOCK_TABLE_NAME+" WITH (ROWLOCK) where lockid=? AND lockinfo=?";
    else
        return
            "delete from "+LOCK_TABLE_NAME+" where lockid=? AND lockinfo=?";
}

/**
 * Conditional swap: lockinfo becomes the first bind only where lockid equals the second and the
 * current lockinfo equals the third; the update count from executeUpdate tells whether the swap
 * happened.
 */
static String updateLockSQL()
{
    if(PersistenceProvider.isSQLServer())
        return
            "update "+LOCK_TABLE_NAME+" WITH (ROWLOCK) set lockinfo=? where lockid=? and lockinfo=?";
    else
        return
            "update "+LOCK_TABLE_NAME+" set lockinfo=? where lockid=? and lockinfo=?";
}

/**
 * Two binds: lockid, lockinfo.
 */
static String insertLockSQL()
{
    if(PersistenceProvider.isSQLServer())
        return
            "insert into "+LOCK_TABLE_NAME+" WITH (ROWLOCK) (lockid, lockinfo) values (?, ?)";
    else
        return
            "insert into "+LOCK_TABLE_NAME+" (lockid, lockinfo) values (?, ?)";
}

/**
 * Reads a lock row by lockid and lockinfo; on SQL Server and Derby the read does not wait on locks
 * held by others.
 */
static String selectLockSQL()
{
    if(PersistenceProvider.isSQLServer())
        return
            "select * from "+LOCK_TABLE_NAME+" WITH (NOLOCK) where lockid=? and lockinfo=?";
    else if (PersistenceProvider.isDerby())
        return
            "select * from "+LOCK_TABLE_NAME+" where lockid=? and lockinfo=?"+" WITH UR";
    else
        return
            "select * from "+LOCK_TABLE_NAME+" where lockid=? and lockinfo=?";
}

/**
 * Builds a full task session search. The environment id is written into the SQL text, not bound,
 * so it adds nothing to valList, and two task names are always excluded. A user_dn criterion whose
 * filter contains a backslash becomes a LIKE clause here, and the rest go to
 * generateSQLSearchFilters. Values enter valList in the same order as their clauses enter the SQL.
 */
static String createTaskSessionSearchSQL(String envOid, Vector searchCriterion, Vector indexOrder, List valList, String tablePrefix) {
    StringBuilder sqlbuffer = new StringBuilder();

    if (PersistenceProvider.isSQLServer())
        sqlbuffer.append(SQL_SELECT + SQL_WILDCARD_CHAR + SQL_FROM +
               tablePrefix + TS_TABLE_NAME + " WITH (NOLOCK) " + SQL_WHERE);
    else
        sqlbuffer.append(SQL_SELECT + SQL_WILDCARD_CHAR + SQL_FROM + tablePrefix +
                         TS_TABLE_NAME + SQL_WHERE);

    sqlbuffer.append(TS_TASK_ENVIRONMENT + SQL_EQUAL_CHAR + SQL_SINGLEQUOTE_CHAR +
                     envOid + SQL_SINGLEQUOTE_CHAR);
    sqlbuffer.append(SQL_SPACE_CHAR + SQL_AND  + SQL_OPENPAREN_CHAR + TS_TASK_NAME + SQL_NOT_EQUAL +
                     SQL_SINGLEQUOTE_CHAR +
                     "View My Submitted Tasks" + SQL_SINGLEQUOTE_CHAR + SQL_CLOSEPAREN_CHAR);
    sqlbuffer.append(SQL_SPACE_CHAR + SQL_AND  + SQL_OPENPAREN_CHAR + TS_TASK_NAME + SQL_NOT_EQUAL +
                     SQL_SINGLEQUOTE_CHAR +
                     "View Submitted Tasks" + SQL_SINGLEQUOTE_CHAR + SQL_CLOSEPAREN_CHAR);
    
    // A null vector skips this scan and also makes generateSQLSearchFilters return null, leaving
    // only the fixed conditions.
    if (null != searchCriterion)
    {
        for (int index = 0; index < searchCriterion.size(); index++)
        {
            SearchExpression expression = (SearchExpression)searchCriterion.get(index);
            if (expression.getAttribute().equalsIgnoreCase(
                    "user_dn") && expression.getSearchFilter().contains("\\"))
            {  
                // Removed from the caller's Vector itself, so generateSQLSearchFilters does not
                // emit it again; the break right after means removing during index iteration skips
                // no element.
                searchCriterion.removeElementAt(index);

                SQLSearchExpression sqlSearchExpression = new SQLSearchExpression(expression);
                sqlbuffer.append(SQL_SPACE_CHAR);
                sqlbuffer.append(SQL_AND);
                sqlbuffer.append(SQL_OPENPAREN_CHAR + sqlSearchExpression.formatLIKE(expression.getAttribute()) +
                                 SQL_CLOSEPAREN_CHAR);
                sqlbuffer.append(SQL_SPACE_CHAR);
                
                // Escape backslashes in the search filter
                String filter = expression.getSearchFilter();
                // Each backslash is doubled before binding, so a filter a\b is bound as a\\b; the
                // break means only the first such user_dn expression gets this treatment.
                filter = filter.replace("\\", "\\\\");
                valList.add(filter);

                break;
            }
        }
    }
    // The remaining criteria; a null result is skipped, and an empty vector gives an empty string
    // that appends nothing.
    String searchFilters = generateSQLSearchFilters(searchCriterion, valList, tablePrefix);
    if (searchFilters != null)
        sqlbuffer.append(searchFilters);

    return sqlbuffer.toString();
}

/**
 * JDBC {call} escape syntax, which is prepared with Connection.prepareCall; eight parameters.
 */
static String insertAuxDataSQL(){
    return "{call insertAuxData(?,?,?,?,?,?,?,?)}";
}

/**
 * Nine-parameter stored procedure call in the same escape syntax.
 */
static String insertAuxDataProviderSQL(){
    return "{call insertAuxDataProvider(?,?,?,?,?,?,?,?,?)}";
}

/**
 * Children of one parent in one environment, filtered by LIKE patterns on Name and Type and
 * ordered by Precedence; binds EnvOID, ParentId, name pattern, type pattern.
 */
static String getAuxDataChildrenFilterSQL(){
    return "SELECT Id, Name, Type, DisplayName, ProviderId FROM AuxData12 WHERE EnvOID = ? and ParentId = ? and Name like ? and Type like ? ORDER BY Precedence ASC";
}

/**
 * Unfiltered children of ParentId, ordered by precedence.
 */
static String getAuxDataChildrenSQL(){
    return "SELECT Id, Name, Type, DisplayName, ProviderId FROM AuxData12 WHERE EnvOID = ? and ParentId = ? ORDER BY precedence ASC";
}

/**
 * Binds EnvOID, ParentId, Id, so a row comes back only if the element is a child of that parent.
 */
static String getAuxDataChildByIdSQL(){
    return "SELECT Id, Name, Type, DisplayName, ProviderId FROM AuxData12 WHERE EnvOID = ? and ParentId = ?  and Id=?";
}

/**
 * Any element by Id within one environment, whatever its parent.
 */
static String getAuxDataElementByIdSQL(){
    return "SELECT Id, Name, Type, DisplayName, ProviderId FROM AuxData12 WHERE EnvOID = ? and Id=?";
}

/**
 * Self-join in which b is the element bound by Id and a is its parent in the same environment;
 * binds EnvOID, then Id.
 */
static String getAuxDataParentSQL(){
    return "SELECT a.Id as Id, a.Name as Name, a.Type as Type, a.DisplayName as DisplayName, a.ProviderId as ProviderId FROM AuxData12 a INNER JOIN AuxData12 b ON a.Id = b.ParentId and a.EnvOID = b.EnvOID WHERE b.EnvOID = ? and b.Id = ?";
}

/**
 * The derived table finds the provider owning the source node, binding node Id first and EnvOID
 * second, the reverse of most queries here; the outer join then fetches the node that provider
 * points to through NodeId.
 */
static String getAuxDataProviderFromElementSQL(){
    return "SELECT provider.Id as ProviderId, provider.Type as ProviderType, provider.DisplayName as ProviderDisplayName, provider.Precedence as ProviderPrecedence, provider.Description as ProviderDescription, provider.FileName as ProviderFileName, provider.ClassName as ProviderClassName, target.Id as NodeId, target.Type as NodeType, target.Name as NodeName, target.DisplayName as NodeDisplayName FROM AuxData12 target INNER JOIN (Select provider.Id as Id, provider.Type as Type, provider.DisplayName as DisplayName, provider.Precedence as Precedence, provider.Description as Description, provider.FileName as FileName, provider.ClassName as ClassName, provider.NodeId as NodeId FROM AuxDataProviders12 provider INNER JOIN AuxData12 sourceNode ON provider.Id=sourceNode.ProviderId and provider.EnvOID=sourceNode.EnvOID WHERE sourceNode.Id = ? and sourceNode.EnvOID = ?) provider ON target.Id =  provider.NodeId";
}

/**
 * Every provider in one environment by precedence; the LEFT OUTER JOIN keeps providers whose
 * NodeId is null or matches no element, with null node columns.
 */
static String getAllAuxDataProvidersSQL(){
    return "SELECT a.Id as ProviderId, a.Type as ProviderType, a.DisplayName as ProviderDisplayName, a.Precedence as ProviderPrecedence, a.Description as ProviderDescription, a.FileName as ProviderFileName, a.ClassName as ProviderClassName, b.Id as NodeId, b.Type as NodeType, b.Name as NodeName, b.DisplayName as NodeDisplayName FROM AuxDataProviders12 a LEFT OUTER JOIN AuxData12 b ON a.nodeId = b.Id  and a.EnvOID = b.EnvOID WHERE a.EnvOID = ? ORDER BY a.Precedence ASC";
}

/**
 * Binds: new ProviderId, element Id, EnvOID.
 */
static String updateAuxDataElementProviderIdSQL(){
    return "UPDATE AuxData12 SET ProviderId=? WHERE Id=? and EnvOID=?";
}

/**
 * unlinkAuxProviderSQL clears the provider's NodeId, and unlinkAuxProviderDataSQL below detaches
 * the provider's elements from their parents; both bind provider Id, then EnvOID.
 */
static String unlinkAuxProviderSQL(){
    return "UPDATE AuxDataProviders12 SET NodeId=null WHERE Id=? and EnvOID=?";
}

static String unlinkAuxProviderDataSQL(){
    return "UPDATE AuxData12 SET ParentId=null WHERE ProviderId=? and EnvOID=?";
}

/**
 * Removes every element owned by a provider; deleteAuxProviderSQL below removes the provider row
 * itself, with the same two binds.
 */
static String deleteAuxProviderDataSQL(){
    return "DELETE FROM AuxData12 WHERE ProviderId=? and EnvOID=?";
}

static String deleteAuxProviderSQL(){
    return "DELETE FROM AuxDataProviders12 WHERE Id=? and EnvOID=?";
}

/**
 * Turns search expressions into AND-joined clauses, grouping expressions that share an attribute.
 * The first expression seen for an attribute decides its clause, and attributesAdded skips that
 * attribute later. Same-attribute expressions with a different filter are ORed into one
 * parenthesized clause, except created_time, where one is ANDed as the other bound of a range.
 * Returns null for a null vector and an empty string for an empty one.
 */
static String generateSQLSearchFilters(Vector searchExpressionList, List valList, String tablePrefix)
{
    SearchExpression currExpression = null;
    String sqlSearchExpStr = null;

    if(null == searchExpressionList)
    {
        return null;
    }

    StringBuilder sqlSearchFilterBuffer = new StringBuilder();

    // attributesAdded holds attribute names already emitted; orSearch gathers the extra
    // expressions for the current attribute and is emptied after each use.
    Vector attributesAdded = new Vector();
    Vector orSearch = new Vector();

    // process all search expressions
    for (int i = 0; i < searchExpressionList.size(); i++) {
        currExpression = (SearchExpression) searchExpressionList.elementAt(i);
        // expressions on the same attribute are joined with "OR"
        String attributeName = currExpression.getAttribute();

        PersistenceProvider.debug("generateSQLSearchFilters: processing attribute ....  " + attributeName);


        SearchExpression submittedBeforeExp = null;
        if (attributesAdded.contains(attributeName)) 
        {
            PersistenceProvider.debug("generateSQLSearchFilters: already processed");
            // already processed, continue to the next
            continue;
        }
        else
        {
            PersistenceProvider.debug("generateSQLSearchFilters: attribute has not been processed");
            attributesAdded.add(attributeName);

            // iterate to check if any search expressions with the same
            // attribute name
            for (int x = 0; x < searchExpressionList.size(); x++) 
            {
                SearchExpression compareExpression = (SearchExpression) searchExpressionList.elementAt(x);
                String compareAttrName = compareExpression.getAttribute();

                PersistenceProvider.debug("generateSQLSearchFilters: comparing attribute names .. " + attributeName + " to " + compareAttrName);

                // The inner scan includes the current expression itself; its equal filter lands in
                // the skip branch. Example: name=a, name=b, name=a gives one clause (a or b),
                // because the second a also equals the current filter and is dropped.
                if (attributeName.equals(compareAttrName)) 
                {
                    PersistenceProvider.debug("generateSQLSearchFilters: adding to the OR search vector");

                    // will be processing it separately
                    if (compareExpression.getSearchFilter().equals(
                            currExpression.getSearchFilter())) 
                    {
                        PersistenceProvider.debug("generateSQLSearchFilters: orig one will process separately");
                    } 
                    else 
                    {
                        // a second created_time expression bounds a time range
                        if ("created_time".equals(attributeName)) 
                        {
                            // With several differing created_time expressions only the last one
                            // scanned is kept.
                            submittedBeforeExp = compareExpression;
                        } 
                        else 
                        {
                            orSearch.add(compareExpression);
                        }
                    }
                }
            }

            // Process OR statements 
            if (orSearch.size() > 0) 
            {

                PersistenceProvider.debug("generateSQLSearchFilters: OR search is greater then 0");

                // Clause shape: " and (" current, then " or " each extra, then ")";
                // getSqlSearchExpString appends each expression's values to valList in this same
                // order.
                sqlSearchExpStr = getSqlSearchExpString(currExpression,
                                                        valList, tablePrefix);
                sqlSearchFilterBuffer.append(SQL_SPACE_CHAR);
                sqlSearchFilterBuffer.append(SQL_AND);
                sqlSearchFilterBuffer.append(SQL_OPENPAREN_CHAR +
                                             sqlSearchExpStr);
                sqlSearchFilterBuffer.append(SQL_SPACE_CHAR);

                PersistenceProvider.debug("generateSQLSearchFilters: added OR expression " + sqlSearchExpStr);

                for (int y = 0; y < orSearch.size(); y++) 
                {
                    SearchExpression addExpression = 
                        (SearchExpression) orSearch.elementAt(y);

                    sqlSearchExpStr = getSqlSearchExpString(addExpression,valList,tablePrefix);
                    sqlSearchFilterBuffer.append(SQL_SPACE_CHAR);
                    sqlSearchFilterBuffer.append(SQL_OR + sqlSearchExpStr);
                    sqlSearchFilterBuffer.append(SQL_SPACE_CHAR);

                    PersistenceProvider.debug("generateSQLSearchFilters: added OR expression " + sqlSearchExpStr);
                
                }

                sqlSearchFilterBuffer.append(SQL_CLOSEPAREN_CHAR);
                orSearch.removeAllElements();

                PersistenceProvider.debug("generateSQLSearchFilters: OR search - removing all elements");
    
            } 
            else 
            {
                // created_time range: " and (" first " and " second ")", the first expression in
                // list order coming first.
                if (submittedBeforeExp != null) 
                {
                    sqlSearchExpStr = getSqlSearchExpString(currExpression, valList, tablePrefix);
                    sqlSearchFilterBuffer.append(SQL_SPACE_CHAR);
                    sqlSearchFilterBuffer.append(SQL_AND);
                    sqlSearchFilterBuffer.append(SQL_OPENPAREN_CHAR + sqlSearchExpStr);
                    sqlSearchFilterBuffer.append(SQL_SPACE_CHAR);

                    sqlSearchExpStr = getSqlSearchExpString(submittedBeforeExp, valList, tablePrefix);
                    sqlSearchFilterBuffer.append(SQL_SPACE_CHAR);
                    sqlSearchFilterBuffer.append(SQL_AND + sqlSearchExpStr);
                    sqlSearchFilterBuffer.append(SQL_SPACE_CHAR);
                    sqlSearchFilterBuffer.append(SQL_CLOSEPAREN_CHAR);

                    PersistenceProvider.debug("generateSQLSearchFilters: added time expression " + sqlSearchExpStr);
                }

                else 
                {
                    PersistenceProvider.debug("generateSQLSearchFilters OR search is less then 0 ");

                    // A lone expression is appended as " and " plus its clause, with no
                    // parentheses added here.
                    sqlSearchExpStr = getSqlSearchExpString(currExpression,
                                                            valList, tablePrefix);
                    sqlSearchFilterBuffer.append(SQL_SPACE_CHAR);
                    sqlSearchFilterBuffer.append(SQL_AND + sqlSearchExpStr);
                    sqlSearchFilterBuffer.append(SQL_SPACE_CHAR);

                    sqlSearchExpStr = null;
                }

            }

        }

    }
    return sqlSearchFilterBuffer.toString();
}

/**
 * State of one task session by id, from archive_ when runtime is false.
 */
static String getTaskStateSQL(boolean runtime) {
    String tablePrefix = "";
    if(!runtime){
        tablePrefix = ARCHIVE_TABLE;
        if(PersistenceProvider.isSQLServer())
            return "select state from " + tablePrefix + TS_TABLE_NAME + " WITH (NOLOCK) where tasksessionid=?";
        if(PersistenceProvider.isDerby())
            return "select state from " + tablePrefix + TS_TABLE_NAME + " where tasksessionid=? WITH UR";
        else
            return "select state from " + tablePrefix + TS_TABLE_NAME + " where tasksessionid=?";
    }

    if(PersistenceProvider.isSQLServer())
        return "select state from " + TS_TABLE_NAME + " WITH (NOLOCK) where tasksessionid=?";
    else if (PersistenceProvider.isDerby())
        return "select state from " + TS_TABLE_NAME + " where tasksessionid=? WITH UR";
    else
        return "select state from " + TS_TABLE_NAME + " where tasksessionid=?";
}

/**
 * Priority of the task session owning an event: getRegularEventTasksessionIdSQL supplies the IN
 * subquery, so the single bind is the eventid, and both parts use the same live or archive_
 * prefix.
 */
static String getRegularEventTasksessionPrioritySQL(boolean runtime) {
    String tablePrefix = "";
    if(!runtime){
        tablePrefix = ARCHIVE_TABLE;
        if(PersistenceProvider.isSQLServer())
            return "select priority from " + tablePrefix + TS_TABLE_NAME + " WITH (NOLOCK) where tasksessionid in (" +
                getRegularEventTasksessionIdSQL(runtime) + ")";
        else if (PersistenceProvider.isDerby())
            return "select priority from " + tablePrefix + TS_TABLE_NAME + " where tasksessionid in (" +
                getRegularEventTasksessionIdSQL(runtime) + ") WITH UR";
        else
            return "select priority from " + tablePrefix + TS_TABLE_NAME + " where tasksessionid in (" +
                getRegularEventTasksessionIdSQL(runtime) + ")";
    }

    if(PersistenceProvider.isSQLServer())
        return "select priority from " + TS_TABLE_NAME + " WITH (NOLOCK) where tasksessionid in (" +
            getRegularEventTasksessionIdSQL(runtime) + ")";
    else if (PersistenceProvider.isDerby())
        return "select priority from " + TS_TABLE_NAME + " where tasksessionid in (" +
            getRegularEventTasksessionIdSQL(runtime) + ") WITH UR";
    else
        return "select priority from " + TS_TABLE_NAME + " where tasksessionid in (" +
            getRegularEventTasksessionIdSQL(runtime) + ")";
}
/**
 * Same lookup through the cmpl_ event and task session tables; one eventid bind.
 */
static String getRegularCmplEventTasksessionPrioritySQL() {
    if(PersistenceProvider.isSQLServer())
        return "select priority from " + COMPLETED_TABLE_PREFIX + TS_TABLE_NAME +
            " WITH (NOLOCK) where tasksessionid in (" + getRegularCmplEventTasksessionIdSQL() + ")";
    else
        return "select priority from " + COMPLETED_TABLE_PREFIX + TS_TABLE_NAME + " where tasksessionid in (" +
            getRegularCmplEventTasksessionIdSQL() + ")";
}

/**
 * Priority by task session id on the live table.
 */
static String getTasksessionPrioritySQL() {
    if(PersistenceProvider.isSQLServer())
        return "select priority from " + TS_TABLE_NAME + " WITH (NOLOCK) where tasksessionid=?";
    else if (PersistenceProvider.isDerby())
        return "select priority from " + TS_TABLE_NAME + " where tasksessionid=? WITH UR";
    else
        return "select priority from " + TS_TABLE_NAME + " where tasksessionid=?";
}

/**
 * Event state by eventid, from archive_ when runtime is false.
 */
static String getRegularEventStateSQL(boolean runtime) {
    String tablePrefix = "";
    if(!runtime){
        tablePrefix = ARCHIVE_TABLE;
        if(PersistenceProvider.isSQLServer())
            return "select state from " + tablePrefix + EVENT_TABLE_NAME + " WITH (NOLOCK) where eventid=?";
        if(PersistenceProvider.isDerby())
            return "select state from " + tablePrefix + EVENT_TABLE_NAME + " where eventid=? WITH UR";
        else
            return "select state from " + tablePrefix + EVENT_TABLE_NAME + " where eventid=?";
    }

    if(PersistenceProvider.isSQLServer())
        return "select state from " + EVENT_TABLE_NAME + " WITH (NOLOCK) where eventid=?";
    else if (PersistenceProvider.isDerby())
        return "select state from " + EVENT_TABLE_NAME + " where eventid=? WITH UR";
    else 
        return "select state from " + EVENT_TABLE_NAME + " where eventid=?";
}
/**
 * Owning task session id of an event; it is the IN subquery of the priority, environment and
 * combined lookups, so a change here changes all of them.
 */
static String getRegularEventTasksessionIdSQL(boolean runtime) {
    String tablePrefix = "";
    if(!runtime){
        tablePrefix = ARCHIVE_TABLE;
        if(PersistenceProvider.isSQLServer())
            return "select tasksessionid from " + tablePrefix + EVENT_TABLE_NAME + " WITH (NOLOCK) where eventid=?";
        else
            return "select tasksessionid from " + tablePrefix + EVENT_TABLE_NAME + " where eventid=?";
    }

    if(PersistenceProvider.isSQLServer())
        return "select tasksessionid from " + EVENT_TABLE_NAME + " WITH (NOLOCK) where eventid=?";
    else
        return "select tasksessionid from " + EVENT_TABLE_NAME + " where eventid=?";
}

/**
 * Environment of the task session owning an event; one eventid bind through the subquery.
 */
static String getRegularEventEnvironmentIdSQL(boolean runtime) {
    String tablePrefix = "";
    if(!runtime){
        tablePrefix = ARCHIVE_TABLE;
        if(PersistenceProvider.isSQLServer())
            return "select environmentid from " + tablePrefix + TS_TABLE_NAME +
                " WITH (NOLOCK) where tasksessionid in (" + getRegularEventTasksessionIdSQL(runtime) + ")";
        else if (PersistenceProvider.isDerby())
            return "select environmentid from " + tablePrefix + TS_TABLE_NAME + " where tasksessionid in (" +
                getRegularEventTasksessionIdSQL(runtime) + ") WITH UR";
        else
            return "select environmentid from " + tablePrefix + TS_TABLE_NAME + " where tasksessionid in (" +
                getRegularEventTasksessionIdSQL(runtime) + ")";
    }

    if(PersistenceProvider.isSQLServer())
        return "select environmentid from " + TS_TABLE_NAME + " WITH (NOLOCK) where tasksessionid in (" +
            getRegularEventTasksessionIdSQL(runtime) + ")";
    else if (PersistenceProvider.isDerby())
        return "select environmentid from " + TS_TABLE_NAME + " where tasksessionid in (" +
            getRegularEventTasksessionIdSQL(runtime) + ") WITH UR";
    else
        return "select environmentid from " + TS_TABLE_NAME + " where tasksessionid in (" +
            getRegularEventTasksessionIdSQL(runtime) + ")";
}

/**
 * cmpl_ counterpart; its subquery reads cmpl_event12_5.
 */
static String getRegularCmplEventEnvironmentIdSQL() {
    if(PersistenceProvider.isSQLServer())
        return "select environmentid from " + COMPLETED_TABLE_PREFIX + TS_TABLE_NAME +
            " WITH (NOLOCK) where tasksessionid in (" + getRegularCmplEventTasksessionIdSQL() + ")";
    else
        return "select environmentid from " + COMPLETED_TABLE_PREFIX + TS_TABLE_NAME + " where tasksessionid in (" +
            getRegularCmplEventTasksessionIdSQL() + ")";
}

/**
 * Subquery used by the cmpl_ priority, environment and combined lookups.
 */
static String getRegularCmplEventTasksessionIdSQL() {
    if(PersistenceProvider.isSQLServer())
        return "select tasksessionid from " + COMPLETED_TABLE_PREFIX + EVENT_TABLE_NAME +
            " WITH (NOLOCK) where eventid=?";
    else
        return "select tasksessionid from " + COMPLETED_TABLE_PREFIX + EVENT_TABLE_NAME + " where eventid=?";
}

/**
 * Environment by task session id; runtime false reads archive_.
 */
static String getTaskSessionEnvironmentIdSQL(boolean runtime) {
    String tablePrefix = "";
    if(!runtime){
        tablePrefix = ARCHIVE_TABLE;
        if(PersistenceProvider.isSQLServer())
            return "select environmentid from " + tablePrefix + TS_TABLE_NAME +
                " WITH (NOLOCK) where tasksessionid=?";
        if(PersistenceProvider.isDerby())
            return "select environmentid from " + tablePrefix + TS_TABLE_NAME + " where tasksessionid=? WITH UR";
        else
            return "select environmentid from " + tablePrefix + TS_TABLE_NAME + " where tasksessionid=?";
    }

    if(PersistenceProvider.isSQLServer())
        return "select environmentid from " + TS_TABLE_NAME + " WITH (NOLOCK) where tasksessionid=?";
    else if (PersistenceProvider.isDerby())
        return "select environmentid from " + TS_TABLE_NAME + " where tasksessionid=? WITH UR";
    else
        return "select environmentid from " + TS_TABLE_NAME + " where tasksessionid=?";
}

static String getCmplTaskSessionEnvironmentIdSQL() {
    if(PersistenceProvider.isSQLServer())
        return "select environmentid from " + COMPLETED_TABLE_PREFIX + TS_TABLE_NAME +
            " WITH (NOLOCK) where tasksessionid=?";
    else
        return "select environmentid from " + COMPLETED_TABLE_PREFIX + TS_TABLE_NAME + " where tasksessionid=?";
}

/**
 * Unique names linked to an event from the live or archive_ link table, unioned in every case with
 * the cmpl_ link table; binds tasksessionid, eventid, then tasksessionid, eventid again.
 */
static String searchEventObjectsSQL(boolean runtime) {
    String tablePrefix = "";
    if(!runtime){
        tablePrefix = ARCHIVE_TABLE;
    }

    if(PersistenceProvider.isSQLServer())
        return "select object_uniquename from " + tablePrefix + EVENT_OBJECT_TABLE_NAME +
            " WITH (NOLOCK) where tasksessionid=? and eventid=?" +
            SQL_UNION_ALL +
            "select object_uniquename from " + COMPLETED_TABLE_PREFIX + EVENT_OBJECT_TABLE_NAME +
            " WITH (NOLOCK) where tasksessionid=? and eventid=?";
    else if (PersistenceProvider.isDerby())
        return "select object_uniquename from " + tablePrefix + EVENT_OBJECT_TABLE_NAME +
            " where tasksessionid=? and eventid=?" +
            SQL_UNION_ALL +
            "select object_uniquename from " + COMPLETED_TABLE_PREFIX + EVENT_OBJECT_TABLE_NAME +
            " where tasksessionid=? and eventid=? WITH UR";
    else
        return "select object_uniquename from " + tablePrefix + EVENT_OBJECT_TABLE_NAME +
            " where tasksessionid=? and eventid=?" +
            SQL_UNION_ALL +
            "select object_uniquename from " + COMPLETED_TABLE_PREFIX + EVENT_OBJECT_TABLE_NAME +
            " where tasksessionid=? and eventid=?";
}

/**
 * Counts events of one task session across two bound type values.
 */
static String getEventCountSQL() {
    if(PersistenceProvider.isSQLServer())
        return "select count(*) from " + EVENT_TABLE_NAME +
            " WITH (NOLOCK) where tasksessionid = ? and type in (?, ?)";
    else 
        return "select count(*) from " + EVENT_TABLE_NAME + " where tasksessionid = ? and type in (?, ?)";
}

/**
 * Counts link rows of one event with one object type.
 */
static String getEventObjectTypeCountSQL() {
    if(PersistenceProvider.isSQLServer())
        return "select count(*) from  " + EVENT_OBJECT_TABLE_NAME +
            " WITH (NOLOCK) where eventid=? and object_type=?";
    else if (PersistenceProvider.isDerby())
        return "select count(*) from  " + EVENT_OBJECT_TABLE_NAME + " where eventid=? and object_type=? WITH UR";
    else
        return "select count(*) from  " + EVENT_OBJECT_TABLE_NAME + " where eventid=? and object_type=?";
}

/**
 * Renders one search expression and appends its bound values to valList. Special cases are chosen
 * by attribute name; anything unmatched uses SQLSearchExpression.toString() and adds no value.
 */
private static String getSqlSearchExpString(SearchExpression currExpression,List valList, String tablePrefix)
{
    String result = null;
    SQLSearchExpression sqlSearchExpression = null;
    // Time attributes are bound only when a valList is given; with a null list they reach the
    // default rendering at the end.
    if(null != valList && timeList.contains(currExpression.getAttribute()))
        {
                String timeStr = currExpression.getSearchFilter();

                // A filter without a colon is treated as a bare date and padded with
                // ESCAPE_TIME_END; Timestamp.valueOf throws IllegalArgumentException for text
                // outside its format.
                if(timeStr.indexOf(':')==-1)
                        timeStr += ESCAPE_TIME_END;

                Timestamp sqltime = Timestamp.valueOf(timeStr);
                // The filter is set to ? only while SQLSearchExpression renders, so the clause
                // carries a placeholder; it is then restored, holding the padded text if padding
                // happened.
                currExpression.setSearchFilter("?");
                valList.add(sqltime);
                sqlSearchExpression = new SQLSearchExpression(currExpression);
                result = sqlSearchExpression.toString();
                currExpression.setSearchFilter(timeStr);

                PersistenceProvider.debug("getSqlSearchExpString: timeStr="+timeStr+" sqltime = "+sqltime.toString());
    }else
    {
            String attributeName = currExpression.getAttribute();
            // approved_by matches the user_dn column with LIKE and also requires parent_of_wf_id
            // to be set.
            if (attributeName.equals("approved_by")) {
                    valList.add(currExpression.getSearchFilter());
                    sqlSearchExpression = new SQLSearchExpression(currExpression);
                    return "(parent_of_wf_id IS NOT NULL) and ("+
                            sqlSearchExpression.formatLIKE("user_dn")+ SQL_CLOSEPAREN_CHAR;
            }else if(attributeName.equals("performed_on")){
                String filter = currExpression.getSearchFilter();
            	sqlSearchExpression = new SQLSearchExpression(currExpression);
                // The filter packs two values split at PERFORMED_ON_DEMILITER: the part before it
                // is bound to object_type and the part after to the object_uniquename LIKE, in
                // that order. Without the delimiter indexOf returns -1 and substring throws.
                int demiliterIndex = filter.indexOf(SubmittedTasksTabHandler.PERFORMED_ON_DEMILITER);
                // Uses the caller's tablePrefix, so it reads the link table with the same prefix
                // as the searched task session table, and carries no database hint.
                String sql = "(select tasksessionid from "+tablePrefix+
                    EVENT_OBJECT_TABLE_NAME+" where object_type="+ SQL_PARAMETER_CHAR +" AND ("
                    +sqlSearchExpression.formatLIKE("object_uniquename")+SQL_CLOSEPAREN_CHAR+
                    SQL_CLOSEPAREN_CHAR;

                valList.add(filter.substring(0,demiliterIndex));
                valList.add(filter.substring(demiliterIndex+SubmittedTasksTabHandler.PERFORMED_ON_DEMILITER.length()));

                // EQUALS keeps sessions that have a matching link row; every other operator
                // excludes them with NOT IN.
                if(currExpression.getOperator().equals(OperatorType.EQUALS)){
                    return "tasksessionid IN " +sql;
                }else{
                    return "tasksessionid NOT IN " +sql;
                }
            }else if(attributeName.equals("priority")){
                String priorityStr = currExpression.getSearchFilter();
                // Priority filters map to fixed literal ranges and bind nothing: 2 covers 1 and 2,
                // 6 covers 6 to 9, and 4 takes the rest, including 0, negatives and values above
                // 9, so a stored 12 matches the 4 filter. Any other filter value leaves result
                // null.
                if("2".equals(priorityStr)){
                    return "priority<=2 AND priority<>0 AND priority>=0";
                }else if("6".equals(priorityStr)){
                    return "priority>=6 AND priority<=9";
                }else if("4".equals(priorityStr)){
                    return "((priority>2 AND priority<6) OR priority<0 OR priority>9 OR priority=0)";
                }
            }else{
                // user_dn is bound as given, so any wildcards must already be in the filter.
                if(attributeName.equals("user_dn")) {
                    valList.add(currExpression.getSearchFilter());
                    sqlSearchExpression = new SQLSearchExpression(currExpression);
                    return SQL_OPENPAREN_CHAR+sqlSearchExpression.formatLIKE(attributeName)+ SQL_CLOSEPAREN_CHAR;
                }else if(attributeName.equals("name")
                        || attributeName.equals("description")){
                    // name and description get % wildcards from the operator: CONTAINS abc binds
                    // %abc%, STARTSWITH abc%, ENDSWITH %abc, and anything else abc unchanged.
                    OperatorType operator = currExpression.getOperator();
                    if(operator == OperatorType.CONTAINS){
                        valList.add(SQL_LIKE_WILDCARD_CHAR+currExpression.getSearchFilter()+SQL_LIKE_WILDCARD_CHAR);
                    }else if(operator==OperatorType.STARTSWITH){
                        valList.add(currExpression.getSearchFilter()+SQL_LIKE_WILDCARD_CHAR);
                    }else if(operator==OperatorType.ENDSWITH){
                        valList.add(SQL_LIKE_WILDCARD_CHAR+currExpression.getSearchFilter());
                    }else {
                        valList.add(currExpression.getSearchFilter());
                    }
                    sqlSearchExpression = new SQLSearchExpression(currExpression);
                    return SQL_OPENPAREN_CHAR+sqlSearchExpression.formatLIKE(attributeName)+ SQL_CLOSEPAREN_CHAR;

                } else if(attributeName.equals(TS_ID) || attributeName.equals(TS_NUMERIC_SEQ)) {
                    // The id is checked with validTaskId before anything enters valList; a
                    // rejected value raises IMSException carrying the filter and ends the whole
                    // search build. Wildcards then follow the same rule as for name.
                    if (validTaskId(currExpression.getSearchFilter()) == false) {
                        throw new IMSException("5514", new Object[] { currExpression.getSearchFilter()});
                    }

                    OperatorType operator = currExpression.getOperator();
                    if(operator == OperatorType.CONTAINS){
                        valList.add(SQL_LIKE_WILDCARD_CHAR+currExpression.getSearchFilter()+SQL_LIKE_WILDCARD_CHAR);
                    }else if(operator==OperatorType.STARTSWITH){
                        valList.add(currExpression.getSearchFilter()+SQL_LIKE_WILDCARD_CHAR);
                    }else if(operator==OperatorType.ENDSWITH){
                        valList.add(SQL_LIKE_WILDCARD_CHAR+currExpression.getSearchFilter());
                    }else {
                        valList.add(currExpression.getSearchFilter());
                    }
                    sqlSearchExpression = new SQLSearchExpression(currExpression);
                    return SQL_OPENPAREN_CHAR+sqlSearchExpression.formatLIKE(attributeName)+ SQL_CLOSEPAREN_CHAR;
                }

                    // Remaining attributes use SQLSearchExpression's own rendering and bind
                    // nothing here.
                    sqlSearchExpression = new SQLSearchExpression(currExpression);
                    result = sqlSearchExpression.toString();
            }
    }
    PersistenceProvider.debug("getSqlSearchExpString: result="+result);
        return result;
}

/**
 * Null-safe close that logs and swallows failures, so calling it from a finally block never
 * replaces an exception already propagating; the three close helpers below follow the same
 * pattern.
 */
public static void closeResultSet(ResultSet rs){
    if (rs != null) {
            try {
                    rs.close();
            } catch (Exception e) {
                    PersistenceProvider.error(
                            "closeResultSet: ResultSet close failed with exception: " +
                            e.getMessage(),
                            e);
            }
    }
}

public static void closePreparedStatement(PreparedStatement ps){
    if (ps != null) {
            try {
                    ps.close();
            } catch (Exception e) {
                    PersistenceProvider.error(
                            "closePreparedStatement: PreparedStatement close failed with exception: " +
                            e.getMessage(),
                            e);
            }
    }
}

public static void closeStatement(Statement st){
    if (st != null) {
            try {
                st.close();
            } catch (Exception e) {
                    PersistenceProvider.error(
                            "closeStatement: Statement close failed with exception: " +
                            e.getMessage(),
                            e);
            }
    }
}

public static void closeCallableStatement(CallableStatement cs){
    if (cs != null) {
            try {
                    cs.close();
            } catch (Exception e) {
                    PersistenceProvider.error(
                            "closeCallableStatement: CallableStatement close failed with exception: " +
                            e.getMessage(),
                            e);
            }
    }	
}

/**
 * Delegates to DBConnectionUtil.
 */
public static void closeConnection(Connection conn){
    DBConnectionUtil.closeConnection(conn);
}

/**
 * Fourteen-parameter stored procedure call in JDBC escape syntax; insertRuntimeStatusDetailAttrSQL
 * below takes eight.
 */
public static String insertRuntimeStatusDetailSQL(){
    return "{call insertRuntimeStatusDetail(?,?,?,?,?,?,?,?,?,?,?,?,?,?)}";
}

public static String insertRuntimeStatusDetailAttrSQL(){
    return "{call insertRuntimeStatusDetailAttr(?,?,?,?,?,?,?,?)}";
}

/**
 * Runtime reads runtimeStatusDetailAttribute12, otherwise archive_rsdAttribute12, whose base name
 * differs; one bind, rsdid.
 */
public static String getRuntimeStatusDetailAttrSQL(boolean runtime){
    String tableName = "runtimeStatusDetailAttribute12" ;
    String tablePrefix = "";	
    if (! runtime){
            tablePrefix = ARCHIVE_TABLE;
            tableName = "rsdAttribute12" ; 
    }
    if (PersistenceProvider.isSQLServer())
            return
                    "select profiletype,profilename,attrname,attrvalue,status,attrType,additionalInfo from " +
                    tablePrefix + tableName + " WITH (NOLOCK) where rsdid = ?";
    else if(PersistenceProvider.isDerby())
            return
                    "select profiletype,profilename,attrname,attrvalue,status,attrType,additionalInfo from " +
                    tablePrefix + tableName + " where rsdid = ? WITH UR";
    else 
            return
                    "select profiletype,profilename,attrname,attrvalue,status,attrType,additionalInfo from " +
                    tablePrefix + tableName + " where rsdid = ?";

}

/**
 * tableName is used as given; binds eventID, then a LIKE pattern for sourceIdentifier, and SQL
 * Server converts the eventID bind to varchar(max).
 */
public static String getRuntimeStatusDetailsSQL(String tableName){
    if (PersistenceProvider.isSQLServer())
            return "select id, originationTime,parentID,sourceIdentifier,serverName,provDomainName,displayName,description,descriptionType,descriptionParam,admindn,adminName, importance from " +
            tableName + " WITH (NOLOCK) where eventID = convert(varchar(max),?) and sourceIdentifier like (?) ";
    else if(PersistenceProvider.isDerby())
            return "select id, originationTime,parentID,sourceIdentifier,serverName,provDomainName,displayName,description,descriptionType,descriptionParam,admindn,adminName,importance from " +
            tableName + " where eventID = ?  and sourceIdentifier like (?) ";
    else 
            return "select id, originationTime,parentID,sourceIdentifier,serverName,provDomainName,displayName,description,descriptionType,descriptionParam,admindn,adminName,importance from " +
            tableName + " where eventID = ?  and sourceIdentifier like (?) ";

}

/**
 * MD5 of the serialized bytes, used to compare an event's stored and current form. If MD5 is
 * unavailable the error is logged and an empty, non-null array is returned, so the declared
 * exception never leaves this method.
 */
private static byte[] checkSum(byte[] bytearray) throws NoSuchAlgorithmException {
	try {
		return MessageDigest.getInstance("MD5").digest(bytearray);
	} catch (NoSuchAlgorithmException e) {
		logger.error("Failed to get check sum", e);
		return new byte[0];
	}
}

/**
 * Four of the six 14_2 column names; approvaltime and attributes are not in the list.
 */
public static List<String> EVENT_STR_ATTRIBUTES_14_2 = Arrays.asList(new String[] {
        COLUMN_TASKWFAPPROVALPROCESS
        ,COLUMN_FINALSTATUS
        ,COLUMN_APPROVALSTATUS
        ,COLUMN_DECISIONMAKER
        });

/**
 * Decides whether an event must be written and returns a descriptor already holding its bytes, or
 * null when there is nothing to write. With no stored checksum the event is always written. A
 * dirty event that tracks changes is always written, its BaseObjects collected during
 * serialization. A dirty event without tracking is written only when its new MD5 differs. A clean
 * event gives null. Whenever a descriptor is made, the stored checksum moves to the new bytes.
 */
public static ObjectDesc getEventObjectDesc(IMSEvent evt) throws Exception {
	ObjectDesc od = null;
	byte[] objChecksumBefore = evt.getObjChecksum();
	// No stored checksum: the event is serialized and written unconditionally.
	if (objChecksumBefore == null) {
		byte[] objSerialized = serializeObject(evt);
		od = new ObjectDesc(evt, objSerialized, evt.getEventId(), PersistenceProvider.EVENT_OBJECT);
		evt.setObjChecksum(checkSum(objSerialized));
		if(LOGGER_CHANGES.isDebugEnabled()) {
		    LOGGER_CHANGES.debug(DBDAOFactory.class.getSimpleName()+".getEventObjectDesc: " + evt.getEventName()
                    +" ["+evt.getEventId()+"] persisting EVENT OBJECT, status="+evt.getState().toString());
		}
	} else if (evt.isObjectDirty()) {
		boolean trackingChanges = evt.isTrackingChanges();
		byte[] objSerialized = null;
		if (trackingChanges) {
		    List<BaseObject> list = new LinkedList<BaseObject>();
		    objSerialized = serializeObject(evt,list);
		    // Passes false here, where fetchObjectById passes true after a read.
		    evt.setBaseObjects(false, list);
		} else {
		    objSerialized = serializeObject(evt);
		}
		// Computed in both dirty branches, but the tracking branch stores it without comparing.
		byte[] objChecksumNow = checkSum(objSerialized);
		if (trackingChanges) {
			od = new ObjectDesc(evt, objSerialized, evt.getEventId(), PersistenceProvider.EVENT_OBJECT);
			evt.setObjChecksum(objChecksumNow);
			if(LOGGER_CHANGES.isDebugEnabled()) {
				LOGGER_CHANGES.debug(DBDAOFactory.class.getSimpleName()+".getEventObjectDesc: " + evt.getEventName()
					+ " [" + evt.getEventId() + "] EVENT OBJECT CHANGED status=" + evt.getState().toString());
			}
		} else if (!Arrays.equals(objChecksumBefore, objChecksumNow)) {
			// Reached only when the checksums differ; equal checksums leave od null and the stored
			// checksum unchanged.
			od = new ObjectDesc(evt, objSerialized, evt.getEventId(), PersistenceProvider.EVENT_OBJECT);
			evt.setObjChecksum(objChecksumNow);
			if(LOGGER_CHANGES.isDebugEnabled()) {
			    LOGGER_CHANGES.debug(DBDAOFactory.class.getSimpleName()+".getEventObjectDesc: " + evt.getEventName()
			    		+ "[" + evt.getEventId() + "] status=" + evt.getState().toString()
			            +"\n\tbefore=\t" + Arrays.toString(objChecksumBefore)
			            +"\n\tnow=\t" + Arrays.toString(evt.getObjChecksum()));
			}
		}
	}
	if (od == null && LOGGER_CHANGES.isDebugEnabled()) {
		LOGGER_CHANGES.debug(DBDAOFactory.class.getSimpleName()+".getEventObjectDesc: " + evt.getEventName()
			+ " [" + evt.getEventId() + "] EVENT OBJECT NOT CHANGED status=" + evt.getState().toString());
	}
	return od;
}

/**
 * Task sessions get no precomputed bytes and no checksum check; serialization waits until
 * getObjectSerialized is called.
 */
public static ObjectDesc getTaskObjectDesc(TaskSession ts,String id) throws Exception
{
    ObjectDesc od = null;
    od = new ObjectDesc(ts,null,id,PersistenceProvider.TASKSESSION_OBJECT);
    return od;
}

/**
 * One object to write: the object, its id and type as the object table keys, and optionally bytes
 * already serialized.
 */
public static class ObjectDesc
{
    private Object obj;
    private String id;
    private int type;
    private byte[] objSerialized;

    /**
     * Leaves the bytes null, so they are produced on the first getObjectSerialized call.
     */
    public ObjectDesc(Object obj,String id,int type)
    {
        this(obj,null,id,type);
    }

    /**
     * Used by getEventObjectDesc to pass bytes whose checksum it has just recorded.
     */
    protected ObjectDesc(Object obj, byte[] objSerialized,String id,int type)
    {
        this.obj=obj;
        this.id=id;
        this.type=type;
        this.objSerialized = objSerialized;
    }

    public Object getObject() { return obj; }

    public String getId() { return id; }

    public int getType() { return type; }

    /**
     * Serializes lazily and caches: later calls return the same array, so changes to the object
     * after the first call do not reach the stored bytes.
     */
    public byte[] getObjectSerialized() throws Exception {
        if (objSerialized == null){
            objSerialized = serializeObject(obj);
            if(LOGGER_CHANGES.isDebugEnabled()) {
                LOGGER_CHANGES.debug(DBDAOFactory.class.getSimpleName() + ".ObjectDesc.getObjectSerialized(): [" +
                  id + (type == PersistenceProvider.EVENT_OBJECT?
                    "] EVENT OBJECT CHANGED":"] TASK OBJECT CHANGED"));
            }
        }
        return objSerialized;
    }
}

/**
 * Rows of the temporary bulk loader table for one task session, from archive_ when runtime is
 * false.
 */
static String getTmpBlkLoderSQL(boolean runtime)
{
    String tablePrefix = "";
    if(!runtime)
        tablePrefix = ARCHIVE_TABLE;

    if (PersistenceProvider.isSQLServer())
        return
            "SELECT * FROM " + tablePrefix + TBLKLD_TABLE_NAME + " WITH (NOLOCK) WHERE TASKSESSIONID=?";
    else if (PersistenceProvider.isDerby())
        return
            "SELECT * FROM " + tablePrefix + TBLKLD_TABLE_NAME + " WHERE TASKSESSIONID=? WITH UR";
    else
        return
            "SELECT * FROM " + tablePrefix + TBLKLD_TABLE_NAME + " WHERE TASKSESSIONID=?";
}

/**
 * numericSequence of one task session, from archive_ when runtime is false.
 */
static String getSeqIDSQL(boolean runtime)
{
    String tablePrefix = "";
    if(!runtime)
        tablePrefix = ARCHIVE_TABLE;

    if (PersistenceProvider.isSQLServer())
        return
            "SELECT numericSequence FROM " + tablePrefix + TS_TABLE_NAME + " WITH (NOLOCK) WHERE TASKSESSIONID=?";
    else if (PersistenceProvider.isDerby())
        return
            "SELECT numericSequence FROM " + tablePrefix + TS_TABLE_NAME + " WHERE TASKSESSIONID=? WITH UR";
    else 
        return
            "SELECT numericSequence FROM " + tablePrefix + TS_TABLE_NAME + " WHERE TASKSESSIONID=?";
}


/**
 * Inserts into archive_ when isArchive is true, otherwise into cmpl_; isWithSequence adds
 * numericSequence as the twenty-third bind.
 */
public static String getArchiveTaskSessionQuery(boolean isArchive, boolean isWithSequence){
    if(isWithSequence)
        return "INSERT INTO " + (isArchive ? ARCHIVE_TABLE: COMPLETED_TABLE_PREFIX) + TS_TABLE_NAME +"(" +
                TASKSSESSION12_5_COLUMNS +",numericSequence) VALUES (" + TASKSSESSION12_5_VALUES + ", ?)";
    else 
        return "INSERT INTO " + (isArchive ? ARCHIVE_TABLE: COMPLETED_TABLE_PREFIX) + TS_TABLE_NAME +"(" +
                TASKSSESSION12_5_COLUMNS + ") VALUES (" + TASKSSESSION12_5_VALUES + ")";
}

/**
 * Nine binds, into archive_rsdAttribute12 or cmpl_rsdAttribute12.
 */
public static String getArchiveRsdAttribute12Query(boolean isArchive){
    return "INSERT INTO " + (isArchive ? ARCHIVE_TABLE : COMPLETED_TABLE_PREFIX) + RSD_ATTRIBUTE12_TABLE_NAME +
        " (id, rsdid, profiletype, profilename, attrname, attrvalue, status, attrType, additionalInfo) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
}

/**
 * The two targets have different base names, archive_runtimeStatusDetail12 and cmpl_rsDetail12,
 * the latter being the table getDescFromEventsRuntimeStatus unions in; fourteen binds.
 */
public static String getArchiveRuntimeStatusDetail12Query(boolean isArchive) {
    return "INSERT INTO " + (isArchive ? ARCHIVE_TABLE + "runtimeStatusDetail12" :
        COMPLETED_TABLE_PREFIX + RS_DETAIL12_TABLE_NAME) +
        " (id, originationTime, eventID, parentID, sourceIdentifier, serverName, provDomainName, displayName, description, descriptionType, descriptionParam, admindn, adminName, importance) " +
        "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
}

/**
 * Same three binds as insertObjectSQL, into archive_ or cmpl_, with no SQL Server hint.
 */
public static String getArchiveObjectQuery(boolean isArchive){
    return "INSERT INTO " + (isArchive ? ARCHIVE_TABLE: COMPLETED_TABLE_PREFIX) + OBJECT_TABLE_NAME +
        "(objectid, objecttype, object) VALUES (?, ?, ?)";
}

/**
 * Reuses insertEventSQL, so unlike the other archive inserts here this one carries WITH (ROWLOCK)
 * on SQL Server.
 */
public static String getArchiveEventQuery(boolean isArchive){
    return insertEventSQL((isArchive ? ARCHIVE_TABLE : COMPLETED_TABLE_PREFIX)+ EVENT_TABLE_NAME);
}

/**
 * Five binds, in the order of insertEventObjectSQL.
 */
public static String getArhiveEventObjectQuery(boolean isArchive){
    return "INSERT INTO " + (isArchive ? ARCHIVE_TABLE: COMPLETED_TABLE_PREFIX) + EVENT_OBJECT_TABLE_NAME +
        "(tasksessionid, eventid, object_type, isprimary, object_uniquename) VALUES (?,?,?,?,?)";
}

/**
 * Id, environment and priority of one live task session in one read.
 */
public static String getTaskSessionEnvironmentIdEventPriorityQuery()
{
    if(PersistenceProvider.isSQLServer())
        return "select tasksessionid, environmentid, priority from " + TS_TABLE_NAME +
            " WITH (NOLOCK) where tasksessionid=?";
    else if (PersistenceProvider.isDerby())
        return "select tasksessionid, environmentid, priority from " + TS_TABLE_NAME +
        " where tasksessionid=? WITH UR";
    else
        return "select tasksessionid, environmentid, priority from " + TS_TABLE_NAME + " where tasksessionid=?";
}

/**
 * Same three columns for the task session owning an event; one eventid bind through
 * getRegularEventTasksessionIdSQL.
 */
static String getRegularTaskSessionEnvironmentIdEventPriorityQuery(boolean runtime) {
    String tablePrefix = "";
    if(!runtime){
        tablePrefix = ARCHIVE_TABLE;
        if(PersistenceProvider.isSQLServer())
            return "select tasksessionid, environmentid, priority from " + tablePrefix + TS_TABLE_NAME +
                " WITH (NOLOCK) where tasksessionid in (" + getRegularEventTasksessionIdSQL(runtime) + ")";
        else if (PersistenceProvider.isDerby())
            return "select tasksessionid, environmentid, priority from " + tablePrefix + TS_TABLE_NAME +
            " where tasksessionid in (" + getRegularEventTasksessionIdSQL(runtime) + ") WITH UR";
        else
            return "select tasksessionid, environmentid, priority from " + tablePrefix + TS_TABLE_NAME +
            " where tasksessionid in (" + getRegularEventTasksessionIdSQL(runtime) + ")";
    }
    if(PersistenceProvider.isSQLServer())
        return "select tasksessionid, environmentid, priority from " + TS_TABLE_NAME +
            " WITH (NOLOCK) where tasksessionid in (" + getRegularEventTasksessionIdSQL(runtime) + ")";
    else if (PersistenceProvider.isDerby())
        return "select tasksessionid, environmentid, priority from " + TS_TABLE_NAME + " where tasksessionid in (" +
        getRegularEventTasksessionIdSQL(runtime) + ") WITH UR";
    else
        return "select tasksessionid, environmentid, priority from " + TS_TABLE_NAME + " where tasksessionid in (" +
        getRegularEventTasksessionIdSQL(runtime) + ")";
}
/**
 * cmpl_ counterpart, with the subquery on cmpl_event12_5.
 */
static String getRegularCmplTaskSessionEnvironmentIdEventPriorityQuery() {
    if(PersistenceProvider.isSQLServer())
        return "select tasksessionid, environmentid, priority from " + COMPLETED_TABLE_PREFIX + TS_TABLE_NAME +
            " WITH (NOLOCK) where tasksessionid in (" + getRegularCmplEventTasksessionIdSQL() + ")";
    else
        return "select tasksessionid, environmentid, priority from " + COMPLETED_TABLE_PREFIX + TS_TABLE_NAME +
            " where tasksessionid in (" + getRegularCmplEventTasksessionIdSQL() + ")";
}

/**
 * Bulk form of fetchObjectById: one IN query for every id, results keyed by objectid. An empty
 * collection returns an empty map with no query. Up to three attempts; any usable row ends the
 * retry loop, while none leaves it running until an empty map is returned. Ids without a row are
 * absent from the map, and an id found in both live and cmpl_ tables keeps whichever row came
 * later.
 */
public static Map<String,Object> fetchObjectsByIds(Connection conn, Collection<String> objectIds, int type, boolean runtime, boolean queryCmplTableAlso) throws Exception {
    PersistenceProvider.debug("fetchObjectsByIds: " + objectIds.toString());
    PreparedStatement ps2 = null;
    ResultSet rs2 = null;
    Map<String,Object> objs = new HashMap<String,Object>(objectIds.size());
    if (!objectIds.isEmpty()) {
        int retries = 3;
        int i = 0;
        boolean bRetry = true;
        // Worked size: three ids with the cmpl_ union give (?,?,?) in each branch and eight binds,
        // type at 1, ids at 2 to 4, type at 5, ids at 6 to 8.
        String sqlstr = getObjectsSQL(runtime, queryCmplTableAlso, objectIds.size());

        while (bRetry == true && i < retries)
        {
            // Restarts at 1 on each attempt because a fresh statement is prepared.
            int p = 1;
            try {
                ps2 = conn.prepareStatement(sqlstr);
                ps2.setInt(p++, type);

                for (String objectId : objectIds) {
                    ps2.setString(p++, objectId);
                }
                if (queryCmplTableAlso)
                {
                    ps2.setInt(p++, type);
                    for (String objectId : objectIds) {
                        ps2.setString(p++, objectId);
                    }
                }
                PersistenceProvider.debugSQL(conn, sqlstr + "(" + type + "," + objectIds.toString() + ")");
                rs2 = ps2.executeQuery();
                ByteArrayInputStream bais = null;
                while(rs2.next()) {
                    byte[] bytearray = rs2.getBytes("object");
                    if ((bytearray != null) && (bytearray.length > 0)) {
                        // The map key comes from the row, not from objectIds.
                        String eventid = rs2.getString("objectid");
                        bais = new ByteArrayInputStream(bytearray);
                        // Set as soon as one usable row appears; a per-row failure reaching the
                        // outer catch sets it back.
                        bRetry = false;
                        Object obj = null;
                        try{
                            if (type == PersistenceProvider.EVENT_OBJECT) {
                                if (!queryCmplTableAlso) {
                                    List<BaseObject> list = new LinkedList<BaseObject>();
                                    obj = InternalServiceAccessor.readObjectWithContextClassloader(bais, list, logger);
                                    ((IMSEvent) obj).setBaseObjects(true, list);
                                } else {
                                    obj = InternalServiceAccessor.readObjectWithContextClassloader(bais, logger);
                                }
                                ((IMSEvent) obj).setObjChecksum(checkSum(bytearray));
                                ((IMSEvent) obj).setPersisted();
                            } else {
                                obj = InternalServiceAccessor.readObjectWithContextClassloader(bais, logger);
                            }
                        }catch(InvalidClassException ice){
                            // For event reads with queryCmplTableAlso, this class makes the row an
                            // empty IMSEvent in the map, without checksum or persisted mark, and
                            // reading goes on.
                            if(type == PersistenceProvider.EVENT_OBJECT && queryCmplTableAlso &&
                                    ice.classname.equals(FILE_UPLOAD_DESERIALIZTION_CLASS)){
                                PersistenceProvider.error("DBDAOFactory.fetchObjectsByIds() " + eventid + ": " + ice.getMessage());
                                // Create new EMPTY object
                                obj = new IMSEvent("");
                            }else if(ice.toString().contains("com.workpoint.common.util.TableID")){
                            	// Migration runs for every requested id, not just this row; the
                            	// break then leaves the row loop with bRetry true, so the next
                            	// attempt reruns the whole query, and rows already in objs stay
                            	// there.
                            	PersistenceProvider provider = new PersistenceProvider(runtime);
                            	for (String objectId : objectIds){
                            		provider.doMigrationForWorkflow352OnTheFly(objectId, runtime);
                            	}
                            	bRetry = true;
                            	break;
                            }else{
                                  throw ice;    
                            }	
                        }
                        catch(IllegalStateException ise){
                            // Tolerated for any object type, giving an empty IMSEvent as above.
                            if (ise.toString().contains(DISKFILEITEM_NOT_SERIALIZABLE)) {
                                PersistenceProvider.error("DBDAOFactory.fetchObjectsByIds() " + eventid + ": " + ise.getMessage());
                                obj = new IMSEvent(""); 
                              } else {
                                  throw ise;
                              }
                        }
                        if(obj != null) {
                            objs.put(eventid,obj);
                        }
                    }
                }
            }catch(Exception e2){
                // Reached by rethrown per-row failures and SQL errors alike; retried until the
                // third attempt, then logged and rethrown.
                bRetry = true;
                if(i == retries - 1) {
                        PersistenceProvider.error("fetchObjectsByIds: tried '" +retries+"' times, exception getting objects by ids: " + objectIds.toString(),e2);
                        throw e2;
                }
            }
            finally{
                closeResultSet(rs2); rs2 = null;
                closePreparedStatement(ps2); ps2 = null;
                if(bRetry == true) {
                    i++;
                    PersistenceProvider.debug("fetchObjectsByIds:  retries="+i+" oids="+objectIds.toString());
                }
            }
        }
    }

    return objs;
}

static String getPrimarySecondaryEventsSQL()
{
    if(PersistenceProvider.isSQLServer())
        return "select * from " + EVENT_TABLE_NAME + " WITH (NOLOCK) where tasksessionid=? and type in (?, ?, ?, ?)";
    else if (PersistenceProvider.isDerby())
        return "select * from " + EVENT_TABLE_NAME + " where tasksessionid=? and type in (?, ?, ?, ?) WITH UR";
    else
        return "select * from " + EVENT_TABLE_NAME + " where tasksessionid=? and type in (?, ?, ?, ?)";
}

static String getEventsSubsetSQL()
{
        if(PersistenceProvider.isSQLServer())
        return "select * from " + EVENT_TABLE_NAME + " WITH (NOLOCK) where tasksessionid=? and type in (?, ?)";
        else if (PersistenceProvider.isDerby())
                return "select * from " + EVENT_TABLE_NAME + " where tasksessionid=? and type in (?, ?) WITH UR";
        else
                return "select * from " + EVENT_TABLE_NAME + " where tasksessionid=? and type in (?, ?)";
}

/**
 * Builds the IN list with one placeholder per id; since the loop starts at 1, an idcount below 1
 * still yields (?). Non-runtime reads archive_ only and ignores queryCmplTableAlso.
 */
static String getObjectsSQL(boolean runtime, boolean queryCmplTableAlso, int idcount){
    String tablePrefix = "";
    StringBuilder objectids = new StringBuilder("(?");
    for(int i=1;i<idcount;i++) objectids.append(",?");
    objectids.append(")");
    if(!runtime){
        tablePrefix = ARCHIVE_TABLE;
        if(PersistenceProvider.isSQLServer())
            return "select objectid, object from " + tablePrefix + OBJECT_TABLE_NAME
            + " WITH (NOLOCK) where objecttype=? and objectid in " + objectids.toString();
        else
            return "select objectid, object from " + tablePrefix + OBJECT_TABLE_NAME
            + " where objecttype=? and objectid in " + objectids.toString();
    }

    // Runtime: live table, plus a cmpl_ branch with identical placeholders when queryCmplTableAlso
    // is set; in each branch the type comes before the ids.
    String objectidsstr = objectids.toString();
    if(PersistenceProvider.isSQLServer())
        return "select objectid, object from " + OBJECT_TABLE_NAME
        + " WITH (NOLOCK) where objecttype=? and objectid in " + objectidsstr +

        (queryCmplTableAlso?
                SQL_UNION_ALL +
                " select objectid, object from " + COMPLETED_TABLE_PREFIX + OBJECT_TABLE_NAME
                + " WITH (NOLOCK) where objecttype=? and objectid in " + objectidsstr
                :"")  ;
    else return "select objectid, object from " + OBJECT_TABLE_NAME + " where objecttype=? and objectid in "
    + objectidsstr
    +
    (queryCmplTableAlso?
            SQL_UNION_ALL +
            "select objectid, object from " + COMPLETED_TABLE_PREFIX + OBJECT_TABLE_NAME
            + " where objecttype=? and objectid in " + objectidsstr
            :"")  ;
}


/**
 * Binds tasksessionid, then four type values.
 */
static String getEventCount4SQL()
{
                if(PersistenceProvider.isSQLServer())
                        return "select count(*), type from " + EVENT_TABLE_NAME +
                                " WITH (NOLOCK) where tasksessionid = ? and type in (?, ?, ?, ?)";
                else
                        return "select count(*), type from " + EVENT_TABLE_NAME +
                        " where tasksessionid = ? and type in (?, ?, ?, ?)";
}


/**
 * Sets only the six UPDATE_COLUMNS_14_2 columns of one live task session: binds 1 to 6,
 * tasksessionid at 7.
 */
static String migrateTaskSessionSQL() {
    if (PersistenceProvider.isSQLServer())
        return "update "+TS_TABLE_NAME+" WITH (ROWLOCK) set "+UPDATE_COLUMNS_14_2
            +" where tasksessionid=?";
    else
        return "update "+TS_TABLE_NAME+" set "+UPDATE_COLUMNS_14_2
            +" where tasksessionid=?";
}

/**
 * Event counterpart, with eventid at 7.
 */
static String migrateEventSQL() {
    if (PersistenceProvider.isSQLServer())
        return "update "+EVENT_TABLE_NAME+" WITH (ROWLOCK) set "+UPDATE_COLUMNS_14_2
            +" where eventid=?";
    else
        return "update "+EVENT_TABLE_NAME+" set "+UPDATE_COLUMNS_14_2
            +" where eventid=?";
}

/**
 * Accepts a task session id, optionally followed by | and a second id. Null fails. With a pipe,
 * the split must give exactly two parts and the second must be non-blank and use only digits,
 * colon, space and the letters W, P, D, S. The session id passes if blank, if all digits, or if it
 * is three groups of eight lowercase hex digits each followed by a hyphen, then up to eight more.
 * So 12345 passes and ABCDEF00 fails on case.
 */
public static boolean validTaskId(String taskId) {
    if (taskId == null) return false;

    String taskSessionId = null;
    if (taskId.contains("|")) {
        String[] taskWpIds = null;
        String workPointId = null;

        // split takes a regex, so the pipe is escaped; trailing empty parts are dropped, so x|
        // yields one element and fails the length check below.
        taskWpIds = taskId.split("\\|");
        if (taskWpIds.length != 2) return false;

        taskSessionId = taskWpIds[0];
        workPointId = taskWpIds[1];

        // matches tests the whole string; its * would accept an empty second part, but the trim
        // check has already rejected blank ones.
        if (workPointId.trim().equals("") || !workPointId.matches("[0-9: WPDS]*")) return false;
    } else taskSessionId = taskId;

    if (!taskSessionId.trim().equals("") && !taskSessionId.matches("([a-f0-9]{8}-){3}[a-f0-9]{0,8}") && 
        !taskSessionId.matches("[0-9]*")) {
        return false;
    }
    return true;
}
}
