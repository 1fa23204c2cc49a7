package com.talbevel.ims.persistence;

import com.talbevel.ims.TheContainer;
import com.talbevel.llsdk6.imsapi.type.ObjectType;

import java.sql.ResultSet;

/**
 * A wrapper class for rows of objects associated 
 * with an overall event.
 *
 */
public class EventObjectResultRow {

    private String taskSessionId; 	
    private String eventId;       	
    private ObjectType objectType; 
    private boolean isPrimary;    
    private String objectUniqueName;

    /**
     * Constructs the row with the required parameters.
     * 
     * @param taskSessionId
     * @param eventId
     * @param objectTypeFriendlyName
     * @param isPrimary
     * @param objectUniqueName
     */
    public EventObjectResultRow(String taskSessionId, String eventId, String objectTypeFriendlyName, String isPrimary, String objectUniqueName)
    {
        this.taskSessionId =  taskSessionId;
        this.eventId = eventId;
        this.objectType = ObjectType.fromString(objectTypeFriendlyName);
        // Only "y" or "Y" marks the object as primary. Null, "n" and any other text, "yes"
        // included, give false.
        this.isPrimary = "y".equalsIgnoreCase(isPrimary);
        this.objectUniqueName = objectUniqueName;
    }

    /**
     * Constructs the row with a database ResultSet.
     *
     * @param rs the ResultSet to obtain values from.
     */
    public EventObjectResultRow(ResultSet rs)
    {
        // A failure is only logged, and every field not yet read stays null or false.
        try {
        	this.eventId = rs.getString(DBDAOFactory.EVENT_ID);
        	this.taskSessionId = rs.getString(DBDAOFactory.TS_ID);
        	
        	String objectTypeFriendlyName = rs.getString(DBDAOFactory.OBJECT_TYPE);
        	// The stored column holds the type's friendly name, converted the same way as in the
        	// other constructor.
        	this.objectType = ObjectType.fromString(objectTypeFriendlyName);
        	String isPrimaryValue = rs.getString(DBDAOFactory.IS_PRIMARY);
        	this.isPrimary = "y".equalsIgnoreCase(isPrimaryValue);
        	this.objectUniqueName = rs.getString(DBDAOFactory.OBJECT_UNIQUENAME);
        }
        catch (Exception e) {
            TheContainer.logErrorMessage("EventDetailsResultRow -constructor- Exception retrieving result set column data:" + e.toString(), "ims.tmt.persistence");
        }
    }

    /**
     * Gets the task session id the object is associated with.
     * 
     * @return task session id
     */
    public String getTaskSessionId()
    {
        return taskSessionId;
    }

    /**
     * Gets the event id the object is associated with.
     * 
     * @return event id
     */
    public String getEventId()
    {
    	return eventId;
    }

    /**
     * Gets the object type of the object in scope in the related event.
     * 
     * @return object type
     */
    public ObjectType getObjectType()
    {
        return objectType;
    }

    /**
     * Gets the boolean whether the object in scope has been marked as the primary
     * object for the event.
     * 
     * @return boolean true for primary object; false for secondary.
     */
    public boolean isPrimary()
    {
		return isPrimary;
    }

    /**
     * Gets the unique name of the object in scope.
     * 
     * @return object unique name
     */
    public String getObjectUniqueName()
    {
    	return objectUniqueName;
    }
}
