package com.talbevel.llsdk6.imsapi.managedobject;

import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.sdk.apiutil.SmApiException;

/**
 * A task held back because its endpoint was offline. Times are in the
 * yyyy-mm-dd hh:mm:ss[.f...] form; state and priority are decimal integers.
 */
public interface OfflineEndpointTask extends ManagedObject {

    public static final ObjectType OFFLINE_ENDPOINT_TASK = ObjectType.fromString("OFFLINE ENDPOINT TASK");

    public String getTaskId() throws SmApiException;

    public String getEventId() throws SmApiException;

    public String getTaskName() throws SmApiException;

    public String getTaskDescription() throws SmApiException;

    public String getCreatedTime() throws SmApiException;

    public String getLastAccessTime() throws SmApiException;

    public String getTaskState() throws SmApiException;

    public String getTaskPriority() throws SmApiException;

    public String getUserDN() throws SmApiException;

    public String getEndpointName() throws SmApiException;

    public String getEndpointType() throws SmApiException;
}
