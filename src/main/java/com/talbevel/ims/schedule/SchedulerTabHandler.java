/*
 * Collects the schedule for a task's initial run and optional follow-up run from page data,
 * validates it, and passes it back to the task session. Pre-existing scheduling info is loaded by
 * initialize, updateRawData turns raw page fields into JobTime values, validateSchedule records
 * errors and warnings on the task session, and generateEvents stores the initial schedule as
 * SchedulingInfo. The fields act as shared state between these calls: the isDateBeforeNow flag set
 * during validation decides what hasPendingChanges reports and what generateEvents does.
 * getRawData and getSchema expose the same prefixed field names that getJobTime reads, all built
 * through getFieldName.
 */
package com.talbevel.ims.schedule;

import com.talbevel.imapi.TabHandlerContext;
import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.ims.tabhandlers.ErrorLevel;
import com.talbevel.ims.tabhandlers.ProcessStep;
import com.talbevel.ims.tabhandlers.TabHandlerBase;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.ims.tews6.SchemaAttribute;
import com.talbevel.ims.tews6.SchemaElement;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * IM view base SchedulerTabHandler
 * 
 */
public class SchedulerTabHandler extends TabHandlerBase
{
	private static final long serialVersionUID = -2806165385538738463L;

	/**
     * name attribute name
     */
    public static final String NAME = "Name";

    /**
     * tag attribute name
     */
    public static final String TAG = "Tag";

    /**
     * description attribute name
     */
    public static final String DESCRIPTION = "Description";

    protected static Logger logger = Logger.getLogger("ims.tmt.schedule");
    /**
     * When set through setInitialDate, updateRawData builds the initial JobTime from this date and
     * ignores the initial page fields; followupDate plays the same role for the follow-up
     * schedule.
     */
    protected Date initialDate = null;
    protected Date followupDate = null;
    protected JobTime mInitialJobTime = null;
    protected String mScheduled = null;
    protected String mInitialJobTitle = null;
    protected JobTime mFollowupJobTime = null;
    protected String mFollowupTaskFriendlyName = null;
    /**
     * Set by validateSchedule when a one-time schedule is not strictly in the future; read by
     * hasPendingChanges and generateEvents.
     */
    private boolean isDateBeforeNow = false;
    /**
     * Stays null until setClientTimeZone is called; updateRawData then falls back to the JVM
     * default zone and keeps that value for later calls.
     */
    private TimeZone clientTimeZone;
    protected java.text.DateFormat dateFormat = new java.text.SimpleDateFormat();

    /**
     * Responsible for data validation
     * 
     * @throws Exception any errors
     */
    public void dataValidate() throws Exception
    {
        // Base-class validation runs first, then the schedule checks, which add their own error
        // objects to the task session.
        super.dataValidate();
        validateSchedule();
    }

    /**
     * Inspects to determine if pending handling is required
     * 
     * @return true if the tab handler has changes that need to be added into
     *         a pending list
     */
    public boolean hasPendingChanges()
    {
        // Only a schedule marked "yes" whose last validation found no past one-time date counts as
        // pending; mScheduled of null or any other text gives false.
        if(!isDateBeforeNow && "yes".equals(mScheduled)){
            return true;
        }
        return false;
    }

    /**
     * @see com.talbevel.ims.tabhandlers.TabHandlerBase#generateEvents()
     */
    public void generateEvents() throws Exception
    {
        
        logger.debug("SchedulerTabHandler: generateEvents");
        logger.debug("mScheduled:" + mScheduled);
        logger.debug("mInitialJobTitle:" + mInitialJobTitle);
        logger.debug("mInitialJobTime:" + mInitialJobTime);
        // A past one-time date means no scheduling info is stored; instead the task session's
        // clearErrorObject is called.
        if(isDateBeforeNow){
            _taskSession.clearErrorObject();
        }else if("yes".equals(mScheduled)){
            SchedulingInfo sinfo = new SchedulingInfo();
            sinfo.setCurrentTaskJobName(mInitialJobTitle);
            // The cast requires the initial JobTime to be a JobTimeImpl; a different
            // implementation fails here with ClassCastException.
            sinfo.setCurrentTaskSchedule((JobTimeImpl)mInitialJobTime);
            // 1: initial task
            sinfo.setCurrentTaskType(SchedulingInfo.InitialTask);
            SchedulerHelper.setTaskSessionSchedulingInfo(_taskSession, sinfo);
        }
    }

