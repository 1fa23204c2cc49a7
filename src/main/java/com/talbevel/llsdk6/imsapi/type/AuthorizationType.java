package com.talbevel.llsdk6.imsapi.type;

/**
 * Kind of authorization that is cached per object type.
 */
public enum AuthorizationType {

    MEMBER(0, "MEMBER"),
    ADMIN(1, "ADMIN"),
    OWNER(2, "OWNER");

    private final int code;
    private final String friendlyName;

    private AuthorizationType(int code, String friendlyName) {
        this.code = code;
        this.friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    /**
     * The type with this friendly name, ignoring case; null when none matches.
     */
    public static AuthorizationType fromString(String name) {
        for (AuthorizationType type : values()) {
            if (type.friendlyName.equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }
}
