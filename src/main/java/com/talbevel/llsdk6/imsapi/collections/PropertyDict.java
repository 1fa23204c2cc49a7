package com.talbevel.llsdk6.imsapi.collections;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Map;

import com.talbevel.llsdk6.imsapi.exception.AttributeNotPresentException;

/**
 * A named dictionary of linked data (configuration properties) of a managed object: keys are
 * property names, values their settings as strings.
 */
public interface PropertyDict extends Map<String, String>, Serializable {

    /** The value of the key; throws when the key is missing. */
    String getString(String key) throws AttributeNotPresentException;

    /** The value of the key; with emptyIfMissing a missing key gives "" instead of throwing. */
    String getString(String key, boolean emptyIfMissing) throws AttributeNotPresentException;

    int getInt(String key) throws AttributeNotPresentException;

    boolean getBoolean(String key) throws AttributeNotPresentException;

    /** Stores the value as its string form. */
    Object put(String key, Object value);

    void setBool(String key, boolean value);

    Enumeration keys();

    Object clone();
}
