/*
 * Converts task priorities between numbers from 0 to 9 and the three string levels "2", "4" and
 * "6", falling back to the medium level for anything it cannot place.
 */
package com.talbevel.ims.util;

public class TaskHelper
{

    public static final String LOW_PRIORITY_STRING = "2";
    public static final String MEDIUM_PRIORITY_STRING = "4";
    public static final String HIGH_PRIORITY_STRING = "6";

    public static final int LOW_PRIORITY = 2;
    public static final int MEDIUM_PRIORITY = 4;
    public static final int HIGH_PRIORITY = 6;

    public static final int JMS_DEFAULT_HIGHEST_PRIORITY = 9;
    public static final int JMS_DEFAULT_LOWEST_PRIORITY = 0;

    public static final int NULL_PRIORITY = 0;

    /**
     * Folds the 0..9 range into three bands: 1 or 2 gives "2", 3 to 5 gives "4", and 6 to 9 gives
     * "6", while 0 and values outside the range give "4". Example: 7 passes the first check, fails
     * priority <= 2, meets priority >= 6 and returns "6".
     */
    public static String mapPriority(int priority)
    {
        //the ims default priority is 4
        if (priority == NULL_PRIORITY || priority < JMS_DEFAULT_LOWEST_PRIORITY  || priority > JMS_DEFAULT_HIGHEST_PRIORITY)
        {
            return TaskHelper.MEDIUM_PRIORITY_STRING;
        }

        if (priority <= LOW_PRIORITY)
        {
            return TaskHelper.LOW_PRIORITY_STRING;
        }

        if (priority >= HIGH_PRIORITY )
        {
            return TaskHelper.HIGH_PRIORITY_STRING;
        }

        return TaskHelper.MEDIUM_PRIORITY_STRING;
    }

    public static int getPriority(String priorityString)
    {
        if (TaskHelper.LOW_PRIORITY_STRING.equals(priorityString))
        {
            return TaskHelper.LOW_PRIORITY;
        }

        if (TaskHelper.HIGH_PRIORITY_STRING.equals(priorityString))
        {
            return TaskHelper.HIGH_PRIORITY;
        }

        return TaskHelper.MEDIUM_PRIORITY;
    }
}
