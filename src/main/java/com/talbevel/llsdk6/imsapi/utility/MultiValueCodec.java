package com.talbevel.llsdk6.imsapi.utility;

import java.util.Vector;

/**
 * Packs the values of a multi-valued attribute into one string and back. Each value is followed
 * by two U+001F (unit separator) characters, the last one included, so "a" and "b" give
 * "a\u001f\u001fb\u001f\u001f".
 */
public final class MultiValueCodec {

    private static final String SEPARATOR = "\u001f\u001f";

    private MultiValueCodec() {
    }

    /** Null values are written as empty strings; a null or empty list gives "". */
    public static String encodeMultiValueString(Vector values) {
        StringBuilder sb = new StringBuilder();
        if (values != null) {
            for (Object value : values) {
                sb.append(value == null ? "" : value.toString()).append(SEPARATOR);
            }
        }
        return sb.toString();
    }

    /** The values of an encoded string; null or "" gives an empty list. A text without separator is one value. */
    public static Vector<String> decodeMultiValueString(String encoded) {
        Vector<String> values = new Vector<String>();
        if (encoded != null && encoded.length() > 0) {
            String[] parts = encoded.split(SEPARATOR, -1);
            int count = encoded.endsWith(SEPARATOR) ? parts.length - 1 : parts.length;
            for (int i = 0; i < count; i++) {
                values.add(parts[i]);
            }
        }
        return values;
    }
}
