/*
 * Tests a recurring Cleanup Submitted Tasks. scheduleCleanup submits the cleanup with a cron
 * recurrence always named every5s, and RECURRENCES lists the recurrences. cleanupRuns counts the
 * cleanup's entries among the submitted tasks, and deleteRecurrence removes a recurrence by name.
 * The test schedules the cleanup once a year, then again under the same name every five seconds,
 * and waits for the listed next fire time to change. It counts at least two runs over eleven
 * seconds, deletes the recurrence, and checks that the count stops growing.
 */
package com.talbevel.ims.bootstrap;

import static com.talbevel.ims.bootstrap.ServerStartIT.*;
import static com.talbevel.ims.bootstrap.SubmittedTasksIT.*;
import static com.talbevel.ims.bootstrap.TaskStatusIT.*;
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * A cleanup that recurs every five seconds (sent again under its recurrence's name, which is then
 * rescheduled) runs again by itself, is listed, and stops once deleted.
 */
public class RecurringTaskIT {

    /**
     * Lists each recurrence with its name, its next fire time and its task.
     */
    static final String RECURRENCES = "<w:DeleteRecurringTasksQuery><w:DeleteRecurringTasksSearch/></w:DeleteRecurringTasksQuery>";

    /**
     * Splitting with limit -1 keeps trailing empty parts, so the part count is always one more
     * than the number of matches. For example, text holding the task name three times splits into
     * four parts, giving 3.
     */
    static int cleanupRuns() throws Exception {
        return submittedTasks("<w:SearchCriteria><w:TaskName>cleanup submitted tasks</w:TaskName></w:SearchCriteria>")
            .split("<TaskName>Cleanup Submitted Tasks</TaskName>", -1).length - 1;
    }

    static String deleteRecurrence(String name) throws Exception {
        return tews("<w:DeleteRecurringTasks><w:DeleteRecurringTasksDeleteTaskRecurrenceTab><w:RecurringTasks><w:remove index=\"0\">"
            + "<w:Name>" + name + "</w:Name></w:remove></w:RecurringTasks></w:DeleteRecurringTasksDeleteTaskRecurrenceTab></w:DeleteRecurringTasks>");
    }

    static void scheduleCleanup(String cronExpression) throws Exception {
        // The recurrence name is fixed, so every call after the first reuses the name every5s.
        tews("<w:CleanupSubmittedTasks><w:CleanupSubmittedTasksCleanupSubmittedTasksTab><w:MinimumAge>4</w:MinimumAge>"
            + "<w:MinimumAgeUnits>Weeks</w:MinimumAgeUnits></w:CleanupSubmittedTasksCleanupSubmittedTasksTab>"
            + "<w:CleanupSubmittedTasksTaskRecurrenceTab><w:CronTriggerName>every5s</w:CronTriggerName>"
            + "<w:CronExpression>" + cronExpression + "</w:CronExpression></w:CleanupSubmittedTasksTaskRecurrenceTab></w:CleanupSubmittedTasks>");
    }

    @Test
    public void recurringCleanupRunsUntilItsRecurrenceIsDeleted() throws Exception {
        // Read as seconds, minutes, hours, day of month, month and day of week, this fires only at
        // 03:00 on 1 January, so it does not run during the test. The list then shows a next fire
        // time ending in -01-01 03:00.
        scheduleCleanup("0 0 3 1 1 ?");
        await("-01-01 03:00</NextFireTime><Name>every5s</Name>", new Callable<String>() {
            public String call() throws Exception {
                return tews(RECURRENCES);
            }
        });
        scheduleCleanup("0/5 * * * * ?"); // the name is in use: its recurrence is rescheduled
        // The poll returns "" while the yearly time is still listed, so await repeats until the
        // rescheduled recurrence replaces it. The closing tag then marks a complete list.
        String listed = await("</DeleteRecurringTasksQueryResult>", new Callable<String>() {
            public String call() throws Exception {
                return tews(RECURRENCES).contains("-01-01 03:00") ? "" : tews(RECURRENCES);
            }
        });
        assertFalse(listed, listed.contains("-01-01 03:00"));
        assertTrue(listed, listed.contains("<Name>every5s</Name>"));
        assertTrue(listed, listed.contains("<Task>Cleanup Submitted Tasks</Task>"));
        // A five-second trigger fires at least twice within 11 s, for example at about 5 s and 10
        // s after the first count.
        int before = cleanupRuns();
        Thread.sleep(11000);
        assertTrue(cleanupRuns() >= before + 2);

        deleteRecurrence("no such recurrence"); // refused: nothing is deleted
        assertTrue(tews(RECURRENCES).contains("<Name>every5s</Name>"));
        deleteRecurrence("every5s");
        // The same pattern as above: the poll returns "" until every5s is gone from the list.
        String gone = await("</DeleteRecurringTasksQueryResult>", new Callable<String>() {
            public String call() throws Exception {
                return tews(RECURRENCES).contains("every5s") ? "" : tews(RECURRENCES);
            }
        });
        assertFalse(gone, gone.contains("every5s"));
        // The 2 s pause lets a run that fired just before the deletion settle before the baseline
        // is taken. Six seconds later the count must be unchanged, whereas a live five-second
        // trigger would have fired at least once.
        Thread.sleep(2000);
        int after = cleanupRuns();
        Thread.sleep(6000);
        assertEquals(after, cleanupRuns());
    }
}
