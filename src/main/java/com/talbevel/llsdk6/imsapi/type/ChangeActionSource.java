package com.talbevel.llsdk6.imsapi.type;

/**
 * What caused a change action: the allocation or deallocation of an identity policy.
 */
public enum ChangeActionSource {

    IDENTITYPOLICY_ALLOCATE(1, "IDENTITY POLICY ALLOCATE"),
    IDENTITYPOLICY_DEALLOCATE(2, "IDENTITY POLICY DEALLOCATE");

    private final int code;
    private final String friendlyName;

    private ChangeActionSource(int code, String friendlyName) {
        this.code = code;
        this.friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    /**
     * The type with this friendly name, ignoring case; null when none matches.
     */
    public static ChangeActionSource fromString(String name) {
        for (ChangeActionSource type : values()) {
            if (type.friendlyName.equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }
}
