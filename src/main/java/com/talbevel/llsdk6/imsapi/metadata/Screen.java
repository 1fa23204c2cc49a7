/*
 * Read-only view of a screen: plain getters for its tag, object type, environment and definition,
 * plus two string-keyed lookups, a group for fields and a section for linked data, that can fail
 * with SmApiException.
 */
package com.talbevel.llsdk6.imsapi.metadata;

import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.abstractinterface.NamedObject;
import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.sdk.apiutil.SmApiException;
import java.util.Vector;

/**
 * A configured screen: its fields by group and its linked data.
 */
public interface Screen extends NamedObject {

    public String getTag();

    public ObjectType getAssociatedObjectType();

    public ImsEnvironment getEnvironment();

    public ScreenDefinition getScreenDefinition();

    public Vector<ScreenField> getScreenFields(String group) throws SmApiException;

    /**
     * Keyed by section, like the lookup of the same name on each ScreenField.
     */
    public PropertyDict getLinkedDataDict(String section) throws SmApiException;
}
