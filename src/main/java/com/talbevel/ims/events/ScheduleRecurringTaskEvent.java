/*
 * Registers or updates a Quartz cron schedule that reruns the current task. The constructor stores
 * the target object, trigger name, cron expression and time zone, and builds a localized
 * description when an object is given. `execute` looks up the job by task tag within the
 * environment's group, then finds or creates a CronTrigger in a per-job group. It fills that
 * trigger's JobDataMap with the task tag, environment, administrator and subject attributes. It
 * then schedules a new job, adds the trigger to an existing job, or reschedules an existing
 * trigger, and wraps any failure in EventExecuteStateException.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.IMEventName;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.schedule.RecurringTaskJob;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.quartz.CronTrigger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;

public class ScheduleRecurringTaskEvent
    extends IMSEvent 
{
    private static final long serialVersionUID = -7733060562854560761L;
    /**
     * Quartz instantiates this job class when a trigger fires; it is used only when a new
     * JobDetail has to be created.
     */
    private static Class JOB_CLASS = RecurringTaskJob.class;
    protected static Logger logger = Logger.getLogger("ims.tmt.schedule");
    
    protected ManagedObject _obj = null;
    protected String _triggerName = null;
    protected String _cronExpression = null;
    protected TimeZone _timeZone = null;
    
    
    /**
     * Constructor  
     * 
     * @param ts an instance of the currently running TaskSession.
     * 
     * @throws Exception
     */
    public ScheduleRecurringTaskEvent(
        TaskSession ts, 
        ManagedObject obj,
        String triggerName,
        String cronExpression,
        TimeZone timeZone) 
        throws Exception
    {
        super(ts, IMEventName.getName(ScheduleRecurringTaskEvent.class));
        
        _obj = obj;
        if (_obj != null)
        {
            // The key is the event name with an `imsevent.` prefix; its arguments are the object's
            // friendly name and its type's display name. With a null object no description is set.
            String key = "imsevent." + _name;
            super.setLocalizedDescription(key, new Object[] {
                _obj.getFriendlyName(), 
                _obj.getObjectType().getDisplayName()
            });
        }
    
        _triggerName = triggerName;
        _cronExpression = cronExpression;
        
        _timeZone = timeZone;
    }

    @Override
    public ManagedObject getPrimaryManagedObject() throws Exception
    {
        return _obj;
    }
    /**
     * This method is called after the event is initialized and the control rules executed.  
     */
    @Override
    public int execute() throws EventExecuteStateException
    {
        int retVal = 1;
        try
        {
            logger.debug("Executing event: " + getEventName());
    
            Scheduler scheduler = InternalServiceAccessor.getSchedulerService().getScheduler();
            
            // The environment id is the job group and the task tag is the job name, so each task
            // tag in an environment maps to one job that all of its triggers share.
            String jobGroup = this.getEnvironmentId();
            boolean newJob = false;
            String jobName = getTaskSession().getTask().getTaskTag();
            // `getJobDetail` returning null means no such job is registered; only then is a
            // JobDetail built and `newJob` set, which selects the `scheduleJob(jobDetail,
            // trigger)` branch below.
            JobDetail jobDetail = scheduler.getJobDetail(jobName, jobGroup);
            if (jobDetail == null)
            {
                newJob = true;
                
                /*
                 * The actual job data is stored in the trigger's JobDataMap. 
                 */
                jobDetail = new JobDetail(jobName, jobGroup, JOB_CLASS);
            }
            
            boolean newTrigger = false;
            // The trigger group joins job group and job name, e.g. environment "env1" and tag "T"
            // give "env1:T", so a trigger name only has to be unique within its task.
            String triggerGroup = jobGroup + ":" + jobName;
            CronTrigger cronTrigger = null;
            Trigger trigger = scheduler.getTrigger(_triggerName, triggerGroup);
            // A missing trigger (null) fails this instanceof test, and so does one that is not a
            // CronTrigger; either way a new CronTrigger is built below.
            if (trigger instanceof CronTrigger)
            {
                cronTrigger = (CronTrigger)trigger;
            }
            if (cronTrigger == null)
            {
                newTrigger = true;
                cronTrigger = new CronTrigger(_triggerName, triggerGroup, jobName, jobGroup);        
            }
            // An invalid cron expression throws ParseException here, which is caught below. On an
            // existing trigger this call replaces its schedule.
            cronTrigger.setCronExpression(_cronExpression);
            cronTrigger.setTimeZone(_timeZone);
            
            /*
             * All job data comes from the JobDataMap
             * supplied to the Trigger. 
             */
            JobDataMap jobData = new JobDataMap();
            // Job data is kept on the trigger, not on the JobDetail, so each trigger carries its
            // own task tag, environment and administrator; an existing trigger gets a fresh map.
            jobData.put("TaskTag", _taskSession.getTask().getTaskTag());
            jobData.put("EnvironmentID", _taskSession.getIMSEnvironment());
            jobData.put("AdminID", _taskSession.getAdministrator().getUniqueName());
            cronTrigger.setJobDataMap(jobData);
            
            /*
             * Next we write the current subject's attributes to the JobDataMap
             */
            ManagedObject mo = _taskSession.getSubject();
            // Each subject attribute is stored under a `subject.` prefix, e.g. attribute "cn"
            // becomes key "subject.cn".
            Iterator attrs = mo.enumerateAttributes().iterator();
            while(attrs.hasNext())
            {
                String attribute = (String)attrs.next();
                String value = mo.getAttribute(attribute);
                
                String key = "subject." + attribute;
                jobData.put(key,value);
            }
            
            // A new job is scheduled together with its trigger. For an existing job with a new
            // trigger, only the trigger is added, and it points to the job by name and group. When
            // both exist, the trigger is rescheduled.
            if (newJob)
            {
                scheduler.scheduleJob(jobDetail, cronTrigger);
            }
            else if (newTrigger)
            {
                scheduler.scheduleJob(cronTrigger);
            }
            else
            {
                // The trigger's start time is set to the current instant, so the replaced trigger
                // starts its schedule from now.
                Calendar cal = Calendar.getInstance(_timeZone);
                cronTrigger.setStartTime(cal.getTime());                
                scheduler.rescheduleJob(_triggerName, triggerGroup, cronTrigger);
            }
        }
        catch(ParseException e)
        {
            logger.error("error executing event " + getEventName(), e);
            throw new EventExecuteStateException(this, e);
        }
        catch(SchedulerException e)
        {
            logger.error("error executing event " + getEventName(), e);
            throw new EventExecuteStateException(this, e);
        }
        catch(Exception e)
        {
            // Every failure, whether parse, scheduler or other, is logged with the event name and
            // rethrown wrapped, so callers only see EventExecuteStateException.
            logger.error("error executing event " + getEventName(), e);
            throw new EventExecuteStateException(this, e);
        }
        // Success always returns 1; failures never return and instead throw.
        return retVal;
    }

}