    /**
     * @see com.talbevel.ims.tabhandlers.TabHandlerBase#initialize(com.talbevel.imapi.TabHandlerContext)
     */
    public void initialize(TabHandlerContext context) throws Exception
    {
        super.initialize(context);

        // A null result means nothing was scheduled before, so every schedule field stays at its
        // default until updateRawData fills it.
        SchedulingInfo schedulingInfo = SchedulerHelper.getSchedulingInfoFromTaskSession(context
                .getTaskSession());

        if (schedulingInfo != null)
        {
            // 1: initial task
            if (schedulingInfo.getCurrentTaskType() == SchedulingInfo.InitialTask)
            {
                // For an initial task the matching entry describes the follow-up, so its schedule
                // and its context's friendly name fill the follow-up fields.
                this.mInitialJobTime = schedulingInfo.getCurrentTaskSchedule();

                SchedulingInfo mattchingSchedulingInfo = schedulingInfo.getMatchingTaskSchedule();

                if (mattchingSchedulingInfo != null)
                {
                    this.mFollowupJobTime = mattchingSchedulingInfo.getCurrentTaskSchedule();
                }

                ScheduleExecutableContext matchingContext = schedulingInfo.getMatchingTaskContext();

                if (matchingContext != null)
                {
                    this.mFollowupTaskFriendlyName = matchingContext.getTaskFriendlyName();
                }
            }
            // 2: followup task
            else if (schedulingInfo.getCurrentTaskType() == SchedulingInfo.FollowupTask)
            {
                // For a follow-up task the roles swap: the current schedule is the follow-up and
                // the matching entry supplies the initial time, while the friendly name is left
                // unset. Any other task type leaves all fields untouched.
                this.mFollowupJobTime = schedulingInfo.getCurrentTaskSchedule();

                SchedulingInfo mattchingSchedulingInfo = schedulingInfo.getMatchingTaskSchedule();

                if (mattchingSchedulingInfo != null)
                {
                    this.mInitialJobTime = mattchingSchedulingInfo.getCurrentTaskSchedule();
                }
            }

        }

    }

    /**
     * Responsible for raw data update processing
     * 
     * @param data the raw data update
     * @throws Exception thrown when update fails
     */
    public void updateRawData(java.util.HashMap data) throws Exception
    {
            // The zone is only needed when a preset Date is turned into a JobTime below.
            if (clientTimeZone  == null)
            {
                clientTimeZone = TimeZone.getDefault();
            }
            
            if ( initialDate == null )
            {
            	// Without a preset date the initial schedule is parsed from the page fields
            	// carrying the initial prefix, and may come back null.
            	mInitialJobTime = getJobTime(PageConstant.InnitialTaskPrefix, data);
            }
            else
            {
            	mInitialJobTime = SchedulerHelper.createJobTimeWithUTCHack(initialDate,
                        clientTimeZone);
            }

            
            mFollowupTaskFriendlyName = (String) data.get(PageConstant.FollowupTaskFriendlyName);
            // The follow-up schedule is only read when a non-empty friendly name is present;
            // otherwise mFollowupJobTime keeps whatever initialize loaded.
            if (mFollowupTaskFriendlyName != null && !mFollowupTaskFriendlyName.equals(""))
            {
                if ( followupDate == null )
                {
                    mFollowupJobTime = getJobTime(PageConstant.FollowupTaskPrefix, data);
                }
                else
                {
                	GregorianCalendar cal = new GregorianCalendar();
                	cal.setTime(followupDate);
                    mFollowupJobTime = SchedulerHelper.createJobTimeWithUTCHack(followupDate,
                            clientTimeZone);
                }
            }

        // The scheduled flag and title are read after both JobTimes are built, and validation
        // below then works on this fresh state.
        mScheduled = (String) data.get(PageConstant.ScheduleTask);

        mInitialJobTitle = (String) data.get(PageConstant.initialTitle);

        

        this.validateSchedule();
    }


