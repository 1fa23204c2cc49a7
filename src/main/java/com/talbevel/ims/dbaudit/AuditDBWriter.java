/*
 * Writes one audit event and its affected objects into the audit tables over one JDBC connection
 * taken from a connection manager. A caller acquires the connection and starts a transaction. It
 * then calls logEvent, which inserts the task-session and event rows through stored procedures,
 * and passes the returned event ID to logAuditProfiles. Last, it commits or rolls back and
 * releases the connection. Each profile becomes either a relationship row, or an object row
 * followed by a batch of changed-attribute rows keyed by the ID that the earlier insert returned
 * through an out parameter. Column metadata for the five tables is cached in static fields shared
 * by every instance and used to cut values down to their column widths.
 */
package com.talbevel.ims.dbaudit;

import com.talbevel.idmutils.DBTableMetaData;
import com.talbevel.imapi.EnhancedAuditData;
import com.talbevel.ims.EventProfile;
import com.talbevel.ims.audit.AuditProfile;
import com.talbevel.ims.db.DBTrans;
import com.talbevel.ims.db.IDataSrcConnectionManager;
import com.talbevel.ims.persistence.PersistenceProvider;
import com.talbevel.ims.persistence.PersistenceProviderFactory;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.type.ObjectType;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/* Class to handle all the DB writing of Audit data
 * 
 * 
 */
public class AuditDBWriter  
{
    public static final int MO_ATTR_VALUE_OLD 		= 10;
    public static final int MO_ATTR_VALUE_OLD_MULTI 	= 11;
    public static final int MO_ATTR_VALUE_NEW 		= 20;
    public static final int MO_ATTR_VALUE_NEW_MULTI 	= 21;
    public static final int AUDIT_FILED_SIZE_LIMIT_NAME = 628;
    public static final int AUDIT_FILED_SIZE_LIMIT_DATA = 1024;
    public static final int AUDIT_FILED_SIZE_LIMIT_DATA255 = 255;
    
    
    // SQL statements used to log the audit data of an event
    static final String insertIntoObjectRelationship = 
        "insert into imsAuditObjectRelationship12 (parent_event_id, object_type, object_dn, object_name, container_type, container_dn, container_name, operation, audit_time) values (?,?,?,?,?,?,?,?,?)";
    /**
     * Six placeholders in column order: the owning object ID from addToObjectTable comes first and
     * one timestamp shared by the whole batch comes last.
     */
    static final String insertIntoObjectAttributes = "insert into imsAuditObjectAttributes12 (parent_object_id, display_name, attribute_name, attribute_oldvalue, attribute_newvalue, audit_time) values (?,?,?,?,?,?)";
   
    
    // --------------------------------------------------------------------------------------
    //  Table metadata used to truncate values that overflow a field
    // --------------------------------------------------------------------------------------
    private static DBTableMetaData imsAuditEvent = null;
    /**
     * These metadata fields are static, so one lookup serves every writer; acquireConnection loads
     * each one when it is null or equal to DBTableMetaData.EMPTY_TABLE, which lets a lookup that
     * came back empty be tried again on a later connection.
     */
    private static DBTableMetaData imsAuditEventObject = null;
    private static DBTableMetaData imsAuditObjectAttributes = null;
    private static DBTableMetaData imsAuditObjectRelationship = null;
    private static DBTableMetaData imsAuditTaskSession = null;
    
    // Table names
    private static final String IMSAUDITEVENT_TABLE 			= "imsAuditEvent12";
    /**
     * These names are used only to look up column metadata in acquireConnection.
     */
    private static final String IMSAUDITEVENTOBJECT_TABLE 		= "imsAuditEventObject12";
    private static final String IMSAUDITOBJECTATTRIBUTES_TABLE 		= "imsAuditObjectAttributes12";
    private static final String IMSAUDITOBJECTRELATIONSHIP_TABLE 	= "imsAuditObjectRelationship12";
    private static final String IMSAUDITTASKSESSION_TABLE 		= "imsAuditTaskSession12";

