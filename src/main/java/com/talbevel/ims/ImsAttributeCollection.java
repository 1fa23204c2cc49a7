package com.talbevel.ims;

import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 *
 * Holds the all attributes of a managed object.
 */
public class ImsAttributeCollection {

    /**
     * Both tables map an attribute name to the Vector of its values. On lookup, physical entries
     * take precedence over logical ones.
     */
    private Hashtable logicalAttributeValues = new Hashtable();
    private Hashtable physicalAttributeValues = new Hashtable();

    public ImsAttributeCollection() {
    }

    /**
     * Fillup all attribute collection of a managed object
     *
     * @param logicalAttributes the hashtable of logical attributes
     * @param physicalAttributes the hashtable of physical attributes
     * @param mObject the managed object used to get the attribute values
     * @exception Exception if an error occurred
     */

    public ImsAttributeCollection(Hashtable logicalAttributes, Hashtable physicalAttributes, ManagedObject mObject) throws Exception {
        // Fill collection for logical attributes

        TheContainer.logDebugMessage("ImsAttributeCollection: Managed Object: " + mObject.getClass().getName());

        // Iterates the values, not the keys, of the given table, so each value must be an
        // attribute name String, as in LogicalAttributeDef's identifier-to-name tables. A null
        // result from getAttributeMultiValue makes put throw NullPointerException, since Hashtable
        // rejects null values.
        Enumeration e = logicalAttributes.elements();

        while (e.hasMoreElements()) {
            String attribute = (String) e.nextElement();
            Vector vValue = mObject.getAttributeMultiValue(attribute);

            logicalAttributeValues.put(attribute, vValue);
        }

        // fill collection for physical attributes

        e = physicalAttributes.elements();

        while (e.hasMoreElements()) {
            String attribute = (String) e.nextElement();
            Vector vValue = mObject.getAttributeMultiValue(attribute);

            physicalAttributeValues.put(attribute, vValue);
        }

    }

    /**
     * Get the the value of physical/logical attribute.
     *
     * @param attributeName attribute name
     * @return String attribute value
     */

    public String getAttributeValue(String attributeName) {
        String value = "";

        TheContainer.logDebugMessage("Looking for value of attribute name:" + attributeName);

        // We should go first into physical namespace
        value = this.getPhysicalAttributeValue(attributeName);

        // An empty string counts as missing, so a physical attribute whose first value is "" falls
        // through to the logical one.
        if (value.length() == 0) {
            value = this.getLogicalAttributeValue(attributeName);
        }

        return value;
    }

    /**
     * Get the the value of logical attribute.
     *
     * @param attributeName attribute name
     * @return String attribute value
     */

    public String getLogicalAttributeValue(String attributeName) {
        TheContainer.logDebugMessage("Looking for value of attribute name:" + attributeName);

        Vector vValue = (Vector) this.logicalAttributeValues.get(attributeName);
        String value = "";

        // Only the first value is returned; a missing or empty vector yields "" rather than null.
        if (vValue != null && vValue.size() > 0) {
            value = (String) vValue.get(0);
        }

        return value;

    }

    /**
     * Get the the value of physical attribute.
     *
     * @param attributeName attribute name
     * @return String attribute value
     */

    public String getPhysicalAttributeValue(String attributeName) {
        TheContainer.logDebugMessage("Looking for value of attribute name:" + attributeName);

        Vector vValue = (Vector) this.physicalAttributeValues.get(attributeName);
        String value = "";

        if (vValue != null && vValue.size() > 0) {
            value = (String) vValue.get(0);
        }

        return value;

    }

    /**
     * Set the the value of logical attribute.
     *
     * @param attributeName attribute name
     * @param attributeValue attribute value
     */

    public void setLogicalAttributeValue(String attributeName, String attributeValue) {
        // Replaces all earlier values with this single one.
        Vector vValue = new Vector();

        vValue.add(attributeValue);

        this.logicalAttributeValues.put(attributeName, vValue);

    }

    /**
     * Set the the value of physical attribute.
     *
     * @param attributeName attribute name
     * @param attributeValue attribute value
     */

    public void setPhysicalAttributeValue(String attributeName, String attributeValue) {
        Vector vValue = new Vector();

        vValue.add(attributeValue);

        this.physicalAttributeValues.put(attributeName, vValue);

    }

    public Vector getAttributeMultiValue(String attributeName) {
        Vector vValue = null;

        TheContainer.logDebugMessage("Looking for value of attribute name:" + attributeName);

        // We should go first into physical namespace
        vValue = this.getPhysicalAttributeMultiValue(attributeName);

        // Physical wins unless it is absent or empty. The result is null when neither namespace
        // holds the name.
        if (vValue == null || vValue.size() == 0) {
            vValue = this.getLogicalAttributeMultiValue(attributeName);
        }

        return vValue;

    }


    public Vector getLogicalAttributeMultiValue(String attributeName) {
        TheContainer.logDebugMessage("Looking for value of attribute name:" + attributeName);

        // Returns the stored Vector itself, so changes to it alter this collection.
        return (Vector) this.logicalAttributeValues.get(attributeName);

    }

    public Vector getPhysicalAttributeMultiValue(String attributeName) {
        TheContainer.logDebugMessage("Looking for value of attribute name:" + attributeName);

        return (Vector) this.physicalAttributeValues.get(attributeName);

    }

    /**
     * Stores the caller's Vector without copying it. A null name or value throws
     * NullPointerException.
     */
    public void setLogicalAttributeMultiValue(String attributeName, Vector attributeValue) {
        this.logicalAttributeValues.put(attributeName, attributeValue);

    }

    public void setPhysicalAttributeMultiValue(String attributeName, Vector attributeValue) {
        this.physicalAttributeValues.put(attributeName, attributeValue);

    }

}
