package com.talbevel.llsdk6.imsimpl.utility;

import java.io.Serializable;

/**
 * A violation of an identity policy that a task would cause, with the state of the workflow that
 * decides on it.
 */
public class IdentityPolicyViolation implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum WorkflowStatusType { NOWORKFLOW, PENDINGEVALUATION, AWAITINGAPPROVAL, APPROVED, REJECTED }

    private String identityPolicyUniqueName;
    private WorkflowStatusType workflowStatusType = WorkflowStatusType.NOWORKFLOW;

    public IdentityPolicyViolation(String identityPolicyUniqueName) {
        this.identityPolicyUniqueName = identityPolicyUniqueName;
    }

    public String getIdentityPolicyUniqueName() {
        return identityPolicyUniqueName;
    }

    public WorkflowStatusType getWorkflowStatusType() {
        return workflowStatusType;
    }

    public void setWorkflowStatusType(WorkflowStatusType workflowStatusType) {
        this.workflowStatusType = workflowStatusType;
    }
}
