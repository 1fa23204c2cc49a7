package com.talbevel.llsdk6.imsapi.type;

/**
 * Whether a provisioning role is added or removed.
 */
public enum ProvisioningRoleActionType {

    UNKNOWN(-1, "UNKNOWN"),
    ADD(1, "ADD"),
    REMOVE(2, "REMOVE");

    private final int code;
    private final String friendlyName;

    private ProvisioningRoleActionType(int code, String friendlyName) {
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
    public static ProvisioningRoleActionType unmarshall(int code) {
        for (ProvisioningRoleActionType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
