package com.talbevel.llsdk6.imsapi.exception;

import com.talbevel.sdk.apiutil.SmApiException;

/**
 * Thrown when an operation needs an object that was not yet persisted.
 */
public class UnpersistedObjectException extends SmApiException {

    public UnpersistedObjectException(String message) {
        super(message);
    }
}
