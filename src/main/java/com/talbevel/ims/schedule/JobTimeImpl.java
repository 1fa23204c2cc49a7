/*
 * Holds the fields of a Quartz-style cron expression as strings and joins them, in the order
 * seconds, minutes, hours, day of month, month, day of week and year, into one expression. Each
 * setter validates its range and writes a number, "*", or a "0/n" step; setters for the day fields
 * also reset the competing day field to "?". A single-occurrence date can be written with
 * setGregorianCalendarDate and read back as a GMT calendar.
 */
package com.talbevel.ims.schedule;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class JobTimeImpl implements JobTime {

    protected static final String SEPARATOR = " ";
    protected static final String NO_SPECIFIC_VALUE = "?"; //should only appear in day of week and day of month
    protected static final String ALL_VALUES = "*";
    /**
     * Step prefix: setEveryMinutes(15) stores "0/15", meaning from minute 0 every 15 minutes.
     */
    protected static final String EVERY_VALUE = "0/";

    // Year is optional; an empty year is trimmed off the end of the
    // cron expression
    private String m_seconds = "0";
    private String m_minutes = "0";
    private String m_hours = "0";
    /**
     * With these defaults and the empty year, getCronExpression returns "0 0 0 1 1 ?".
     */
    private String m_dayofmonth = "1";
    private String m_month = "1";
    private String m_dayofweek = "?";
    /**
     * Only emitted as a "#" suffix on a specific day of week; otherwise it is ignored.
     */
    private String m_weekofmonth = "?";
    private String m_year = "";

    //Second
    public void setSeconds(int seconds) throws Exception {
        m_seconds = getValidSeconds(seconds);
    }

    public void setAllSeconds() {
        m_seconds = ALL_VALUES;
    }

    public void setEverySeconds(int seconds) throws Exception {
        m_seconds = EVERY_VALUE + getValidSeconds(seconds);
    }

    //Minute
    public void setMinutes(int minutes) throws Exception {
    	m_minutes = getValidMinutes(minutes);
    }

    public void setAllMinutes() {
        m_minutes = ALL_VALUES;
    }

    public void setEveryMinutes(int minutes) throws Exception {
        m_minutes = EVERY_VALUE + getValidMinutes(minutes);
    }

    //hour
    public void setHours(int hours) throws Exception {
        m_hours = getValidHours(hours);
    }

    public void setAllHours() {
    	m_hours = ALL_VALUES;
    }

    public void setEveryHours(int hours) throws Exception {
    	m_hours = EVERY_VALUE + getValidHours(hours);
    }

    //day
    public void setDayOfMonth(int dayofmonth) throws Exception {
        if(dayofmonth>=1 && dayofmonth<=31){
        	m_dayofmonth = String.valueOf(dayofmonth);
        	// Choosing a day of month clears both day-of-week and week-of-month, so the "#" suffix
        	// is dropped.
        	m_dayofweek = NO_SPECIFIC_VALUE;
        	m_weekofmonth = NO_SPECIFIC_VALUE;
        }else{
        	throw  new Exception("Day of the month must range from 1 to 31");
        }
    }

    public void setWeekOfMonth(int weekofmonth) throws Exception {
    	if(weekofmonth>=1 && weekofmonth<=4){
    		m_weekofmonth = String.valueOf(weekofmonth);
    		// The day of month is cleared only once a day of week is set; setDayOfWeek clears it
    		// anyway, so either call order ends with "?" there.
    		if(!NO_SPECIFIC_VALUE.equals(m_dayofweek)){
        		m_dayofmonth = NO_SPECIFIC_VALUE;
    		}
    	}
    	else{
    		throw new Exception("Week of the month must range from 1 to 4");
    	}
    }

    public void setAllDaysOfMonth() {
    	m_dayofmonth = ALL_VALUES;
    	m_dayofweek  = NO_SPECIFIC_VALUE;
    }

    //month
    public void setMonth(int month) throws Exception {
    	if(month>=1 && month<=12){
    		m_month = String.valueOf(month);
    	}else{
    		throw  new Exception("Month must range from 1 to 12");
    	}
    }

    public void setAllMonths() {
        m_month = ALL_VALUES;
    }

    //week
    public void setDayOfWeek(int dayofweek) throws Exception {
    	if(dayofweek>=1 && dayofweek<=7) {
    		m_dayofweek = String.valueOf(dayofweek);
        	// Day of week and day of month cannot both be specific, so the day of month becomes
        	// "?".
        	m_dayofmonth = NO_SPECIFIC_VALUE;
    	}else{
    		throw new Exception ("Day of the week must range from 1 to 7");
    	}
    }

    public void setAllDaysOfWeek() {
    	m_dayofweek = ALL_VALUES;
    	m_dayofmonth = NO_SPECIFIC_VALUE;
    }

    //year
    public void setYear(int year) throws Exception {
        // Years below 1900 are taken as offsets: 99 becomes 1999 and 124 becomes 2024.
        if(year<1900) {
        	year+=1900;
        }
        m_year = String.valueOf(year);
    }

    public void setAllYears() {
    	m_year = ALL_VALUES;
    }

    public String getCronExpression() {
    	String dayofweek = m_dayofweek;
    	// Example: setDayOfWeek(2) then setWeekOfMonth(3) yields "0 0 0 ? 1 2#3". No suffix is
    	// added for "*" or "?".
    	if(!NO_SPECIFIC_VALUE.equals(m_weekofmonth) && !NO_SPECIFIC_VALUE.equals(m_dayofweek)
    			&& !ALL_VALUES.equals(m_dayofweek)){
    		dayofweek = m_dayofweek + "#" + m_weekofmonth;
    	}
    	String cron =  m_seconds + SEPARATOR
    					+ m_minutes + SEPARATOR
    					+ m_hours + SEPARATOR
    					+ m_dayofmonth + SEPARATOR
    					+ m_month + SEPARATOR
    					+ dayofweek + SEPARATOR
    					+ m_year;
    	// Removes the trailing separator left by an empty year.
    	return cron.trim();
    }

    private String getValidSeconds(int s)throws Exception{

        if (s < 0 || s > 59) {
			throw  new Exception("Seconds must range from 0 to 59");
		}
		return String.valueOf(s);
    }

    private String getValidMinutes(int m)throws Exception{

    	if (m < 0 || m > 59) {
			throw  new Exception("Minutes must range from 0 to 59");
		}
		return String.valueOf(m);
    }

    private String getValidHours(int h) throws Exception{
    	if (h < 0 || h > 23) {
			throw  new Exception("Hours must range from 0 to 23");
		}
		return String.valueOf(h);
    }

	public GregorianCalendar getGregorianCalendarDate()throws InvalidCalendarDateException {
		// isSingleOccurrence is always true in this class, so this throw is reached only through
		// an override.
		if(!isSingleOccurrence()){
			throw new InvalidCalendarDateException("Not a Single-Occurrence scheduler.");
		}
		GregorianCalendar gCalendar = new GregorianCalendar();
		// The calendar starts at the current time in the default zone. Switching it to GMT before
		// setting fields makes the stored values read as GMT; clearing milliseconds drops the
		// leftover current-time part.
		gCalendar.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		gCalendar.set(Calendar.MILLISECOND, 0);
		// Each field read here must hold a plain number; "*", "?", a "0/n" step or the default
		// empty year makes Integer.parseInt throw NumberFormatException.
		gCalendar.set(Calendar.SECOND, Integer.parseInt(m_seconds));
		gCalendar.set(Calendar.MINUTE, Integer.parseInt(m_minutes));
		gCalendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m_hours));
		gCalendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(m_dayofmonth));
		// Calendar months are zero-based: stored "3" becomes 2, which is March.
		gCalendar.set(Calendar.MONTH, Integer.parseInt(m_month)-1);
		gCalendar.set(Calendar.YEAR, Integer.parseInt(m_year));

		return gCalendar;
	}

	public void setGregorianCalendarDate(GregorianCalendar date) {

		// Fields are read in the given calendar's own time zone without converting to GMT.
		m_seconds = String.valueOf(date.get(Calendar.SECOND));
		m_minutes = String.valueOf(date.get(Calendar.MINUTE));
		m_hours = String.valueOf(date.get(Calendar.HOUR_OF_DAY));
		m_dayofmonth = String.valueOf(date.get(Calendar.DAY_OF_MONTH));
		// Both day-of-week fields are cleared so the expression names one exact date.
		m_dayofweek = NO_SPECIFIC_VALUE;
		m_weekofmonth = NO_SPECIFIC_VALUE;
		m_month = String.valueOf(date.get(Calendar.MONTH)+1);
		m_year = String.valueOf(date.get(Calendar.YEAR));

	}

	public boolean isSingleOccurrence() {
		return true;
	}

	public String toString() {
		return getCronExpression();
	}
}
