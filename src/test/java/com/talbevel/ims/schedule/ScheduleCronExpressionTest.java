/*
 * Checks two things about stored Quartz cron expressions. The first is how ScheduleCronExpression
 * sorts a six-field string into the daily, weekly, monthly, yearly or advanced schedule type. The
 * second is that SchedulerServiceImpl.submit registers a cron trigger that carries the time zone
 * it was given.
 */
package com.talbevel.ims.schedule;

import static org.junit.Assert.*;

import java.util.TimeZone;

import org.junit.Test;
import org.quartz.CronTrigger;

/** The task recurrence tab reads a stored cron expression back into its schedule type; the scheduler reads it in the given zone. */
public class ScheduleCronExpressionTest {

    @Test
    public void classifiesEachScheduleType() {
        // Fields run seconds, minutes, hours, day of month, month and day of week; a wildcard day
        // of month with '?' for the weekday reads as daily.
        assertTrue(new ScheduleCronExpression("0 30 2 * * ?").isDailyScheduleType());
        assertTrue(new ScheduleCronExpression("0 0 12 ? * MON,FRI").isWeeklyScheduleType());
        ScheduleCronExpression monthly = new ScheduleCronExpression("0 0 12 15 * ?");
        assertTrue(monthly.isMonthlyByDay());
        assertFalse(monthly.isMonthlyByWeek());
        // In Quartz, '2#3' is the third occurrence of weekday number 2 in the month, so this
        // counts as monthly by week rather than by day.
        assertTrue(new ScheduleCronExpression("0 0 12 ? * 2#3").isMonthlyByWeek());
        assertTrue(new ScheduleCronExpression("0 0 12 15 6 ?").isYearlyByDay());
    }

    @Test
    public void unrecognisedOrIncompleteExpressionIsAdvanced() {
        // With only five fields the expression is classed as advanced, and no hour is read from
        // it.
        ScheduleCronExpression fiveFields = new ScheduleCronExpression("0 0 12 * *");
        assertTrue(fiveFields.isAdvancedScheduleType());
        assertNull(fiveFields.getHour());
        // A month written as a name rather than a number is not taken as yearly.
        assertTrue(new ScheduleCronExpression("0 0 12 15 JUN ?").isAdvancedScheduleType());
    }

    @Test
    public void submitWithATimeZoneFiresInThatZone() throws Exception {
        SchedulerServiceImpl service = new SchedulerServiceImpl();
        // The scheduler is started before submit and shut down in finally, so it is stopped even
        // when an assertion fails.
        service.startUp();
        try {
            service.submit("tzjob", new JobTimeImpl(), null, TimeZone.getTimeZone("America/New_York"));
            // The trigger is looked up by the job name in the default job group.
            CronTrigger trigger = (CronTrigger) service.getScheduler().getTrigger("tzjob", SchedulerService.DEFAULT_JOBGROUP);
            assertEquals("America/New_York", trigger.getTimeZone().getID());
        } finally {
            service.shutdown();
        }
    }
}
