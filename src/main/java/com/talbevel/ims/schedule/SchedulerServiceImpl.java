package com.talbevel.ims.schedule;

import com.talbevel.ims.bootstrap.Service;

import java.text.ParseException;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;

/**
 * This class is responsible for scheduling of tasks. It provides methods to 
 * submit, cancel, and modify scheduled tasks. It is implemented as a service.
 */
public class SchedulerServiceImpl extends Service implements SchedulerService
{
    /**
     * Stays null until startUp runs, so any submit or delete before then throws
     * NullPointerException.
     */
    protected org.quartz.Scheduler mScheduler = null;
    protected static Logger logger = Logger.getLogger("ims.tmt.schedule");

    /**
     * Creates a scheduler service
     * 
     * @throws Exception Failure to initialize
     */
    public SchedulerServiceImpl() throws Exception
    {
        super("SchedulerService");
    }

    /**
     * @see com.talbevel.ims.bootstrap.Service#startUp()
     */
    public void startUp() throws Exception
    {
        logger.info("Starting SchedulerService with name: " + getName());

        Properties props = new Properties();
        // If quartz.properties is not visible to the thread's context class loader, the stream is
        // null and load throws, which stops the service from starting.
        props.load(Thread.currentThread().getContextClassLoader().getResourceAsStream("quartz.properties"));

        org.quartz.impl.StdSchedulerFactory factory = new org.quartz.impl.StdSchedulerFactory(props);
        mScheduler = factory.getScheduler();

        mScheduler.start();

        logger.info("Service " + getName() + " has started");
    }

    /**
     * @see com.talbevel.ims.bootstrap.Service#shutdown()
     */
    public void shutdown() throws Exception
    {
        logger.info("Shutting down service: " + getName());

        mScheduler.shutdown();

    }

    /**
     * @see com.talbevel.ims.schedule.SchedulerService#submit(String, JobTimeImpl, ScheduleExecutableContext)
     */
    public void submit(String jobName, JobTimeImpl jobTime, ScheduleExecutableContext context) throws Exception
    {
        // The short forms put job and trigger in "DEFAULT_JOBGROUP" and route names through the
        // overridable getTrigerName and getTrigerGroup.
        submit(jobName, "DEFAULT_JOBGROUP", getTrigerName(jobName), getTrigerGroup("DEFAULT_JOBGROUP"), DEFAULT_JOBCLASS, jobTime, context);

    }

    /**
     * @see com.talbevel.ims.schedule.SchedulerService#submit(String, JobTimeImpl, ScheduleExecutableContext, TimeZone)
     */
    public void submit(String jobName, JobTimeImpl jobTime, ScheduleExecutableContext context, TimeZone tz) throws Exception
    {
        submit(jobName, "DEFAULT_JOBGROUP", getTrigerName(jobName), getTrigerGroup("DEFAULT_JOBGROUP"), DEFAULT_JOBCLASS, jobTime, context, tz);

    }

    /**
     * @see com.talbevel.ims.schedule.SchedulerService#submit(String, String, Class, JobTimeImpl, ScheduleExecutableContext)
     */
    public void submit(String jobName, String jobGroup, Class jobClass, JobTimeImpl jobTime, ScheduleExecutableContext context) throws Exception
    {
        submit(jobName, jobGroup, getTrigerName(jobName), getTrigerGroup(jobGroup), jobClass, jobTime, context);

    }

    /**
     * @see com.talbevel.ims.schedule.SchedulerService#submit(String, String, Class, JobTimeImpl, ScheduleExecutableContext, TimeZone)
     */
    public void submit(String jobName, String jobGroup, Class jobClass, JobTimeImpl jobTime, ScheduleExecutableContext context, TimeZone tz) throws Exception
    {
        submit(jobName, jobGroup, getTrigerName(jobName), getTrigerGroup(jobGroup), jobClass, jobTime, context, tz);

    }

    /**
     * @see com.talbevel.ims.schedule.SchedulerService#submit(String, String, String, String, Class, JobTimeImpl, ScheduleExecutableContext)
     */
    public void submit(String jobName, String jobGroup, String triggerName, String triggerGroup, Class jobClass, JobTimeImpl jobTime, ScheduleExecutableContext context)
            throws Exception
    {
        submitCronSchedule(jobName, jobGroup, triggerName, triggerGroup, jobClass, jobTime.getCronExpression(), context);

    }

    /**
     * @see com.talbevel.ims.schedule.SchedulerService#submit(String, String, String, String, Class, JobTimeImpl, ScheduleExecutableContext, TimeZone)
     */
    public void submit(String jobName, String jobGroup, String triggerName, String triggerGroup, Class jobClass, JobTimeImpl jobTime, ScheduleExecutableContext context, TimeZone tz)
            throws Exception
    {
        Date d = scheduleCronTask(jobName, jobGroup, triggerName, triggerGroup, jobClass, jobTime.getCronExpression(), context, false, tz);

        logger.info("cron: [" + jobTime.getCronExpression() + "] next fire at: " + d);
    }

