package com.talbevel.llsdk6.imsapi.exception;

import java.util.Vector;

import com.talbevel.sdk.apiutil.SmApiException;

/**
 * Thrown when an operation on the provisioning server fails. It carries the detail messages of
 * the operation and, when it wraps one, the exception that caused it.
 */
public class JIAMOperationException extends SmApiException {

    private Vector<String> operationDetails = new Vector<String>();
    private Throwable rootException;

    public JIAMOperationException(String message) {
        super(message);
    }

    public JIAMOperationException(String message, Vector<String> operationDetails) {
        super(message);
        if (operationDetails != null) {
            this.operationDetails = operationDetails;
        }
    }

    public JIAMOperationException(Throwable rootException) {
        super(rootException.getMessage());
        this.rootException = rootException;
    }

    public Vector<String> getOperationDetails() {
        return operationDetails;
    }

    public Throwable getRootException() {
        return rootException;
    }
}