    /**
     * Responsible for raw data update processing
     * 
     * @return the raw data update
     * @throws Exception thrown when update fails
     */
    public java.util.HashMap getRawData() throws Exception
    {
        // Each getJobTimeRawData call adds one task's prefixed fields and returns the map, which
        // is fed into the next call; the ScheduleTask and title keys are not written back.
        java.util.HashMap data = new java.util.HashMap();
        data = SchedulerHelper.getJobTimeRawData(PageConstant.InnitialTaskPrefix, mInitialJobTime,
                data);

        data = SchedulerHelper.getJobTimeRawData(PageConstant.FollowupTaskPrefix, mFollowupJobTime,
                data);

        if (mFollowupTaskFriendlyName != null && !mFollowupTaskFriendlyName.equals(""))
        {
            data.put(PageConstant.FollowupTaskFriendlyName, mFollowupTaskFriendlyName);
        }

        return data;
    }

    /**
     * @return Returns the hasFollowup.
     */
    public boolean hasFollowup()
    {
        // A follow-up exists exactly when its friendly name is non-null and non-empty, the same
        // test updateRawData and getRawData use.
        if (mFollowupTaskFriendlyName != null && !mFollowupTaskFriendlyName.equals(""))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * @param taskType Alternative from Initial and FollowUp
     * @throws Exception
     */
    protected JobTime getJobTime(String taskType, java.util.HashMap data) throws Exception
    {
        // Null and "N/A" both count as unset for the unit fields. Numeric fields go through
        // Integer.valueOf, so a missing or non-numeric value throws NumberFormatException.
        String sTimezoneDiffHours = (String) data.get(PageConstant.TimezoneDiffHours);
        String sSecond = (String) data.get(getFieldName(taskType, PageConstant.Second));
        String sMinute = (String) data.get(getFieldName(taskType, PageConstant.Minute));
        String sHour = (String) data.get(getFieldName(taskType, PageConstant.Hour));
        String sNumberOfUnit = (String) data.get(getFieldName(taskType, PageConstant.NumberOfUnit));
        String nameOfUnit = (String) data.get(getFieldName(taskType, PageConstant.NameOfUnit));

        // The unit count and unit name must both be set or both be unset; for example NumberOfUnit
        // "2" with NameOfUnit "N/A" throws the input error.
        if (sNumberOfUnit != null && !sNumberOfUnit.equals(PageConstant.NA))
        {
            if (nameOfUnit == null || nameOfUnit.equals(PageConstant.NA))
            {
                throw new Exception(
                        "Schedule input error, Number of Units and Name of Unit should both be "
                                + "set or not set.");
            }
            else
            {
                // In this branch a missing timezone difference reaches Double.valueOf and throws,
                // whereas the date branch below returns null in that case.
                return SchedulerHelper.getJobTimeFromUnits(Double.valueOf(sTimezoneDiffHours), Integer.valueOf(sSecond),
                        Integer.valueOf(sMinute), Integer.valueOf(sHour), Integer.valueOf(sNumberOfUnit),
                        nameOfUnit);
            }
        }
        else
        {
            if (nameOfUnit != null && !nameOfUnit.equals(PageConstant.NA))
            {
                throw new Exception(
                        "Schedule input error, Number of Units and Name of Unit should both be "
                                + "set or not set.");
            }
            else
            {
                // Day, month and year are only read for a calendar-date schedule, when neither
                // unit field is set.
                String sDayOfMonth = (String) data.get(getFieldName(taskType,
                        PageConstant.DateOfMonth));
                String sMonth = (String) data.get(getFieldName(taskType, PageConstant.Month));
                String sYear = (String) data.get(getFieldName(taskType, PageConstant.Year));
                if (sTimezoneDiffHours != null)
                {

                    return SchedulerHelper.getJobTime(Double.valueOf(sTimezoneDiffHours), Integer
                            .valueOf(sSecond), Integer.valueOf(sMinute), Integer.valueOf(sHour), Integer
                            .valueOf(sDayOfMonth), Integer.valueOf(sMonth), Integer.valueOf(sYear));
                }
            }
        }

        // Reached only when both unit fields are unset and no timezone difference was sent;
        // callers treat null as an empty schedule.
        return null;

    }

    /**
     * @param taskType btw InitialPrefix and FollowupPrefix
     * @param name part of name
     */
    protected String getFieldName(String taskType, String name)
    {
        // getJobTime and getSchema both build keys here, so overriding this changes the names read
        // from the page and those declared in the schema together.
        return SchedulerHelper.getPageFieldName(taskType, name);
    }

    /**
     * @throws Exception error validating schedule
     */
    private void validateSchedule() throws Exception
    {
        // when task is scheduled
        if (mScheduled != null && mScheduled.equals("yes"))
        {
            if (mScheduled.equals("yes"))
            {

                // A missing initial time is an error (5112) and ends validation early, before the
                // date checks, leaving isDateBeforeNow at its value from the previous run.
                if (mInitialJobTime == null)
                {
                    logger
                            .error("Execution time cannot be empty. Please provide a valid date and time.");
                    _taskSession.addErrorObject(new TaskErrorObject("5112",
                            new Object[] {}, "", ProcessStep.INPUTVALIDATE, ErrorLevel.ERROR,
                            _tagName));

                    return;
                }

            }
             
            // if initial task only execute once, and it has to be in the future than now
            
            this.isDateBeforeNow = false;
            // One "now" is used for both checks; since the test is !now.before(date), a time equal
            // to now counts as past, e.g. an initial time of 10:00:00 checked at exactly 10:00:00
            // gets warning 5110.
            GregorianCalendar now = new GregorianCalendar();
            if (mInitialJobTime != null
                    && mInitialJobTime.isSingleOccurrence()
                    && !now.before(mInitialJobTime.getGregorianCalendarDate()))
            {
                logger.warn("Initial task schedule needs to be in the future of current time.");
                _taskSession.addErrorObject(new TaskErrorObject("5110",
                        new Object[] {}, "", ProcessStep.INPUTVALIDATE, ErrorLevel.WARNING,
                        _tagName));
                // Past one-time dates are only warnings, but the flag stops generateEvents from
                // storing the schedule and makes hasPendingChanges return false.
                this.isDateBeforeNow = true;
            }

            // if followup task only execute once, and it has to be in the future than now
            if (mFollowupJobTime != null
                    && mFollowupJobTime.isSingleOccurrence()
                    && !now.before(mFollowupJobTime.getGregorianCalendarDate()))
            {
                // Same check for a one-time follow-up, reported as warning 5111; recurring
                // schedules are never compared with now.
                logger.warn("Followup task schedule needs to be in the future of current time.");
                _taskSession.addErrorObject(new TaskErrorObject("5111",
                        new Object[] {}, "", ProcessStep.INPUTVALIDATE, ErrorLevel.WARNING,
                        _tagName));
                this.isDateBeforeNow = true;
            }

            // if both are single execution, followup has to be later than initial task execution

            if (mInitialJobTime != null
                    && mInitialJobTime.isSingleOccurrence()
                    && mFollowupJobTime != null
                    && mFollowupJobTime.isSingleOccurrence()
                    && !mInitialJobTime.getGregorianCalendarDate().before(
                            mFollowupJobTime.getGregorianCalendarDate()))
            {
                // When both runs are one-time, the follow-up must be strictly later than the
                // initial run; equal times also give error 5107, in the DATAVALIDATE step instead
                // of INPUTVALIDATE.
                Object[] params = new Object[]
                {};

                _taskSession.addErrorObject(new TaskErrorObject("5107",
                        params, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName));

            }
        }
    }

    /**
     * @return Returns the mInitialJobTime.
     */
    public JobTime getInitialJobTime()
    {
        return mInitialJobTime;
    }

    /**
     * @return Returns the mFollowupJobTime.
     */
    public JobTime getFollowupJobTime()
    {
        return mFollowupJobTime;
    }

    /**
     * @return Returns the mFollowupTaskFriendlyName.
     */
    public String getFollowupTaskFriendlyName()
    {
        return mFollowupTaskFriendlyName;
    }


    /**
     * @return Returns the followupDate.
     */
    public Date getFollowupDate()
    {
        return followupDate;
    }
    /**
     * @param followupDate The followupDate to set.
     */
    public void setFollowupDate(Date followupDate)
    {
        this.followupDate = followupDate;
    }

    /**
     * @return Returns the initialDate.
     */
    public Date getInitialDate()
    {
    	// Unset returns the current time, so callers of this getter never see null; updateRawData
    	// reads the field directly and does not see this fallback.
    	if (initialDate == null )
    	{
    		return new Date();
    	}
        return initialDate;
    }

    /**
     * @param initialDate The initialDate to set.
     */
    public void setInitialDate(Date initialDate)
    {
        this.initialDate = initialDate;
    }

    /**
     * @return Returns the mScheduled.
     */
    public String getIsScheduledString()
    {
        return mScheduled;
    }

    /**
     * Must be called before updateRawData for preset dates to be converted in the client's zone
     * instead of the server default.
     */
    public void setClientTimeZone(TimeZone clientTimeZone)
    {
        this.clientTimeZone = clientTimeZone;
    }
    
    /**
     * Static, so the array built on the first getSchema call is shared by every instance
     * afterwards.
     */
    private static SchemaElement[] SCHEDULER_SCHEMA;
	
	public com.talbevel.ims.tews6.SchemaElement[] getSchema(TabHandlerMetaDataContext mdcontext) throws Exception
	{
        if (SCHEDULER_SCHEMA == null)
        {
            // The null check is repeated inside the lock so threads that waited do not build the
            // array a second time. The field names come from the getFieldName of whichever
            // instance gets here first.
            synchronized(getClass())
            {
                if (SCHEDULER_SCHEMA == null)
                {
                    // Twenty attributes: three shared keys, the eight initial-prefixed time
                    // fields, the follow-up friendly name and the eight follow-up-prefixed time
                    // fields, matching the keys getJobTime reads.
                    SCHEDULER_SCHEMA = new SchemaElement[]{
                                new SchemaAttribute(PageConstant.ScheduleTask),
                                new SchemaAttribute(PageConstant.TimezoneDiffHours),
                                new SchemaAttribute(PageConstant.initialTitle),

                                new SchemaAttribute(getFieldName(PageConstant.InnitialTaskPrefix, PageConstant.Second)),
                                new SchemaAttribute(getFieldName(PageConstant.InnitialTaskPrefix, PageConstant.Minute)),
                                new SchemaAttribute(getFieldName(PageConstant.InnitialTaskPrefix, PageConstant.Hour)),
                                new SchemaAttribute(getFieldName(PageConstant.InnitialTaskPrefix, PageConstant.NumberOfUnit)),
                                new SchemaAttribute(getFieldName(PageConstant.InnitialTaskPrefix, PageConstant.NameOfUnit)),
                                new SchemaAttribute(getFieldName(PageConstant.InnitialTaskPrefix, PageConstant.DateOfMonth)),
                                new SchemaAttribute(getFieldName(PageConstant.InnitialTaskPrefix, PageConstant.Month)),
                                new SchemaAttribute(getFieldName(PageConstant.InnitialTaskPrefix, PageConstant.Year)),

                                new SchemaAttribute(PageConstant.FollowupTaskFriendlyName),
                                new SchemaAttribute(getFieldName(PageConstant.FollowupTaskPrefix, PageConstant.Second)),
                                new SchemaAttribute(getFieldName(PageConstant.FollowupTaskPrefix, PageConstant.Minute)),
                                new SchemaAttribute(getFieldName(PageConstant.FollowupTaskPrefix, PageConstant.Hour)),
                                new SchemaAttribute(getFieldName(PageConstant.FollowupTaskPrefix, PageConstant.NumberOfUnit)),
                                new SchemaAttribute(getFieldName(PageConstant.FollowupTaskPrefix, PageConstant.NameOfUnit)),
                                new SchemaAttribute(getFieldName(PageConstant.FollowupTaskPrefix, PageConstant.DateOfMonth)),
                                new SchemaAttribute(getFieldName(PageConstant.FollowupTaskPrefix, PageConstant.Month)),
                                new SchemaAttribute(getFieldName(PageConstant.FollowupTaskPrefix, PageConstant.Year))
                                
                                };
                }
            }
        }

		return SCHEDULER_SCHEMA;
	}

	/**
	 * Return the display time format which matches the Java date structure date
	 * string
	 * 
	 * @return the date-time pattern with a four-digit year and 24-hour clock
	 */
	public String getDisplayDateTimeFormat()
	{
		DateFormat df = null;
		Locale locale = _taskSession.getLocale();
		if (locale != null)
		{
			// Starts from the locale's short date and long time pattern, then rewrites it below
			// into a 24-hour pattern with a four-digit year.
			df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG, locale);
		}
		else
		{
			df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG);
		}

