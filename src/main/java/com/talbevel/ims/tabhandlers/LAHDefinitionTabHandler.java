/*
 * Edits and validates the LogicalAttributeHandlerDefinition that is the task session's subject.
 * updateRawData copies flat form values onto it and records the class name it had first,
 * getRawData flattens it back out, and dataValidate adds error objects to the session rather than
 * throwing. Logical attributes, physical attributes and user properties are loaded lazily into
 * fields and can be replaced through the setters. They are written back to the subject only when
 * generateEvents runs, which then queues a modify event carrying the saved original class name, or
 * a create event, according to the task's action type.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.LogicalAttributeAdapter;
import com.talbevel.imapi.OrgSelectorAdapter;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.events.CreateLAHDefinitionEvent;
import com.talbevel.ims.events.ModifyLAHDefinitionEvent;
import com.talbevel.ims.exception.DataNotFoundException;
import com.talbevel.ims.exception.TabDataNotFoundException;
import com.talbevel.ims.exception.TabNotFoundException;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.metadata.LogicalAttributeHandlerDefinition;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * This handler is responsible for handling data
 * for LogicalAttributeHandlerDefinitions.
 */

public class LAHDefinitionTabHandler extends TabHandlerBase
{

	private static final long serialVersionUID = 8032995056990842389L;

	//Definitions of initialization parameters
	public static final String NAME = "Name";
	public static final String DESC = "Description";
	public static final String HANDLER_OBJECT_TYPE = "HandlerObjectType";
	public static final String CLASSNAME = "ClassName";
	public static final String USER_PROPERTIES = "Properties";
	/**
	 * PROPERTY_NAME, LA_NAME and PA_NAME hold the same text as NAME, so a flat key spelled Name,
	 * in any case, is treated by updateRawData as the handler's friendly name.
	 */
	public static final String PROPERTY_NAME = "Name";
	public static final String PROPERTY_VALUE = "Value";
	public static final String LOGICAL_ATTRIBUTES = "LogicalAttributes";
	public static final String LA_NAME = "Name";
	public static final String LA_ATTRIBUTE = "Attribute";
	public static final String PHYSICAL_ATTRIBUTES = "PhysicalAttributes";
	public static final String PA_NAME = "Name";
	public static final String PA_ATTRIBUTE = "Attribute";

	// Member Variables
	private boolean savedOriginalClassName = false;
    /**
     * Filled on the first updateRawData call only, so later edits to the class name do not
     * overwrite it; it stays null if updateRawData never ran, and that null is what the modify
     * event then receives.
     */
    private String originalClassName = null;
	/**
	 * Lazily loaded caches of the subject's collections; null means not loaded yet, so the next
	 * getter reads from the subject again.
	 */
	private Vector logicalAttributes = null;
	private Hashtable physicalAttributes = null;
	private Hashtable userProperties = null;


	public LAHDefinitionTabHandler()
	{
	}


	/**
	 * Runs three independent checks (name, class name and handled object type), so one call can
	 * add several error objects; failures are reported only as error objects on the session.
	 */
	public void dataValidate() throws Exception   	{
    	super.dataValidate();

		// Validate LogicalAttributeHandlerDefinition's name, classname, and object type
    	LogicalAttributeHandlerDefinition lahdef = (LogicalAttributeHandlerDefinition)_taskSession.getSubject();

    	String friendlyName = lahdef.getFriendlyName();
		// A name made only of spaces counts as missing, because it is trimmed before the
		// comparison.
		if (friendlyName == null || "".equals(friendlyName.trim()))
		{
			TheContainer.logErrorMessage("Name is required for a valid logical attribute handler.");
			Object[] param = new Object[0];
			TaskErrorObject taskError = new TaskErrorObject("4103", param, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName);
	        _taskSession.addErrorObject(taskError);
		}
		else
		{
			// Check to make sure that we don't already have a LogicalAttributeHandlerDefinition with this name
			if (_taskSession.getTask().getActionType() == ActionType.CREATE)
			{
				// Only a create task is checked for duplicates, so a modify task, whose own
				// definition already exists under this name, is not flagged.
				ImsEnvironment env = InternalServiceAccessor.getImsEnvironment(_taskSession.getIMSEnvironment());
				try
				{
					// The lookup succeeding means the name is taken, so the error follows right
					// after it; only NoSuchObjectException signals a free name, and any other
					// exception from the lookup leaves the method.
					env.getEnvironmentSettingsProvider().getLogicalAttributeHandlerDefinition(friendlyName);
					TheContainer.logErrorMessage("The logical attribute handler " + friendlyName + " already exists.");
					Object[] param = new Object[1];
					param[0] = friendlyName;
					TaskErrorObject taskError = new TaskErrorObject("4128", param, "",
						ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName);
	    	    	_taskSession.addErrorObject(taskError);
				}
				catch (NoSuchObjectException e)
				{
					// This is what we want, no LogicalAttributeHandlerDefinition with this name
				}
			}
		}

		String classname = lahdef.getClassname();
		if (classname == null ||  "".equals(classname.trim()))
		{
			TheContainer.logErrorMessage("Classname is required for a valid logical attribute handler.");
			Object[] param = new Object[0];
			TaskErrorObject taskError = new TaskErrorObject("4104", param, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName);
	        _taskSession.addErrorObject(taskError);
		}
		else
		{
    		//Check to make sure the class is the right type - add an error unless the superclass
            //of the class is LogicalAttributeAdapter or OrgSelectorAdapter.
        	Class classDefinition = null;
        	try
        	{
        		// Class.forName loads the class by its fully qualified name; a class that cannot
        		// be found leaves classDefinition null and gets the same error as a class of the
        		// wrong type.
        		classDefinition = Class.forName(classname);
        	}
        	catch (ClassNotFoundException e)
        	{
        		// Leave classDefinition null so the error below is added
        	}
        	// Only the direct superclass is compared: a class extending LogicalAttributeAdapter
        	// passes, but one extending a subclass of it fails with error 4102, as does an
        	// interface or a class whose superclass is Object.
        	if (classDefinition == null ||
        		(!LogicalAttributeAdapter.class.equals(classDefinition.getSuperclass()) &&
        		!OrgSelectorAdapter.class.equals(classDefinition.getSuperclass())))
        	{
        		TheContainer.logErrorMessage("Classname: " + classname + " is not a valid logical attribute handler.");
				Object[] param = new Object[1];
				param[0] = classname;
				TaskErrorObject taskError = new TaskErrorObject("4102", param, "",
						ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName);
        	    _taskSession.addErrorObject(taskError);
	        }
		}

		ObjectType hot = lahdef.getHandledObjectType();
		// UNKNOWN is rejected the same way as a missing type.
		if (hot == null || hot == ObjectType.UNKNOWN)
		{
			TheContainer.logErrorMessage("Valid object type is required for a valid logical attribute handler.");
			Object[] param = new Object[0];
			TaskErrorObject taskError = new TaskErrorObject("4105", param, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName);
	        _taskSession.addErrorObject(taskError);
		}
	}


