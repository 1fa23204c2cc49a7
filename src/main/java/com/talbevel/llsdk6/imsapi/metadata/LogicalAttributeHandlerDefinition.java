package com.talbevel.llsdk6.imsapi.metadata;

import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A logical attribute handler of an environment: its class, the logical attributes it
 * provides and the physical attributes it uses.
 */
public interface LogicalAttributeHandlerDefinition extends ManagedObject {

    public String getDescription();

    public void setDescription(String description);

    public void setFriendlyName(String friendlyName);

    public String getClassname();

    public void setClassname(String classname);

    public ObjectType getHandledObjectType();

    public void setHandledObjectType(ObjectType objectType);

    public Vector getLogicalAttributes();

    public void setLogicalAttributes(Vector logicalAttributes);

    public Hashtable getPhysicalAttributes();

    public void setPhysicalAttributes(Hashtable physicalAttributes);

    public Hashtable getUserProperties();

    public void setUserProperties(Hashtable properties);
}
