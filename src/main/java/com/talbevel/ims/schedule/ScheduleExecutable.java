/*
 * Quartz job that runs one scheduled task when its trigger fires. It reads the
 * ScheduleExecutableContext stored under SchedulerService.EXECUTABLE_CONTEXT, uses the context's
 * environment OID to get persistence and security providers, and loads the TaskSession by its ID.
 * The task's event starts only if it is still SCHEDULED and the administrator may run the task;
 * otherwise the session is cancelled. Any exception is logged and rethrown as a
 * JobExecutionException.
 */
package com.talbevel.ims.schedule;

import com.talbevel.ims.IMSState;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.events.IMTaskEvent;
import com.talbevel.ims.persistence.PersistenceProvider;
import com.talbevel.ims.persistence.PersistenceProviderFactory;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.Task;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.provider.SecurityProvider;

import java.util.Date;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Implementation of a Job used with the scheduler to execute tasks.
 *
 */
public class ScheduleExecutable implements Job{
    
    /**
     * Uses the scheduler service's log category, so this job's output shares its category.
     */
    protected static Logger logger = Logger.getLogger(SchedulerService.SCHEDULE_CATEGORY);
    
    /**
     * Retrieves the jobs context info, then retrieves the TaskSession and
     * calls the start operation on the tasks event object.
     */
    public void execute(JobExecutionContext jobExecutionContext) 
    throws JobExecutionException {
        try {
            logger.debug("executing ScheduleExecutable: "+ new Date().toString()+", "+jobExecutionContext.toString());
            // The cast assumes the job was submitted with a ScheduleExecutableContext in its data
            // map.
            ScheduleExecutableContext taskContext = (ScheduleExecutableContext)
            						jobExecutionContext.getJobDetail().getJobDataMap().get(SchedulerService.EXECUTABLE_CONTEXT);
            String taskID = taskContext.getTaskSessionId();
            String envOID = taskContext.getMEnvOID();
            // Both providers come from the stored environment OID, so the session is loaded from
            // that environment.
            PersistenceProvider pp = PersistenceProviderFactory.getPersistenceProvider(envOID);
            SecurityProvider sp = InternalServiceAccessor.getSecurityProvider(envOID);
            logger.debug("retrieving TaskSession (taskID:"+taskID+" envOID:"+envOID);
            TaskSession ts = pp.getTaskSession(taskID);
            Task taskObj = ts.getTask();
            User admin = ts.getAdministrator();
            IMTaskEvent taskEvent = ts.getTaskEvent();
            
            // At this point the task may have been cancelled.
            
            if(taskEvent.getState() != IMSState.SCHEDULED) {
                logger.warn("Task " + 
                	taskObj.getFriendlyName() + " is no longer in SCHEDULED state and will not be executed.");
                // Returning normally leaves the session unchanged and raises no error to the
                // scheduler.
                return;
            }
			// Permission is checked when the job fires; if it is refused, the session is cancelled
			// rather than left SCHEDULED.
			if(sp.canAdminExecuteTask(ts.getAdministrator(), ts.getTask())) {
				pp.startEvent(taskEvent);
			} else {
				logger.warn("Task " + taskObj.getFriendlyName() + " cannot be executed by admin " + admin.getFriendlyName() +
					", task CANCELLED");
				ts.cancel();
			}
        } catch(Exception ex) {
			logger.error("ScheduleExecutable execute excepted", ex);
            // Execute may only throw JobExecutionException, so every failure is wrapped after
            // being logged.
            throw new JobExecutionException(ex);
        }
    }
}