    /**
     * @see com.talbevel.ims.schedule.SchedulerService#submitCronSchedule(String, String, String, String, Class, String, Object)
     */
    public void submitCronSchedule(String jobName, String jobGroup, String triggerName, String triggerGroup, Class jobClass, String cronExpression, Object context) throws Exception
    {

        Date d = scheduleCronTask(jobName, jobGroup, triggerName, triggerGroup, jobClass, cronExpression, context, false, TimeZone.getTimeZone("GMT0"));

        logger.info("cron: [" + cronExpression + "] next fire at: " + d);
    }

    /**
     * @see com.talbevel.ims.schedule.SchedulerService#submitCronScheduleWithMisFireInstruction(String, String, String, String, Class, String, Object, int)
     */
    public void submitCronScheduleWithMisFireInstruction(String jobName, String jobGroup, String triggerName, String triggerGroup, Class jobClass, String cronExpression, Object context,
            int misFireInstruction) throws Exception
    {

        Date d = scheduleCronTaskWithMisFireInst(jobName, jobGroup, triggerName, triggerGroup, jobClass, cronExpression, context, misFireInstruction);

        logger.info("cron: [" + cronExpression + "] next fire at: " + d);

    }

    /**
     * @see com.talbevel.ims.schedule.SchedulerService#reSubmitCronSchedule(String, String, String, String, Class, String, Object)
     */
    public void reSubmitCronSchedule(String jobName, String jobGroup, String triggerName, String triggerGroup, Class jobClass, String cronExpression, Object context) throws Exception
    {

        // For an existing trigger only the trigger is replaced; the new job detail and its context
        // are used only on the fresh-schedule path.
        Date d = scheduleCronTask(jobName, jobGroup, triggerName, triggerGroup, jobClass, cronExpression, context, true, TimeZone.getTimeZone("GMT0"));

        logger.info("cron: [" + cronExpression + "] next fire at: " + d);
    }

    /**
     * Schedules (or reschedules) a job with a cron trigger in the given time zone.
     *
     * @return the next fire time of the trigger
     * @throws ParseException invalid cron expression
     * @throws SchedulerException scheduling failed
     */
    private Date scheduleCronTask(String jobName, String jobGroup, String triggerName, String triggerGroup, Class jobClass, String cronExpression, Object context, boolean isReSchedule, TimeZone tz)
            throws ParseException, SchedulerException
    {
        logger.info("Scheduler submitting JobName=" + jobName);

        Date result = null;

        //Define job instance
        JobDetail job = new JobDetail(jobName, jobGroup, jobClass);
        // Jobs read their context from the data map under this key, so it must stay the same
        // wherever the job reads it.
        job.getJobDataMap().put("EXECUTABLE_CONTEXT", context);

        //Define the Trigger to fire job based in simple cron expression
        CronTrigger trigger = new CronTrigger(triggerName, triggerGroup, jobName, jobGroup, cronExpression);

        // The cron fields are read in the given zone rather than the host's; submitCronSchedule and
        // reSubmitCronSchedule give GMT, so there "0 0 9 * * ?" fires at 09:00 GMT on every server.
        trigger.setTimeZone(tz);

        // Schedule it
        if (!isReSchedule)
        {
            result = mScheduler.scheduleJob(job, trigger);
        }
        else
        {
        	//re schedule the job triger, if the trigger does not exist, then do the initial schedule call
        	result = mScheduler.rescheduleJob(triggerName, triggerGroup, trigger);
        	// rescheduleJob gives null when no trigger of this name and group exists; the job
        	// under the derived old name is then removed and the job is scheduled fresh, so a
        	// resubmit serves both new and existing schedules.
        	if ( result == null )
        	{
        		cleanUpOldJobValue(triggerName, triggerGroup);
        		
        		result = mScheduler.scheduleJob(job, trigger);
        	}
        }

        return result;
    }

    /**
     * The date sets only when the trigger starts; the cron text itself comes from the context map.
     */
    public Date scheduleCronTask(String jobName, String jobGroup, String triggerName, String triggerGroup, Class jobClass, Date scheduleDate, Object context) throws Exception
    {
        logger.info("Scheduler submitting JobName=" + jobName);

        return scheduleSimpleCronTask(jobName, jobGroup, triggerName, triggerGroup, jobClass, scheduleDate, context);

    }

