/*
 * Enumerates the objects whose attributes an approval policy can test, each pairing an integer
 * marshalling code with a display name; unmarshall turns a stored code back into its constant.
 */
package com.talbevel.llsdk6.imsapi.type;

/**
 * The object whose attributes an approval policy tests.
 */
public enum ApprovalScopeRuleType {

    UNKNOWN(-1, "UNKNOWN"),
    EVENT_PRIMARYOBJECT(1, "EVENT PRIMARY OBJECT"),
    EVENT_SECONDARYOBJECT(2, "EVENT SECONDARY OBJECT"),
    INITIATOROFTASK(3, "INITIATOR OF TASK"),
    SUBJECTOFTASK(4, "SUBJECT OF TASK"),
    SODVIOLATION(5, "SOD VIOLATION");

    private final int code;
    private final String friendlyName;

    private ApprovalScopeRuleType(int code, String friendlyName) {
        this.code = code;
        this.friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public int getCode() {
        return code;
    }

    /**
     * The type with this marshalling code; UNKNOWN when none matches.
     */
    public static ApprovalScopeRuleType unmarshall(int code) {
        // The codes -1 and 1 to 5 are distinct, so this linear scan finds at most one match; any
        // other code, such as 0 or 7, returns UNKNOWN rather than null.
        for (ApprovalScopeRuleType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