    /**
     * With a null manager, acquireConnection and releaseConnection do nothing and m_jdbcC and
     * m_dbT stay null. Each insert method then returns -1 or returns early, and each transaction
     * method returns false.
     */
    private IDataSrcConnectionManager m_dbMgr 	= null;
    private EnhancedAuditData m_auditData 	= null;
    private EventProfile m_eventData 		= null;
    /**
     * Wraps m_jdbcC for start, commit and rollback; it is created only when acquireConnection
     * obtains a connection.
     */
    private DBTrans m_dbT 			= null;
    private Connection m_jdbcC  		= null;

    // Define a static logger variable so that it references the
    // Logger instance named "ims.audit".
    private static Logger logger = Logger.getLogger ("ims.audit");

    /**
     * Only stores references and reads the event profile once; no database work happens until
     * acquireConnection, so auditData must already carry its event profile here.
     */
    public AuditDBWriter (EnhancedAuditData auditData, IDataSrcConnectionManager dbMgr)	
    {
    	m_auditData = auditData;
    	m_eventData = m_auditData.getEventProfile();
    	m_dbMgr 	= dbMgr;
    }
    
    /**
     * Takes a connection, wraps it in DBTrans, then fills any table metadata not yet cached. A
     * failure while reading metadata is logged and not rethrown, so the connection stays held, and
     * tables loaded before the failure keep their metadata.
     */
    public void acquireConnection () 
    {
     	
    	if (m_dbMgr != null)
    	{
    		m_jdbcC = m_dbMgr.acquireConnection();    		
    		m_dbT = new DBTrans (m_jdbcC);
    		
    		try
    		{
    			if (imsAuditEvent == null || imsAuditEvent == DBTableMetaData.EMPTY_TABLE)
            	{
            		imsAuditEvent = DBTableMetaData.getTableMetaData (m_jdbcC, IMSAUDITEVENT_TABLE);
            	}
                if (imsAuditEventObject == null || imsAuditEventObject == DBTableMetaData.EMPTY_TABLE)
            	{
            		imsAuditEventObject = DBTableMetaData.getTableMetaData (m_jdbcC, IMSAUDITEVENTOBJECT_TABLE);
            	}
                if (imsAuditObjectAttributes == null || imsAuditObjectAttributes == DBTableMetaData.EMPTY_TABLE)
            	{
            		imsAuditObjectAttributes = DBTableMetaData.getTableMetaData (m_jdbcC, IMSAUDITOBJECTATTRIBUTES_TABLE);
            	}
                if (imsAuditObjectRelationship == null || imsAuditObjectRelationship == DBTableMetaData.EMPTY_TABLE)
            	{
            		imsAuditObjectRelationship = DBTableMetaData.getTableMetaData (m_jdbcC, IMSAUDITOBJECTRELATIONSHIP_TABLE);
            	}
                if (imsAuditTaskSession == null || imsAuditTaskSession == DBTableMetaData.EMPTY_TABLE)
            	{
            		imsAuditTaskSession = DBTableMetaData.getTableMetaData (m_jdbcC, IMSAUDITTASKSESSION_TABLE);
            	}                
    		}
    		catch (Exception e)
    		{
    			logger.error ("Error constructing AuditDBWriter: " + e.getMessage(), e);
    		}
    	}
    }
    
    /**
     * Hands the connection back to the manager it came from; the caller commits or rolls back
     * before this, as DBAuditProvider.write does.
     */
    public void releaseConnection () 
    {
     	if(m_dbMgr != null)
     	{
     		if (m_jdbcC != null)
     			m_dbMgr.releaseConnection (m_jdbcC);
     	}
    }        
          
    /**
     * Each of the three transaction methods makes one DBTrans call and reports success from
     * isNoError, logging DBTrans's last error otherwise; they return false without acting when
     * m_dbT was never set up.
     */
    public boolean startTransaction() 
    {
   		boolean retVal = false;
   		if (m_dbT != null)
   		{
   			m_dbT.start();
   			if (m_dbT.isNoError() == true)
   				retVal = true;
   			else
   				logger.error(m_dbT.getLastError());
   		}
   		return retVal;
    }
    
