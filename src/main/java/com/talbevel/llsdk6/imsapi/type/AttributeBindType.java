package com.talbevel.llsdk6.imsapi.type;

/**
 * How an attribute value is bound when it is stored. The friendly names are the value types of
 * attribute definitions.
 */
public enum AttributeBindType {

    STRING(0, "STRING"),
    DATE(1, "DATE"),
    JDBC_DATE(2, "JDBC DATE"),
    TIME(3, "TIME"),
    TIMESTAMP(4, "TIMESTAMP"),
    ISO_DATE(5, "ISO DATE"),
    UNICENTER_DATE(6, "UNICENTER DATE");

    private final int code;
    private final String friendlyName;

    private AttributeBindType(int code, String friendlyName) {
        this.code = code;
        this.friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public Integer marshall() {
        return Integer.valueOf(code);
    }
}
