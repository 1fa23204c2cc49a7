package com.talbevel.ims.exception;

/**
 * This exception will be triggered if the license information provided by
 * the user is not correct or not sufficient for the task of the server.
 */
public class InvalidLicenseException extends IMSException {

    /**
     * Constructs a new instance of this class through passing on to its
     * parent.
     */
    public InvalidLicenseException() {
        // The params array is empty, so formatMessage skips MessageFormat and the "9999" bundle
        // text is used verbatim.
        Object[] params = {};
        super.addUserMessage("9999", params);
    }

    /**
     * Returns the localized message of this exception.
     */
    public String getMessage() {
        // Same as IMSException.getMessage, including the newline after the message.
        return super.getMessage();
    }

    /**
     * Returns the localized string for displaying this exception.
     */
    public String toString() {
        String retVal = "InvalidLicenseException: " + getMessage();
        return retVal;
    }

} // class
