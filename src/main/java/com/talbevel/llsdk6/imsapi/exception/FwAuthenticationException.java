package com.talbevel.llsdk6.imsapi.exception;

import com.talbevel.sdk.apiutil.SmApiException;

/**
 * Thrown when the authentication of a user fails.
 */
public class FwAuthenticationException extends SmApiException {

    public FwAuthenticationException(String message) {
        super(message);
    }
}
