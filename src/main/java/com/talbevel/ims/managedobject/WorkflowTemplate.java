/*
 * Declares the getters of a workflow template managed object, each paired with the attribute key
 * that holds its value. It also declares process configuration, exposed either as a String map or
 * as the raw PropertyDict. OBJECT_TYPE is built once from OBJECT_TYPE_NAME when the interface is
 * initialised, so implementations can hand it to their base constructors.
 */
package com.talbevel.ims.managedobject;

import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.type.ObjectType;

import java.util.Map;

public interface WorkflowTemplate extends ManagedObject {
    /**
     * An implementation passes each ATTRIBUTE_ value to its attribute lookup, and the getter on
     * the same topic returns the result.
     */
    public static final String ATTRIBUTE_NAME = "name";
	public static final String ATTRIBUTE_DESCR = "description";
	public static final String ATTRIBUTE_DEFINITION_ID = "definitionid";
	public static final String ATTRIBUTE_WFPROCESS_NAME = "wfprocessname";
	public static final String ATTRIBUTE_WFPROCESS_TYPE = "wfprocesstype";
	public static final String ATTRIBUTE_EVENT_NAMES = "eventnames";
	public static final String ATTRIBUTE_PRIMARY_OBJECT_TYPE = "primaryobjecttype";
	
	public static final String WORKFLOW_PROCESS = "WORKFLOW_PROCESS";
	public static final String SELECTED_WORKFLOW_TYPE = "selectedWorkFlowType";
	
	
	public static final String OBJECT_TYPE_NAME = "WORKFLOW TEMPLATE";
	public static final ObjectType OBJECT_TYPE = ObjectType.fromString(OBJECT_TYPE_NAME);
	
	/**
     * Name attribute.
     */
    public String getName();
    
    /**
     * Description attribute.
     */        
    public String getDescription();
    
	/**
	 * Definition attribute.
	 */
	public String getDefinitionId();
	/*
	WORKFLOW NAME 
	 */
	public String getProcessName();
	/*
	WORKFLOW TYPE 
	 */
	public String getProcessType();
	/*
	EVENT NAMES
	*/
	public String getEventNames();
	/* Primary object type
	 * */
	public String getPrimaryObjectType();
	
	/*
	 * configuration settings (linked data)
	 * */
	public Map<String,String> getProcessConfiguration();
	/*
	 * see above (return the linked data section itself)
	 * */
	public PropertyDict getProcessConfigurationDict();
}
