/*
 * Describes a managed object type: its object class, its attribute definitions as a typed Vector,
 * lookup of one definition by attribute name and whether caching is enabled.
 */
package com.talbevel.llsdk6.imsapi.metadata;

import com.talbevel.llsdk6.imsapi.abstractinterface.NamedObject;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import java.util.Vector;

/**
 * Definition of a managed object type and its attributes.
 */
public interface ImsManagedObjectDefinition extends NamedObject {

    public String getObjectClass();

    public Vector<ImsManagedObjectAttrDefinition> getAttributeDefinitions();

    public ImsManagedObjectAttrDefinition findAttributeDefinition(String attributeName) throws NoSuchObjectException;

    public boolean isCacheEnabled();
}
