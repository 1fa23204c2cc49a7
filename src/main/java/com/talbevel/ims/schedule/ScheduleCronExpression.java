package com.talbevel.ims.schedule;

import java.util.StringTokenizer;

/**
 *	A helper class for parsing and accessing a cron expression.
 */
public class ScheduleCronExpression {
    
	// The types of schedules.
	
    public static final String SCHEDULE_TYPE_ADVANCED = "advanced";
    public static final String SCHEDULE_TYPE_DAILY    = "daily";
    public static final String SCHEDULE_TYPE_MONTHLY  = "monthly";
    public static final String SCHEDULE_TYPE_WEEKLY   = "weekly";
    public static final String SCHEDULE_TYPE_YEARLY   = "yearly";
    
    public static final String SCHEDULE_SUBTYPE_BY_DAY  = "byDay";
    public static final String SCHEDULE_SUBTYPE_BY_WEEK = "byWeek";

    // The components of a cron expression.

    private String expression;
    private String second;
    private String minute;
    private String hour;
    private String dayOfMonth;
    private String month;
    private String dayOfWeek;
    /**
     * Assigned only from the SCHEDULE_TYPE constants, which is why the is...ScheduleType methods
     * can compare with ==.
     */
    private String scheduleType;

    /**
     *	Create the ScheduleCronExpression based on the provided expression string.
     */
    public ScheduleCronExpression (String expression){
        this.expression = expression;
        parseExpression();
    }

    /**
     *	Return the cron expression associated with this object.
     */
    public String getExpression() {
        return expression;
    }   
    
    /**
     *	Returns the second component of the cron expression.
     */
    public String getSecond() {
        return second;
    }
    
    /**
     *	Returns the minute component of the cron expression.
     */
    public String getMinute() {
        return minute;
    }
    
    /**
     *	Returns the hour component of the cron expression.
     */
    public String getHour() {
        return hour;
    }
    
    /**
     *	Returns the day of the month component of the cron expression.
     */
    public String getDayOfMonth() {
        return dayOfMonth;
    }
    
    /**
     *	Returns the month component of the cron expression.
     */
    public String getMonth() {
        return month;
    }
    
    /**
     *	Returns the day of the week component of the cron expression.
     */
    public String getDayOfWeek() {
        return dayOfWeek;
    }
    
    public String getScheduleType() {
        return scheduleType;
    }
    
    public boolean isAdvancedScheduleType() {
        return (scheduleType == SCHEDULE_TYPE_ADVANCED);
    }
    
    public boolean isDailyScheduleType() {
        return (scheduleType == SCHEDULE_TYPE_DAILY);
    }
    
    public boolean isMonthlyScheduleType() {
        return (scheduleType == SCHEDULE_TYPE_MONTHLY);
    }

    /**
     * A monthly schedule can be neither by-day nor by-week. For example, "0 0 12 15 * 2#3" fails
     * both tests because neither day field is "?".
     */
    public boolean isMonthlyByDay() {
        boolean monthlyByDay = false;
        // Component fields are null when parsing stopped early, but then the type is advanced, so
        // this guard keeps the equals calls below from running on null.
        if(isMonthlyScheduleType()) { 
            if(dayOfWeek.equals("?") && valueIsANumber(dayOfMonth)) {
                monthlyByDay = true;
            }
        }
        return monthlyByDay;
    }
    
    /**
     * An "L" or "#" anywhere in Day-of-Week is enough, for example "0 0 12 ? * 2#3".
     */
    public boolean isMonthlyByWeek() {
        boolean monthlyByWeek = false;
        if(isMonthlyScheduleType()) {
            if(dayOfMonth.equals("?") && ((dayOfWeek.indexOf("L") != -1) || (dayOfWeek.indexOf("#") != -1))) {
                monthlyByWeek = true;
            }
        }
        return monthlyByWeek;
    }
    
    public boolean isWeeklyScheduleType() {
        return (scheduleType == SCHEDULE_TYPE_WEEKLY);
    }
    
    public boolean isYearlyScheduleType() {
        return (scheduleType == SCHEDULE_TYPE_YEARLY);
    }
    
    /**
     * Same tests as the monthly variants; for example, "0 0 12 15 6 ?" is yearly by day.
     */
    public boolean isYearlyByDay() {
        boolean yearlyByDay = false;
        if(isYearlyScheduleType()) { 
            if(dayOfWeek.equals("?") && valueIsANumber(dayOfMonth)) {
                yearlyByDay = true;
            }
        }
        return yearlyByDay;
    }
    
