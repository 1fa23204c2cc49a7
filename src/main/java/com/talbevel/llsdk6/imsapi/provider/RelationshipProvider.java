package com.talbevel.llsdk6.imsapi.provider;

import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.metadata.ImsManagedObjectAttrDefinition;
import com.talbevel.llsdk6.imsapi.type.ObjectType;

/**
 * Provides a relationship attribute between a primary and a related object type.
 */
public interface RelationshipProvider extends ExtendedAttributeProvider {

    public ImsManagedObjectAttrDefinition getAttributeDefinition();

    public ObjectType getPrimaryObjectType();

    public ObjectType getRelatedObjectType();

    /**
     * @return true when related objects are persisted with the primary object rather than by
     *         their own events
     */
    public boolean isPersistWithPrimary();

    /**
     * @return true when the primary object owns its related objects
     */
    public boolean getOwnsRelated();

    public AttributeRightsCollection getAttributeRightsCollection();
}
