package com.talbevel.ims.schedule;

import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.exception.AttributeNotPresentException;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * A simple collection of static utility functions for use with the scheduler.
 */
public class SchedulerHelper {

    public static final String SchedulingInfoAttributeName = "SchedulingInfo";  

    /**
     *	Returns a JobTime by adding the numberOfUnit to the current time based on the nameOfUnit. The timezone
     *	diffHours is used to map display time to server time.
     */
    public static JobTime getJobTimeFromUnits(double timezoneDiffHours, 
                                              int second, 
                                              int minute,
                                              int hour, 
                                              int numberOfUnit, 
                                              String nameOfUnit) throws Exception{
                                              
        // Determine the timezone based on the provided difference in hours.
        
        TimeZone clientTimeZone = getTimeZone(timezoneDiffHours);

        // Using client time zone, set to second, minute, hour specified to start.
        
        GregorianCalendar clientCalendar = new GregorianCalendar(clientTimeZone);
        // Only second, minute and hour are replaced. The date and the milliseconds come from the
        // current time in the client zone.
        clientCalendar.set(Calendar.SECOND, second);
        clientCalendar.set(Calendar.MINUTE, minute);
        clientCalendar.set(Calendar.HOUR_OF_DAY, hour);
        
        // Determine which field number/type should be used for the addition operation.
        
        int calendarField = -1;
        // UnitDate adds days through DAY_OF_YEAR, which carries into the next year; any other unit
        // name throws before anything is computed. Month additions clamp the day, so Jan 31 plus
        // one UnitMonth gives the last day of February.
        if (nameOfUnit.equals("UnitDate")) calendarField = Calendar.DAY_OF_YEAR;
        else if (nameOfUnit.equals("UnitMonth")) calendarField = Calendar.MONTH;
        else if (nameOfUnit.equals("UnitYear")) calendarField = Calendar.YEAR;
        else throw new Exception ("Unknown unit encountered - " + nameOfUnit);
        
        // Set the adjusted time on the client side.
        
        clientCalendar.add(calendarField, numberOfUnit);
        
        // After adjusting the user-based time, create a server time.

        GregorianCalendar serverCalendar = getServerCalendar(clientCalendar);

        // Create and return a new JobTime object.

        JobTime jobTime = new JobTimeImpl();
        jobTime.setGregorianCalendarDate(serverCalendar);
        return jobTime;
    }

    /**
     *	Returns a JobTime by converting the user-based time specified by the provided values into server time
     *	based on the timezone difference in hours. 
     */
    public static JobTime getJobTime(double timezoneDiffHours, 
                                     int second, 
                                     int minute, 
                                     int hour, 
                                     int dateOfMonth, 
                                     int month, 
                                     int year) throws Exception {
                                     
        // Determine the timezone based on the provided difference in hours.
        
        TimeZone clientTimeZone = getTimeZone(timezoneDiffHours);

        // Using client time zone, set to time specified.
        
        GregorianCalendar clientCalendar = new GregorianCalendar(clientTimeZone);
        clientCalendar.set(Calendar.SECOND, second);
        clientCalendar.set(Calendar.MINUTE, minute);
        clientCalendar.set(Calendar.HOUR_OF_DAY, hour);
        clientCalendar.set(Calendar.DATE, dateOfMonth);
        // Month is taken 1-based, so 1 is January. A year below 1900 is treated as an offset from
        // 1900, so 124 becomes 2024. The calendar is lenient, so out-of-range values roll over;
        // for example, date 32 in January gives February 1.
        clientCalendar.set(Calendar.MONTH, month - 1);
        clientCalendar.set(Calendar.YEAR, (year < 1900 ? year + 1900 : year));
        
        // After adjusting the user-based time, create a server time.

        GregorianCalendar serverCalendar = getServerCalendar(clientCalendar);

        // Create and return a new JobTime object.

        JobTime jobTime = new JobTimeImpl();
        jobTime.setGregorianCalendarDate(serverCalendar);
        return jobTime;
    }
    
    /**
     * Create a Job Time which has a time that is offset with the systems default TimeZone is at UTC.
     * <p>e.g. The system default time zone is 2 hours after GMT. This function will create a time set at 2 hours PAST the real
     * time specified (i.e., the actual time will occur in N hours - HOUR_OFFSET from now) 
     * @param date
     * @return JobTime
     */
    public static JobTime createJobTimeWithUTCHack( Date date ){
        TimeZone tzd = TimeZone.getDefault();
        return createJobTimeWithUTCHack( date, tzd );
    }
    
