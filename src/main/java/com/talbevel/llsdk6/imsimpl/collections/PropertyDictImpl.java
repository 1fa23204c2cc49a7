/*
 * A named Hashtable from property names to string values. The constructor and the put and set
 * methods skip null keys and turn null values into "", so the table only ever holds strings. The
 * typed getters parse the stored text and throw AttributeNotPresentException when a key is absent.
 */
package com.talbevel.llsdk6.imsimpl.collections;

import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.exception.AttributeNotPresentException;

import java.util.Hashtable;
import java.util.Map;

/**
 * A named section of linked data: property names to their values as strings.
 */
public class PropertyDictImpl extends Hashtable<String, String> implements PropertyDict {

    private static final long serialVersionUID = 1L;

    private final String name;

    /**
     * Entries with a null key are skipped and null values are stored as "", since a Hashtable
     * accepts neither.
     */
    public PropertyDictImpl(String name, Map<String, String> properties) {
        this.name = name;
        if (properties != null)
            for (Map.Entry<String, String> e : properties.entrySet())
                if (e.getKey() != null)
                    super.put(e.getKey(), e.getValue() == null ? "" : e.getValue());
    }

    public String getName() {
        return name;
    }

    public String getString(String key) throws AttributeNotPresentException {
        String value = get(key);
        if (value == null)
            throw new AttributeNotPresentException(key);
        return value;
    }

    /**
     * With emptyIfMissing false this behaves as getString(key); with true, a missing key gives ""
     * instead of an exception.
     */
    public String getString(String key, boolean emptyIfMissing) throws AttributeNotPresentException {
        String value = get(key);
        if (value == null && emptyIfMissing)
            return "";
        return getString(key);
    }

    /**
     * The value is trimmed first, so " 42 " gives 42; text that is not an integer raises
     * NumberFormatException.
     */
    public int getInt(String key) throws AttributeNotPresentException {
        return Integer.parseInt(getString(key).trim());
    }

    public boolean getBoolean(String key) throws AttributeNotPresentException {
        // Only "true" in any case, after trimming, gives true; any other present value gives
        // false.
        return Boolean.valueOf(getString(key).trim()).booleanValue();
    }

    public Object put(String key, Object value) {
        return super.put(key, value == null ? "" : value.toString());
    }

    public void setString(String key, String value) {
        super.put(key, value == null ? "" : value);
    }

    public void setBool(String key, boolean value) {
        super.put(key, String.valueOf(value));
    }

    /**
     * Copies the name and every entry into a new dictionary through the constructor; it is
     * synchronized so the table is not changed while it is being read.
     */
    public synchronized Object clone() {
        return new PropertyDictImpl(name, this);
    }
}
