package com.talbevel.llsdk6.imsapi.type;

/**
 * When an approval policy is evaluated: always, or only when the attributes it tests changed.
 */
public enum ApprovalEvaluationType {

    ALWAYS(0, "ALWAYS"),
    ON_DIRTY(1, "ON DIRTY");

    private final int code;
    private final String friendlyName;

    private ApprovalEvaluationType(int code, String friendlyName) {
        this.code = code;
        this.friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public int getCode() {
        return code;
    }
}
