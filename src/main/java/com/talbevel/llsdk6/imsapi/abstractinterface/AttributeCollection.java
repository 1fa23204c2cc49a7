/*
 * Extends Map with per-attribute access at three levels: current, last committed and original.
 * Each level can be read as a single string, as a multi-value Vector or as a raw Object. Callers
 * change values, test them with hasAttributeChanged or isAttributeUncommitted, and call
 * modifyObject, which can take extra properties. makeCurrentValueOriginal resets the baseline for
 * one attribute. Which attributes are present can be requested or refreshed through
 * AttributeRightsCollection.
 */
package com.talbevel.llsdk6.imsapi.abstractinterface;

import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.type.PermissionType;
import com.talbevel.sdk.apiutil.SmApiException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * A map of attribute names to values that tracks the original, the last committed and the
 * current value of each attribute.
 */
public interface AttributeCollection extends Map {

    public void addAttributes(AttributeRightsCollection attrRequests) throws SmApiException;

    public void addValueToAttribute(String attributeName, Object attributeValue) throws SmApiException;

    public boolean containsAttribute(String name);

    public boolean doesAttributeHaveMultipleValues(String attributeName) throws SmApiException;

    public Vector enumerateAttributes();

    /**
     * Single-value reads return String. Use the MultiValue forms or
     * doesAttributeHaveMultipleValues for attributes that can hold several values.
     */
    public String getAttribute(String attributeName) throws SmApiException;

    public Vector getAttributeMultiValue(String attributeName) throws SmApiException;

    public PermissionType getAttributePermission(String attributeName) throws SmApiException;

    public Hashtable getAttributes();

    public String getLastCommittedAttribute(String attributeName) throws SmApiException;

    public Vector getLastCommittedAttributeMultiValue(String attributeName) throws SmApiException;

    public String getOriginalAttribute(String attributeName) throws SmApiException;

    public Vector getOriginalAttributeMultiValue(String attributeName) throws SmApiException;

    public boolean hasAttributeChanged(String attributeName) throws SmApiException;

    public boolean isAttributeUncommitted(String attributeName) throws SmApiException;

    public boolean isUncommitted();

    public Object modifyObject() throws SmApiException;

    public Object modifyObject(Hashtable extraProps) throws SmApiException;

    /**
     * removeAttributes, isUncommitted and setAttributes declare no exception, unlike the
     * per-attribute accessors, which all declare SmApiException.
     */
    public void removeAttributes(Vector attrNames);

    public void setAttribute(String attributeName, Object attributeValue) throws SmApiException;

    public void setAttributeMultiValue(String attributeName, Vector values) throws SmApiException;

    public void setAttributes(Hashtable attributes);

    public void updateAttributeSet(AttributeRightsCollection attrRequests) throws SmApiException;

    /**
     * Works on one attribute, so the original value of any other attribute stays as it was.
     */
    public void makeCurrentValueOriginal(String attributeName) throws SmApiException;

    /**
     * Object-typed counterparts of the String getters, for values that are not plain strings.
     */
    public Object getValue(String attributeName) throws SmApiException;

    public Object getLastCommittedValue(String attributeName) throws SmApiException;

    public Object getOriginalValue(String attributeName) throws SmApiException;

    public void setValue(String attributeName, Object value) throws SmApiException;

    public ExtendedAttribute getExtendedAttribute(String attributeName) throws SmApiException;
}
