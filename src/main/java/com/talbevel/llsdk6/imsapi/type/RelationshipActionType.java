package com.talbevel.llsdk6.imsapi.type;

/**
 * Whether a relationship is added or removed.
 */
public enum RelationshipActionType {

    ADD(1, "ADD"),
    REMOVE(2, "REMOVE");

    private final int code;
    private final String friendlyName;

    private RelationshipActionType(int code, String friendlyName) {
        this.code = code;
        this.friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    /**
     * The type with this friendly name, ignoring case; null when none matches.
     */
    public static RelationshipActionType fromString(String name) {
        for (RelationshipActionType type : values()) {
            if (type.friendlyName.equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }
}
