package com.talbevel.ims.schedule;

import static org.junit.Assert.*;

import org.junit.Test;

/** The task recurrence tab reads a stored cron expression back into its schedule type. */
public class ScheduleCronExpressionTest {

    @Test
    public void classifiesEachScheduleType() {
        assertTrue(new ScheduleCronExpression("0 30 2 * * ?").isDailyScheduleType());
        assertTrue(new ScheduleCronExpression("0 0 12 ? * MON,FRI").isWeeklyScheduleType());
        ScheduleCronExpression monthly = new ScheduleCronExpression("0 0 12 15 * ?");
        assertTrue(monthly.isMonthlyByDay());
        assertFalse(monthly.isMonthlyByWeek());
        assertTrue(new ScheduleCronExpression("0 0 12 ? * 2#3").isMonthlyByWeek());
        assertTrue(new ScheduleCronExpression("0 0 12 15 6 ?").isYearlyByDay());
    }

    @Test
    public void unrecognisedOrIncompleteExpressionIsAdvanced() {
        ScheduleCronExpression fiveFields = new ScheduleCronExpression("0 0 12 * *");
        assertTrue(fiveFields.isAdvancedScheduleType());
        assertNull(fiveFields.getHour());
        assertTrue(new ScheduleCronExpression("0 0 12 15 JUN ?").isAdvancedScheduleType());
    }
}
