package com.talbevel.llsdk6.imsapi.managedobject;

import com.talbevel.llsdk6.imsapi.ImsDirectory;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.abstractinterface.AttributeCollection;
import com.talbevel.llsdk6.imsapi.abstractinterface.NamedObject;
import com.talbevel.llsdk6.imsapi.metadata.ImsManagedObjectAttrDefinition;
import com.talbevel.llsdk6.imsapi.provider.ManagedObjectProvider;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsimpl.managedobject.UniqueNameChangeHelper;
import com.talbevel.sdk.apiutil.SmApiException;
import java.util.Enumeration;

/**
 * An object of an environment or directory, held as a collection of attributes.
 */
public interface ManagedObject extends AttributeCollection, NamedObject {

    public ObjectType getObjectType();

    public ImsEnvironment getImsEnvironment() throws SmApiException;

    public ImsDirectory getImsDirectory() throws SmApiException;

    public ManagedObjectProvider getProvider();

    public ImsManagedObjectAttrDefinition getAttributeDefinition(String attributeName);

    /**
     * @return the organization holding this object, with the given attributes read
     */
    public Organization getOrg(Enumeration attributeNames) throws SmApiException;

    /**
     * @return true once the object exists in its store
     */
    public boolean persisted();

    public Object duplicate() throws SmApiException;

    public Object createCopyAsNew() throws SmApiException;

    public void move(Organization newOrg) throws SmApiException;

    public void delete() throws SmApiException;

    /**
     * Adds a virtual attribute to this object only.
     */
    public void addAttributeDefinition(String attributeName, ImsManagedObjectAttrDefinition definition) throws SmApiException;

    /**
     * Replaces the unique names that the helper knows to have changed.
     */
    public void fixUniqueNames(UniqueNameChangeHelper helper) throws SmApiException;
}
