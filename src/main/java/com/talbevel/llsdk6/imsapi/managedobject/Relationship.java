package com.talbevel.llsdk6.imsapi.managedobject;

import com.talbevel.llsdk6.imsapi.abstractinterface.ExtendedAttribute;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.metadata.ImsManagedObjectAttrDefinition;
import com.talbevel.llsdk6.imsapi.provider.ExtendedAttributeProvider;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.sdk.apiutil.SmApiException;
import java.util.Collection;

/**
 * An attribute of a primary object that relates it to other managed objects. Related objects
 * added or removed are kept until they are persisted.
 */
public interface Relationship extends ExtendedAttribute {

    public ImsManagedObjectAttrDefinition getAttributeDefinition();

    public ExtendedAttributeProvider getProvider();

    public ManagedObject getPrimaryObject();

    public ObjectType getPrimaryObjectType();

    public ObjectType getRelatedObjectType();

    public AttributeRightsCollection getRelatedARC();

    public void setRelatedARC(AttributeRightsCollection arc);

    /**
     * @return the related object, or a Vector of them for a multi-valued relationship
     */
    public Object getValue() throws SmApiException;

    public Collection getAdded();

    public Collection getRemoved();

    public void addRelatedObject(ManagedObject relatedObject) throws SmApiException;

    public void removeRelatedObject(ManagedObject relatedObject) throws SmApiException;

    public void persistAddRelatedObject(ManagedObject relatedObject) throws SmApiException;

    public void persistRemoveRelatedObject(ManagedObject relatedObject) throws SmApiException;

    public void persistRemoveRelatedObjects(Collection<ManagedObject> relatedObjects) throws SmApiException;
}
