package com.talbevel.llsdk6.imsapi.type;

/**
 * When accounts of a user are synchronized with the provisioning roles during a task.
 */
public enum AutoSynchType {

    OFF(0, "OFF"),
    AT_END(1, "AT END"),
    EVERY_EVENT(2, "EVERY EVENT");

    private final int code;
    private final String friendlyName;

    private AutoSynchType(int code, String friendlyName) {
        this.code = code;
        this.friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    /**
     * The type with this friendly name, ignoring case; null when none matches.
     */
    public static AutoSynchType fromString(String name) {
        for (AutoSynchType type : values()) {
            if (type.friendlyName.equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }
}