		if (df instanceof SimpleDateFormat)
		{
			// For a pattern such as "M/d/yy h:mm:ss a z" the steps give "M/d/yyyy h:mm:ss a z",
			// then "M/d/yyyy H:mm:ss a z", then drop "a" and "z", and trimming leaves "M/d/yyyy
			// H:mm:ss".
			String pattern = ((SimpleDateFormat) df).toPattern();

			// Correct the year
			if (pattern.indexOf("yyyy") == -1)
			{
				// Only applies when no "yyyy" is present, so a pattern that already has four-digit
				// years is left as is.
				pattern = pattern.replaceAll("yy", "yyyy");
			}

			// Correct the hour
			pattern =  pattern.replaceAll("h", "H");
						
			// Remove AM-PM
			pattern = pattern.replaceAll("a", "");
			
			// Remove z (time zone)
			pattern =  pattern.replaceAll("z", "");

			// Removing letters can leave double spaces inside the pattern; trim only removes them
			// at the ends.
			return pattern.trim();
		}

		// Used only when the JDK returns a DateFormat that is not a SimpleDateFormat, so no
		// pattern can be read from it.
		return "yyyy/MM/dd HH:mm:ss";
	}

	/**
	 * Keys used in the raw data map and in the schema; per-task keys are combined with a task
	 * prefix through getFieldName, and NA marks an unset unit field.
	 */
	public static interface PageConstant
    {
        static final String InnitialTaskPrefix = "InnitialTaskPrefix";

        static final String FollowupTaskPrefix = "FollowupTaskPrefix";

        static final String Seperator = "_";

        static final String Second = "Second";

        static final String Minute = "Minute";

        static final String Hour = "Hour";

        static final String DateOfMonth = "DateOfMonth";

        static final String Month = "Month";

        static final String Year = "Year";

        static final String NumberOfUnit = "NumberOfUnit";

        static final String NameOfUnit = "NameOfUnit";

        static final String TimezoneDiffHours = "TimezoneDiffHours";

        static final String FollowupTaskFriendlyName = "FollowupTaskFriendlyName";

        static final String NA = "N/A";

        static final String UnitDate = "UnitDate";

        static final String UnitMonth = "UnitMonth";

        static final String UnitYear = "UnitYear";

        static final String Title = "_Title_";

        static final String ConfiguredFollowupTasksList = "configuredFollowupTasksList";

        static final String ScheduleTask = "ScheduleTask";
        
        static final String initialTitle = "initialTitle";

        
    }
}
