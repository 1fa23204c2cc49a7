package com.talbevel.llsdk6.imsapi.type;

/**
 * Whether an identity policy is applied once or every time its rule matches.
 */
public enum PolicyApplicationType {

    APPLY_ONCE(1, "APPLY ONCE"),
    APPLY_ALWAYS(2, "APPLY ALWAYS");

    private final int code;
    private final String friendlyName;

    private PolicyApplicationType(int code, String friendlyName) {
        this.code = code;
        this.friendlyName = friendlyName;
    }

    public int marshall() {
        return code;
    }
}
