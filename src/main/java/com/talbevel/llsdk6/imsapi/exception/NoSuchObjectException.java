package com.talbevel.llsdk6.imsapi.exception;

import com.talbevel.sdk.apiutil.SmApiException;

/**
 * Thrown when a requested object does not exist.
 */
public class NoSuchObjectException extends SmApiException {

    public NoSuchObjectException(String message) {
        super(message);
    }
}
