/*
 * Reads and creates approval policies through StoredObjectProvider, each policy kept under an
 * owner's unique name: the admin task's, or the environment's when there is no task.
 * getApprovalPolicies lists the owner's entries of the policy type from the store, reads each one
 * and keeps those of the requested event. New policies get the event name as both their name and
 * their event, and the ALWAYS evaluation type.
 */
package com.talbevel.llsdk6.imsimpl.provider;

import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.policy.ApprovalPolicy;
import com.talbevel.llsdk6.imsapi.provider.ApprovalPolicyProvider;
import com.talbevel.llsdk6.imsapi.type.ApprovalEvaluationType;
import com.talbevel.llsdk6.imsimpl.environment.StoredObjectProvider;
import com.talbevel.llsdk6.imsimpl.policy.ApprovalPolicyImpl;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * The workflow approval policies of the environment's events: those of an admin task (kept under
 * the task) and the global ones (kept under the environment). A policy is created unstored; its
 * modifyObject stores it.
 */
public class ApprovalPolicyProviderImpl extends StoredObjectProvider<ApprovalPolicy> implements ApprovalPolicyProvider {

    public ApprovalPolicyProviderImpl(ImsEnvironment env) {
        // Policies declare no multi-valued attributes.
        super(env, ApprovalPolicyImpl.TYPE, ApprovalPolicyImpl.ATTRIBUTES, null);
    }

    protected ApprovalPolicy newObject(String uniqueName, Map props, ManagedObject parent) {
        // The parent's unique name becomes the policy's owner; with no parent the policy has no
        // owner.
        return new ApprovalPolicyImpl(env, this, uniqueName, props, parent == null ? null : parent.getUniqueName());
    }

    public ApprovalPolicy getApprovalPolicy(String uniqueName) throws SmApiException {
        return readObject(uniqueName);
    }

    /** The policies of the event held by the task, or by the environment when the task is null. */
    public Vector<ApprovalPolicy> getApprovalPolicies(AdminTask task, String eventName) throws SmApiException {
        Vector<ApprovalPolicy> ret = new Vector<ApprovalPolicy>();
        // Only entries listed under the owner are read, so a task's policies and the global ones
        // stay apart. A null event name keeps every policy of the owner, and an entry that reads
        // back as null is skipped.
        for (String name : store().list(type, owner(task))) {
            ApprovalPolicyImpl p = (ApprovalPolicyImpl) readObject(name);
            if (p != null && (eventName == null || eventName.equals(p.getEventName())))
                ret.add(p);
        }
        return ret;
    }

    private String owner(AdminTask task) {
        // The owner key is a task's unique name, or the environment's unique name for global
        // policies.
        return task == null ? env.getUniqueName() : task.getUniqueName();
    }

    public ApprovalPolicy createApprovalpolicy(AdminTask task, String eventName) throws SmApiException {
        // A null task makes a global policy, because owner(null) is the environment.
        return create(owner(task), eventName);
    }

    public ApprovalPolicy createApprovalpolicy(ImsEnvironment env, String eventName) throws SmApiException {
        // The owner here is the unique name of the environment passed in, not that of this
        // provider's environment.
        return create(env.getUniqueName(), eventName);
    }

    private ApprovalPolicy create(String owner, String eventName) {
        Hashtable props = new Hashtable();
        // A null event name is stored as empty strings for both name and event. The evaluation
        // type is kept as the text form of ALWAYS's numeric code.
        props.put(ApprovalPolicyImpl.ATTR_NAME, eventName == null ? "" : eventName);
        props.put(ApprovalPolicyImpl.ATTR_EVENT, eventName == null ? "" : eventName);
        props.put(ApprovalPolicyImpl.ATTR_EVALUATION_TYPE, String.valueOf(ApprovalEvaluationType.ALWAYS.getCode()));
        // With a null unique name the policy is not stored yet.
        return new ApprovalPolicyImpl(env, this, null, props, owner);
    }
}
