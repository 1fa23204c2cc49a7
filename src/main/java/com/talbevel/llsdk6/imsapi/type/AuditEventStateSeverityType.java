/*
 * Lists the severities of an audited event state, each with an integer code and a friendly name:
 * codes rise from WARNING (1) to FATAL (3), and UNKNOWN uses -1.
 */
package com.talbevel.llsdk6.imsapi.type;

/**
 * Severity of an audited event state.
 */
public enum AuditEventStateSeverityType {

    UNKNOWN(-1, "UNKNOWN"),
    WARNING(1, "WARNING"),
    CRITICAL(2, "CRITICAL"),
    FATAL(3, "FATAL");

    private final int code;
    private final String friendlyName;

    private AuditEventStateSeverityType(int code, String friendlyName) {
        this.code = code;
        this.friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }
}