    public boolean commitTransaction() 
    {
   		boolean retVal = false;
   		if (m_dbT != null)
   		{
   			m_dbT.commit();
   			if (m_dbT.isNoError() == true)
   				retVal = true;
   			else
   				logger.error(m_dbT.getLastError());
   		}
   		return retVal;
    }
    
    public boolean rollbackTransaction() 
    {
   		boolean retVal = false;
   		if (m_dbT != null)
   		{
   			m_dbT.rollback();
   			if (m_dbT.isNoError() == true)
   				retVal = true;
   			else
   				logger.error(m_dbT.getLastError());
   		}
   		return retVal;
    }

    /**
     * Inserts event data into IMSAuditEvent12 table 
     * 
     * @return int : event ID
     * @exception Exception
     */  
    public int logEvent()throws Exception
    {
    	// Returns -1 when there is no connection, which callers treat as no event written.
    	return writeEvent();
    }

    /**
     * Inserts events to the audit database 
     * @return boolean : true if all AuditProfile's have been saved to DB successfully. False otherwise.
     * @exception Exception
     */
    public boolean logAuditProfiles(int currentEventID) throws Exception
    {
        boolean retVal = true;
        Iterator iter = m_auditData.getAuditProfiles().iterator();
        // Stops at the first profile whose write returns false, so later profiles are skipped; an
        // empty profile list yields true.
        while (retVal && iter.hasNext()) 
        {
            AuditProfile profData = (AuditProfile)iter.next();
            retVal = writeManagedObject (profData, currentEventID);
        }
        return retVal;
    }

    /**
     * Inserts data into IMSAuditEventObject12 table
     * @param AuditProfile
     * @param int
     * @return boolean
     * @exception Exception
     */
    private boolean  writeManagedObject (AuditProfile profData, int currentEventID)throws Exception
    {
    	boolean retVal = true;
        
    	// A null profile is the only case that returns false; insert failures come back as
    	// exceptions instead.
    	if(profData == null)
    		return false;
    	
    	// Relationship profiles carry container membership in reserved attribute keys and get no
    	// attribute rows. Other profiles get an object row whose returned ID links their attribute
    	// rows.
    	if(ObjectType.RELATIONSHIP.equals(profData.getObjectType()))
    	{
    		// If the event is addition or deletion of object(s) from instance container(s)
    		// then, insert data about this event into IMSAuditObjectRelationship12 table. 
    		addToRelationshipTable(profData, currentEventID);
    	}
    	else // if it is not assign/remove event then 
    	{
	        // Inserts data into IMSAuditEventObject12 table
	        int objid = addToObjectTable(profData, currentEventID);
	        
	        // Writes MO attributes to database
	      	writeMOAttributes (profData, objid);
    	}
        
        return retVal;
    }

