/*
 * Separates standard identity policies from compliance ones; marshall returns the integer code of
 * the subtype, 0 for STANDARD and 1 for COMPLIANCE.
 */
package com.talbevel.llsdk6.imsapi.type;

/**
 * Subtype of an identity policy.
 */
public enum IdentityPolicySubtype {

    STANDARD(0, "STANDARD"),
    COMPLIANCE(1, "COMPLIANCE");

    private final int code;
    private final String friendlyName;

    private IdentityPolicySubtype(int code, String friendlyName) {
        this.code = code;
        this.friendlyName = friendlyName;
    }

    public int marshall() {
        return code;
    }
}
