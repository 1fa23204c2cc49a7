package com.talbevel.llsdk6.imsapi.exception;

import com.talbevel.sdk.apiutil.SmApiException;

/**
 * Thrown when a value does not fit the type of the attribute it is set on. The message key
 * names the localized message that takes the attribute name and value as parameters.
 */
public class AttributeTypeException extends SmApiException {

    private String attributeName;
    private Object attributeValue;
    private String messageKey;

    public AttributeTypeException(String attributeName, Object attributeValue, String messageKey) {
        super("Invalid value '" + attributeValue + "' for attribute " + attributeName);
        this.attributeName = attributeName;
        this.attributeValue = attributeValue;
        this.messageKey = messageKey;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public Object getAttributeValue() {
        return attributeValue;
    }

    public String getMessageKey() {
        return messageKey;
    }
}
