package com.talbevel.ims.schedule;

import com.talbevel.imapi.IMEventName;
import com.talbevel.imapi.TabHandlerContext;
import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.events.ScheduleRecurringTaskEvent;
import com.talbevel.ims.exception.DataNotFoundException;
import com.talbevel.ims.exception.TabDataNotFoundException;
import com.talbevel.ims.exception.TabNotFoundException;
import com.talbevel.ims.tabhandlers.ErrorLevel;
import com.talbevel.ims.tabhandlers.ProcessStep;
import com.talbevel.ims.tabhandlers.TabHandlerBase;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.ims.tews6.SchemaAttribute;
import com.talbevel.ims.tews6.SchemaElement;
import com.talbevel.ims.util.Localizer;
import com.talbevel.ims.util.StringUtil;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.quartz.CronExpression;
import org.quartz.CronTrigger;
import org.quartz.JobDataMap;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;

public class TaskRecurrenceTabHandler extends TabHandlerBase
{
    private static final long serialVersionUID = -2806165385538738463L;

    public static final String CRON_TASK = "CronTask";
    public static final String CRON_EXPRESSION = "CronExpression";

    /**
     * Values of scheduleOption, compared exactly in dataValidate.
     */
    public static final String SCHEDULE_OPTION_NONE = "none";
    public static final String SCHEDULE_OPTION_CREATE = "create";
    public static final String SCHEDULE_OPTION_MODIFY = "modify";

    /**
     * Values follow the Quartz day-of-week numbering, 1 for Sunday to 7 for Saturday, and also key
     * scheduleWeekDays.
     */
    public static final Integer SUNDAY    = new Integer( 1 );
    public static final Integer MONDAY    = new Integer( 2 );
    public static final Integer TUESDAY   = new Integer( 3 );
    public static final Integer WEDNESDAY = new Integer( 4 );
    public static final Integer THURSDAY  = new Integer( 5 );
    public static final Integer FRIDAY    = new Integer( 6 );
    public static final Integer SATURDAY  = new Integer( 7 );

    /**
     * Positions of the seven fields of a Quartz cron expression, seconds first.
     */
    protected static final int SECOND       = 0;
    protected static final int MINUTE       = 1;
    protected static final int HOUR         = 2;
    protected static final int DAY_OF_MONTH = 3;
    protected static final int MONTH        = 4;
    protected static final int DAY_OF_WEEK  = 5;
    protected static final int YEAR         = 6;

    protected static Map dayMap = new HashMap(60);
    static
    {
        // Maps the cron day abbreviations to the same 1 to 7 numbering as the constants above.
        dayMap.put("SUN", new Integer(1));
        dayMap.put("MON", new Integer(2));
        dayMap.put("TUE", new Integer(3));
        dayMap.put("WED", new Integer(4));
        dayMap.put("THU", new Integer(5));
        dayMap.put("FRI", new Integer(6));
        dayMap.put("SAT", new Integer(7));
    }

    protected static Logger logger = Logger.getLogger( "ims.tmt.schedule" );
    /**
     * Obtained once at class load, so the class cannot be initialized if obtaining the scheduler
     * throws.
     */
    protected static Scheduler scheduler = InternalServiceAccessor.getSchedulerService().getScheduler();

    // properties for scheduling a job

    private TimeZone scheduleTimeZone = null;

    /**
     * The current cron trigger name used in the cron expression built by using the
     * page components.
     **/
    private String cronTriggerName = null;

    /**
     * The trigger name selected by the user when scheduling a new task.
     **/
    private String createTriggerName = null;

    /**
     * The trigger name selected by the user when modifying the scheduling of an
     * existing task.
     **/
    private String modifyTriggerName = null;

    /**
     * The current cron expression built by using the page components.
     **/
    private String cronExpression = null;

    /**
     * The task tag.
     **/
    private String taskTag = null;

    /**
     * This represents whether the user has selected to not use trigger with the task, select
     * a new trigger, or modify an existing trigger.
     **/
    private String scheduleOption = SCHEDULE_OPTION_NONE;

    /**
     * The type of recurring schedule selected.
     **/
    private String scheduleType = "daily";

    /**
     * The sub-type of the recurring schedule selected.
     **/
    private String scheduleSubType = "byDay";

    /**
     * A map containing the days of the week selected in the page
     **/
    private Map scheduleWeekDays = new HashMap(7);

    /**
     * The hour (24 hour clock) when the task should be executed.
     **/
    private String scheduleExecutionHour = null;

    /**
     * The minutes 00 to 59 when the task should be executed.
     **/
    private String scheduleExecutionMinutes = null;

    private String dayOfMonthForMonthlyByDay = null;
    private String dayOfMonthForYearlyByDay = null;
    private String dayOfWeekForMonthlyByWeek = null;
    private String dayOfWeekForYearlyByWeek = null;
    private String everyXDays = null;
    private String everyXMonthsForMonthlyByDay = null;
    private String everyXMonthsForMonthlyByWeek = null;
    private String monthForYearlyByDay = null;
    private String monthForYearlyByWeek = null;
    private String weekNumberForMonthlyByWeek = null;
    private String weekNumberForYearlyByWeek = null;

    private List weekNumList;
    private List weekdayList;
    private List monthList;

    /** The localizer used to obtain locale code content**/
    private Localizer localizer = null;

    private static final SchemaElement[] taskRecurrenceSchema = {
        new SchemaAttribute ("CronTriggerName"),
        new SchemaAttribute ("CronExpression")
    };

    /**
     * Initialize the tabhandler and load data when entering page
     */
    public void initialize (TabHandlerContext c) throws Exception
    {
        // The localizer must be set before the three list builders, which all read from it.
        super.initialize(c);
        localizer = Localizer.getInstance();
        taskTag = _taskSession.getTask().getTaskTag();
        // Every day starts as "0", so the day getters never return null after initialize.
        clearScheduleWeekDays();
        initializeWeekNumList();
        initializeWeekdayList();
        initializeMonthList();
    }

