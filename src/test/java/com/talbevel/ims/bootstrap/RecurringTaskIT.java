package com.talbevel.ims.bootstrap;

import static com.talbevel.ims.bootstrap.ServerStartIT.*;
import static com.talbevel.ims.bootstrap.SubmittedTasksIT.*;
import static com.talbevel.ims.bootstrap.TaskStatusIT.*;
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;

/** A cleanup that recurs every five seconds runs again by itself, is listed, and stops once deleted. */
public class RecurringTaskIT {

    static final String RECURRENCES = "<w:DeleteRecurringTasksQuery><w:DeleteRecurringTasksSearch/></w:DeleteRecurringTasksQuery>";

    static int cleanupRuns() throws Exception {
        return submittedTasks("<w:SearchCriteria><w:TaskName>cleanup submitted tasks</w:TaskName></w:SearchCriteria>")
            .split("<TaskName>Cleanup Submitted Tasks</TaskName>", -1).length - 1;
    }

    static String deleteRecurrence(String name) throws Exception {
        return tews("<w:DeleteRecurringTasks><w:DeleteRecurringTasksDeleteTaskRecurrenceTab><w:RecurringTasks><w:remove index=\"0\">"
            + "<w:Name>" + name + "</w:Name></w:remove></w:RecurringTasks></w:DeleteRecurringTasksDeleteTaskRecurrenceTab></w:DeleteRecurringTasks>");
    }

    @Test
    public void recurringCleanupRunsUntilItsRecurrenceIsDeleted() throws Exception {
        tews("<w:CleanupSubmittedTasks><w:CleanupSubmittedTasksCleanupSubmittedTasksTab><w:MinimumAge>4</w:MinimumAge>"
            + "<w:MinimumAgeUnits>Weeks</w:MinimumAgeUnits></w:CleanupSubmittedTasksCleanupSubmittedTasksTab>"
            + "<w:CleanupSubmittedTasksTaskRecurrenceTab><w:CronTriggerName>every5s</w:CronTriggerName>"
            + "<w:CronExpression>0/5 * * * * ?</w:CronExpression></w:CleanupSubmittedTasksTaskRecurrenceTab></w:CleanupSubmittedTasks>");
        String listed = await("<Name>every5s</Name>", new Callable<String>() {
            public String call() throws Exception {
                return tews(RECURRENCES);
            }
        });
        assertTrue(listed, listed.contains("<Task>Cleanup Submitted Tasks</Task>"));
        int before = cleanupRuns();
        Thread.sleep(11000);
        assertTrue(cleanupRuns() >= before + 2);

        deleteRecurrence("no such recurrence"); // refused: nothing is deleted
        assertTrue(tews(RECURRENCES).contains("<Name>every5s</Name>"));
        deleteRecurrence("every5s");
        String gone = await("</DeleteRecurringTasksQueryResult>", new Callable<String>() {
            public String call() throws Exception {
                return tews(RECURRENCES).contains("every5s") ? "" : tews(RECURRENCES);
            }
        });
        assertFalse(gone, gone.contains("every5s"));
        Thread.sleep(2000);
        int after = cleanupRuns();
        Thread.sleep(6000);
        assertEquals(after, cleanupRuns());
    }
}
