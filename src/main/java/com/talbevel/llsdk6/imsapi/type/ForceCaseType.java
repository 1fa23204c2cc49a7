package com.talbevel.llsdk6.imsapi.type;

/**
 * Case that a password policy forces on passwords.
 */
public enum ForceCaseType {

    NONE(0, "NONE"),
    FORCE_UPPER(1, "FORCE UPPER"),
    FORCE_LOWER(2, "FORCE LOWER");

    private final int code;
    private final String friendlyName;

    private ForceCaseType(int code, String friendlyName) {
        this.code = code;
        this.friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    /**
     * The type with this friendly name, ignoring case; NONE when none matches.
     */
    public static ForceCaseType fromString(String name) {
        for (ForceCaseType type : values()) {
            if (type.friendlyName.equalsIgnoreCase(name)) {
                return type;
            }
        }
        return NONE;
    }
}
