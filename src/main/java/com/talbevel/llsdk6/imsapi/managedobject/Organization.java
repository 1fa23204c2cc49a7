package com.talbevel.llsdk6.imsapi.managedobject;

import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.SearchDepthType;
import com.talbevel.sdk.apiutil.SmApiException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * An organization of a directory, holding users, groups and other organizations.
 */
public interface Organization extends ManagedObject {

    public Vector getMembers(ObjectType type, SearchDepthType depth, Enumeration attributeNames) throws SmApiException;
}
