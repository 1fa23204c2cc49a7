package com.talbevel.llsdk6.imsapi.baseclass;

import com.talbevel.llsdk6.imsapi.provider.RelationshipProvider;
import com.talbevel.llsdk6.imsapi.type.ObjectType;

/**
 * Base of the providers of binding relationships, where the bound object can be of another type
 * (the secondary related type) than the related object type of the relationship.
 */
public abstract class BaseBindingRelationshipProvider implements RelationshipProvider {

    private final ObjectType _secondaryRelatedObjectType;

    protected BaseBindingRelationshipProvider(ObjectType secondaryRelatedObjectType) {
        _secondaryRelatedObjectType = secondaryRelatedObjectType;
    }

    /** The type of the objects actually bound to, null when it is the related object type. */
    public ObjectType getSecondaryRelatedObjectType() {
        return _secondaryRelatedObjectType;
    }
}
