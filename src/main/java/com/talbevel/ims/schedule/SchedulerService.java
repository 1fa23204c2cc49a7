package com.talbevel.ims.schedule;

import java.util.Date;
import java.util.TimeZone;

import org.quartz.Scheduler;

/**
 * Interface which can create jobs used to schedule the execution of a task.
 */
public interface SchedulerService {
    /**
     * ScheduleExecutable reads its context from this job data map key. A job of that class without
     * a ScheduleExecutableContext under this key fails when it fires.
     */
    public static final String EXECUTABLE_CONTEXT       = "EXECUTABLE_CONTEXT";
    public static final String DEFAULT_JOBGROUP 	    = "DEFAULT_JOBGROUP";
    /**
     * Log4j category used by ScheduleExecutable's logger.
     */
    public static final String SCHEDULE_CATEGORY        = "ims.tmt.schedule";
    /**
     * The job class whose execute method casts the EXECUTABLE_CONTEXT entry to
     * ScheduleExecutableContext.
     */
    public static final Class  DEFAULT_JOBCLASS    = ScheduleExecutable.class; 
    
    /**
     * Submit a new job to the scheduler.
     * 
     * @param taskSessionId
     * @param jobTime
     * @param context containing the TaskSession ID
     */
    public void submit(String taskSessionId, JobTimeImpl jobTime, ScheduleExecutableContext context) throws Exception;

    /**
     * Submit a new job to the scheduler but uses the time zone provided by the user. 
     * @param jobTime
     * @param context
     * @param timeZone
     * @throws Exception
     */
    public void submit(String taskSessionId, JobTimeImpl jobTime, ScheduleExecutableContext context, TimeZone timeZone) throws Exception;

    public void submit(String taskSessionId, String jobName, Class jobClass, JobTimeImpl jobTime, ScheduleExecutableContext context) 
    throws Exception;

    /**
     * Schedule jobs that should fire based on the given time zone.
     * @param taskSessionId
     * @param jobName
     * @param jobClass
     * @param jobTime
     * @param context
     * @param timeZone
     * @throws Exception
     */
    public void submit(String taskSessionId, String jobName, Class jobClass, JobTimeImpl jobTime, ScheduleExecutableContext context, TimeZone timeZone) 
    throws Exception;

    public void submit(String taskSessionId, String jobName, String jobGroup, String triggerName, Class jobClass, JobTimeImpl jobTime, ScheduleExecutableContext context) 
    throws Exception;
    /**
     * SchedulerHelper.submitToScheduler submits with GMT+0 through the four-argument form,
     * matching the UTC-based fields that SchedulerHelper.getServerCalendar produces.
     */
    public void submit(String taskSessionId, String jobName, String jobGroup, String triggerName, Class jobClass, JobTimeImpl jobTime, ScheduleExecutableContext context, TimeZone timeZone) 
    throws Exception;
    
    /**
     * The context is typed Object here, but when jobClass is ScheduleExecutable it must be a
     * ScheduleExecutableContext, because that class casts to it.
     */
    public void submitCronSchedule(String taskSessionId, String jobName, String jobGroup, String triggerName, 
    						Class jobClass, String timeStr, Object context) throws Exception;
    	
    /**
     * Schedule a task to run at the given date.
     * 
     * @param taskSessionId
     * @param jobName
     * @param jobGroup
     * @param triggerName
     * @param jobClass
     * @param at
     * @param context
     * @throws Exception
     */
    public Date scheduleCronTask(String taskSessionId, String jobName, String jobGroup, String triggerName, 
						Class jobClass, Date at, Object context) throws Exception;
    
    /**
     * Submit a Cron schedule task to be run in the scheduler
     * @param taskSessionId - unique task session id
     * @param jobName - unique job name
     * @param jobGroup - group name
     * @param triggerName - unique trigger name
     * @param jobClass - job class
     * @param cronExpression - cron expression
     * @param context - execution context
     * @param misFireInstruction - misfire instruction
     * @throws Exception
     */
    public void submitCronScheduleWithMisFireInstruction(String taskSessionId, String jobName, String jobGroup, String triggerName, 
			Class jobClass, String cronExpression, Object context, int misFireInstruction) throws Exception;
 
    /**
     * Takes the same arguments as submitCronSchedule, so the same context rule applies.
     */
    public void reSubmitCronSchedule(String taskSessionId, String jobName, String jobGroup, String triggerName, 
    		Class jobClass, String cronExpression, Object context) throws Exception;
    
    /**
     * Delete a Cron schedule
     * @param jobName
     * @param jobGroup
     * @throws Exception
     */
    public void deleteCronSchedule(String jobName, String jobGroup) 
	throws Exception;
    
    /**
     * Delete a group of Cron schedules
     * @param jobGroup
     * @throws Exception
     */
    public void deleteCronSchedules(String jobGroup) 
	throws Exception;
    
	/**
	 * Exposes the underlying Quartz Scheduler directly.
	 */
	public Scheduler getScheduler();
}
