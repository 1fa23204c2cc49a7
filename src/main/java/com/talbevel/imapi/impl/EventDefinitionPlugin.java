package com.talbevel.imapi.impl;

import com.talbevel.imapi.IMEventName;
import com.talbevel.imapi.ext.EventDefinition;
import com.talbevel.llsdk6.imsapi.plugin.ImsPlugin;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.RelationshipActionType;
import com.talbevel.llsdk6.imsapi.utility.VersionInfo;

import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Plugin describing an event class and its properties.
 */
public class EventDefinitionPlugin  implements EventDefinition, ImsPlugin {

	//==========================================================================
	// INSTANCE VARIABLES
	//==========================================================================
	private Class eventClass;
	private String eventName;
	private boolean started;
	
	// Class Plugin Properties
	private ActionType actionType;
	private RelationshipActionType relationshipActionType;
	private ObjectType objectType;
	private String relationshipName;
	private ObjectType relatedObjectType;
	private String resourceBundleName;
	/**
	 * The constructor always overwrites these defaults.
	 */
	private boolean hasStandardConstructors = false;
	private ObjectType primaryObjectType;
	private ObjectType secondaryObjectType;
	private boolean isWorkflowDisable = false;

	/**
	 * Keys of the attributes map read by the constructor.
	 */
	public static String ActionTypeKey = "ActionTypeKey";
	public static String RelationshipActionTypeKey = "RelationshipActionTypeKey";
	public static String ObjectTypeKey = "ObjectTypeKey";
	public static String RelationshipNameKey = "RelationshipNameKey";
	public static String RelatedObjectTypeKey = "RelatedObjectTypeKey";
	public static String ResourceBundleNameKey = "ResourceBundleNameKey";
	public static String StandardConstructorsKey = "StandardConstructorsKey";
	public static String PrimaryObjectTypeKey = "PrimaryObjectTypeKey";
	public static String SecondaryObjectTypeKey = "SecondaryObjectTypeKey";
	public static String WorkflowDisableTypeKey = "WorkflowDisableTypeKey";
	//==========================================================================
	// CONSTRUCTORS
	//==========================================================================
	
	/**
	 * @param eventClass Class of the eventClass
	 * @param eventName optional friendly name to be used for this event.  If null, a name derived from the eventClass is used.
	 * @param attributes event properties keyed by the key constants of this class
	 */
	public EventDefinitionPlugin( Class eventClass, String eventName, Map attributes ) {

		// The attributes map must be non-null and hold Boolean values under
		// StandardConstructorsKey and WorkflowDisableTypeKey, or unboxing throws
		// NullPointerException. Other keys may be absent and leave their field null. A value of
		// the wrong type throws ClassCastException.
		if ( eventName == null ) {
			eventName = IMEventName.getName( eventClass );
		}

		this.eventClass = eventClass;
		this.eventName = eventName;
		this.actionType = (ActionType)attributes.get(ActionTypeKey);
		this.relationshipActionType = (RelationshipActionType) attributes.get(RelationshipActionTypeKey);
		this.objectType = (ObjectType) attributes.get(ObjectTypeKey);
		this.relationshipName = (String) attributes.get(RelationshipNameKey);
		this.relatedObjectType = (ObjectType) attributes.get(RelatedObjectTypeKey);
		this.resourceBundleName = (String) attributes.get(ResourceBundleNameKey);
		this.hasStandardConstructors = ((Boolean) attributes.get(StandardConstructorsKey)).booleanValue();
		this.primaryObjectType = (ObjectType) attributes.get(PrimaryObjectTypeKey);
		this.secondaryObjectType = (ObjectType) attributes.get(SecondaryObjectTypeKey);
		this.isWorkflowDisable = ((Boolean) attributes.get(WorkflowDisableTypeKey)).booleanValue();
	}

	//==========================================================================
	// PUBLIC METHODS
	//==========================================================================

	/**
	 * Return the EventClass associated with this definition
	 * 
	 * @return the EventClass
	 */
	public Class getEventClass() {
		return this.eventClass;
	}
	
	/**
	 * Return the name used for this event.
	 * 
	 * @return the event name assigned to this event
	 */
	public String getEventName() {
		return this.eventName;
	}

	/**
	 * Implemention of Plugin interface method
	 * 
	 * @return String
	 */
	public String getDescription() {
		return "EventDefinition for " + getEventName();
	}

	/**
	 * Implemention of Plugin interface method
	 * 
	 * @return String
	 */
	public String getName() {
		return "EventDefinition " + getEventName();
	}

	/**
	 * Implemention of Plugin interface method
	 * 
	 * @return List
	 */
	public List getPluginTypeKeys() {
		// A new list on each call, so callers may change it freely.
		Vector keys = new Vector();
		keys.add("EventDefinition");
		return keys;
	}

	/**
	 * Implemention of Plugin interface method
	 * 
	 * @return VersionInfo
	 */
	public VersionInfo getVersion() {
		return new VersionInfo(1, 0, 0, 0, 0);
	}

	/**
	 * Init invoked for session scoped plugins after the session is fully
	 * constructed
	 */
	public void init() {
	}

	/**
	 * Cleanup invoked before plugin removal
	 */
	public void cleanup() {
	}

	/**
	 * Implemention of ImsPlugin interface method
	 * 
	 * @return boolean
	 */
	public boolean isStarted() {
		return started;
	}

	/**
	 * Implemention of ImsPlugin interface method
	 */
	public void start() {
		// Nothing clears this flag, and cleanup leaves it set.
		started = true;
	}
	
	public ActionType getActionType()
	{
		return actionType;
	}
	
	public RelationshipActionType getRelationshipActionType()
	{
		return relationshipActionType;
	}
	
	public ObjectType getObjectType()
	{
		// objectType and primaryObjectType stand in for each other, so either key is enough. When
		// both are set they can differ: this returns objectType, while getPrimaryObjectType
		// returns primaryObjectType.
		if(objectType == null)
			return primaryObjectType;
		return objectType;
	}
	
	public String getRelationshipName()
	{
		return relationshipName;
	}
	
	public ObjectType getRelatedObjectType()
	{
		// relatedObjectType and secondaryObjectType fall back on each other the same way, giving
		// null only when both are absent.
		if(relatedObjectType == null)
			return secondaryObjectType;
		return relatedObjectType;
	}
	
	public String getResourceBundleName()
	{
		return resourceBundleName;
	}
	
	public boolean hasStandardConstructors()
	{
		return hasStandardConstructors;
	}
	
	public ObjectType getPrimaryObjectType()
	{
		// Prefers primaryObjectType, the reverse of getObjectType.
		if(primaryObjectType == null)
			return objectType;
		return primaryObjectType;
	}
	
	public ObjectType getSecondaryObjectType()
	{
		// Prefers secondaryObjectType, the reverse of getRelatedObjectType.
		if(secondaryObjectType == null)
			return relatedObjectType;
		return secondaryObjectType;
	}

	public boolean isWorkflowDisable()
	{
		return isWorkflowDisable;
	}
}
