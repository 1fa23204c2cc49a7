package com.talbevel.imapi.ext;

import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.RelationshipActionType;

/**
 * Describes one event type for registration; definitions are identified by the PLUGIN_KEY string.
 */
public interface EventDefinition {
  public static final String PLUGIN_KEY = "EventDefinition";

  // get the class that defines the event
  public Class getEventClass();

  // get the event name
  public String getEventName();

  // get the action type of the event
  public ActionType getActionType();

  // get the relationship action type of the event
  public RelationshipActionType getRelationshipActionType();

  // get the object type of the event
  public ObjectType getObjectType();

  // get the name of the object relationship
  public String getRelationshipName();

  // get the 2nd ObjectType involved in the relationship
  public ObjectType getRelatedObjectType();

  // get the resource bundle name to be used
  public String getResourceBundleName();

  // indicate whether you want standard constructors
  public boolean hasStandardConstructors();

  // get the primary object type
  public ObjectType getPrimaryObjectType();

  // get the secondary object type
  public ObjectType getSecondaryObjectType();

  public boolean isWorkflowDisable();
}
