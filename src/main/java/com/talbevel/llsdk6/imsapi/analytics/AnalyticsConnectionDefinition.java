package com.talbevel.llsdk6.imsapi.analytics;

/**
 * The connection to an analytics server and its settings.
 */
public interface AnalyticsConnectionDefinition {

    /**
     * @return the value of the named setting, or null when it is not set
     */
    public String getAnalyticsProperty(String name);
}