    /**
     * Writes MO attribute data
     * @param AuditProfile
     * @param int
     * @exception Exception
     */
    private void writeMOAttributes (AuditProfile profData, int objID) throws Exception
    {
        // Does nothing when there is no connection or addToObjectTable returned -1, so no
        // attribute row is written without a parent object ID.
        if ((profData != null) && (m_jdbcC!=null) && (objID != -1)) 
        {
            Hashtable oldAttrs = profData.getOldAttrValues();
            Hashtable newAttrs = profData.getNewAttrValues();
            ArrayList newOldBothAttrs = profData.getNewOldBothAttrs();
            // The union of old and new keys means an attribute present on only one side is still
            // compared, with the missing side treated as an empty string.
            HashSet<String> attrNames = new HashSet<String>();
            attrNames.addAll(oldAttrs.keySet());
            attrNames.addAll(newAttrs.keySet());
            if(!attrNames.isEmpty())
            {
            	try 
                {
                    PreparedStatement statement = m_jdbcC.prepareStatement(insertIntoObjectAttributes);
                    try
                    {
                    // One timestamp serves every row in the batch, so all attributes of an object
                    // share the same audit_time.
                    Timestamp now = new Timestamp(System.currentTimeMillis());
                    boolean addedBatch = false;
                    
                    for(String attrName:attrNames)
                    {
                    	if(null==attrName || "".equals(attrName)){
                    		continue;
                    	}
                    	
                    	// Lists become comma-joined strings and a missing key gives an empty
                    	// string. For example, old [a, b] and new [a, b] both give "a,b" and are
                    	// skipped unless the attribute is in newOldBothAttrs, while no old value
                    	// and new [x] compares "" with "x" and is written.
                    	String oldValue = formatMultipleValues((List)oldAttrs.get(attrName));
                    	String newValue = formatMultipleValues((List)newAttrs.get(attrName));
                    	

                    	//log the attribute if its value changed or it is reported with both old and new values
                        if (!oldValue.equals(newValue) || newOldBothAttrs.contains(attrName))
                        {
                        	// A missing display name is stored as an empty string rather than
                        	// null.
                        	String displayName = profData.getAttributeDisplayName(attrName);
							if(displayName==null)
                        		displayName = "";
							
							statement.setInt(1, objID);
	                        statement.setString(2, displayName);
	                        statement.setString(3, attrName);
	                        // Old and new values are cut to the attribute_oldvalue and
	                        // attribute_newvalue column widths.
	                        statement.setString(4, getTruncatedValue (imsAuditObjectAttributes, "attribute_oldvalue", oldValue));
	                        statement.setString(5, getTruncatedValue (imsAuditObjectAttributes, "attribute_newvalue", newValue));
	                        statement.setTimestamp(6, now);
	                        statement.addBatch();
	                        addedBatch = true;
                        }
         
                   	}
                    // The batch runs only when at least one attribute passed the change test, so
                    // an object with no changed attributes sends nothing.
                    if(addedBatch) statement.executeBatch();
                    }
                    finally
                    {
                        // Closing in finally releases the statement before any exception reaches
                        // the outer catch.
                        statement.close();
                    }
                }
                catch (Exception e) 
                {
                    // Logs and rethrows, so DBAuditProvider.write rolls back every row written for
                    // this event.
                    logger.error ("Unable to write audit records for MO attributes" + e.getMessage());
                    throw e;
                }
            }
        }
    }
    
    /**
     * Joins with commas and no spaces, so ["x", "y"] gives "x,y"; a null or empty list gives an
     * empty string. StringBuilder.append writes a null element as the text null.
     */
    private String formatMultipleValues(List<String> values)
    {
    	if(values==null || values.isEmpty()) return "";
    	StringBuilder sb = new StringBuilder();
    	for(String v:values) {
    		if (sb.length() != 0) {
    			sb.append(',');
    		}
    		sb.append(v);
    	}
    	return sb.toString();
    }

    /**
     * Inserts data into 'imsAuditTaskSession12' and 'imsAuditEvent12'  tables      
     * @return int
     * @exception Exception
     */
    private int writeEvent()throws Exception 
    {    	
    	// Insert the data into imsAuditTasksession12 table
    	int tsid = addToTaskTable();
    	
    	// insert the data into IMSAuditEvent12 table
    	return addToEventTable(tsid);
    }

