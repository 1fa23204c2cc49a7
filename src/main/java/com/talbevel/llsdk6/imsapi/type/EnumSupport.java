package com.talbevel.llsdk6.imsapi.type;

/**
 * What the types share: title-casing names.
 */
final class EnumSupport {

    private EnumSupport() {
    }

    /**
     * The name with each word's first letter kept and the others lower case: "SELF CREATE" gives "Self Create".
     */
    static String titleCase(String name) {
        StringBuilder sb = new StringBuilder(name.length());
        boolean upper = true;
        for (char c : name.toCharArray()) {
            sb.append(upper ? c : Character.toLowerCase(c));
            upper = (c == ' ');
        }
        return sb.toString();
    }
}
