package com.talbevel.llsdk6.imsapi.type;

/**
 * Which values of an attribute are audited: old, new or both, optionally only when changed.
 */
public enum AuditLevelType {

    NONE(0, "NONE"),
    OLD(1, "OLD"),
    NEW(2, "NEW"),
    BOTH(3, "BOTH"),
    OLDCHANGED(4, "OLDCHANGED"),
    NEWCHANGED(5, "NEWCHANGED"),
    BOTHCHANGED(6, "BOTHCHANGED");

    private final int code;
    private final String friendlyName;

    private AuditLevelType(int code, String friendlyName) {
        this.code = code;
        this.friendlyName = friendlyName;
    }

    /**
     * The level for its marshalled text, the code or the name; null for null or unknown text.
     */
    public static AuditLevelType unmarshall(String value) {
        if (value == null) {
            return null;
        }
        for (AuditLevelType type : values()) {
            if (String.valueOf(type.code).equals(value.trim()) || type.friendlyName.equalsIgnoreCase(value.trim())) {
                return type;
            }
        }
        return null;
    }
}
