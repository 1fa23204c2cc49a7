package com.talbevel.llsdk6.imsapi.metadata;

import com.talbevel.llsdk6.imsapi.exception.AttributeValidationException;

/**
 * Validates the value of an attribute. A validator may hand back a changed value and an error
 * message through StringRef arguments.
 */
public interface IAttributeValidator {

    /**
     * Mutable string holder for values that a validator hands back to its caller.
     */
    public class StringRef {
        public String reference = new String();

        public String toString() {
            return reference;
        }
    }

    /**
     * @return true when the value is valid; otherwise errorMsg holds the reason
     */
    public boolean validate(Object attrValue, StringRef changedValue, StringRef errorMsg)
            throws AttributeValidationException;
}