    /**
     * Applies each entry of filterData to the subject, matching keys case-insensitively against
     * NAME, DESC, HANDLER_OBJECT_TYPE and CLASSNAME; keys and values must be Strings or the casts
     * fail.
     */
    public void updateRawData(HashMap filterData) throws TabNotFoundException, TabDataNotFoundException,
                                                         DataNotFoundException, Exception   {
		LogicalAttributeHandlerDefinition lahdef = (LogicalAttributeHandlerDefinition)_taskSession.getSubject();

    	//Save the original classname, we want to preserve it if anything changes it.
		if (!savedOriginalClassName)
		{
			// The flag, not a null check, guards the capture, so an original class name that
			// really was null is still kept as null and never replaced later.
			savedOriginalClassName = true;
			originalClassName = lahdef.getClassname();
		}

		Set keySet = filterData.keySet();
		Iterator iter = keySet.iterator();
		while (iter.hasNext())
		{
			String key = (String)iter.next();
			String value = (String)filterData.get(key);
			if (key.equalsIgnoreCase(NAME))
			{
				lahdef.setFriendlyName(value);
			}
			else if (key.equalsIgnoreCase(DESC))
			{
				lahdef.setDescription(value);
			}
			else if (key.equalsIgnoreCase(HANDLER_OBJECT_TYPE))
			{
				// The text is converted with ObjectType.fromString; dataValidate later rejects a
				// result that is null or UNKNOWN.
				lahdef.setHandledObjectType(ObjectType.fromString(value));
			}
			else if (key.equalsIgnoreCase(CLASSNAME))
			{
				lahdef.setClassname(value);
			}
			else
			{
				// Any other key is recorded as an error on the session, with the key used as both
				// code and parameter, and the loop carries on with the remaining keys.
				Object[] param = new Object[1];
				param[0] = key;
				_taskSession.addErrorObject(new TaskErrorObject(key, param, "", ProcessStep.DATAVALIDATE,
					ErrorLevel.ERROR, _tagName));
			}
		}
	}


	/**
	 * User properties are flattened into numbered key pairs starting at 1, indexed as TEWS writes
	 * them. With two properties the keys are Properties.currentvalue1.Name, Properties.currentvalue1.Value,
	 * Properties.currentvalue2.Name and Properties.currentvalue2.Value, numbered in the hashtable's
	 * iteration order.
	 */
	public HashMap getRawData() throws Exception   	{
        HashMap data = new HashMap();

		LogicalAttributeHandlerDefinition lahdef = (LogicalAttributeHandlerDefinition)_taskSession.getSubject();

		data.put(NAME, lahdef.getFriendlyName());
		data.put(DESC, lahdef.getDescription());
		data.put(HANDLER_OBJECT_TYPE, lahdef.getHandledObjectType().getFriendlyName());
		data.put(CLASSNAME, lahdef.getClassname());

    	// Include all user properties
		Hashtable userProperties = getUserProperties();
	    // Reads through getUserProperties, so it reports the cached collection, including any
	    // replacement set by setUserAttributes, rather than necessarily what the subject holds.
	    Iterator keys = userProperties.keySet().iterator();
		int index = 1;
	    while (keys.hasNext())
	    {
	        String propName = (String)keys.next();
	    	String propValue = (String)userProperties.get(propName);
	    	data.put(USER_PROPERTIES + ".currentvalue" + index + "." + PROPERTY_NAME, propName);
	    	data.put(USER_PROPERTIES + ".currentvalue" + index + "." + PROPERTY_VALUE, propValue);
	    	index++;
	    }

		return data;
	}