    private void initializeMonthList()
    {
        monthList = new ArrayList();
        // Each entry is the field value, a tab, then the localized label; the values match the 1
        // to 12 range checked in validateScheduleType.
        monthList.add("1\t" + localizer.getLocalizedString("page.taskRecurrence.January"));
        monthList.add("2\t" + localizer.getLocalizedString("page.taskRecurrence.February"));
        monthList.add("3\t" + localizer.getLocalizedString("page.taskRecurrence.March"));
        monthList.add("4\t" + localizer.getLocalizedString("page.taskRecurrence.April"));
        monthList.add("5\t" + localizer.getLocalizedString("page.taskRecurrence.May"));
        monthList.add("6\t" + localizer.getLocalizedString("page.taskRecurrence.June"));
        monthList.add("7\t" + localizer.getLocalizedString("page.taskRecurrence.July"));
        monthList.add("8\t" + localizer.getLocalizedString("page.taskRecurrence.August"));
        monthList.add("9\t" + localizer.getLocalizedString("page.taskRecurrence.September"));
        monthList.add("10\t" + localizer.getLocalizedString("page.taskRecurrence.October"));
        monthList.add("11\t" + localizer.getLocalizedString("page.taskRecurrence.November"));
        monthList.add("12\t" + localizer.getLocalizedString("page.taskRecurrence.December"));
    }

    private void initializeWeekdayList()
    {
        weekdayList = new ArrayList();
        weekdayList.add("1\t" + localizer.getLocalizedString("page.taskRecurrence.sunday"));
        weekdayList.add("2\t" + localizer.getLocalizedString("page.taskRecurrence.monday"));
        weekdayList.add("3\t" + localizer.getLocalizedString("page.taskRecurrence.tuesday"));
        weekdayList.add("4\t" + localizer.getLocalizedString("page.taskRecurrence.wednesday"));
        weekdayList.add("5\t" + localizer.getLocalizedString("page.taskRecurrence.thursday"));
        weekdayList.add("6\t" + localizer.getLocalizedString("page.taskRecurrence.friday"));
        weekdayList.add("7\t" + localizer.getLocalizedString("page.taskRecurrence.saturday"));
    }

    private void initializeWeekNumList()
    {
        weekNumList = new ArrayList();
        // Value 5 is labelled "last" and is written to the expression as "L" rather than "#5".
        weekNumList.add("1\t" + localizer.getLocalizedString("page.taskRecurrence.first"));
        weekNumList.add("2\t" + localizer.getLocalizedString("page.taskRecurrence.second"));
        weekNumList.add("3\t" + localizer.getLocalizedString("page.taskRecurrence.third"));
        weekNumList.add("4\t" + localizer.getLocalizedString("page.taskRecurrence.fourth"));
        weekNumList.add("5\t" + localizer.getLocalizedString("page.taskRecurrence.last"));
    }

    /**
     * Return an array of Trigger objects for the task.
     **/
    public Trigger[] getTriggers()
    {
        Trigger[] triggers = null;
        try
        {
            // Jobs are keyed by task tag within a group named after the IMS environment;
            // getExistingTrigger builds the matching trigger group from the same two values.
            String jobName = taskTag;
            String jobGroup = _taskSession.getIMSEnvironment();
            triggers = scheduler.getTriggersOfJob( jobName, jobGroup );
        }
        catch ( SchedulerException e)
        {
            // Any failure is logged and turned into an empty array instead of being thrown.
            logger.error( "error getting quartz triggers for task", e );
            triggers = new Trigger[0];
        }
        catch ( Exception e )
        {
            logger.error( "error getting quartz triggers for task", e );
            triggers = new Trigger[0];
        }

        return triggers;
    }

    /**
     * Return a Map containing the display name of each cron trigger as the key and
     * the trigger name as the value.
     **/
    public Map getTriggerNames()
    {
        // TreeMap keeps entries sorted by display name; two triggers with the same display name
        // keep only the later one.
        Map triggerNames = new TreeMap();
        Trigger[] triggers = getTriggers();
        for ( int i = 0; i < triggers.length; i++ )
        {
            // Only show Cron Triggers
            if ( triggers[i] instanceof CronTrigger )
            {
                String displayName = localizer.getConditionallyLocalizedString(triggers[i].getName());
                triggerNames.put( displayName, triggers[i].getName() ); 
            }
        }

        return triggerNames;
    }

    /**
     * Return the scheduler time zone.
     */
    public TimeZone getScheduleTimeZone()
    {
        return scheduleTimeZone;
    }

    /**
     * Set the scheduler time zone from a TimeZone object.
     */
    public void setScheduleTimeZone( TimeZone scheduleTimeZone )
    {
        this.scheduleTimeZone = scheduleTimeZone;
    }

    /**
     * Set the scheduler time zone from a TimeZone ID String.
     */
    public void setScheduleTimeZoneID( String scheduleTimeZoneID )
    {
        // TimeZone.getTimeZone returns GMT for an unrecognized ID rather than failing.
        setScheduleTimeZone( TimeZone.getTimeZone(scheduleTimeZoneID) );
    }

    /**
     * Return the server time zone.
     */
    public TimeZone getServerTimeZone()
    {
        return TimeZone.getDefault();
    }

    public String getScheduleOption()
    {
        return scheduleOption;
    }

    public void setScheduleOption( String scheduleOption )
    {
        this.scheduleOption = scheduleOption;
    }

    public String getScheduleType()
    {
        return scheduleType;
    }

    public void setScheduleType( String scheduleType )
    {
        this.scheduleType = scheduleType;
    }

    public String getScheduleSubType()
    {
        return scheduleSubType;
    }

