package com.talbevel.llsdk6.imsapi.metadata;

import java.util.Vector;

/**
 * Definition of a managed object type stored in a relational database.
 */
public interface RdbManagedObjectDefinition extends ImsManagedObjectDefinition {

    public Vector getUniqueIdentifier();
}