    public LogicalAttributeHandlerDefinition getLogicalAttributeHandlerDefinition() throws Exception   	{
		return (LogicalAttributeHandlerDefinition)_taskSession.getSubject();
	}


    /**
     * Loaded from the subject on the first call and cached; the same Vector is returned
     * afterwards, so changes made to it are what generateEvents writes back.
     */
    public Vector getLogicalAttributes() throws Exception   	{
		if(logicalAttributes == null)
		{
		LogicalAttributeHandlerDefinition lahdef = (LogicalAttributeHandlerDefinition)_taskSession.getSubject();
		logicalAttributes = lahdef.getLogicalAttributes();
		}

		return logicalAttributes;
	}


    /**
     * Replaces the cached list while the subject stays untouched until generateEvents; passing
     * null makes the next getter reload from the subject.
     */
    public void setLogicalAttributes(Vector las) throws Exception   	{
		logicalAttributes = las;
	}


    /**
     * Same lazy caching as getLogicalAttributes, for the physical attribute table.
     */
    public Hashtable getPhysicalAttributes() throws Exception   	{
		if(physicalAttributes == null)
		{
		LogicalAttributeHandlerDefinition lahdef = (LogicalAttributeHandlerDefinition)_taskSession.getSubject();
		physicalAttributes = lahdef.getPhysicalAttributes();
		}

		return physicalAttributes;
	}


    public void setPhysicalAttributes(Hashtable pas) throws Exception   	{
		physicalAttributes = pas;
	}


    public Hashtable getUserProperties() throws Exception   	{
		if(userProperties == null)
		{
		LogicalAttributeHandlerDefinition lahdef = (LogicalAttributeHandlerDefinition)_taskSession.getSubject();
		userProperties = lahdef.getUserProperties();
		}

		return userProperties;
	}


    /**
     * Replaces the cache that getUserProperties and getRawData read; despite the name, this is the
     * user-properties field.
     */
    public void setUserAttributes(Hashtable props) throws Exception   	{
		userProperties = props;
	}


    // Returns a boolean indicating whether this object has pending changes.
    public boolean hasPendingChanges()   	{
		LogicalAttributeHandlerDefinition lahdef = (LogicalAttributeHandlerDefinition)_taskSession.getSubject();
		// Only the subject's uncommitted flag is consulted; edits held in the cached collections
		// are not reflected until generateEvents copies them onto the subject.
		if (lahdef.isUncommitted())
			return true;

		return false;
	}


    //Implement TabHandlerBase methods ------------------------------------------------------------
    public void generateEvents() throws Exception   	{
       	TheContainer.logDebugMessage("Generating Event for Logical Attribute Handler Definition");

		LogicalAttributeHandlerDefinition lahdef = (LogicalAttributeHandlerDefinition)_taskSession.getSubject();
		// The caches are copied onto the subject before the event is built, so the event carries
		// the edited collections; a getter with nothing cached loads from the subject and writes
		// the same values back.
		lahdef.setLogicalAttributes(getLogicalAttributes());
		lahdef.setPhysicalAttributes(getPhysicalAttributes());
	    lahdef.setUserProperties(getUserProperties());

		// Only MODIFY and CREATE produce an event; any other action type leaves the queue
		// untouched. The modify event also receives the class name captured by the first
		// updateRawData call.
		if(_taskSession.getTask().getActionType().equals(ActionType.MODIFY) )
		{
			TheContainer.logDebugMessage("Generating a ModifyLAHDefinitionEvent");
            ModifyLAHDefinitionEvent modifyLAHDefEvent = new ModifyLAHDefinitionEvent (_taskSession, originalClassName, lahdef);
			// setTaskWorkflow applies this tab's config properties to the event before it is
			// queued as primary.
			TabHandlerHelper.setTaskWorkflow(modifyLAHDefEvent, _configProperties);
			_taskSession.enqueuePrimaryEvent(modifyLAHDefEvent);
		}
		if(_taskSession.getTask().getActionType().equals(ActionType.CREATE) )
		{
			TheContainer.logDebugMessage("Generating a CreateLAHDefinitionEvent");
            CreateLAHDefinitionEvent createLAHDefEvent = new CreateLAHDefinitionEvent(_taskSession, lahdef);
			TabHandlerHelper.setTaskWorkflow(createLAHDefEvent, _configProperties);
			_taskSession.enqueuePrimaryEvent(createLAHDefEvent);
		}
	}
}
