package com.talbevel.llsdk6.imsapi.exception;

import com.talbevel.sdk.apiutil.SmApiException;

/**
 * Thrown when a rule or script expression cannot be evaluated.
 */
public class BadExpressionException extends SmApiException {

    public BadExpressionException(String message) {
        super(message);
    }
}
