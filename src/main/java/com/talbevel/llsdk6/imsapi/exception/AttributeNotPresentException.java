package com.talbevel.llsdk6.imsapi.exception;

/**
 * Thrown when an attribute was not fetched into, or is not present on, an object. It is
 * unchecked, so attribute getters declared with other exceptions may throw it.
 */
public class AttributeNotPresentException extends RuntimeException {

    public AttributeNotPresentException(String attributeName) {
        super("Attribute not present: " + attributeName);
    }
}
