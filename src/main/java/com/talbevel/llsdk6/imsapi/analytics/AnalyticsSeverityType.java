package com.talbevel.llsdk6.imsapi.analytics;

/**
 * The severity with which analytics results are reported.
 */
public enum AnalyticsSeverityType {
    NONE, INFO, WARNING, ERROR;

    /**
     * @return the type whose name matches the value in any letter case, or NONE for a null or
     *         unknown value
     */
    public static AnalyticsSeverityType fromString(String value) {
        if (value != null) {
            for (AnalyticsSeverityType type : values()) {
                if (type.name().equalsIgnoreCase(value.trim())) {
                    return type;
                }
            }
        }
        return NONE;
    }
}