    public void setScheduleSubType( String scheduleSubType )
    {
        this.scheduleSubType = scheduleSubType;
    }

    public String getScheduleExecutionHour()
    {
        return scheduleExecutionHour;
    }

    public void setScheduleExecutionHour( String hour )
    {
        scheduleExecutionHour = hour;
    }

    /**
     * Returns the execution minutes, padded to two digits when numeric.
     */
    public String getScheduleExecutionMinutes()
    {
        // A numeric value is stored back zero-padded, so "5" becomes "05"; null or non-numeric
        // values are returned unchanged.
        try
        {
            int minutes = Integer.parseInt( scheduleExecutionMinutes );
            NumberFormat nf = NumberFormat.getIntegerInstance();
            nf.setMinimumIntegerDigits( 2 );
            String formattedMinutes = nf.format( minutes );
            setScheduleExecutionMinutes( formattedMinutes );
        }
        catch ( NumberFormatException e ){}

        return scheduleExecutionMinutes;
    }

    public void setScheduleExecutionMinutes( String minutes )
    {
        scheduleExecutionMinutes = minutes;
    }

    public void clearScheduleWeekDays()
    {
        scheduleWeekDays.put( SUNDAY, "0" );
        scheduleWeekDays.put( MONDAY, "0" );
        scheduleWeekDays.put( TUESDAY, "0" );
        scheduleWeekDays.put( WEDNESDAY, "0" );
        scheduleWeekDays.put( THURSDAY, "0" );
        scheduleWeekDays.put( FRIDAY, "0" );
        scheduleWeekDays.put( SATURDAY, "0" );
    }

    public List getWeekNumList()
    {
        return weekNumList;
    }

    public List getWeekdayList()
    {
        return weekdayList;
    }

    public List getMonthList()
    {
        return monthList;
    }

    public String getDayOfMonthForMonthlyByDay()
    {
        return dayOfMonthForMonthlyByDay;
    }

    public void setDayOfMonthForMonthlyByDay(String dayOfMonthForMonthlyByDay)
    {
        this.dayOfMonthForMonthlyByDay = dayOfMonthForMonthlyByDay;
    }

    public String getDayOfMonthForYearlyByDay()
    {
        return dayOfMonthForYearlyByDay;
    }

    public void setDayOfMonthForYearlyByDay(String dayOfMonthForYearlyByDay)
    {
        this.dayOfMonthForYearlyByDay = dayOfMonthForYearlyByDay;
    }

    public String getDayOfWeekForMonthlyByWeek()
    {
        return dayOfWeekForMonthlyByWeek;
    }

    public void setDayOfWeekForMonthlyByWeek(String dayOfWeekForMonthlyByWeek)
    {
        this.dayOfWeekForMonthlyByWeek = dayOfWeekForMonthlyByWeek;
    }

    public String getDayOfWeekForYearlyByWeek()
    {
        return dayOfWeekForYearlyByWeek;
    }

    public void setDayOfWeekForYearlyByWeek(String dayOfWeekForYearlyByWeek)
    {
        this.dayOfWeekForYearlyByWeek = dayOfWeekForYearlyByWeek;
    }

    public String getEveryXDays()
    {
        return everyXDays;
    }

    public void setEveryXDays(String everyXDays)
    {
        this.everyXDays = everyXDays;
    }

    public String getEveryXMonthsForMonthlyByDay()
    {
        return everyXMonthsForMonthlyByDay;
    }

    public void setEveryXMonthsForMonthlyByDay(String everyXMonthsForMonthlyByDay)
    {
        this.everyXMonthsForMonthlyByDay = everyXMonthsForMonthlyByDay;
    }

    public String getEveryXMonthsForMonthlyByWeek()
    {
        return everyXMonthsForMonthlyByWeek;
    }

    public void setEveryXMonthsForMonthlyByWeek(String everyXMonthsForMonthlyByYear)
    {
        this.everyXMonthsForMonthlyByWeek = everyXMonthsForMonthlyByYear;
    }

    public String getMonthForYearlyByDay()
    {
        return monthForYearlyByDay;
    }

    public void setMonthForYearlyByDay(String monthForYearlyByDay)
    {
        this.monthForYearlyByDay = monthForYearlyByDay;
    }

    public String getMonthForYearlyByWeek()
    {
        return monthForYearlyByWeek;
    }

    public void setMonthForYearlyByWeek(String monthForYearlyByWeek)
    {
        this.monthForYearlyByWeek = monthForYearlyByWeek;
    }

    public String getWeekNumberForMonthlyByWeek()
    {
        return weekNumberForMonthlyByWeek;
    }

    public void setWeekNumberForMonthlyByWeek(String weekNumberForMonthlyByWeek)
    {
        this.weekNumberForMonthlyByWeek = weekNumberForMonthlyByWeek;
    }

    public String getWeekNumberForYearlyByWeek()
    {
        return weekNumberForYearlyByWeek;
    }

    public void setWeekNumberForYearlyByWeek(String weekNumberForYearlyByWeek)
    {
        this.weekNumberForYearlyByWeek = weekNumberForYearlyByWeek;
    }

    public String getScheduleSunday()
    {
        return (String)scheduleWeekDays.get( SUNDAY );
    }

    public void setScheduleSunday( String v )
    {
        scheduleWeekDays.put( SUNDAY, v );
    }

    public String getScheduleMonday()
    {
        return (String)scheduleWeekDays.get( MONDAY );
    }

    public void setScheduleMonday( String v )
    {
        scheduleWeekDays.put( MONDAY, v );
    }

    public String getScheduleTuesday()
    {
        return (String)scheduleWeekDays.get( TUESDAY );
    }

    public void setScheduleTuesday( String v )
    {
        scheduleWeekDays.put( TUESDAY, v );
    }

    public String getScheduleWednesday()
    {
        return (String)scheduleWeekDays.get( WEDNESDAY );
    }

