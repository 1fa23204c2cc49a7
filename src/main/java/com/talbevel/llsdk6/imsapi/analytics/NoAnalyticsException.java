package com.talbevel.llsdk6.imsapi.analytics;

/**
 * Thrown when no analytics provider can be loaded.
 */
public class NoAnalyticsException extends Exception {

    public NoAnalyticsException(String message) {
        super(message);
    }
}
