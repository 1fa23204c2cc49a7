package com.talbevel.ims.util;

/**
 * Exception used when a parameter in an audit query filter is invalid.
 * 
 */
public class ParameterInvalidException extends RuntimeException {

    private String _paramName;

    /**
     * Constructor for ParameterInvalidException.
     * @param paramName the name of the parameter that is invalid.
     */
    public ParameterInvalidException(String paramName) {
        // No message is passed to super, so getMessage() returns null; the text comes only from
        // toString.
        super();
        _paramName = paramName;
    }

    /**
     * Returns the name of the invalid parameter.
     * 
     * @return the name of the invalid parameter.
     */
    public String getInvalidParameterName() {
        return _paramName;
    }

    /**
     * error message.
     * 
     * @return localized error message naming the invalid parameter.
     */
    @Override
    public String toString() {
        // Looked up on every call, with the parameter name as the message argument.
        return I18N.lookup("ImsAudit.ParameterInvalidException", _paramName);
    }

}