    public void setScheduleWednesday( String v )
    {
        scheduleWeekDays.put( WEDNESDAY, v );
    }

    public String getScheduleThursday()
    {
        return (String)scheduleWeekDays.get( THURSDAY );
    }

    public void setScheduleThursday( String v )
    {
        scheduleWeekDays.put( THURSDAY, v );
    }

    public String getScheduleFriday()
    {
        return (String)scheduleWeekDays.get( FRIDAY );
    }

    public void setScheduleFriday( String v )
    {
        scheduleWeekDays.put( FRIDAY, v );
    }

    public String getScheduleSaturday()
    {
        return (String)scheduleWeekDays.get( SATURDAY );
    }

    public void setScheduleSaturday( String v )
    {
        scheduleWeekDays.put( SATURDAY, v );
    }

    /**
     * Return the cron trigger name used in the cron expression for the task.
     **/
    public String getCronTriggerName()
    {
        return this.cronTriggerName;
    }

    /**
     * Set the cron trigger name used in the cron expression for the task.
     **/
    public void setCronTriggerName( String cronTriggerName )
    {
        this.cronTriggerName = cronTriggerName;
    }

    /**
     * Return the cron trigger name used when creating a new schedule for the task.
     **/
    public String getCreateTriggerName()
    {
        return this.createTriggerName;
    }

    /**
     * Set the cron trigger name selected when creating a new schedule for the task.
     **/
    public void setCreateTriggerName( String cronTriggerName )
    {
        this.createTriggerName = cronTriggerName;
    }

    /**
     * Return the cron trigger name used when modifying a schedule for the task.
     **/
    public String getModifyTriggerName()
    {
        return this.modifyTriggerName;
    }

    /**
     * Set the cron trigger name selected when modifying a schedule for the task.
     **/
    public void setModifyTriggerName( String cronTriggerName )
    {
        this.modifyTriggerName = cronTriggerName;
    }

    /**
     * Return the cron expression for the task.
     **/
    public String getCronExpression()
    {
        return this.cronExpression;
    }

    /**
     * Set the cron expression for the task.
     **/
    public void setCronExpression( String newCronExpression )
    {
        this.cronExpression = newCronExpression;
    }

    public CronTrigger getExistingTrigger() throws Exception
    {
        CronTrigger cronTrigger = null;
        if ( getModifyTriggerName() != null )
        {
            String jobName = taskTag;
            String jobGroup = _taskSession.getIMSEnvironment();
            // Trigger group is the environment, a colon, then the task tag.
            String triggerGroup = jobGroup + ":" + jobName;
            Trigger trigger = scheduler.getTrigger( getModifyTriggerName(), triggerGroup );
            // A missing trigger and a non-cron trigger both yield null.
            if ( trigger instanceof CronTrigger )
                cronTrigger = (CronTrigger)trigger;
        }

        return cronTrigger;
    }

    public void revertToSavedTrigger() throws Exception
    {
        // Get the existing trigger as it is saved from the scheduler
        CronTrigger cronTrigger = getExistingTrigger();

        // Get its cron expression and use it to reset the page
        if ( cronTrigger != null )
        {
            // Page fields are reset from the saved expression and then its time zone, so the saved
            // trigger replaces anything entered on the page.
            fromCronExpression( cronTrigger.getCronExpression() );
            setScheduleTimeZone( cronTrigger.getTimeZone() );

            JobDataMap jobData = cronTrigger.getJobDataMap(); 
            Iterator i = jobData.keySet().iterator();
            while ( i.hasNext() )
            {
                String key = (String)i.next();
                // Only job data keys prefixed "subject." are copied back, with the prefix removed:
                // "subject.title" sets the attribute "title".
                if ( key.startsWith("subject.") )
                {
                    String attribute = key.substring("subject.".length()); 
                    String value = jobData.getString( key );
                    _taskSession.getSubject().setAttribute(attribute, value);
                }
            }
        }
    }

    public void clearSchedule() throws Exception
    {
        setCreateTriggerName( "" );
        setCronExpression( "" );
        // An empty expression only resets the schedule type to daily; the other page fields keep
        // their values.
        fromCronExpression( "" );
    }

    /**
     * On dataValidate we check whether the user has selected to create or modify a
     * trigger. If so, we validate the trigger name and the cron expression being used
     * and add an error for each problem found.
     */
    public void dataValidate() throws Exception
    {
        if ( SCHEDULE_OPTION_NONE.equals(getScheduleOption()) )
        {
            // CRON_TASK is "0" when no schedule is chosen and "1" otherwise; the "1" is set even
            // when errors were added above.
            _taskSession.setTransientAttribute( CRON_TASK, "0" );
        }
        else
        {
            // The duplicate check compares against both the keys of getTriggerNames, which are
            // localized display names, and its values, which are the raw trigger names.
            if ( SCHEDULE_OPTION_CREATE.equals(getScheduleOption()) )
            {
                // Check if the desired trigger name has already been used 
                if ( getTriggerNames().containsKey(createTriggerName) || getTriggerNames().containsValue(createTriggerName) )
                {
                    // The desired cron trigger name must not be already used
                    addValidationError("5163");
                }

                setCronTriggerName( createTriggerName );
            }
            else if ( SCHEDULE_OPTION_MODIFY.equals(getScheduleOption()) )
            {
                // A modified trigger keeps its existing name, so no duplicate check is made.
                setCronTriggerName( modifyTriggerName );
            } 

            // validateScheduleType rebuilds or resets cronExpression on every submit, and
            // generateEvents depends on that value.
            validateScheduleType();
            if ( StringUtil.isEmpty(cronTriggerName) )
            {
                // The cron trigger name must not be null or empty
                addValidationError("5150");
            }

            // Indicate that this task will be scheduled
            _taskSession.setTransientAttribute( CRON_TASK, "1" );
        }
 
        super.dataValidate();
    }

