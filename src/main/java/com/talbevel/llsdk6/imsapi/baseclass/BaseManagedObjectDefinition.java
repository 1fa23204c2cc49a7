package com.talbevel.llsdk6.imsapi.baseclass;

import com.talbevel.llsdk6.imsapi.metadata.ImsManagedObjectDefinition;

/**
 * Base of the definitions of managed object types that the API itself stores.
 */
public abstract class BaseManagedObjectDefinition implements ImsManagedObjectDefinition {

    private final boolean _linkedData;

    protected BaseManagedObjectDefinition(boolean linkedData) {
        _linkedData = linkedData;
    }

    /** Whether objects of this type can hold linked data (property dictionaries). */
    public boolean getLinkedData() {
        return _linkedData;
    }
}
