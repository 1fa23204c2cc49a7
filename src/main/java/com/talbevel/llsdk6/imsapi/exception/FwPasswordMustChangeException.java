package com.talbevel.llsdk6.imsapi.exception;

/**
 * Authentication failure because the password must be changed.
 */
public class FwPasswordMustChangeException extends FwAuthenticationException {

    public FwPasswordMustChangeException(String message) {
        super(message);
    }
}