    /**
     * Inserts data into IMSAuditTaskSession12 table     
     * @return int : Task Session ID
     * @exception Exception
     */
    private synchronized int addToTaskTable () throws Exception
    {
        // Stays -1 when there is no connection; otherwise it takes the new task-session ID from
        // the out parameter.
        int current_id = -1;
        
        try 
        {
            if (m_jdbcC == null)
            {
                logger.warn("Connection to database for auditing is null");
                return current_id;
            }
            
            logger.debug("Inserting into imsAuditTasksession12");
             	
			// Fourteen parameters: thirteen inputs in the order of the trailing comments, and the
			// last is an INTEGER out parameter read after executeUpdate.
			CallableStatement statement = m_jdbcC.prepareCall("{call insertImsAuditTasksession125 (?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
			try
			{
		
		// Null text values are sent as empty strings. Admin and task text fields and the
		// environment name are also truncated to imsAuditTaskSession column widths, while the IDs
		// and task_state are sent as they are.
		statement.setString (1, (null != m_eventData.getTaskSessionProfile().getParentTaskSessionOID()) ? m_eventData.getTaskSessionProfile().getParentTaskSessionOID() : "");		//parentTSID
		statement.setString (2, (null != m_eventData.getTaskSessionProfile().getParentEventOID()) ? m_eventData.getTaskSessionProfile().getParentEventOID() : "");				//parent_event_id
		statement.setString (3, (null != m_eventData.getTaskSessionProfile().getTaskSessionID()) ? m_eventData.getTaskSessionProfile().getTaskSessionID() : "");			//TSID
		statement.setString (4, (null != m_eventData.getAdminDN()) ? getTruncatedValue (imsAuditTaskSession, "admin_dn", m_eventData.getAdminDN()): "");							//admin_dn
		statement.setString (5, (null != m_eventData.getAdminName()) ? getTruncatedValue (imsAuditTaskSession, "admin_name", m_eventData.getAdminName()) : "");							//admin_name
        
		statement.setString (6, (null != m_eventData.getTaskSessionProfile().getTaskName()) ? getTruncatedValue (imsAuditTaskSession, "task_name", m_eventData.getTaskSessionProfile().getTaskName()) : "");	//task_name
		statement.setString (7, (null != m_eventData.getTaskSessionProfile().getTaskTag()) ? getTruncatedValue (imsAuditTaskSession, "task_tag", m_eventData.getTaskSessionProfile().getTaskTag()) : "");			//task_tag
		statement.setString (8, (null != m_eventData.getTaskSessionProfile().getTaskDescription()) ? getTruncatedValue (imsAuditTaskSession, "task_description", m_eventData.getTaskSessionProfile().getTaskDescription()) : "");	//task_description
		statement.setInt (9, m_eventData.getTaskSessionProfile().getTaskPriority());										//task_priority 
		statement.setString (10, (null != m_eventData.getTaskSessionProfile().getTaskState()) ? m_eventData.getTaskSessionProfile().getTaskState() : "");				//task_state
		
		statement.setString (11, (null != m_eventData.getIMSEnvName()) ?  getTruncatedValue (imsAuditTaskSession, "envname", m_eventData.getIMSEnvName()) : "");									//ims_env_name
		// The environment OID is sent without a null check or truncation.
		statement.setString (12, m_eventData.getIMSEnvOID());							//ims_env_Id
		statement.setTimestamp (13, new Timestamp(System.currentTimeMillis()));			//audit_time
		statement.registerOutParameter (14, Types.INTEGER);								//taskSession_id sequence
		statement.executeUpdate();
		
		// The out parameter registered above holds the generated task-session ID only after
		// executeUpdate has run.
		current_id = statement.getInt(14);
		
		logger.debug("Current TS id is : " + current_id);
		
		}
		finally
		{
			statement.close();
		}
        }
        catch (Exception ex) 
        {                  
            logger.error ("Exception inserting into imsAuditTasksession12 " + ex.getMessage());
            throw ex;
        }
        
        return current_id;
    }

    /**
     * Inserts data into IMSAuditEvent12 table     
     * @param Task Session ID
     * @return int : Sequence ID
     * @exception Exception
     */
    private int addToEventTable (int tsid)throws Exception
    {
        // Stays -1 when there is no connection; otherwise it takes the new event ID from the out
        // parameter.
        int current_eventid = -1;

        try 
        {
            if (m_jdbcC == null)
            {
                logger.warn("Connection to database for auditing is null");
                return current_eventid;
            }
            
    		//default subject username is empty
    		String subjectUser = "";
    		
            //use the task session subject's name when the subject is a user
        	PersistenceProvider pp = PersistenceProviderFactory.getPersistenceProvider(m_eventData.getEventId());
            
            // Looks up the task session by its ID through the persistence provider chosen for this
            // event. subjectUser stays empty unless the session's subject is a USER with a
            // friendly name.
            TaskSession taskSession = pp.getTaskSession(m_eventData.getTaskSessionProfile().getTaskSessionID());
            
            if (taskSession !=null && taskSession.getSubject()!=null && taskSession.getSubject().getObjectType() == ObjectType.USER && taskSession.getSubject().getFriendlyName()!=null ) {
            	subjectUser = taskSession.getSubject().getFriendlyName();
            }
            
            logger.debug("Inserting into imsAuditEvent12");
         	
            

            CallableStatement statement = m_jdbcC.prepareCall("{call insertImsAuditEvent125 (?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
            try
            {
            
            // These values are not null-checked as in addToTaskTable; only admin_dn and
            // event_description are truncated, to imsAuditEvent widths.
            statement.setString (1, m_eventData.getTaskSessionProfile().getTaskSessionID());     //task_session_id
            statement.setString (2, m_eventData.getParentEventOID());																//parent_event_id
            statement.setString (3, m_eventData.getEventId()); 	//event_id    
       		statement.setString (4, getTruncatedValue (imsAuditEvent, "admin_dn", m_eventData.getAdminDN()));	//admin_dn                
            statement.setString (5, m_eventData.getAdminName());	 	//admin_name                
            statement.setString (6, m_eventData.getEventName());		//event_name                
            statement.setString (7, getTruncatedValue (imsAuditEvent, "event_description", m_eventData.getEventDescription())); 	//event_description                
            statement.setString (8, m_eventData.getEventState());		//event_state                
            statement.setString (9, m_eventData.getIMSEnvName()); 	//ims_env_name                
            statement.setString (10, m_eventData.getIMSEnvOID());		//ims_env_oid    
            // tsid is the ID addToTaskTable returned, linking this event row to its task-session
            // row.
            statement.setInt (11, tsid);											//taskSession_id
            statement.setTimestamp (12, new Timestamp(System.currentTimeMillis())); //audit_time
 		  	statement.setString (13, subjectUser); 	//subject_username               
            
            statement.registerOutParameter (14, Types.INTEGER);

            statement.executeUpdate();
            
            // This is the event ID that logAuditProfiles passes to every profile row.
            current_eventid = statement.getInt(14);
            
            logger.debug("Current SequenceID is : " + current_eventid);
            }
            finally
            {
                statement.close();
            }
        }
        catch (Exception ex) 
        {                  
           logger.error ("Exception inserting into imsAuditEvent12: Event: " + m_eventData.getEventName() + " message: " + ex.getMessage());
           throw ex;
        }
        
        return current_eventid;
    }

    /**
     * Inserts data into imsAuditObjectRelationship12 table     
     * @param AuditProfile
     * @param int : sequence ID
     * @exception Exception
     */
    private void addToRelationshipTable (AuditProfile objProfile, int eventID)throws Exception
    {
    	String operation = "";
    	
        try
        {
        	if (m_jdbcC == null)
            {
                logger.warn("Connection to database for auditing is null");
                return;
            }     
            // Skips the insert when no event row was written, since the row would point at no
            // event.
            if (eventID  == -1)
            {
            	logger.debug("Event id is empty ... return");
                return;
            }
            Hashtable attributeCollection;
            Hashtable oldAttrs = objProfile.getOldAttrValues();
            Hashtable newAttrs = objProfile.getNewAttrValues();
            
            // A profile whose old values hold %ITEM% is a removal and reads every field from the
            // old values; otherwise it is an add and reads them from the new values.
            attributeCollection = new Hashtable();
            // Is this an container assign or remove?        
            if (oldAttrs.get("%ITEM%")==null)
            {        
            	operation="add";
            	attributeCollection.putAll(newAttrs);
            }
            else 
            {        
            	operation="remove";
            	attributeCollection.putAll(oldAttrs);
            }
            
            // Each reserved key must map to a non-empty Vector, and only its first element is
            // used. A missing key or an empty Vector throws, and the exception is logged and
            // rethrown below.
            String containerID = (String)((Vector)attributeCollection.get("%CONTAINER%")).get(0);
            String containerName = (String)((Vector)attributeCollection.get("%CONTAINER_NAME%")).get(0);
            String containerType = (String)((Vector)attributeCollection.get("%CONTAINER_TYPE%")).get(0);
            String itemID = (String)((Vector)attributeCollection.get("%ITEM%")).get(0);
            String itemName = (String)((Vector)attributeCollection.get("%ITEM_NAME%")).get(0);
            String itemType = (String)((Vector)attributeCollection.get("%ITEM_TYPE%")).get(0);
          
			PreparedStatement statement = m_jdbcC.prepareStatement(insertIntoObjectRelationship);
			try
			{
            statement.setInt(1, eventID);
            statement.setString(2, itemType);
            // Only the two DNs are truncated; names fall back to empty strings and types are sent
            // as they are.
            statement.setString(3, getTruncatedValue (imsAuditObjectRelationship, "object_dn", itemID));
            statement.setString(4, (itemName == null) ? "" : itemName);
            statement.setString(5, containerType);
            statement.setString(6, getTruncatedValue (imsAuditObjectRelationship, "container_dn", containerID));
            statement.setString(7, (containerName == null) ? "" : containerName);
            statement.setString(8, operation);
            statement.setTimestamp (9, new Timestamp(System.currentTimeMillis())); //audit_time
            statement.executeUpdate();
            }
            finally
            {
                statement.close();
            }
        } 
        catch (Exception ex) 
        {                  
            logger.error ("Exception caught during writing to table imsAuditObjectRelationship12: " + ex.getMessage());
            throw ex;
        }
    }

    /**
     * Inserts data into IMSAuditEventObject12 table     
     * @param AuditProfile
     * @param int : Sequence ID
     * @return int
     * @exception Exception
     */
    private int addToObjectTable (AuditProfile objProfile, int eventID)throws Exception
    {
        // Stays -1 when there is no connection, and writeMOAttributes then writes nothing for this
        // profile.
        int objid = -1;
                
        try 
        {
            if (m_jdbcC == null)
            {
                logger.warn("Connection to database for auditing is null");
                return objid;
            }
        
            logger.debug("Inserting into imsAuditEventObject12");
         	
            // Four inputs and an INTEGER out parameter at position 5 that holds the new object ID.
            CallableStatement statement = m_jdbcC.prepareCall("{call insertImsAuditEventObject125 (?,?,?,?,?)}");
            try
            {
            
            statement.setInt(1, eventID);																									//event_id
            // Stores the object type's friendly name and cuts the profile name to the object_name
            // width.
            statement.setString(2, objProfile.getObjectType().getFriendlyName());
            statement.setString(3, getTruncatedValue (imsAuditEventObject, "object_name", objProfile.getProfileName()));
            statement.setTimestamp (4, new Timestamp(System.currentTimeMillis())); //audit_time
            statement.registerOutParameter (5, Types.INTEGER);
            statement.executeUpdate();
             
            objid = statement.getInt(5);
            
            logger.debug("Current SequenceID is : " + objid);
            }
            finally
            {
                statement.close();
            }
             
        } 
        catch (Exception ex) 
        {                  
            logger.error ("Exception inserting into imsAuditEvent12: Event: " + m_eventData.getEventName() + " message: " + ex.getMessage());
            throw ex;
        }

        return objid;
    }
    
    /**
     * Truncates the string 
     * @param tableMetaDataObj DBTableMetaData object
     * @param columnName String Name of the column corresponding to data
     * @param value String Input fields value
     * @return String truncated value
     * @exception Exception
     */
      private String getTruncatedValue (DBTableMetaData tableMetaDataObj, String columnName, String value) throws Exception
      {
    	// Delegates to the metadata cached by acquireConnection, so that call must come first;
    	// DBTableMetaData decides how a value longer than its column is cut.
    	return tableMetaDataObj.getTruncatedValue(columnName, value);
      }
}
