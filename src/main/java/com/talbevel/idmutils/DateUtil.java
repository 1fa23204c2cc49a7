package com.talbevel.idmutils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date formats used to display and read dates in the browser.
 */
public class DateUtil {

    /**
     * A date typed with a two digit year parses as year 0-99; it is moved into the century that
     * puts it within 80 years before and 20 years after today, as SimpleDateFormat does for "yy".
     */
    public static Date fixYear(Date date) {
        if (date == null)
            return null;
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int year = cal.get(Calendar.YEAR);
        if (year >= 100)
            return date;
        int start = Calendar.getInstance().get(Calendar.YEAR) - 80;
        int fixed = (start / 100) * 100 + year;
        if (fixed < start)
            fixed += 100;
        cal.set(Calendar.YEAR, fixed);
        return cal.getTime();
    }

    /**
     * The locale's short date format, with a four digit year.
     */
    public static DateFormat getDisplayDateFormat(Locale locale) {
        return new SimpleDateFormat(getDatePattern(locale), locale);
    }

    public static DateFormat getDisplayDateTimeFormat(Locale locale, boolean isDisplaySeconds, boolean is24HTimeFormat) {
        return new SimpleDateFormat(getDatePattern(locale) + " " + getTimePattern(isDisplaySeconds, is24HTimeFormat), locale);
    }

    public static DateFormat getDisplayTimeFormat(Locale locale, boolean isDisplaySeconds, boolean is24HTimeFormat) {
        return new SimpleDateFormat(getTimePattern(isDisplaySeconds, is24HTimeFormat), locale);
    }

    private static String getDatePattern(Locale locale) {
        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, locale == null ? Locale.getDefault() : locale);
        String pattern = df instanceof SimpleDateFormat ? ((SimpleDateFormat) df).toPattern() : "MM/dd/yy";
        if (pattern.indexOf("yyyy") < 0)
            pattern = pattern.replaceAll("y+", "yyyy");
        return pattern;
    }

    private static String getTimePattern(boolean isDisplaySeconds, boolean is24HTimeFormat) {
        String pattern = is24HTimeFormat ? "HH:mm" : "hh:mm";
        if (isDisplaySeconds)
            pattern += ":ss";
        return is24HTimeFormat ? pattern : pattern + " a";
    }
}
