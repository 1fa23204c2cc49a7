// Stand-in for the exception of the log manager client library (not served).
package com.ca.elm.client.impl;

/**
 * Failure of a log manager client call.
 */
public class ELMApiException extends Exception {

    public ELMApiException(String message) {
        super(message);
    }

    public ELMApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
