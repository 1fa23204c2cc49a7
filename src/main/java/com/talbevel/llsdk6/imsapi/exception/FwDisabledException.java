package com.talbevel.llsdk6.imsapi.exception;

/**
 * Authentication failure because the user account is disabled.
 */
public class FwDisabledException extends FwAuthenticationException {

    public FwDisabledException(String message) {
        super(message);
    }
}
