package com.talbevel.llsdk6.imsapi.exception;

import com.talbevel.sdk.apiutil.SmApiException;

/**
 * Thrown when the policy server version is not compatible.
 */
public class IncompatibleServerException extends SmApiException {

    public IncompatibleServerException(String message) {
        super(message);
    }
}
