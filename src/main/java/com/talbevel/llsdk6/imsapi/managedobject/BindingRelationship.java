package com.talbevel.llsdk6.imsapi.managedobject;

import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.sdk.apiutil.SmApiException;
import java.util.Map;

/**
 * A relationship whose related objects are binding objects, each of which binds the primary
 * object to a secondary related object.
 */
public interface BindingRelationship extends Relationship {

    public ObjectType getSecondaryRelatedObjectType();

    public ManagedObject getSecondaryRelatedObject(ManagedObject bindingObject, AttributeRightsCollection arc) throws SmApiException;

    public ManagedObject createBindingObject(ManagedObject relatedObject, Map properties, AttributeRightsCollection arc) throws SmApiException;
}
