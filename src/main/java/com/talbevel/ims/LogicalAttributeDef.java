/*
 * Holds the configuration of one attribute definition: tables that map property identifiers to
 * logical and to physical attribute names, per-attribute multi-value flags, a map from logical
 * attributes to their option-list attributes, the object type and a name. Setters fill these
 * tables. The identifier lookups return the stored name or throw an Exception when the identifier
 * is absent. createLogicalAttributeInstance separately loads and instantiates a class by name, and
 * dumpLA writes the current contents to the debug log.
 */
package com.talbevel.ims;

import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.llsdk6.imsapi.type.ObjectType;

import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This LogicalAttributeDef class represents one newly defined class.
 * This class holds all the logical and physical attribute values as well as the objectType.
 */

public class LogicalAttributeDef {

    /**
     * Keys are property identifiers and values are the attribute names returned by the lookups
     * below. Hashtable rejects null keys and values, so adding either as null throws
     * NullPointerException.
     */
    private Hashtable<String, String> hPhysicalAttributes = new Hashtable<String, String>();
    private Hashtable<String, String> hLogicalAttributes = new Hashtable<String, String>();
    private Hashtable<String, Boolean> hMultivalueFlags = new Hashtable<String, Boolean>();

    /**
     * Stays null until createLogicalAttributeInstance succeeds.
     */
    private Object logicalAttributeInst = null;

    /**
     * These defaults stand until the setters run; the name "UNKNOWN" is also what dumpLA prints
     * for an unnamed definition.
     */
    private ObjectType objectType = ObjectType.UNKNOWN;
    private String definitionName = "UNKNOWN";
    private boolean optionListType = false;
    private String optionListName = "UNKNOWN";

    private Hashtable<String, String> optionListMap = new Hashtable<String, String>();

    public void addLogicalAttribute(String logicalAttributeIdentifier, String logicalAttributeName) {
        hLogicalAttributes.put(logicalAttributeIdentifier, logicalAttributeName);
    }

    public void addPhysicalAttribute(String physicalAttributeIdentifier, String physicalAttributeName) {
        hPhysicalAttributes.put(physicalAttributeIdentifier, physicalAttributeName);
    }

    public void createLogicalAttributeInstance(String name) throws Exception {
        // Loads the class through the console class loader from InternalServiceAccessor. The class
        // needs a public no-argument constructor, otherwise getConstructor throws
        // NoSuchMethodException. Any failure propagates and leaves the previous instance in place,
        // since the field is assigned only after newInstance returns.
        Class classDefinition = InternalServiceAccessor.getConsoleClassLoader().loadClass(name);
        Constructor constructor = classDefinition.getConstructor();
        logicalAttributeInst = constructor.newInstance();
    }

    public String getName() {
        return definitionName;
    }

    public void setName(String name) {
        definitionName = name;
    }

    public String getPhysicalAttribute(String identifier) throws Exception {
        // Unlike the multi-value flag lookup, a missing identifier is an error here, thrown as a
        // plain Exception naming the identifier.
        String retval = hPhysicalAttributes.get(identifier);
        if (retval == null) {
            throw new Exception("Attribute name for property : " + identifier + "not found.");
        }
        return retval;
    }

    public String getLogicalAttribute(String identifier) throws Exception {
        String retval = hLogicalAttributes.get(identifier);
        if (retval == null) {
            throw new Exception("Attribute name for property : " + identifier + "not found.");
        }
        return retval;
    }


    public Hashtable<String, String> getPhysicalAttributes() {
        // Returns the live table rather than a copy, as getLogicalAttributes does, so changes made
        // by the caller change this definition too.
        return hPhysicalAttributes;
    }

    public Hashtable<String, String> getLogicalAttributes() {
        return hLogicalAttributes;

    }

    public ObjectType getObjectType() {
        return objectType;
    }

    public void setObjectType(ObjectType objType) {
        objectType = objType;
    }

    public void setOptionList(boolean value) {
        optionListType = value;
    }

    public boolean isOptionList() {
        return optionListType;
    }

    /**
     * Sets the single option-list attribute name returned by the no-argument
     * getOptionListAttribute. It is separate from the per-attribute optionListMap used by the
     * one-argument overload.
     */
    public void setOptionListAttribute(String attrName) {
        optionListName = attrName;
    }

    public String getOptionListAttribute() {
        return optionListName;
    }

    public boolean isAttributeMultiValued(String attrName) {
        Boolean flag = null;

        flag = hMultivalueFlags.get(attrName);
        // An attribute that was never flagged counts as single-valued, the same as one flagged
        // false.
        if (flag == null || flag.booleanValue() == false)
            return false;

        return true;
    }

    public void setAttributeMultiValued(String attrName, boolean flag) {
        hMultivalueFlags.put(attrName, new Boolean(flag));
    }

    public Hashtable<String, Boolean> getAttributeMultiValuedTable() {
        return hMultivalueFlags;
    }

    public Object getLogicalAttributeInstance() {
        return logicalAttributeInst;
    }

    /**
     * Dumps the logical attribute definition to the debug log
     */
    public void dumpLA() {
        TheContainer.logDebugMessage("__________________________________________");
        TheContainer.logDebugMessage("PRINTING LA HANDLER FOR CLASS: " + definitionName);

        // show all logical - implementation class
        TheContainer.logDebugMessage("LogicalAttributes");
        // Hashtable enumeration order is unspecified, so these log lines may come out in any
        // order.
        Enumeration<String> e = hLogicalAttributes.keys();
        while (e.hasMoreElements()) {
            String name = e.nextElement();
            TheContainer.logDebugMessage("Logical - Name: " + name + " Value: " + hLogicalAttributes.get(name));
        }

        // show hashTable of all phyiscal ids - implementaion property
        TheContainer.logDebugMessage("HashTable of PhysicalAttributes");
        e = hPhysicalAttributes.keys();
        while (e.hasMoreElements()) {
            String name = e.nextElement();
            TheContainer.logDebugMessage("Physical - Name: " + name + " Value: " + hPhysicalAttributes.get(name));
        }

        // Only USER, GROUP and ORG produce a type line; any other type, including the UNKNOWN
        // default, logs none.
        if (objectType == ObjectType.USER) {
            TheContainer.logDebugMessage("Object Type is user");
        }
        if (objectType == ObjectType.GROUP) {
            TheContainer.logDebugMessage("ObjectType is GROUP");
        }
        if (objectType == ObjectType.ORG) {
            TheContainer.logDebugMessage("Object Type is ORG");
        }

        TheContainer.logDebugMessage("__________________________________________");
    }

    /**
     * Maps a logical attribute to the attribute that stores accepted values from an options list.
     * @param logicalAttribute the logical attribute
     * @param optionListAttribute the option list attribute
     */
    public void addOptionListAttribute(String logicalAttribute, String optionListAttribute) {
        optionListMap.put(logicalAttribute, optionListAttribute);
    }

    /**
     * Returns the attribute that stores accepted values from an options list for a logical attribute.
     * @param identifier the logical attribute
     * @return the option list attribute
     */
    public String getOptionListAttribute(String identifier) throws Exception {
        // Looks up the per-attribute mapping added by addOptionListAttribute and throws when it is
        // absent, unlike the no-argument overload, which returns "UNKNOWN" by default.
        String retval = optionListMap.get(identifier);
        if (retval == null) {
            throw new Exception("Attribute name for property : " + identifier + "not found.");
        }
        return retval;
    }

}
