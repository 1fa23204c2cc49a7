package com.talbevel.ims.irecorderaudit;

import com.talbevel.imapi.EnhancedAuditData;
import com.talbevel.ims.EventProfile;
import com.talbevel.ims.audit.AuditProfile;
import com.talbevel.llsdk6.imsapi.type.AuditEventStateSeverityType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;

import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Turns one EnhancedAuditData into iRecorder events. A relationship profile gives one event. Any
 * other profile gives one event per attribute in its new map and one per attribute in its old map.
 */
public class IRecorderWriter implements IRecorderFields
{
    
    /**
     * logger object to be used by this class
     */
    private static Logger logger=null;

    static
    {
        //Init the logging object to be used by this class
        logger = Logger.getLogger("ims.audit");
    }
    
    private EnhancedAuditData m_auditData = null; //EnhancedAuditData
    private EventProfile m_eventData = null; //EventProfile
    private IRecorderWrapper m_wrapper = null;

    private String m_eventName = null; //SCC Action
    private int m_eventResult = RESULT_NONE; //SCC Status
    private String m_eventSeverity = SEVERITY_INFO; //SCC Severity Level
    private String m_envName = null; //SCC Src
    private Date m_date = null; //SCC Date
    private String m_adminDn = null; //IM DN
    private String m_adminName = null; //IM Admin Name
    private String m_taskID = null; //IM Task ID
    private String m_taskName = null; //IM Task Name
    private String m_eventState = null; //IM Event State
    private String m_eventDesc = null; //IM Event Description
    private String m_transactionId = null; //IM Transaction ID  
    private String m_eventId = null;    //IM Event ID
	
    //delimiter to seperate multi valued attributes values.
    private static final String DELIMITER = ";";


    //Constants for event result values
    private static Set  COLLECTION_SUCCESS = new HashSet();
    private static Set  COLLECTION_FAILURE = new HashSet();

     
    static
    {
        COLLECTION_SUCCESS.add("EXECUTE");
        COLLECTION_SUCCESS.add("APPROVED");
        COLLECTION_SUCCESS.add("REJECTED");
        COLLECTION_SUCCESS.add("COMPLETE");
        COLLECTION_FAILURE.add("INVALID");
    }
    
    /**
     * Single public constructor
     * @param auditData the enhanced audit data object which holds all the key information.
     */
    public IRecorderWriter(EnhancedAuditData auditData, IRecorderWrapper iRec)
    {
        m_auditData = auditData;
        
        //Extracting eventprofile
        m_eventData = m_auditData.getEventProfile();
        
        m_wrapper = iRec;

        
	    //initialization
        m_eventName 		= m_eventData.getEventName();
        m_eventState        = m_eventData.getEventState();
        // Must follow the m_eventState assignment, because the result is derived from the state.
        m_eventResult       = getEventResult(m_eventState); //RESULT
        // The severity must be non-null, since it is dereferenced during conversion.
        m_eventSeverity     = getEventStateSeveritySCC(m_eventData.getEventStateSeverity());
        m_envName           = m_eventData.getIMSEnvName();
        // Taken once here, so every event from one writer carries the same timestamp.
        m_date              = new Date();
        
        m_adminDn           = m_eventData.getAdminDN();
        m_adminName         = m_eventData.getAdminName();
        
        m_taskID            = m_eventData.getTaskSessionProfile().getTaskID();
        m_taskName          = m_eventData.getTaskSessionProfile().getTaskName();

        m_eventDesc         = m_eventData.getEventDescription(); //IM event info
        m_transactionId     = m_eventData.getTaskSessionProfile().getTaskSessionID(); //IM transaction ID
		m_eventId 			= m_eventData.getEventId();
    }
    
    
    /**
     * The public interface for this class.
     */
    public void processAuditProfiles()
    {
        boolean retVal = true;
        
        // Profiles are written in iteration order. An exception from one profile stops the rest,
        // and the provider catches it.
        Iterator iter = m_auditData.getAuditProfiles().iterator();
        while( retVal && iter.hasNext() )
        {
            processProfile( (AuditProfile)iter.next() );
        }
    }
    
    private void processProfile(AuditProfile profData)
    {
        if (profData != null)
        {
            // getObjectType must be non-null here.
            if (profData.getObjectType().equals(ObjectType.RELATIONSHIP))
                {
                    writeRelationshipManagementFields(profData);
                }
            else //any other object type
                {
                    writeObjectManagementFields(profData);
                }
        }
        else
        {            
		logger.error("IRecorderAuditWriter encountered a NULL profile.");
        }
    }
    
