package com.talbevel.llsdk6.imsapi.exception;

/**
 * Unchecked exception for failures that callers are not expected to handle.
 */
public class ImsRuntimeException extends RuntimeException {

    public ImsRuntimeException(String message) {
        super(message);
    }

    public ImsRuntimeException(Throwable cause) {
        super(cause);
    }
}
