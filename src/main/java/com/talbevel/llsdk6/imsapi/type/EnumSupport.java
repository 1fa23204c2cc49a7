package com.talbevel.llsdk6.imsapi.type;

import java.util.function.Predicate;

/**
 * What the types share: finding a constant by what it holds, and title-casing names.
 */
final class EnumSupport {

    private EnumSupport() {
    }

    /**
     * The first of the values that matches; the fallback when none does.
     */
    static <T> T find(T[] values, Predicate<T> match, T fallback) {
        for (T value : values) {
            if (match.test(value)) {
                return value;
            }
        }
        return fallback;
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