    public boolean hasPendingChanges()
    {
        return false;
    }

    /**
     * Selects the "advanced" schedule type before applying the raw data, so the
     * saved schedule information is shown as an advanced schedule expression.
     **/
    public void updateRawData( HashMap data ) throws TabNotFoundException, TabDataNotFoundException,
                                                     DataNotFoundException, Exception
    {
        // Selecting "advanced" before the base class applies the data means validateScheduleType
        // checks whatever cronExpression then holds as is, instead of rebuilding it from the page
        // fields.
        setScheduleType( "advanced" );
        super.updateRawData( data );
    }

    /**
     * If dataValidate passes we still may or may not have a cron expression.
     * So the first thing we do is check if we have one. If we do we generate a
     * ScheduleRecurringTaskEvent event with the provided subject, trigger name,
     * cron expression and the selected schedule time zone.
     */
    public void generateEvents() throws Exception
    {
        logger.debug("TaskRecurrenceTabHandler: generateEvents");

        // A trigger name and an expression are both required; if either is empty no event is
        // queued and no error is raised here.
        if( StringUtil.isEmpty( cronTriggerName ) )
        {
            return;
        }

        if( StringUtil.isEmpty( cronExpression ) )
        {
            return;
        }

        // The zone set on the page or restored from a saved trigger; a TEWS request sets none, and
        // the server's zone, which a trigger given no zone runs in, is meant.
        TimeZone timeZone = getScheduleTimeZone() == null ? getServerTimeZone() : getScheduleTimeZone();
    
        IMSEvent event = new ScheduleRecurringTaskEvent(_taskSession, _taskSession.getSubject(), cronTriggerName, cronExpression, timeZone );
        _taskSession.enqueuePrimaryEvent( event );
    }

    /**
     * Return the list of events that will be generated from this tab handler
     */
    public Vector getEventsGeneratedFromTab() throws Exception
    {
        Vector results = new Vector();
        results.add( IMEventName.getName(ScheduleRecurringTaskEvent.class));
        return results;
    }

    /**
     * Return the schema for this tab handler
     */
    public SchemaElement[] getSchema(TabHandlerMetaDataContext tmcontext) throws Exception
    {
        return taskRecurrenceSchema;
    }

