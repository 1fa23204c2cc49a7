package com.talbevel.ims.exception;

/**
 * A command was issued to the server which it does not know.
 */
public class UnknownServerCommandException extends IMSException {

    /**
     * Passes the relevant values to the parent class.
     */
    public UnknownServerCommandException(String command) {
        // The unrecognized command text becomes parameter {0} of message "1104".
        Object[] params = { command };
        super.addUserMessage("1104", params);
    }
}