    public boolean isYearlyByWeek() {
        boolean yearlyByWeek = false;
        if(isYearlyScheduleType()) {
            if(dayOfMonth.equals("?") && ((dayOfWeek.indexOf("L") != -1) || (dayOfWeek.indexOf("#") != -1))) {
                yearlyByWeek = true;
            }
        }
        return yearlyByWeek;
    }
    
    private void parseExpression() {
    	// Spaces and tabs both separate fields, and a run of them counts as one separator. A null
    	// expression throws NullPointerException here, which surfaces from the constructor.
    	StringTokenizer expressionTokenizer = new StringTokenizer(expression, " \t", false);

        // Advanced is the fallback for anything the rules below do not recognise. For example,
        // month "JUN" is neither "*", "1/x" nor a number, so "0 0 12 15 JUN ?" stays advanced.
        scheduleType = SCHEDULE_TYPE_ADVANCED;
        
        // Check if all components were specified.
        
    	if(expressionTokenizer.countTokens() != 6) {
            // Exactly six fields are required. With five, or with seven such as a trailing year,
            // every component getter returns null and the type stays advanced.
            scheduleType = SCHEDULE_TYPE_ADVANCED;
            return;
        }
        
        // A cron expression has six components:
        //  second, minute, hour, dayOfMonth, month, and dayOfWeek
        
        second     = expressionTokenizer.nextToken();
        minute     = expressionTokenizer.nextToken();
    	hour       = expressionTokenizer.nextToken();
        dayOfMonth = expressionTokenizer.nextToken();
        month      = expressionTokenizer.nextToken();
    	dayOfWeek  = expressionTokenizer.nextToken();
        
            // Daily expression must have * or 1/x in Day-of-Month field and * in Month field.
        
        if( valueIsStarOrIncrementer(dayOfMonth) && month.equals("*")) {
            scheduleType = SCHEDULE_TYPE_DAILY;
        }
            // Weekly expression must have * in Month field, ? in Day-of-Month field and explicit week days (no ?, *, /, L or #) in Day-of-Week field.
        else if(dayOfMonth.equals("?") && month.equals("*")&& !dayOfWeek.equals("?") && !dayOfWeek.equals("*") && valueDoesNotContain(dayOfWeek, new char[]{'/','L','#'})){
            scheduleType = SCHEDULE_TYPE_WEEKLY;
        }
        // Monthly expression must have * or 1/x in Month field, number in Day-of-Month field or L or # in Day-of-Week field.
        else if( valueIsStarOrIncrementer(month) && ( valueIsANumber(dayOfMonth) || valueContainsAtLeastOne(dayOfWeek, new char[]{'L','#'})) ){
            scheduleType = SCHEDULE_TYPE_MONTHLY;
        }
        // Yearly expression must have number in Month field.
        else if(valueIsANumber(month)) {
            scheduleType = SCHEDULE_TYPE_YEARLY;
        }
    }

    /**
     *	Returns true if at least one of the characters in check is found in value.
     */
    public boolean valueContainsAtLeastOne(String value, char[] check) {
        // An empty check array gives false.
        boolean result = false;
        for(int i=0; i < check.length; i++) {
            if((value.indexOf(check[i]) != -1)) {
                result = true;
                break;
            }
        }
        return result;
    }
    
    /**
     *	Has the opposite behavior of valueContainsAtLeastOne(). This checks that 
     *	specific characters are not found in the value.
     */
    public boolean valueDoesNotContain(String value, char[] check) {
        // An empty check array gives true.
        boolean result = true;
        for(int i=0; i < check.length; i++) {
            if(value.indexOf(check[i]) != -1) { 
                result = false;
                break;
            }
        }
        return result;
    }
 
    /**
     *	Returns true if the value can be parsed as an int, no character
     *	restrictions are placed on the value. 
     */
    public boolean valueIsANumber(String value) {
        // parseInt accepts a leading sign, so "-1" counts as a number, while "15W", "1-5" and null
        // do not.
        boolean result = false;
        try {
            Integer.parseInt(value);
            result = true;
        }
        catch (NumberFormatException nfe) {
            
        }
        return result;
    }
    
    /**
     *	Checks if the value is * or starts with 1/.
     */
    public boolean valueIsStarOrIncrementer(String value) {
        boolean result = false;
        if(value.equals("*") || value.startsWith("1/")) {
            result = true;
        }
        return result;
    }
    
    
}
