package com.talbevel.llsdk6.imsapi.type;

/**
 * Kind of an attribute name: logical attributes are written |name|, well-known attributes
 * %NAME%, and any other name is a physical attribute.
 */
public enum AttributeType {

    PHYSICAL, LOGICAL, WELLKNOWN;

    public static AttributeType getAttributeType(String attributeName) {
        if (attributeName != null && attributeName.length() > 1) {
            if (attributeName.startsWith("|") && attributeName.endsWith("|")) {
                return LOGICAL;
            }
            if (attributeName.startsWith("%") && attributeName.endsWith("%")) {
                return WELLKNOWN;
            }
        }
        return PHYSICAL;
    }
}