    /*********************************************************************************
     * Schedule utility methods that access the schedule expression
     ********************************************************************************/
    private boolean validateScheduleType() throws Exception
    {
        boolean isValid = true;
        // In advanced mode the expression is validated as entered and never rebuilt from the page
        // fields; hour and minute are not checked.
        if ( "advanced".equals(getScheduleType()) )
        {
            if ( StringUtil.isEmpty(cronExpression) )
            {
                // The cron expression must not be null or empty
                addValidationError("5151");
            }
            else if ( !CronExpression.isValidExpression(cronExpression) )
            {
                // The cron expression was not valid
                addValidationError("5155");
            }
        }
        else
        {
            int hours = 0;
            int minutes = 0;

            // Use this field as a default if we can not build the expression
            cronExpression = null;

            // Validate the cron expression hour component, before building the cron expression
            // we want to continue validating all of the parameters, so just return invalid here.
            hours = getCronHours();
            if ( hours < 0 )
            {
                // The hour must be an integer between 0 and 23, inclusive.
                addValidationError("5153");
                isValid = false;
            }

            // Validate the cron expression minutes component, before building the cron expression
            // we want to continue validating all of the parameters, so just return invalid here.
            minutes = getCronMinutes();
            if ( minutes < 0 )
            {
                // The minutes must be an integer between 0 and 59, inclusive.
                addValidationError("5154");
                isValid = false;
            }

            // Build up a cron expression based on the selected schedule type and sub-type.
            StringBuffer cron = new StringBuffer(80);

            if ( "daily".equals(getScheduleType()) )
            {
                int cronEveryXDays = getCronValueAsInteger( getEveryXDays() );
                if ( !isValidCronValue(cronEveryXDays, 1, "5156") )
                    isValid = false;

                // isValid is already false if the hour or minute failed, so no expression is built
                // then, though each field's own errors are still reported in the same pass.
                if ( isValid )
                {
                    // Seconds are always 0, and day-of-week is "?" because day-of-month carries
                    // the schedule.
                    cron.append( "0 " );
                    cron.append( minutes );
                    cron.append( " " );
                    cron.append( hours );
                    cron.append( " " );
                    // Quartz counts "1/N" in day-of-month from the first of each month, so the
                    // interval restarts every month. Example: every 3 days at 14:05 gives "0 5 14
                    // 1/3 * ?".
                    if ( cronEveryXDays == 1 )
                        cron.append( "*" );
                    else
                    {
                        cron.append( "1/" );
                        cron.append( cronEveryXDays );
                    }
                    cron.append( " * ?" );
                }
            }
            else if ( "weekly".equals(getScheduleType()) )
            {
                String cronDayOfWeek = getCronDayOfWeek();
                if ( StringUtil.isEmpty(cronDayOfWeek) )
                {
                    // Not valid, tell the user to select a day of the week
                    isValid = false;
                    addValidationError("5152");
                }

                if ( isValid )
                {
                    // Example: Monday and Wednesday at 09:30 gives "0 30 9 ? * MON,WED".
                    // Day-of-month is "?" because Quartz allows only one of the two day fields to
                    // be specified.
                    cron.append( "0" );
                    cron.append( " " );
                    cron.append( minutes );
                    cron.append( " " );
                    cron.append( hours );
                    cron.append( " " );
                    cron.append( "?" );
                    cron.append( " " );
                    cron.append( "*" );
                    cron.append( " " );
                    cron.append( cronDayOfWeek );
                }
            }
            else if ( "monthly".equals(getScheduleType()) )
            {
                if ( "byDay".equals(getScheduleSubType()) )
                {
                    int cronEveryXMonths = getCronValueAsInteger( getEveryXMonthsForMonthlyByDay() );
                    if ( !isValidCronValue(cronEveryXMonths, 1, "5158") )
                        isValid = false;

                    int cronDayOfMonth = getCronValueAsInteger( getDayOfMonthForMonthlyByDay() );
                    if ( !isValidCronValue(cronDayOfMonth, 1, 31, "5157") )
                        isValid = false;

                    if ( isValid )
                    {
                        cron.append( "0 " );
                        cron.append( minutes );
                        cron.append( " " );
                        cron.append( hours );
                        cron.append( " " );
                        cron.append( cronDayOfMonth );
                        cron.append( " " );
                        // Example: day 15 every 2 months at 08:00 gives "0 0 8 15 1/2 ?"; the
                        // month step counts from January.
                        if ( cronEveryXMonths == 1 )
                            cron.append( "*" );
                        else
                        {
                            cron.append( "1/" );
                            cron.append( cronEveryXMonths );
                        }
                        cron.append( " ?" );
                    }
                }
                else
                {
                    int cronEveryXMonths = getCronValueAsInteger( getEveryXMonthsForMonthlyByWeek() );
                    if ( !isValidCronValue(cronEveryXMonths, 1, "5158") )
                        isValid = false;

                    int cronWeekNumber = getCronValueAsInteger( getWeekNumberForMonthlyByWeek() );
                    if ( !isValidCronValue(cronWeekNumber, 1, 5, "5159") )
                        isValid = false;

                    int cronDayOfWeek = getCronValueAsInteger( getDayOfWeekForMonthlyByWeek() );
                    if ( !isValidCronValue(cronDayOfWeek, 1, 7, "5160") )
                        isValid = false;

                    if ( isValid )
                    {
                        cron.append( "0 " );
                        cron.append( minutes );
                        cron.append( " " );
                        cron.append( hours );
                        cron.append( " ? " );
                        // Example: third Monday (day 2) every 2 months at 08:00 gives "0 0 8 ? 1/2
                        // 2#3"; week 5 gives "2L", the last Monday of the month.
                        if ( cronEveryXMonths == 1 )
                            cron.append( "*" );
                        else
                        {
                            cron.append( "1/" );
                            cron.append( cronEveryXMonths );
                        }
                        cron.append( " " );
                        cron.append( cronDayOfWeek );

                        // L specifies the last week
                        if ( cronWeekNumber == 5 )
                            cron.append( "L" );
                        else
                        {
                            cron.append( "#" );
                            cron.append( cronWeekNumber );
                        }
                    }
                }
            }
            else if ( "yearly".equals(getScheduleType()) )
            {
                int cronMonth = getCronValueAsInteger( "byDay".equals(getScheduleSubType()) ? getMonthForYearlyByDay() : getMonthForYearlyByWeek() );
                if ( !isValidCronValue(cronMonth, 1, 12, "5161") )
                    isValid = false;

                if ( "byDay".equals(getScheduleSubType()) )
                {
                    int cronDayOfMonth = getCronValueAsInteger( getDayOfMonthForYearlyByDay() );
                    // A day below 1 or past the end of the month fails here too, so this single
                    // check covers the day range.
                    if ( !isValidNonLeapYearDate(cronDayOfMonth, cronMonth) )
                    {
                        // Yearly schedule does not support February 29th
                        addValidationError("5164");
                        isValid = false;
                    }

                    if ( isValid )
                    {
                        // Example: 15 June at 08:00 gives "0 0 8 15 6 ?".
                        cron.append( "0 " );
                        cron.append( minutes );
                        cron.append( " " );
                        cron.append( hours );
                        cron.append( " " );
                        cron.append( cronDayOfMonth );
                        cron.append( " " );
                        cron.append( cronMonth );
                        cron.append( " ?" );
                    }
                }
                else
                {
                    int cronWeekNumber = getCronValueAsInteger( getWeekNumberForYearlyByWeek() );
                    if ( !isValidCronValue(cronWeekNumber, 1, 5, "5159") )
                        isValid = false;

                    int cronDayOfWeek = getCronValueAsInteger( getDayOfWeekForYearlyByWeek() );
                    if ( !isValidCronValue(cronDayOfWeek, 1, 7, "5160") )
                        isValid = false;

                    if ( isValid )
                    {
                        // Example: last Friday of March at 08:00 gives "0 0 8 ? 3 6L".
                        cron.append( "0 " );
                        cron.append( minutes );
                        cron.append( " " );
                        cron.append( hours );
                        cron.append( " ? " );
                        cron.append( cronMonth );
                        cron.append( " " );
                        cron.append( cronDayOfWeek );

                        // L specifies the last week
                        if ( cronWeekNumber == 5 )
                            cron.append( "L" );
                        else
                        {
                            cron.append( "#" );
                            cron.append( cronWeekNumber );
                        }
                    }
                }
            }

            // cronExpression was reset to null above and is assigned only here, so after any
            // failed check generateEvents finds it empty and enqueues nothing.
            if ( isValid )
            {
                // Validate the cron expression we have built
                cronExpression = cron.toString();
                // The built expression is checked again by Quartz; a rejection adds an error
                // carrying the expression as its parameter.
                if ( !CronExpression.isValidExpression(cronExpression) )
                {
                    addValidationError("5162", new Object[]{cronExpression});
                }
            }
        }

        return isValid;
    }

