package com.talbevel.llsdk6.imsapi.exception;

import com.talbevel.sdk.apiutil.SmApiException;

/**
 * Thrown when the subject is not authorized for an operation.
 */
public class NotAuthorizedException extends SmApiException {

    public NotAuthorizedException(String message) {
        super(message);
    }
}
