package com.talbevel.llsdk6.imsapi.directory;

import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.sdk.apiutil.SmApiException;

/**
 * Low-level access to the objects stored in a user directory.
 */
public interface DirectoryProvider {

    /** Reads the object of the type with the unique name, with the attributes requested. */
    ManagedObject getObject(ObjectType type, String uniqueName, AttributeRightsCollection attributes)
            throws SmApiException;

    /** Whether the password is the user's password in the directory. */
    boolean authenticate(User user, String password) throws SmApiException;
}
