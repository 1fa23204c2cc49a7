package com.talbevel.llsdk6.imsapi.type;

/**
 * Language of a validation rule or business logic task handler script.
 */
public enum AttributeValidationRuleType {

    UNKNOWN(-1, "UNKNOWN"),
    JAVASCRIPT(1, "JAVASCRIPT"),
    JAVA(2, "JAVA");

    private final int code;
    private final String friendlyName;

    private AttributeValidationRuleType(int code, String friendlyName) {
        this.code = code;
        this.friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    /**
     * The type with this friendly name, ignoring case; UNKNOWN when none matches.
     */
    public static AttributeValidationRuleType fromString(String name) {
        for (AttributeValidationRuleType type : values()) {
            if (type.friendlyName.equalsIgnoreCase(name)) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
