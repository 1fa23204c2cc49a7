package com.talbevel.llsdk6.imsimpl.utility;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * The formats in which date and time attribute values are written (the JDBC escape formats).
 * Each call gives a new format, since formats are not thread safe.
 */
public class AttributeUtility {

    private AttributeUtility() {
    }

    public static DateFormat getJdbcDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }

    public static DateFormat getJdbcTimeFormat() {
        return new SimpleDateFormat("HH:mm:ss");
    }

    public static DateFormat getJdbcDateTimeFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }
}
