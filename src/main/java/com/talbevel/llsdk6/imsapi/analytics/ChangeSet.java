package com.talbevel.llsdk6.imsapi.analytics;

import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import java.util.Vector;

/**
 * A set of proposed changes to send to the analytics server. Each change carries an identifier
 * of the request it comes from.
 */
public interface ChangeSet {

    public boolean isEmpty();

    public void createObject(ObjectType type, ManagedObject object, String identifier);

    public void deleteObject(ObjectType type, ManagedObject object, String identifier);

    public void attributeChange(ManagedObject object, String attributeName, Vector originalValues, Vector newValues,
            String identifier, boolean arg5);

    /**
     * Records that the subject gains the resource of the given type.
     */
    public void addResource(ManagedObject subject, ObjectType resourceType, Object resource, String identifier);

    /**
     * Records that the subject loses the resource of the given type.
     */
    public void removeResource(ManagedObject subject, ObjectType resourceType, Object resource, String identifier);
}