    /**
     * Returns the cron expression representation of the day of week 
     **/
    private String getCronDayOfWeek()
    {
        StringBuffer weekDays = new StringBuffer(13);
        // Only the value "1" counts as selected. Days are listed Sunday first and comma-separated,
        // e.g. "MON,WED,FRI"; no selection gives an empty string, which validateScheduleType
        // reports as 5152.
        if ( "1".equals(getScheduleSunday()) )
        {
            weekDays.append( "SUN" );
        }
        if ( "1".equals(getScheduleMonday()) )
        {
            if ( weekDays.length() > 0  )
                weekDays.append( "," );
            weekDays.append( "MON" );
        }
        if ( "1".equals(getScheduleTuesday()) )
        {
            if ( weekDays.length() > 0  )
                weekDays.append( "," );
            weekDays.append( "TUE" );
        }
        if ( "1".equals(getScheduleWednesday()) )
        {
            if ( weekDays.length() > 0  )
                weekDays.append( "," );
            weekDays.append( "WED" );
        }
        if ( "1".equals(getScheduleThursday()) )
        {
            if ( weekDays.length() > 0  )
                weekDays.append( "," );
            weekDays.append( "THU" );
        }
        if ( "1".equals(getScheduleFriday()) )
        {
            if ( weekDays.length() > 0  )
                weekDays.append( "," );
            weekDays.append( "FRI" );
        }
        if ( "1".equals(getScheduleSaturday()) )
        {
            if ( weekDays.length() > 0  )
                weekDays.append( "," );
            weekDays.append( "SAT" );
        }

        return weekDays.toString();
    }

    /**
     * Returns the integer represented by the given string or -1 if the string is
     * not numeric.
     **/
    private int getCronValueAsInteger( String value )
    {
        int cronValue;
        try
        {
            // Integer.parseInt throws NumberFormatException for null as well, so an unset field
            // becomes -1 and fails every minimum of 1.
            cronValue = Integer.parseInt( value );
        }
        catch( NumberFormatException nfe )
        {
            cronValue = -1;
        }
        return cronValue;
    }

    /**
     * Returns true if the given value is not below the given minimum. Otherwise, adds
     * a validation error with the given message key.
     **/
    private boolean isValidCronValue( int value, int minValue, String errorCode )
        throws Exception
    {
        // Used for step counts such as every X days or months, which have only a lower bound.
        return isValidCronValue( value, minValue, -1, errorCode );
    }

    /**
     * Returns true if the given value is within the given range. Otherwise, adds
     * a validation error with the given message key.
     **/
    private boolean isValidCronValue( int value, int minValue, int maxValue, String errorCode )
        throws Exception
    {
        boolean isValid = true;
        // A maxValue of -1 means no upper bound, as passed by the three-argument overload.
        if ( (value < minValue) || ((maxValue != -1) && (value > maxValue)) )
        {
            isValid = false;
            addValidationError( errorCode );
        }

        return isValid;
    }

    private boolean isValidNonLeapYearDate( int dayOfMonth, int month )
    {
        // A month outside 1 to 12 returns true here, leaving the month to be reported by its own
        // range check.
        boolean isValid = true;

        // Verify it is a date that exists during a non-leap year.
        if( (month >= 1  && month <= 12) )
        {
            // Calendar months are zero based, so the month is passed as month - 1.
            Calendar cal = Calendar.getInstance();
            cal.setLenient( false );
            // 2003 is not a leap year, so 29 February fails here just as 31 April does; a
            // non-numeric day arrives as -1 and fails too.
            cal.set( 2003, month-1, dayOfMonth );
            try 
            {
                // With leniency off, Calendar checks its fields only when it recomputes them, so
                // this get is what makes an impossible date throw; the returned value is not used.
                cal.get( Calendar.DAY_OF_MONTH );
            } 
            catch ( java.lang.IllegalArgumentException iae ) 
            {
                isValid = false;
            }
        }

        return isValid;
    }

    /**
     * Returns the hour they are currently within a range of valid hours
     * or -1 if the hour is invalid
     **/
    private int getCronHours()
    {
        int hours;
        try
        {
            hours = Integer.parseInt( getScheduleExecutionHour() );
        }
        catch ( NumberFormatException e )
        {
            hours = -1;
        }

        // Out-of-range and non-numeric hours both become -1, the single failure value
        // validateScheduleType checks.
        if (hours < 0 || hours > 23)
            hours = -1;

        return hours;
    }

    /**
     * Returns the minute they are currently within a range of valid minutes
     * or -1 if the minute is invalid
     **/
    private int getCronMinutes()
    {
        int minutes;
        try
        {
            // The getter pads the stored value first; "07" still parses to 7.
            minutes = Integer.parseInt( getScheduleExecutionMinutes() );
        }
        catch ( NumberFormatException e )
        {
            minutes = -1;
        }

        if (minutes < 0 || minutes > 59)
            minutes = -1;

        return minutes;
    }