    /**
     * Write the SCC required fields.
     */
    private void writeSCCRequiredFields()
    {
	// All required fields are set again before every writeEvent, because each event is built from
	// scratch.
	m_wrapper.setAction(m_eventName);
    	m_wrapper.setStatus(m_eventResult);
    	m_wrapper.setSeverity(m_eventSeverity);
        logger.debug("IM eventSeverity has been set successfully:"+m_eventSeverity);
    	m_wrapper.setDate(m_date);
    	m_wrapper.setLog(SCC_SRC);
    	m_wrapper.setSrc(m_envName);
        
        logger.debug("SCC Required Fields have been set successfully.");
    }
    
    /**
     * Write the IM specific fields
     */
    private void writeIMSpecificFields()
    {
            m_wrapper.addStringField(IDM_MANAGE_ADMINID, m_adminDn);
            m_wrapper.addStringField(IDM_MANAGE_ADMINNAME, m_adminName);
            m_wrapper.addStringField(IDM_TRANSACTIONID, m_transactionId);
            m_wrapper.addStringField(IDM_INFO, m_eventDesc);
            m_wrapper.addStringField(IDM_EVENTSTATE, m_eventState);
            m_wrapper.addStringField(IDM_EVENTID, m_eventId);       

            m_wrapper.addStringField(IDM_TASKOID, m_taskID);
            m_wrapper.addStringField(IDM_TASKNAME, m_taskName);
            
            logger.debug("IM Specific Fields have been set successfully.");
    }
    
    /**
     * Write the fields specific to SCC relationship category
     */
    private void writeRelationshipManagementFields(AuditProfile profData)
    {
        ObjectType itemObjType=null;
        String itemType = null; //obj type
        String itemId = null; //unique ID
        String itemName = null; //name
        ObjectType containerObjType=null;
        String containerType = null; //container type
        String containerId = null; //container unique ID
        String containerName = null; //container name
        
        try
        {
            // New values are preferred. The old map is used only when there is no new map.
            Hashtable attrCol = profData.getNewAttrValues();
            if (attrCol == null)
                {
                    attrCol = profData.getOldAttrValues();
                }
            
            if (attrCol != null)
                {
                    //Getting the item type
                    itemObjType = ObjectType.fromString(getMultiValuedAttributeValue((Vector)attrCol.get("%ITEM_TYPE%")));
                    // Item and container types are stored as ObjectType strings and reported by
                    // their friendly name.
                    itemType=itemObjType.getFriendlyName();
                    //Getting the item id
                    itemId = getMultiValuedAttributeValue((Vector)attrCol.get("%ITEM%"));
                    //Getting the item name
                    itemName = getMultiValuedAttributeValue((Vector)attrCol.get("%ITEM_NAME%"));
                    //containerObjType
                    containerObjType=ObjectType.fromString(getMultiValuedAttributeValue((Vector)attrCol.get("%CONTAINER_TYPE%")));
                    //Getting the container type
                    containerType = containerObjType.getFriendlyName();
                    //Getting the container id
                    containerId = getMultiValuedAttributeValue((Vector)attrCol.get("%CONTAINER%"));
                    //Getting the container name
                    containerName = getMultiValuedAttributeValue((Vector)attrCol.get("%CONTAINER_NAME%"));
                    //call private methods to write the SCC fields.
                    m_wrapper.setSystem(SCC_SYSTEM_RELATION);
                    //Write SCC required fields
                    writeSCCRequiredFields();
                
                    //Write IM specific fields
                    writeIMSpecificFields();
                
                    m_wrapper.addStringField(IDM_MANAGE_OBJECTTYPE, itemType);
                    m_wrapper.addStringField(IDM_MANAGE_OBJECTID, itemId);
                    m_wrapper.addStringField(IDM_MANAGE_OBJECTNAME, itemName);

                    m_wrapper.addStringField(IDM_RELATION_CONTAINERTYPE, containerType);
                    m_wrapper.addStringField(IDM_RELATION_CONTAINERID, containerId);
                    m_wrapper.addStringField(IDM_RELATION_CONTAINERNAME, containerName);
                    m_wrapper.writeEvent();
                    logger.debug("Relationship Managegement Fields have been written successfully.");
                }
            else
            {
                logger.error("IRecorderAuditWriter encountered a NULL relationship object.");
            }
        }
        catch(Exception e)
        {
            // Any failure, including a cast of a map value that is not a Vector, leaves as an
            // unchecked exception for the provider to log.
            throw new RuntimeException(e.getMessage(),e);
        }
    }
    
    /**
     * Write the fields specific to SCC object management category
     */
    private void writeObjectManagementFields(AuditProfile profData)
    {
        //Get NEW_ATTR object & write to SCC
        Hashtable attrCol = profData.getNewAttrValues();
        // A profile with both maps yields the new-value events first, then the old-value events. A
        // profile with neither yields no event.
        if (attrCol != null)
            {
                writeAttrValues(profData,attrCol,true);
            }
        
        //Get OLD_ATTR object & write to SCC
        attrCol = profData.getOldAttrValues();
        if (attrCol != null)
            {
                writeAttrValues(profData,attrCol,false);

            }
        logger.debug("Object Managegement Fields have been set successfully.");
    }
    