    private Date scheduleSimpleCronTask(String jobName, String jobGroup, String triggerName, String triggerGroup, Class jobClass, Date scheduleDate, Object context) throws ParseException,
            SchedulerException
    {
        logger.info("Scheduler submitting JobName=" + jobName);

        // The context has to be a java.util.HashMap carrying the cron text under "cronExpression";
        // any other type fails this cast, and a null context fails at map.get.
        java.util.HashMap map = (java.util.HashMap) context;
        String cronExpression = (String) map.get("cronExpression");

        Date result = null;

        //Define job instance
        JobDetail job = new JobDetail(jobName, jobGroup, jobClass);
        job.getJobDataMap().put("EXECUTABLE_CONTEXT", map);

        //Define the Trigger to fire job based in simple cron expression
        CronTrigger trigger = new CronTrigger(triggerName, triggerGroup, jobName, jobGroup, cronExpression);

        // Without a date the trigger starts now, so the first fire is the next cron match after
        // the current time. No zone is set on this path, so the expression uses the trigger's
        // default zone.
        if (scheduleDate != null)
        {
            trigger.setStartTime(scheduleDate);
        }
        else
        {
            trigger.setStartTime(new Date());
        }

        // Schedule it
        result = mScheduler.scheduleJob(job, trigger);
        // When no first fire time is returned, the derived old job is removed and the same job and
        // trigger are scheduled once more.
        if ( result == null )
        {
    		cleanUpOldJobValue(triggerName, triggerGroup);
    		
    		result = mScheduler.scheduleJob(job, trigger);
        }

        return result;
    }

    private Date scheduleCronTaskWithMisFireInst(String jobName, String jobGroup, String triggerName, String triggerGroup, Class jobClass, String cronExpression, Object context, int misFireInstruction)
            throws ParseException, SchedulerException
    {
        logger.info("Scheduler submitting JobName=" + jobName);
        Date result = null;

        //Define job instance
        JobDetail job = new JobDetail(jobName, jobGroup, jobClass);
        job.getJobDataMap().put("EXECUTABLE_CONTEXT", context);

        //Define the Trigger to fire job based in simple cron expression
        CronTrigger trigger = new CronTrigger(triggerName, triggerGroup, jobName, jobGroup, cronExpression);

        trigger.setTimeZone(java.util.TimeZone.getTimeZone("GMT0"));
        // The value goes straight to Quartz and must be an instruction CronTrigger accepts,
        // otherwise this call throws IllegalArgumentException.
        trigger.setMisfireInstruction(misFireInstruction);

        // Schedule it
        result = mScheduler.scheduleJob(job, trigger);

        return result;
    }
    
    private void cleanUpOldJobValue(String triggerName, String triggerGroup) throws SchedulerException
    {
    	// The old job name is the part after the first colon, e.g. "abc:Nightly" gives "Nightly";
    	// with no colon indexOf is -1 and the whole name is kept. It is deleted as a job in the
    	// trigger group, and the result is only logged.
    	String oldTriggerName = triggerName.substring(triggerName.indexOf(":") + 1);
    	//cleanup the old trigger and job
    	boolean res = mScheduler.deleteJob(oldTriggerName, triggerGroup);
    	logger.info("trigger " + oldTriggerName + " group " + triggerGroup + " delete result: " + res );
    }

    /**
     * @see com.talbevel.ims.schedule.SchedulerService#deleteCronSchedule(String, String)
     */
    public void deleteCronSchedule(String triggerName, String triggerGroup) throws Exception
    {	
    	// The trigger name is first tried as a job name; the part after its first colon is tried
    	// only when nothing was deleted, e.g. "abc:Nightly" falls back to "Nightly".
    	boolean res = mScheduler.deleteJob(triggerName, triggerGroup);
    	logger.info("trigger " + triggerName + " group " + triggerGroup + " delete result: " + res );
    	
    	if (res)
    	{
    		return;
    	}
    	
    	cleanUpOldJobValue(triggerName, triggerGroup);
    }

    /**
     * @return Returns the scheduler.
     */
    public org.quartz.Scheduler getScheduler()
    {
        return mScheduler;
    }

    /**
     * Provides a trigger name based on the job name
     * 
     * @param jobName the job name
     * @return the trigger name
     */
    protected String getTrigerName(String jobName)
    {
        // Identity by default; the short submit forms call this, so a subclass can change how
        // trigger names are derived.
        return jobName;
    }

    /**
     * Provides a trigger group based on the job group
     * 
     * @param jobGroup the job group
     * @return the trigger group
     */
    protected String getTrigerGroup(String jobGroup)
    {
        return jobGroup;
    }

    /**
     * @see com.talbevel.ims.schedule.SchedulerService#deleteCronSchedules(String)
     */
    public void deleteCronSchedules(String groupName) throws Exception
    {
        String[] jobNames = mScheduler.getJobNames(groupName);
        // A null list means there is nothing to delete.
        if (jobNames == null)
        {
            return;
        }
        // Each job is deleted on its own, so a failure is logged and the remaining jobs are still
        // removed.
        for (String jobName : jobNames)
        {
            try
            {
                mScheduler.deleteJob(jobName, groupName);
            }
            catch (org.quartz.SchedulerException se)
            {
                logger.error("Unable to unschedule trigger " + jobName + " in group " + groupName, se);
            }
        }
    }
}
