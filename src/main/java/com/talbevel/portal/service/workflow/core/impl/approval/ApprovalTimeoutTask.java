/*
 * Runs a Quartz job once a minute that cancels expired approval work items and times out their
 * process instances. schedule() registers the job under a fixed name with the platform scheduler
 * service. execute() gets the internal workflow session, asks ApprovalWorkItem for expired items
 * and handles each one. Because the job is a StatefulJob, Quartz does not run two firings of it at
 * the same time.
 */
package com.talbevel.portal.service.workflow.core.impl.approval;

import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.schedule.SchedulerService;
import com.talbevel.llsdk6.imsapi.metadata.WorkflowDefinition;
import com.talbevel.portal.service.workflow.core.IWorkItem;
import com.talbevel.portal.service.workflow.core.WorkflowException;
import com.talbevel.portal.service.workflow.core.WorkflowFactory;

import org.apache.log4j.Logger;
import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.ObjectAlreadyExistsException;
import org.quartz.StatefulJob;

/**
 * Approval workflow timeout task.  Scheduled every minute to timeout any work items if required.
 */
public class ApprovalTimeoutTask implements StatefulJob
{
    
    protected static Logger logger = Logger.getLogger("ims.workflow.approval");
    
    /**
     * Initializes the timeout task
     */
    static void schedule()
    {
        logger.debug("Initializing approval workflow timeout task");
        SchedulerService jobService = InternalServiceAccessor.getSchedulerService();
        // Without a scheduler service the method only logs and returns, so no work item is ever
        // timed out.
        if(jobService == null) {
            logger.error("Approval timeout task not started - no scheduler service");
            return;
        }
        
        try {
            // The cron expression fires at second zero of every minute. DO_NOTHING makes Quartz
            // skip missed firings instead of replaying them.
            CronTrigger trigger = new CronTrigger("Approval timeout", null, "0 * * * * ?");
            trigger.setMisfireInstruction(CronTrigger.MISFIRE_INSTRUCTION_DO_NOTHING);
            JobDetail jd = new JobDetail("Approval timeout", ApprovalTimeoutTask.class);
            // Scheduling under the same fixed name a second time throws
            // ObjectAlreadyExistsException. That is caught and logged at debug level, so repeated
            // schedule() calls do no harm.
            jobService.getScheduler().scheduleJob(jd, trigger);
        } catch(ObjectAlreadyExistsException e) {
            logger.debug("Approval workflow timeout task already defined");
        } catch(Exception e) {
            logger.error("Unable to schedule the approval timeout task", e);
        }
    }
    
    /**
     * Executes the timeout task
     * 
     * @param context Job context
     * @throws JobExecutionException declared by the job interface
     */
    public void execute(JobExecutionContext context) throws JobExecutionException
    {
        // A WorkflowException from any item ends this run and is logged. Items not yet handled are
        // picked up at the next minute.
        try {
            ApprovalSession session = (ApprovalSession)WorkflowFactory.getWorkflowService(WorkflowDefinition.WorkflowType.INTERNAL).getWFSession();
            for(ApprovalWorkItem item : ApprovalWorkItem.getExpiredWorkItems(session)) {
                // Each item is set to canceled first, and then its owning process instance is
                // timed out.
                item.changeState(IWorkItem.WORK_STATE_CANCELED);
                ((ApprovalProcessInstance)item.getProcessInstance()).timeout();
            }
        } catch(WorkflowException e) {
            logger.error("Approval timeout manager thread error", e);
        }
    }

}
