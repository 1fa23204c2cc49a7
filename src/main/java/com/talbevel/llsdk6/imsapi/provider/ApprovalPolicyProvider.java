/*
 * Declares approval-policy lookup and creation, and does not extend ManagedObjectProvider. A
 * policy is created for an event name together with either an AdminTask or an ImsEnvironment.
 */
package com.talbevel.llsdk6.imsapi.provider;

import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.policy.ApprovalPolicy;
import com.talbevel.sdk.apiutil.SmApiException;
import java.util.Vector;

/**
 * Creates and finds the approval policies of events.
 */
public interface ApprovalPolicyProvider {

    public ApprovalPolicy getApprovalPolicy(String uniqueName) throws SmApiException;

    /**
     * Returns a typed list for one task and event name.
     */
    public Vector<ApprovalPolicy> getApprovalPolicies(AdminTask task, String eventName) throws SmApiException;

    public ApprovalPolicy createApprovalpolicy(AdminTask task, String eventName) throws SmApiException;

    public ApprovalPolicy createApprovalpolicy(ImsEnvironment env, String eventName) throws SmApiException;
}
