package com.talbevel.ims.exception;

import javax.resource.ResourceException;

/**
 * 
 * Exception carrying a message together with one of the IDM error codes.
 */
public class IMExposedTaskServiceException extends ResourceException implements IIDMErrorCodes{

    /**
     * Creates an Exception with the given message and error code.
     */
    public IMExposedTaskServiceException(String msg, String errorCode) {
        // errorCode is meant to be one of the inherited IIDMErrorCodes values. ResourceException
        // returns it from getErrorCode.
        super(msg, errorCode);
    }
}
