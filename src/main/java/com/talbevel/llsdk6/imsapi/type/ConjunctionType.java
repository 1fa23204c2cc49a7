package com.talbevel.llsdk6.imsapi.type;

/**
 * How a search expression is joined to the previous one.
 */
public enum ConjunctionType {

    UNKNOWN(-1, "UNKNOWN"),
    AND(1, "AND"),
    OR(2, "OR");

    private final int code;
    private final String friendlyName;

    private ConjunctionType(int code, String friendlyName) {
        this.code = code;
        this.friendlyName = friendlyName;
    }

    /**
     * The type with this friendly name, ignoring case; UNKNOWN when none matches.
     */
    public static ConjunctionType fromString(String name) {
        for (ConjunctionType type : values()) {
            if (type.friendlyName.equalsIgnoreCase(name)) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
