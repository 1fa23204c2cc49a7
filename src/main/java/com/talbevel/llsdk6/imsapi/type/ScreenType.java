package com.talbevel.llsdk6.imsapi.type;

/**
 * Kind of a screen.
 */
public enum ScreenType {

    PROFILE(0, "profile"),
    SEARCH(1, "search"),
    LIST(2, "list");

    private final int code;
    private final String friendlyName;

    private ScreenType(int code, String friendlyName) {
        this.code = code;
        this.friendlyName = friendlyName;
    }

    /**
     * The type with this friendly name, ignoring case; null when none matches.
     */
    public static ScreenType fromString(String name) {
        for (ScreenType type : values()) {
            if (type.friendlyName.equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }
}
