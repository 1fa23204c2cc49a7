/*
 * Submits Create User with a scheduler tab built from a UTC time a given number of seconds away,
 * then follows the task through its status. One test schedules 12 seconds ahead and checks that
 * the task waits as Scheduled with no user yet, then completes and leaves the user in place. The
 * other gives a time 60 seconds in the past and expects the task to complete anyway.
 * transactionId, taskStatus and ADMIN come from TaskStatusIT.
 */
package com.talbevel.ims.bootstrap;

import static com.talbevel.ims.bootstrap.ServerStartIT.*;
import static com.talbevel.ims.bootstrap.TaskStatusIT.*;
import static org.junit.Assert.*;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.concurrent.Callable;

import org.junit.Test;

/** A Create User scheduled for later waits in the scheduled state and runs at its time. */
public class ScheduledTaskIT {

    /** The Create User task of the user, scheduled to run the seconds from now (server time zone difference 0). */
    static String scheduledCreateUser(String userId, int seconds) {
        // UTC is used and TimezoneDiffHours is sent as 0, so the fields below state the time in
        // UTC. A negative seconds value gives a time in the past.
        ZonedDateTime t = ZonedDateTime.now(ZoneOffset.UTC).plusSeconds(seconds);
        // Element-name prefix used as it stands for all six date fields.
        String p = "InnitialTaskPrefix_";
        // Each field is the plain number, such as 9 rather than 09 for minute nine. The month
        // comes from getMonthValue, so January is 1.
        return "<w:CreateUser><w:CreateUserUserProfileTab><w:_pct_USER_ID_pct_>" + userId + "</w:_pct_USER_ID_pct_>"
            + "<w:_pct_PASSWORD_pct_>Secret123</w:_pct_PASSWORD_pct_></w:CreateUserUserProfileTab><w:CreateUserSchedulerTab>"
            + "<w:ScheduleTask>yes</w:ScheduleTask><w:TimezoneDiffHours>0</w:TimezoneDiffHours>"
            + "<w:" + p + "Second>" + t.getSecond() + "</w:" + p + "Second><w:" + p + "Minute>" + t.getMinute() + "</w:" + p + "Minute>"
            + "<w:" + p + "Hour>" + t.getHour() + "</w:" + p + "Hour><w:" + p + "DateOfMonth>" + t.getDayOfMonth() + "</w:" + p
            + "DateOfMonth><w:" + p + "Month>" + t.getMonthValue() + "</w:" + p + "Month><w:" + p + "Year>" + t.getYear()
            + "</w:" + p + "Year></w:CreateUserSchedulerTab></w:CreateUser>";
    }

    @Test
    public void scheduledCreateUserRunsAtItsTime() throws Exception {
        // The answer comes back at once, and the id for the status queries is read from it.
        String id = transactionId(call("/TEWS6/sample", ADMIN + scheduledCreateUser("lateuser", 12)));
        String status = taskStatus("<w:TaskId>" + id + "</w:TaskId>");
        assertTrue(status, status.contains("<State>Scheduled</State>"));
        // This runs about 12 s before the scheduled time, so the user must not exist yet.
        String absent = viewUser("imadmin", "Password01", "lateuser");
        assertTrue(absent, absent.contains("No object was found"));
        // Each poll sleeps 1 s on top of await's 500 ms pause, so the 40 retries cover well over
        // the 12 s delay.
        String done = await("<State>Completed</State>", new Callable<String>() {
            public String call() throws Exception {
                Thread.sleep(1000);
                return taskStatus("<w:TaskId>" + id + "</w:TaskId>");
            }
        });
        assertTrue(done, done.contains("<State>Completed</State>"));
        String viewed = viewUser("imadmin", "Password01", "lateuser");
        assertTrue(viewed, viewed.contains("lateuser</"));
    }

    @Test
    public void aScheduleInThePastIsRefusedAndTheTaskRunsAtOnce() throws Exception {
        // the code's warning (5110): a one-time schedule must lie in the future; the task is then not scheduled
        String id = transactionId(call("/TEWS6/sample", ADMIN + scheduledCreateUser("pastuser", -60)));
        String done = await("<State>Completed</State>", new Callable<String>() {
            public String call() throws Exception {
                return taskStatus("<w:TaskId>" + id + "</w:TaskId>");
            }
        });
        assertTrue(done, done.contains("<State>Completed</State>"));
    }
}
