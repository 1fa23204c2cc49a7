package com.talbevel.llsdk6.imsapi.exception;

import com.talbevel.sdk.apiutil.SmApiException;

/**
 * Thrown when an operation is applied to a managed object that was deleted.
 */
public class DeletedObjectException extends SmApiException {

    public DeletedObjectException(String message) {
        super(message);
    }
}