    /**
     * Create a JobTime with a time that is offset at UTC with the given time zone.
     * <p>e.g. Given TimeZone is 2 hours after GMT. This function will create a time set at 2 hours PAST the real
     * time specified (i.e., the actual time will occur in N hours - HOUR_OFFSET from now) 
     * @param date
     * @param tzd TimeZone
     * @return JobTime
     */
    public static JobTime createJobTimeWithUTCHack( Date date, TimeZone tzd ){
        // get the current date number
        GregorianCalendar cal = new GregorianCalendar();
        // transform the date to the system date with its time zone
        cal.setTimeInMillis( date.getTime() - tzd.getOffset( date.getTime() ) );
        // create in job time API the same time of that of the system
        JobTimeImpl jt = new JobTimeImpl();
        // The instant was moved back by tzd's offset at that date. For example, with tzd GMT+2,
        // 14:00 UTC is stored as 12:00 UTC.
        jt.setGregorianCalendarDate(cal);
        return jt;
    }

    /**
     * Expects "HH:mm"; input without ':' throws ArrayIndexOutOfBoundsException. Date and seconds
     * come from now. For example, with tzd GMT+2, "09:30" gives "07:30" and "01:00" gives "23:00".
     * Returns null if the JobTime cannot give its calendar.
     */
    public static String createGMTTime(String executionTime, TimeZone tzd) {
    	String result = null;
    	String[] time = executionTime.split(":");
    	Date currentDate = new Date();
    	
    	String hour = fixStringValueRepresentation(time[0]);
    	String minute = fixStringValueRepresentation(time[1]);
    	
    	currentDate.setHours(Integer.parseInt(hour));
    	currentDate.setMinutes(Integer.parseInt(minute));
    	
    	JobTime jobTime = SchedulerHelper.createJobTimeWithUTCHack(currentDate, tzd);
    	
    	result = convertJobTimeToHourStringReresentation(jobTime);
    	
    	return result;
    }

    private static String fixStringValueRepresentation(String value) {
    	// Strips one leading zero only, so "09" becomes "9" and "00" becomes "0".
    	if (value.startsWith("0")) {
    		value = value.substring(1);
    	}
    	
		return value;
	}

	private static String convertJobTimeToHourStringReresentation(JobTime jobTime){
    	String result = null;
    	try {
    		GregorianCalendar gregorianCalendarDate = jobTime.getGregorianCalendarDate();
    		int hour = gregorianCalendarDate.get(Calendar.HOUR_OF_DAY);
    		int minute = gregorianCalendarDate.get(Calendar.MINUTE);
    		
    		String strMinute = fixIntValueRepresentation(minute);
    		String strHour = fixIntValueRepresentation(hour);
    		
    		result = strHour + ":" + strMinute;
    	} catch (InvalidCalendarDateException e) {
   			e.printStackTrace();
    	}
    	return result;
    }
    
    private static String fixIntValueRepresentation(int hour) {
    	String reslut = null;
    	// Pads 0 to 9 to two digits, so 5 becomes "05"; values of 10 and above are unchanged.
    	if((hour/10) == 0) {
    		reslut = "0" + String.valueOf(hour);
    	} else {
    		reslut = String.valueOf(hour);
    	}
		return reslut;
	}

	/**
     * 
     * Get a TimeZone object based off the double value represented as "GMT [+/-] hh:mm"
     * @param timezoneDiffHours
     * @return TimeZone
     */
    public static TimeZone getTimeZone(double timezoneDiffHours) {

        // Extract the hours and minutes based on timezone difference.
        
        int hours = (int) Math.abs(timezoneDiffHours);
        // A fraction of an hour becomes whole minutes, truncated: 5.5 gives GMT+05:30 and -3.75
        // gives GMT-03:45. The sign comes from the double, so -0.5 gives GMT-00:30.
        // TimeZone.getTimeZone returns GMT for an ID it cannot parse.
        int mins  = (int) (60 * (Math.abs(timezoneDiffHours) - hours));
        
        // Determine the timezone based on the provided difference in hours (GMT [+/-] hh:mm).
                
        return TimeZone.getTimeZone("GMT" +  (timezoneDiffHours < 0 ? "-" : "+")
                                                         + (hours < 10 ? "0" : "") + hours
                                                         + ":"
                                                         + (mins < 10 ? "0" : "") + mins);
    }

    /**
     * Converts a calendar based on the client timezone to a calendar based on the server timezone. 
     */
    public static GregorianCalendar getServerCalendar(GregorianCalendar clientCalendar) {

		// Create a server-based calendar based on the received client calendar and the timezone we define (the default).
		
        GregorianCalendar serverCalendar = new GregorianCalendar();

		// In order for the conversion from the client time to work, use the timeInMillis from the client 
		// calendar adjusted by the offset of the client from the server.

		serverCalendar.setTimeInMillis(clientCalendar.getTimeInMillis() -
			serverCalendar.getTimeZone().getOffset(clientCalendar.getTimeInMillis()));

		// The shift makes the server calendar's default-zone fields equal the UTC fields of the
		// client instant. For example, 10:00 at GMT+5 is 05:00 UTC, and on a GMT+2 server the
		// result reads 05:00. The offset is taken at that instant, so it follows daylight saving
		// on that date.
		return serverCalendar;
	}
    
