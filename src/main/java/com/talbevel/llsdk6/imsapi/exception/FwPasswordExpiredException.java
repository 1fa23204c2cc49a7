package com.talbevel.llsdk6.imsapi.exception;

/**
 * Authentication failure because the password has expired.
 */
public class FwPasswordExpiredException extends FwAuthenticationException {

    public FwPasswordExpiredException(String message) {
        super(message);
    }
}
