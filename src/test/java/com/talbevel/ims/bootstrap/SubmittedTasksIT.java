/*
 * Exercises the View Submitted Tasks query as the system manager. One test submits a Create User
 * and checks which search criteria list it and which leave it out. The other submits a scheduled
 * Create User, cancels it, resubmits it, then waits for the user to appear and for the task's
 * status to read Completed. Every query goes through submittedTasks, and task ids are cut from
 * submission answers by transactionId. Tasks run apart from the request that submits them, so each
 * check that depends on a task's progress is repeated by await until the expected text appears.
 */
package com.talbevel.ims.bootstrap;

import static com.talbevel.ims.bootstrap.ScheduledTaskIT.*;
import static com.talbevel.ims.bootstrap.ServerStartIT.*;
import static com.talbevel.ims.bootstrap.TaskStatusIT.*;
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;

/** View Submitted Tasks lists tasks by filter, and cancels then resubmits a task that waits for its time. */
public class SubmittedTasksIT {

    /**
     * Wraps the given tab contents (search criteria or task details, as raw XML) in the query
     * element and sends it through tews, so it carries the ADMIN context.
     */
    static String submittedTasks(String tab) throws Exception {
        return tews("<w:ViewSubmittedTasksQuery><w:ViewSubmittedTasksSubmittedTasksTab>" + tab
            + "</w:ViewSubmittedTasksSubmittedTasksTab></w:ViewSubmittedTasksQuery>");
    }

    @Test
    public void submittedTasksAreListedByNameAndState() throws Exception {
        String id = transactionId(call("/TEWS6/sample", ADMIN + "<w:CreateUser><w:CreateUserUserProfileTab>"
            + "<w:_pct_USER_ID_pct_>listeduser</w:_pct_USER_ID_pct_><w:_pct_PASSWORD_pct_>Secret123</w:_pct_PASSWORD_pct_>"
            + "</w:CreateUserUserProfileTab></w:CreateUser>"));
        // The first query can come before the task is completed, so the listing is repeated until
        // it holds the id. The filter joins a name prefix of lower-case "create" with the status
        // Completed.
        String list = await("<Id>" + id + "</Id>", new Callable<String>() {
            public String call() throws Exception {
                return submittedTasks("<w:SearchCriteria><w:TaskName>create</w:TaskName>"
                    + "<w:TaskNameOp><w:StartsWith>true</w:StartsWith></w:TaskNameOp><w:Status>Completed</w:Status></w:SearchCriteria>");
            }
        });
        assertTrue(list, list.contains("<Id>" + id + "</Id>"));
        // The filter prefix was lower-case "create", so this check also relies on the name match
        // ignoring case.
        assertTrue(list, list.contains("<TaskName>Create User</TaskName>"));
        // The filter asked only for Completed tasks, so no cancelled row may be listed.
        assertFalse(list, list.contains("<Status>Cancelled</Status>"));
        // A task already completed must not be listed under Sleeping.
        String refused = submittedTasks("<w:SearchCriteria><w:Status>Sleeping</w:Status></w:SearchCriteria>");
        assertFalse(refused, refused.contains("<Id>" + id + "</Id>"));
        // A submission date long past must still take in the new task.
        String after = submittedTasks("<w:SearchCriteria><w:SubmittedAfter>2000-01-01 00:00</w:SubmittedAfter></w:SearchCriteria>");
        assertTrue(after, after.contains("<Id>" + id + "</Id>"));
        // An initiator that no user holds lists no task at all, so the answer carries no <Id>
        // element.
        String unknown = submittedTasks("<w:SearchCriteria><w:InitiatedBy>nobodyzz</w:InitiatedBy></w:SearchCriteria>");
        assertFalse(unknown, unknown.contains("<Id>"));
    }

    @Test
    public void aScheduledTaskIsCancelledThenResubmitted() throws Exception {
        String id = transactionId(call("/TEWS6/sample", ADMIN + scheduledCreateUser("resubmitted", 600)));
        // The answer to the cancel is not checked; its effect is awaited through the task details
        // below.
        submittedTasks("<w:TaskDetails><w:TaskId>" + id + "</w:TaskId><w:CancelTask>true</w:CancelTask></w:TaskDetails>");
        String cancelled = await("State: cancelled", new Callable<String>() {
            public String call() throws Exception {
                return submittedTasks("<w:TaskDetails><w:TaskId>" + id + "</w:TaskId></w:TaskDetails>");
            }
        });
        // Task details come back as text lines: "Task: name (id)", then "State: ...".
        assertTrue(cancelled, cancelled.contains("Task: Create User (" + id + ")\nState: cancelled"));
        // The later checks use the same id, so the resubmitted task keeps it.
        submittedTasks("<w:TaskDetails><w:TaskId>" + id + "</w:TaskId><w:ResubmitTask>true</w:ResubmitTask></w:TaskDetails>");
        String viewed = await("resubmitted</", new Callable<String>() {
            public String call() throws Exception {
                return viewUser("imadmin", "Password01", "resubmitted");
            }
        });
        assertTrue(viewed, viewed.contains("resubmitted</"));
        // The status is read by the original id, and it must reach Completed once the user exists.
        String done = await("<State>Completed</State>", new Callable<String>() {
            public String call() throws Exception {
                return taskStatus("<w:TaskId>" + id + "</w:TaskId>");
            }
        });
        assertTrue(done, done.contains("<State>Completed</State>"));
    }
}
