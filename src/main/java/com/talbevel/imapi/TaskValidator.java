package com.talbevel.imapi;

import com.talbevel.llsdk6.imsapi.exception.AttributeValidationException;

/**
 * Attribute handlers (see AttributeHandlerProvider) should
 * implement this task validator concept to provide interface functionality.
 *
 * 
 */
public interface TaskValidator
{
    /**
     * Class provided to get the returned error message from the implemented <code>validate()</code> method.
     */
    public class StringRef
    {
        /**
         * Mutable holder that lets validate hand a message back, since a String argument cannot be
         * reassigned for the caller. It starts non-null, so toString returns a non-null value
         * until someone assigns null.
         */
        public String reference = new String();
        public String toString() { return reference; }
    };

    /**
     * Method which should be implemented to validate the attribute.
     *
     * @param context - context for accessing the feed
     * @param value - value to be validated.
     * @param errorMessage - error message string.
     * @param errorCode - tag of the error message.
     *
     * @return boolean - attribute validity.
     */

    public boolean validate(BLTHContext context, String value, StringRef errorMessage, StringRef errorCode) throws AttributeValidationException;
}
