package com.talbevel.ims.util;

import java.nio.charset.Charset;

/**
 * Maps the charset name of a MIME header to the name Java knows the charset by.
 */
public class MIME2Java {

    /**
     * The Java name of the charset; a name Java doesn't know is returned unchanged.
     */
    public static String convert(String mimeCharset) {
        try {
            return Charset.forName(mimeCharset).name();
        } catch (RuntimeException e) {
            return mimeCharset;
        }
    }
}
