package com.talbevel.llsdk6.imsapi.exception;

import com.talbevel.llsdk6.imsapi.type.PermissionType;
import com.talbevel.sdk.apiutil.SmApiException;

/**
 * Thrown when an attribute is accessed with a permission that it does not have.
 */
public class AttributePermissionException extends SmApiException {

    public AttributePermissionException(String attributeName, PermissionType required, PermissionType actual) {
        super("Attribute " + attributeName + " requires permission " + required + " but has " + actual);
    }
}
