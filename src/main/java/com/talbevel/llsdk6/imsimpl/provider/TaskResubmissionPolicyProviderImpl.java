/*
 * Supplies task resubmission policies from the JDBC object provider base, registered under the
 * TASK_RESUBMISSION_POLICY object type. newObject wraps stored properties and attribute rights in
 * an Impl bound to this provider. The Impl getters read properties by name through the num and
 * bool helpers of JDBCObject, and the minute and day getters derive their values from the stored
 * seconds and hours.
 */
package com.talbevel.llsdk6.imsimpl.provider;

import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.managedobject.TaskResubmissionPolicy;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Map;

/**
 * The task resubmission policies of the environment (attributes name, autoresubmit, resubmittaskcount,
 * resubmissioninterval in seconds, taskhistory in hours).
 */
public class TaskResubmissionPolicyProviderImpl extends JDBCObjectProviderBase<TaskResubmissionPolicy> {

    public TaskResubmissionPolicyProviderImpl(ImsEnvironment env) {
        super(TaskResubmissionPolicy.TASK_RESUBMISSION_POLICY, env);
    }

    /**
     * Hands this provider to every Impl, binding the object to the provider that produced it.
     */
    protected TaskResubmissionPolicy newObject(String envOid, String uniqueName, Map props, AttributeRightsCollection arc) {
        return new Impl(envOid, uniqueName, props, arc, this);
    }

    /** A stored TaskResubmissionPolicy. */
    public static class Impl extends JDBCObject implements TaskResubmissionPolicy {

        private static final long serialVersionUID = 1L;

        public Impl(String envOid, String uniqueName, Map props, AttributeRightsCollection arc, JDBCObjectProviderBase<TaskResubmissionPolicy> provider) {
            super(TaskResubmissionPolicy.TASK_RESUBMISSION_POLICY, envOid, uniqueName, props, arc, provider);
        }

        public boolean isAutoResubmit() throws SmApiException {
            return bool("autoresubmit");
        }

        public int getResubmitTaskCount() throws SmApiException {
            return num("resubmittaskcount");
        }

        /** The interval is kept in seconds. */
        public int getTaskResubmissionTimeIntervalInMinutes() throws SmApiException {
            // Integer division truncates: a stored 150 seconds gives 2 minutes, and anything under
            // 60 gives 0.
            return num("resubmissioninterval") / 60;
        }

        public int getTaskResubmissionTimeIntervalInSeconds() throws SmApiException {
            return num("resubmissioninterval");
        }

        /** The history is kept in hours. */
        public int getTaskHistoryInDays() throws SmApiException {
            // Also truncating: 50 stored hours give 2 days, and 23 hours give 0.
            return num("taskhistory") / 24;
        }

        public int getTaskHistoryInHours() throws SmApiException {
            return num("taskhistory");
        }
    }
}
