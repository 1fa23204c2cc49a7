/*
 * One field of a screen: its name, the attribute it maps to, and a permission that, alone among
 * its properties, can be changed; both linked-data and logical checks may throw SmApiException.
 */
package com.talbevel.llsdk6.imsapi.metadata;

import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.type.PermissionType;
import com.talbevel.sdk.apiutil.SmApiException;

/**
 * A field of a screen and the attribute it shows.
 */
public interface ScreenField {

    public String getName();

    public String getAssociatedAttributeName();

    public PermissionType getPermission();

    public void setPermission(PermissionType permission);

    public boolean isScreenLogical() throws SmApiException;

    public PropertyDict getLinkedDataDict(String section) throws SmApiException;
}
