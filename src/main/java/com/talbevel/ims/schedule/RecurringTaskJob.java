/*
 * Quartz job that runs an admin task each time its trigger fires. It reads the task tag,
 * environment ID and admin ID from the firing trigger's data map. It builds a subject object from
 * every "subject."-prefixed entry, looks the task up by tag and submits it in a new task session
 * run as that admin. Any failure is logged and swallowed, so Quartz never receives a
 * JobExecutionException from here.
 */
package com.talbevel.ims.schedule;

import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.businessprocess.TaskService;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.metadata.AttributeRight;
import com.talbevel.llsdk6.imsapi.provider.AdminTaskProvider;
import com.talbevel.llsdk6.imsapi.provider.ManagedObjectProvider;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.PermissionType;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Trigger;

public class RecurringTaskJob implements Job {

    public static final String TASK_TAG  = "TaskTag";
    public static final String ENV_ID    = "EnvironmentID";
    public static final String ADMIN_ID  = "AdminID";
    public static final String SUBJECT_ATTR_PREFIX = "subject.";

    protected static Logger logger = Logger.getLogger("ims.tmt.schedule");

    public void execute(JobExecutionContext context)
        throws JobExecutionException {

        try {

            Trigger trigger    = context.getTrigger();
            // Data comes from the trigger, not the job detail, so each trigger on the same job can
            // carry its own task, admin and subject values.
            JobDataMap jobData = trigger.getJobDataMap();
            String taskTag     = jobData.getString(TASK_TAG);
            String envID       = jobData.getString(ENV_ID);
            String adminID     = jobData.getString(ADMIN_ID);

            logger.info("RecurringTaskJob: firing task "+taskTag);

            // create a subject object with the supplied values
            Map attributes = new HashMap();
            AttributeRightsCollection permissions = new AttributeRightsCollection();

            String keys[] = jobData.getKeys();

            for (int i = 0; i < keys.length; ++i) {
                String key = keys[i];

                // Example: key "subject.mail" with value "x@y" becomes attribute "mail" = "x@y".
                // Keys without the prefix, such as TaskTag, are skipped.
                if (key.startsWith(SUBJECT_ATTR_PREFIX)) {
                    String attribute = key.substring(SUBJECT_ATTR_PREFIX.length());
                    String value = jobData.getString(key);
                    attributes.put(attribute, value);
                    // Each subject attribute is given read-write rights so the submitted task can
                    // read and change it.
                    permissions.addEntry(new AttributeRight(attribute, PermissionType.READWRITE));
                }
            }

            // ObjectType.NONE gives a generic managed object built only from the collected
            // attributes and rights.
            ManagedObjectProvider moProvider = InternalServiceAccessor.getManagedObjectProvider(envID, ObjectType.NONE);
            ManagedObject mo = moProvider.createManagedObject(attributes, permissions);

            // retrieve the AdminTask object
            AdminTaskProvider taskProvider = InternalServiceAccessor.getAdminTaskProvider(envID);
            // The task tag from the trigger data is the key for this lookup.
            AdminTask task = taskProvider.findByTag(taskTag);

            TaskService taskService = InternalServiceAccessor.getTaskService();
            // The session is created for the stored admin ID, with null as the last argument.
            TaskSession taskSession = taskService.createTaskSession(envID, task, adminID, null);

            // set the subject
            taskSession.setSubject(mo);

            // submit the AdminTask
            taskService.submit(taskSession, 0);        }
        catch(Exception e) {
            // Catching everything here keeps one failed run from propagating to Quartz; the
            // trigger stays scheduled for its next firing.
            logger.error("error executing CronTaskJob",e);
        }
    }

}
