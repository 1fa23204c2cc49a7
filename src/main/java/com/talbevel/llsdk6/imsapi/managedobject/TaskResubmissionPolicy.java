/*
 * Exposes the settings for resubmitting tasks that did not complete: whether resubmission is
 * automatic, a resubmit count, an interval in minutes or seconds and a history span in days or
 * hours, all read as int values.
 */
package com.talbevel.llsdk6.imsapi.managedobject;

import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.sdk.apiutil.SmApiException;

/**
 * The policy for resubmitting tasks that did not complete.
 */
public interface TaskResubmissionPolicy extends ManagedObject {

    public static final ObjectType TASK_RESUBMISSION_POLICY = ObjectType.fromString("TASK RESUBMISSION POLICY");

    public boolean isAutoResubmit() throws SmApiException;

    public int getResubmitTaskCount() throws SmApiException;

    public int getTaskResubmissionTimeIntervalInMinutes() throws SmApiException;

    public int getTaskResubmissionTimeIntervalInSeconds() throws SmApiException;

    public int getTaskHistoryInDays() throws SmApiException;

    public int getTaskHistoryInHours() throws SmApiException;
}
