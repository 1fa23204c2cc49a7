package com.talbevel.llsdk6.imsapi.type;

/**
 * Action taken on users that were not certified at the end of a certification.
 */
public enum CertificationActionType {

    SUSPENDUSER(0, "SUSPEND USER"),
    REVOKEROLERIGHTS(1, "REVOKE ROLE RIGHTS"),
    REVOKEROLESRIGHTSANDREMOVEACCOUNTS(2, "REVOKE ROLE RIGHTS AND REMOVE ACCOUNTS");

    private final int code;
    private final String friendlyName;

    private CertificationActionType(int code, String friendlyName) {
        this.code = code;
        this.friendlyName = friendlyName;
    }

    /**
     * The type with this friendly name, ignoring case; null when none matches.
     */
    public static CertificationActionType fromString(String name) {
        for (CertificationActionType type : values()) {
            if (type.friendlyName.equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }

    public String getDisplayValue() {
        return friendlyName;
    }
}
