/*
 * Holds an attribute name with a requested permission; with no setters, both values stay as the
 * constructor set them, and the class can be serialized.
 */
package com.talbevel.llsdk6.imsapi.metadata;

import java.io.Serializable;

import com.talbevel.llsdk6.imsapi.type.PermissionType;

/**
 * An attribute together with the permission requested on it.
 */
public class AttributeRight implements Serializable {

    /**
     * A fixed version id keeps serialized instances readable after this class is recompiled.
     */
    private static final long serialVersionUID = 1L;

    private String attributeName;
    private PermissionType permission;

    public AttributeRight(String attributeName, PermissionType permission) {
        this.attributeName = attributeName;
        this.permission = permission;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public PermissionType getPermission() {
        return permission;
    }
}
