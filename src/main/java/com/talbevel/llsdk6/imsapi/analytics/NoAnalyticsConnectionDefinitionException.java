package com.talbevel.llsdk6.imsapi.analytics;

/**
 * Thrown when no connection to an analytics server is defined.
 */
public class NoAnalyticsConnectionDefinitionException extends Exception {

    public NoAnalyticsConnectionDefinitionException(String message) {
        super(message);
    }
}