    /** 
     * Exract the task schedule to the given hash map. If the HashMap <code>map<code/> value provided is <code>null</code> 
     * a new HashMap will be created. In any case, the created or the provided HashMap will be returned to the caller.
     * @param taskType the task type used as prefix of the field names
     * @param jobTime the jobTime object from which the numeric data is extracted
     * @param map HashMap to fill with values
     * @return HashMap which contains the fields as follows: taskType_Second, taskType_Minute, taskType_Hour, taskType_DateOfMonth,
     * taskType_Month, taskType_Year
     * @throws Exception
     */
    public static HashMap getJobTimeRawData( String taskType, JobTime jobTime, HashMap map ) throws Exception{
        // create a new map if an empty map element is provided
        if( null == map )
            map = new HashMap();
        
        //
        // if null jobTime is provided, just return the created/given HashMap
        //
        if( null == jobTime )
            return map;
            
        //
        // get the schedule data
        //
        GregorianCalendar calendar = jobTime.getGregorianCalendarDate();
        
        //
        // check for null object
        //
        if( null == calendar )
            return map;
            
        //
        // set each of the values
        //
        map.put( getPageFieldName( taskType, "Second" ), String.valueOf( calendar.get( Calendar.SECOND ) ) );
            
        map.put( getPageFieldName( taskType, "Minute" ), String.valueOf( calendar.get( Calendar.MINUTE ) ) );
        
        map.put( getPageFieldName( taskType, "Hour" ), String.valueOf( calendar.get( Calendar.HOUR_OF_DAY ) ) );
        
        map.put( getPageFieldName( taskType, "DateOfMonth" ), String.valueOf( calendar.get( Calendar.DATE ) ) );
        
        // Calendar.MONTH is 0-based, so 1 is added and January is stored as "1".
        map.put( getPageFieldName( taskType, "Month" ), String.valueOf( calendar.get( Calendar.MONTH ) + 1 ) );
        
        map.put( getPageFieldName( taskType, "Year" ), String.valueOf( calendar.get( Calendar.YEAR ) ) );
       
        // 
        // return the hash map
        //
        return map;
    }
        
    /**
     * Formats a page's element's name according to the given parameters 
     * @param taskType
     * @param fieldName
     */
    public static String getPageFieldName( String taskType, String fieldName ){
        return taskType + "_" + fieldName;
    }

    /**
     * Retrieve the task's scheduling info from the provided TaskSesseion object.
     * 
     * @param taskSession
     * @return the scheduling info, or null if the attribute is not present
     * @throws Exception
     */
    public static SchedulingInfo getSchedulingInfoFromTaskSession( TaskSession taskSession ) throws Exception{
        SchedulingInfo info = null;
        try {
            // An absent attribute gives null; a value of any other type throws ClassCastException.
            info = (SchedulingInfo)taskSession.getAttributeValue(SchedulingInfoAttributeName);
        } catch( AttributeNotPresentException anpe ) {
            info = null;
            // ignore the case where the attribute doesn't exist
        }
        return info;
    }

    /**
     * Set the scheduling info on the given Task Session .
     *  
     * @param taskSession
     * @param info
     * @throws Exception
     */
    public static void setTaskSessionSchedulingInfo( TaskSession taskSession, SchedulingInfo info ) throws Exception {
        taskSession.setAttribute(SchedulingInfoAttributeName, info);
    }
    
    /**
     * Job and context share the task session ID, which is how ScheduleExecutable reloads the
     * session when the job fires. The environment OID selects its persistence and security
     * providers. info must not be null.
     */
    public static void submitToScheduler( TaskSession taskSession,  SchedulingInfo info ) throws Exception{
    
		ScheduleExecutableContextImpl ctx = new ScheduleExecutableContextImpl();
		ctx.setTaskFriendlyName( taskSession.getTask().getFriendlyName() );
		ctx.setTaskSessionId( taskSession.getTaskSessionId() );
		ctx.setMEnvOID( taskSession.getIMSEnvironment() );
		
		// The schedule is submitted with the GMT+0 time zone rather than the time zone of the calendar
		// it was created with.
		
		InternalServiceAccessor.getSchedulerService().submit(
			taskSession.getTaskSessionId(),
			info.getCurrentTaskSchedule(),
			ctx,
			TimeZone.getTimeZone("GMT+0")
		);
    }
}