    /**
     * If the argument is null or the empty String, set the selected scheduler type
     * to daily. Otherwise, parse the string into a cron expression and set the corresponding schedule type
     * and sub-type parameters. These parameters will be used to determine which page components to display.
     */
    private void fromCronExpression( String expression )
    {
        if ( (expression == null) || (expression.length() == 0) )
            setScheduleType( "daily" );
        else
        {
            ScheduleCronExpression cronExpression = new ScheduleCronExpression( expression );

            // set the appropriate schedule type and sub-type
            setScheduleType( cronExpression.getScheduleType() );

            // Use scheduleWeekDays as the representation of the days chosen
            // so for the purposes of weekly schedule time, clear days here
            clearScheduleWeekDays();

            // Hour and minute are copied for every recognized type; an advanced expression is
            // handled in the final branch below.
            if ( !cronExpression.isAdvancedScheduleType() )
            {
                setScheduleExecutionHour( cronExpression.getHour() );
                setScheduleExecutionMinutes( cronExpression.getMinute() );
            }

            if ( cronExpression.isDailyScheduleType() )
            {
                setEveryXDays( getValueForEveryOrIncremental(cronExpression.getDayOfMonth()) );
            }
            else if ( cronExpression.isWeeklyScheduleType() )
            {
                String expr = cronExpression.getDayOfWeek();

                // "*" selects every day of the week
                if ("*".equals(expr))
                {
                    // Marks keys 1 through 7, Sunday through Saturday.
                    for (int i = 1; i < 8; i++)
                    {
                        scheduleWeekDays.put(new Integer(i), "1");
                    }
                }
                else
                {
                    // See if the expression contains a range of days
                    StringTokenizer vTok = new StringTokenizer( expr, "," );
                    while ( vTok.hasMoreTokens() )
                    {
                        String v = vTok.nextToken();

                        // A token is treated as a range only when "-" follows at least one
                        // character, as in "MON-FRI" or "2-6".
                        if ( v.indexOf("-") > 0 )
                        {
                            String startDay = v.substring( 0, v.indexOf("-") );
                            String endDay = v.substring( v.indexOf("-") + 1 );
                            Integer startInt = getIntegerForDayOfWeekValue( startDay );
                            Integer endInt = getIntegerForDayOfWeekValue( endDay );
                            if ( (startInt != null) && (endInt != null) )
                            {
                                // Both ends are inclusive: "MON-WED" marks 2, 3 and 4.
                                for ( int i = startInt.intValue(); i <= endInt.intValue(); i++ )
                                {
                                    scheduleWeekDays.put(new Integer(i), "1");
                                }
                            }
                        }
                        else
                        {
                            scheduleWeekDays.put( getIntegerForDayOfWeekValue(v), "1" );
                        }
                    }
                }
            }
            else if ( cronExpression.isMonthlyScheduleType() )
            {
                if ( cronExpression.isMonthlyByDay() )
                {
                    setScheduleSubType( "byDay" );
                    setDayOfMonthForMonthlyByDay( cronExpression.getDayOfMonth() );
                    setEveryXMonthsForMonthlyByDay( getValueForEveryOrIncremental(cronExpression.getMonth()) );
                }
                else
                {
                    setScheduleSubType( "byWeek" );
                    String dayOfWeekExpression = cronExpression.getDayOfWeek();
                    // The expression is expected in the layout validateScheduleType builds: a
                    // single-digit day, then "#" and the week, or "L". For example "2#3" gives day
                    // 2 and week 3, and "6L" gives day 6 and week 5.
                    setDayOfWeekForMonthlyByWeek( dayOfWeekExpression.substring( 0, 1 ) );

                    if ( dayOfWeekExpression.indexOf("L") != -1 )
                        setWeekNumberForMonthlyByWeek( "5" );
                    else
                        setWeekNumberForMonthlyByWeek( dayOfWeekExpression.substring(2) );

                    setEveryXMonthsForMonthlyByWeek( getValueForEveryOrIncremental(cronExpression.getMonth()) );
                }
            }
            else if ( cronExpression.isYearlyScheduleType() )
            {
                if ( cronExpression.isYearlyByDay() )
                {
                    setScheduleSubType( "byDay" );
                    setDayOfMonthForYearlyByDay( cronExpression.getDayOfMonth() );
                    setMonthForYearlyByDay( cronExpression.getMonth() );
                }
                else
                {
                    setScheduleSubType( "byWeek" );

                    String dayOfWeekExpression = cronExpression.getDayOfWeek();
                    // Same single-digit day layout as in the monthly case above.
                    setDayOfWeekForYearlyByWeek( dayOfWeekExpression.substring( 0, 1 ) );

                    if ( dayOfWeekExpression.indexOf("L") != -1 )
                        setWeekNumberForYearlyByWeek( "5" );
                    else
                        setWeekNumberForYearlyByWeek( dayOfWeekExpression.substring(2) );

                    setMonthForYearlyByWeek( cronExpression.getMonth() );
                }
            }
            else
            {
                // Unrecognized layouts are shown as advanced: hour and minute are blanked and the
                // whole expression becomes the editable text.
                setScheduleExecutionHour( "" );
                setScheduleExecutionMinutes( "" );
                setCronExpression( expression );
            }
        }
    }

    /**
     * Returns the integer that represents the given day of the week number or abbreviation.
     **/
    private Integer getIntegerForDayOfWeekValue( String day )
    {
        Integer dayInt = null;
        try
        {
            // Numeric tokens are used as given, so "2" and "MON" both give 2; names are matched
            // case-insensitively through dayMap, and unknown names give null.
            dayInt = new Integer( day );
        }
        catch ( NumberFormatException e )
        {
            dayInt = (Integer)dayMap.get(day.toUpperCase());
        }

        return dayInt;
    }

    /**
     * This method returns the appropriate value depending on whether a field expression in a cron expression
     * either represents every day or an incremental day. For example, if the day expression is * then
     * the method returns 1 meaning every day. On the other hand, if the day expressions was 1/5
     * then the method returns 5 meaning every 5 days.
     **/
    private String getValueForEveryOrIncremental( String field )
    {
        String value = "";
        // Any value other than "*" is assumed to carry a two-character prefix, so "1/5" yields
        // "5". A null field throws NullPointerException.
        if ( field.equals("*") )
        {
            // All expression means every unit
            value = "1";
        }
        else
        {
            // Incremental expressions are expected to have a "1/" prefix
            value = field.substring( 2 );
        }

        return value;
    }

    /**
     * This method adds an error from a message key.
     **/
    private void addValidationError( String errorCode ) throws Exception
    {
        // Errors carry no parameters unless given, and are recorded against the DATAVALIDATE step
        // at ERROR level.
        Object[] param = new Object[0];
        addValidationError( errorCode, param );
    }

    /**
     * This method adds an error from a message key and its parameters.
     **/
    private void addValidationError( String errorCode, Object[] params ) throws Exception
    {
        TaskErrorObject taskError = new TaskErrorObject(errorCode, params, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName);
        _taskSession.addErrorObject(taskError);
    }
}
