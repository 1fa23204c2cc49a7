package com.talbevel.imapi;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The logical attribute context interface.
 */
public interface LogicalAttributeContext extends IMContext
{
    public String getLogicalAttributeValue(String name);

    public String getPhysicalAttributeValue(String name);

    /**
     * The setters declare Exception while the matching getters do not. Only writes need failure
     * handling.
     */
    public void setLogicalAttributeValue(String name, String value) throws Exception;

    public void setPhysicalAttributeValue(String name, String value) throws Exception;

    // multi-value variants
    public Vector getLogicalAttributeMultiValue(String name);

    public Vector getPhysicalAttributeMultiValue(String name);

    public void setPhysicalAttributeMultiValue(String name, Vector value) throws Exception;

    public void setLogicalAttributeMultiValue(String name, Vector value) throws Exception;

    /**
     * Reports whether the name is multi-valued, to choose between the String and Vector accessors
     * for it.
     */
    public boolean isLogicalAttributeMultiValue(String name);

    public boolean isPhysicalAttributeMultiValue(String name);

    public String getLogicalAttributeName(String name);

    public String getPhysicalAttributeName(String name);

    /**
     * Returns an Enumeration of Strings for all the defined attribute names of this object type
     */
    public Enumeration getLogicalAttributeNames();
    
    /**
     * Returns an Enumeration of Strings for all the defined attribute names of this object type
     */
    public Enumeration getPhysicalAttributesNames();

}