    private void writeAttrValues(AuditProfile profData, Hashtable attrCol, boolean isNewAttr)
    {
        if( profData != null && attrCol != null)
        {
            // Each key gives its own event; Hashtable key order is not defined. Example: 3 new and
            // 2 old attributes give 5 events.
            for (Enumeration attrIterator = attrCol.keys(); attrIterator.hasMoreElements();)
            {
                // Keys must be Strings and values Vectors of Strings, or a ClassCastException is
                // thrown.
                String attrName = (String)attrIterator.nextElement();
                Vector auditValues = (Vector)attrCol.get(attrName);
                //Getting the string to be written to the field
                String attrValue = getMultiValuedAttributeValue(auditValues);
                //Getting objectType for write fields
                ObjectType objType = profData.getObjectType();
                String objTypeStr = objType.getFriendlyName();
                String objName = profData.getProfileName();
                //System Type for SCC
                m_wrapper.setSystem(SCC_SYSTEM_OBJECT);
                //Write SCC required fields
                writeSCCRequiredFields();
                
                //Write IM specific fields
                writeIMSpecificFields();
                
                //write fields specific to the object management category
                m_wrapper.addStringField(IDM_MANAGE_OBJECTTYPE, objTypeStr);
                m_wrapper.addStringField(IDM_MANAGE_OBJECTNAME, objName);
                m_wrapper.addStringField(IDM_OBJ_ATTRNAME, attrName);
                if (isNewAttr == true)
                {
                    m_wrapper.addStringField(IDM_OBJ_ATTRNEWVALUE, attrValue);
                }
                else
                {
                    m_wrapper.addStringField(IDM_OBJ_ATTROLDVALUE, attrValue);
                }
                m_wrapper.writeEvent();
            }
        }
    }
    
    /**
     * Gets the String  to be passed to the iRecorder library.
     * If the passed vector contains multiple values then multiple values 
     * have to be seperated with delimiter.
     */
    private String getMultiValuedAttributeValue(Vector auditValues)
    {
        // Joins the non-null values with DELIMITER, e.g. ["a","b"] gives "a;b". A null or empty
        // Vector gives "".
        StringBuffer resultBuffer = new StringBuffer();
        java.lang.Object valueObj= null;
        int i = 0;
        //If the vector values exist
        if (auditValues != null)
        {
            //go thru the vector values
            for(Enumeration valueIterator = auditValues.elements(); valueIterator.hasMoreElements();)
            {
                valueObj = valueIterator.nextElement();
                if (valueObj != null)
                {
                    if (i != 0) //not first value, add delimiter
                    {
                        resultBuffer.append(DELIMITER);
                    }
                    resultBuffer.append((String)valueObj);
                    i++;
                }
            }
        }
        return resultBuffer.toString();
    }
    
    /**
     * Get the IM StateSeverity value and convert it to Severity value compatible with SCC
     * @returns the sccSeverity value corresponding to eventStateSeverity
     */
    private String getEventStateSeveritySCC(AuditEventStateSeverityType eventStateSeverity)
        {
            // eventStateSeverity must be non-null, since it is dereferenced here.
            logger.debug("getEventStateSeveritySCC:"+eventStateSeverity.getFriendlyName());
        //return eventStateSeverity(IM)==>sccseverity
        if (eventStateSeverity.equals(AuditEventStateSeverityType.WARNING))
            {
                return SEVERITY_WARNING;
            }
        else if (eventStateSeverity.equals(AuditEventStateSeverityType.CRITICAL))
            {
                return SEVERITY_CRITICAL;
            }
        else if(eventStateSeverity.equals(AuditEventStateSeverityType.FATAL))
            {
                return SEVERITY_FATAL;
            }
     
        // Any other severity, including INFO, maps to "I".
        return SEVERITY_INFO; //default is INFO

    }
    
    /**
     * Get the event state and convert it to event result value compatible with IRecorder
     * @returns the event result value corresponding to  eventState
     */
    private int getEventResult(String eventState)
        {
            // The match is case-insensitive against the upper-case sets: "approved" or "rejected"
            // gives 0, "invalid" gives 1, and null or any other state gives 2.
            int eventResult = RESULT_NONE;
            
            if (eventState == null)
                eventResult = RESULT_NONE;
            else if (COLLECTION_SUCCESS.contains(eventState.toUpperCase()))
                eventResult = RESULT_SUCCESS;
            else if (COLLECTION_FAILURE.contains(eventState.toUpperCase()))
                eventResult = RESULT_FAILURE;
            else
                eventResult = RESULT_NONE;
                
            return eventResult;
        }
}
