package com.talbevel.ims.exception;

import com.talbevel.llsdk6.imsapi.type.ObjectType;

/**
 * The valuetypeformatexception is to be thrown if the user attempts to 
 * use a format that is not allowed for the given value type.
 */
public class ValueTypeFormatException extends RuntimeException {

	/**
	 * Fixed so that serialized instances remain readable. Keep it unchanged unless the serialized
	 * form changes.
	 */
	private static final long serialVersionUID = 1655934796251501268L;
	/**
     * The object type for which this attribute was looked up.
     */
    protected ObjectType _objectType;

    /**
     * The attribute that was looked up for the given object type.
     */
    protected String _attribute;

    /**
     * The value that was specified for the given object type and attribute.
     */
    protected String _value;

    /**
     * The value type for the attribute in question
     */
    protected String _valueType;

    /**
     * Constructor specifying the object type, attribute, value type and value that was not found.
     * @param objectType the object type for which you tried to look up the attribute.
     * @param attribute the attribute for which you tried to find the specified object type.
     * @param valueType the value type for which you tried to find the specified object type attribute.
     * @param value the value for which you tried to find the specified object type attribute.
     */
    public ValueTypeFormatException(ObjectType objectType, String attribute, String valueType, String value) {
        // The values are stored as given, and getMessage is not overridden, so it returns null.
        // The details are available only through the getters.
        _objectType = objectType;
        _attribute  = attribute;
        _valueType	= valueType;
        _value		= value;
    }

    /**
     * Retrieves the object type being searched for
     */
    public ObjectType getObjectType() {
        return _objectType;
    }

    /**
     * Retrieves the attribute that is being searched for
     */
    public String getAttribute() {
        return _attribute;
    }
    
    /**
     * Retrieves the value type that is being searched for
     */
    public String getValueType() {
        return _valueType;
    }

    /**
     * Retrieves the value that is being searched for
     */
    public String getValue() {
        return _value;
    }

}
