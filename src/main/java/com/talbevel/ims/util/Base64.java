/*
 * Base64 helpers built on the JDK codec. encode produces a single line with CR and LF removed, and
 * decode uses the MIME decoder, which skips line breaks and other characters outside the alphabet.
 * space2Plus repairs text whose '+' signs became spaces during URL decoding.
 */
package com.talbevel.ims.util;

import java.io.IOException;

public class Base64 {
    
    public static String encode(byte[] binaryData) {
                
        String result = encoder.encodeToString(binaryData);
        
        // CR and LF are stripped to give one line.
        result = removeNewLines(result);
        
        return result;     
        
    }
    
    public static byte[] decode(String encoded) throws java.io.IOException {
        
        return decoder.decode(encoded);
        
    }
    
    public static String space2Plus(String urlDecoded) {

        // A null input gives an empty string rather than null.
        String result = "";

        if(urlDecoded != null) {
            
            //    turn spaces back into '+' characters
            
            result = urlDecoded.replace(' ', '+');
            
        }

        return result;
    }

    public static String removeNewLines(String encoded) {

        String result = null;
        int code = 0;

        char[] charArray = encoded.toCharArray();

        StringBuffer resultB = new StringBuffer();

        // Characters 10 (LF) and 13 (CR) are dropped one at a time, so "ab\r\ncd" becomes "abcd".
        for (int i=0; i < charArray.length; i++) {

            code = charArray[i];

            if (code == NEWLINE_CODE || code == CR_CODE) {

                continue;

            }

            resultB.append(charArray[i]);

        }
        
        result = resultB.toString();

        return result;
    }
    
    private static java.util.Base64.Encoder encoder = java.util.Base64.getEncoder();
    private static java.util.Base64.Decoder decoder = java.util.Base64.getMimeDecoder();
    private static final int NEWLINE_CODE = 10;
    private static final int CR_CODE = 13;
}
