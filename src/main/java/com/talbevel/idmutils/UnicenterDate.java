package com.talbevel.idmutils;

import java.text.ParseException;
import java.util.Date;

/**
 * A date in the native Unicenter form: the number of seconds since 1 January 1970 UTC, as a
 * decimal string.
 */
public class UnicenterDate {

    private final long seconds;

    public UnicenterDate(Date date) {
        this(date.getTime());
    }

    public UnicenterDate(long millis) {
        seconds = millis / 1000;
    }

    public String toString() {
        return Long.toString(seconds);
    }

    public static String toString(Date date) {
        return new UnicenterDate(date).toString();
    }

    /**
     * @throws ParseException when the value is not a number of seconds
     */
    public static Date valueOf(String value) throws ParseException {
        try {
            return new Date(Long.parseLong(value.trim()) * 1000);
        } catch (NumberFormatException e) {
            throw new ParseException(value, 0);
        }
    }
}
