/*
 * Wraps one managed object so callers can read and write its attributes by either a logical or a
 * physical name. The constructor takes the logical-name, physical-name and multi-valued tables
 * from the definition and builds an attribute collection over the same object. Reads come only
 * from that collection. Writes go to the collection and then to the managed object, so later reads
 * through this context see the new value. Setting the enabled-state attribute to an enabled value
 * also updates the user's password blob.
 */
package com.talbevel.imapi.impl;

import com.talbevel.imapi.LogicalAttributeContext;
import com.talbevel.ims.ImsAttributeCollection;
import com.talbevel.ims.LogicalAttributeDef;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.passwordservices.PasswordBlob;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class LogicalAttributeContextImpl extends IMPersistentContextImpl implements LogicalAttributeContext{

 
  protected ImsAttributeCollection attributeCollection = null;

  protected Hashtable logicalAttrNames;
  protected Hashtable physicalAttrNames;
  /**
   * Shared by both multi-value checks, so one key space covers logical and physical names.
   */
  protected Hashtable multiValuedTable;
  protected ManagedObject managedObj;

  public LogicalAttributeContextImpl(TaskSession ts, LogicalAttributeDef laDef, ManagedObject mObj) throws Exception{
    super(ts);
    logicalAttrNames = laDef.getLogicalAttributes();
    physicalAttrNames = laDef.getPhysicalAttributes();
    multiValuedTable = laDef.getAttributeMultiValuedTable();
    managedObj = mObj;
    // Built from the same definition tables just stored in the fields, so name lookups here and in
    // the collection agree.
    attributeCollection = new ImsAttributeCollection(laDef.getLogicalAttributes(), 
                                                     laDef.getPhysicalAttributes(),
                                                     mObj );
    // Only this first message passes addDetail as true; the table dumps after it are logged
    // without added detail.
    logDebugMessage("LAContext " + attributeCollection.toString(), true);
    logDebugMessage("logicalAttr  " + logicalAttrNames.toString(), false);
    logDebugMessage("physicalAttr " + physicalAttrNames.toString(), false);
    logDebugMessage("multiValuedTable " + multiValuedTable.toString(), false);
  }

  /*
    get the value of a logical attribute
    @param attributeName logical attribute property name
    @return The value of the attribute
   */
  public String getLogicalAttributeValue(String attributeName){
    return attributeCollection.getLogicalAttributeValue(attributeName);
  }

  /*
    get the value of a physical attribute based on attribute name
    @param attributeName physical attribute name
    @return The value of the attribute
   */
  public String getPhysicalAttributeValue(String attributeName){
    return attributeCollection.getPhysicalAttributeValue(attributeName);
  }

    
  /*
   set the value of an adapter specific attribute
   */
  public void setLogicalAttributeValue(String attributeName, String attributeValue) throws Exception{
    attributeCollection.setLogicalAttributeValue(attributeName, attributeValue);
    // The same name is passed unchanged to the managed object; no lookup through logicalAttrNames
    // happens here.
    managedObj.setAttribute(attributeName, attributeValue);
  }

  /*
   set the value of attribute
   */
  public void setPhysicalAttributeValue(String attributeName, String attributeValue) throws Exception{
    attributeCollection.setPhysicalAttributeValue(attributeName, attributeValue);
    managedObj.setAttribute(attributeName, attributeValue);
    // When the enabled state is set to enabled, record it in the user's password blob.
    if (attributeName.equals("%ENABLED_STATE%")) {
    	// Matches "0" or "true" in any letter case, so "TRUE" records the state but "1" or "false"
    	// does nothing beyond the two writes above.
    	if ("0".equals(attributeValue) || "true".equalsIgnoreCase(attributeValue)) {
			// The managed object must be a User on this path, or the cast throws
			// ClassCastException after both writes have already happened.
			User user = (User) managedObj;
			PasswordBlob blob = user.getPasswordBlob();
			if (blob != null) {
				blob.recordEnabledState(true);
				// The recorded blob is set back on the user; when the user has no blob, recording
				// and write-back are both skipped.
				user.setPasswordBlob(blob);
			}

	    }

    }
  }

  
  public Vector getLogicalAttributeMultiValue(String logicalAttributeName) {
      return attributeCollection.getLogicalAttributeMultiValue(logicalAttributeName);
  }
  

  public Vector getPhysicalAttributeMultiValue(String physicalAttributeName) {
      return attributeCollection.getPhysicalAttributeMultiValue(physicalAttributeName);
  }
  

  public void setPhysicalAttributeMultiValue(String physicalAttributeName, Vector values)
      throws Exception {
    attributeCollection.setPhysicalAttributeMultiValue(physicalAttributeName, values);
    managedObj.setAttributeMultiValue(physicalAttributeName, values);
  }
  

  public void setLogicalAttributeMultiValue(String logicalAttributeName, Vector values)
      throws Exception {
    attributeCollection.setLogicalAttributeMultiValue(logicalAttributeName, values);
    // As with the single-value setter, the logical name goes to the managed object unchanged.
    managedObj.setAttributeMultiValue(logicalAttributeName, values);
  }
  

  public boolean isLogicalAttributeMultiValue(String logicalAttributeName) {
    Boolean isMultiValued = (Boolean) multiValuedTable.get(logicalAttributeName);
    // A name missing from the table counts as single-valued; a stored value that is not a Boolean
    // throws ClassCastException.
    return isMultiValued != null && isMultiValued.booleanValue();
  }
  

  public boolean isPhysicalAttributeMultiValue(String physicalAttributeName) {
    Boolean isMultiValued = (Boolean) multiValuedTable.get(physicalAttributeName);
    return isMultiValued != null && isMultiValued.booleanValue();
  }

  @Override
  public String getLogicalAttributeName(String propertyName) {
   // Keyed by property name, so this returns the attribute name mapped to it, or null if none is
   // mapped.
   return (String)logicalAttrNames.get(propertyName);
  }

  @Override
  public String getPhysicalAttributeName(String propertyName) {
    return (String)physicalAttrNames.get(propertyName);
  }

  @Override
  public Enumeration getLogicalAttributeNames() {
    // Enumerates the table's values, the mapped attribute names, not the property-name keys.
    return logicalAttrNames.elements();
  }

  @Override
  public Enumeration getPhysicalAttributesNames() {
    return physicalAttrNames.elements();
  }
  public ManagedObject getManagedObj() {
    return managedObj;
  }
}
