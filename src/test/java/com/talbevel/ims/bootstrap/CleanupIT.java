/*
 * Exercises two cleanup tasks sent through tews and followed by their task status. The
 * submitted-task test completes a Create User task and waits past the one-minute minimum age. It
 * then archives the task and checks that its status is gone from the live store but found with
 * ShowArchiveDB. The audit test checks that a day-based age faults while a week-based one runs
 * without failing.
 */
package com.talbevel.ims.bootstrap;

import static com.talbevel.ims.bootstrap.ServerStartIT.*;
import static com.talbevel.ims.bootstrap.SubmittedTasksIT.*;
import static com.talbevel.ims.bootstrap.TaskStatusIT.*;
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Cleanup of submitted tasks (moved to the archive database) and of audit data. */
public class CleanupIT {

    /**
     * The tab element repeats the task name, so CleanupAuditData gives
     * CleanupAuditDataCleanupAuditDataTab; fields are placed inside it as given.
     */
    static String cleanup(String task, String fields) throws Exception {
        return tews("<w:" + task + "><w:" + task + task + "Tab>" + fields + "</w:" + task + task + "Tab></w:" + task + ">");
    }

    @Test
    public void finishedTasksOlderThanTheLimitMoveToTheArchive() throws Exception {
        String id = transactionId(call("/TEWS6/sample", ADMIN + "<w:CreateUser><w:CreateUserUserProfileTab>"
            + "<w:_pct_USER_ID_pct_>archiveduser</w:_pct_USER_ID_pct_><w:_pct_PASSWORD_pct_>Secret123</w:_pct_PASSWORD_pct_>"
            + "</w:CreateUserUserProfileTab></w:CreateUser>"));
        await("<State>Completed</State>", new Callable<String>() {
            public String call() throws Exception {
                return taskStatus("<w:TaskId>" + id + "</w:TaskId>");
            }
        });
        // A non-numeric age must be rejected before any cleanup runs.
        String refused = cleanup("CleanupSubmittedTasks", "<w:MinimumAge>soon</w:MinimumAge><w:MinimumAgeUnits>Minutes</w:MinimumAgeUnits>");
        assertTrue(refused, refused.contains("Minimum age must be a whole number"));
        Thread.sleep(61000); // the least age a cleanup takes is one minute
        // Archive set to true asks for the old finished tasks to go to the archive database, which
        // the search below then checks.
        String cleanupId = transactionId(cleanup("CleanupSubmittedTasks",
            "<w:MinimumAge>1</w:MinimumAge><w:MinimumAgeUnits>Minutes</w:MinimumAgeUnits><w:Archive>true</w:Archive>"));
        String done = await("<State>Completed</State>", new Callable<String>() {
            public String call() throws Exception {
                return taskStatus("<w:TaskId>" + cleanupId + "</w:TaskId>");
            }
        });
        assertTrue(done, done.contains("<State>Completed</State>"));
        // The archived task must no longer have details in the live task status.
        String gone = taskStatus("<w:TaskId>" + id + "</w:TaskId>");
        assertFalse(gone, gone.contains("<ImsTaskDetails>"));
        String archived = submittedTasks("<w:SearchCriteria><w:TaskName>create user</w:TaskName><w:ShowArchiveDB>true</w:ShowArchiveDB>"
            + "</w:SearchCriteria>");
        assertTrue(archived, archived.contains("<Id>" + id + "</Id>"));
    }

    @Test
    public void auditDataOlderThanTheLimitIsRemoved() throws Exception {
        // An age counted in Days is refused with a fault, while Weeks is accepted below.
        String refused = cleanup("CleanupAuditData", "<w:MinimumAge>1</w:MinimumAge><w:MinimumAgeUnits>Days</w:MinimumAgeUnits>");
        assertTrue(refused, refused.contains("Fault"));
        String id = transactionId(cleanup("CleanupAuditData", "<w:MinimumAge>1</w:MinimumAge><w:MinimumAgeUnits>Weeks</w:MinimumAgeUnits>"));
        String done = await("<State>Completed</State>", new Callable<String>() {
            public String call() throws Exception {
                return taskStatus("<w:TaskId>" + id + "</w:TaskId>");
            }
        });
        assertTrue(done, done.contains("<Description>Remove audit data older than"));
        assertFalse(done, done.contains("<State>Failed</State>"));
    }
}
