package com.talbevel.idmutils;

/**
 * Text that may carry CDATA sections.
 */
public class CData
{
    private static final String START = "<![CDATA[";
    private static final String END = "]]>";

    /**
     * The text with its CDATA sections unwrapped: "a<![CDATA[<b>]]>" gives "a<b>".
     *
     * @param trim whether white space around the text is removed first
     */
    public static String decode(String value, boolean trim)
    {
        if (value == null) return null;
        String text = trim ? value.trim() : value;
        StringBuilder sb = new StringBuilder(text.length());
        int pos = 0;
        int start;
        while ((start = text.indexOf(START, pos)) >= 0)
        {
            int end = text.indexOf(END, start + START.length());
            if (end < 0) break;
            sb.append(text, pos, start).append(text, start + START.length(), end);
            pos = end + END.length();
        }
        return sb.append(text.substring(pos)).toString();
    }
}
