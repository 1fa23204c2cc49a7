/*
 * Holds one workflow approval rule: an approval policy with its priority, workflow process name
 * and scope object type, plus an event mapping that is set after construction. Equality and hash
 * code depend on the policy alone, so two rules with the same policy but different priorities
 * count as equal. getRawData flattens the rule, its policy and the mapping's participant policies
 * into prefixed string keys of a map. writeObject and readObject serialize the five fields in one
 * fixed order, and duplicate builds a new rule from a duplicated policy and a cloned mapping.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.llsdk6.imsapi.policy.ApprovalPolicy;
import com.talbevel.llsdk6.imsapi.type.ApprovalEvaluationType;
import com.talbevel.llsdk6.imsapi.type.ApprovalScopeRuleType;
import com.talbevel.portal.service.workflow.core.EventMapping;
import com.talbevel.portal.service.workflow.core.ParticipantPolicy;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

/** Class is used to hold the details about Worklfow Approval Rules.
 * 
 */


public class WorkflowApprovalRule implements Serializable{

    private static final long serialVersionUID = -4778420597887311889L;
	/**
	 * The rule's identity: equals and hashCode look only at this field.
	 */
	private ApprovalPolicy policy;
    private int priority;
    private String workflowProcess ;
    private ApprovalScopeRuleType objectType ;
    /**
     * The constructor does not set this, and both getRawData and duplicate dereference it, so
     * setMapping must be called before either of them.
     */
    private EventMapping mapping;
    
    public EventMapping getMapping() {
        return mapping;
    }

    public void setMapping(EventMapping mapping) {
        this.mapping = mapping;
    }

    public WorkflowApprovalRule(ApprovalPolicy policy, int priority, String workflowProcess, ApprovalScopeRuleType objectType){
        this.policy = policy;
        this.priority = priority;
        this.workflowProcess = workflowProcess;
        this.objectType = objectType;
    }

    public ApprovalPolicy getPolicy() {
        return policy;
    }

    public void setPolicy(ApprovalPolicy policy) {
        this.policy = policy;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getWorkflowProcess() {
        return workflowProcess;
    }

    public void setWorkflowProcess(String workflowProcess) {
        this.workflowProcess = workflowProcess;
    }
   
    public ApprovalScopeRuleType getObjectType() {
        return objectType;
    }

    public void setObjectType(ApprovalScopeRuleType objectType) {
        this.objectType = objectType;
    }

    /**
     * Two rules match when their policies are equal, whatever their priority, process, object type
     * or mapping.
     */
    public boolean equals(Object rule) {
        if (rule == null) return false;
        if (rule == this) return true;
        WorkflowApprovalRule wkrule = (WorkflowApprovalRule)rule;
        return getPolicy().equals(wkrule.getPolicy());
    }

    /**
     * Hashes the policy alone so that it agrees with equals; a null policy hashes to 0.
     */
    public int hashCode() {
        return policy == null ? 0 : policy.hashCode();
    }

    
    public String toString() {
        // The parts are joined with no separator, so a priority of 3 lands as the digit 3 between
        // the object type's text and the policy's text.
        return objectType.toString() + String.valueOf(priority) + policy.toString();
    }

     /**
      * Gets all raw data that defines this WorkflowApprovalRule object.
      * 
      * <p>
      *
      * @param rawDataPrefix a String.
      * @param rawData a Map.
      *        The map holds the WorkflowApprovalRule raw data as key-value pairs.
      *
      */
    public void getRawData(
        String rawDataPrefix,
        Map rawData) {
        
        // priority
        rawData.put( rawDataPrefix + "Priority", String.valueOf(getPriority()) );
        
        // workflow process
        rawData.put( rawDataPrefix + "WorkflowProcess", getWorkflowProcess() );
        
        // approval policy
        // raw data prefix
        String approvalPolicyRawDataPrefix =
            rawDataPrefix +
            "ApprovalPolicy" +
            ".";
        
        // gets data from approval policy
        String policyOID = policy.getUniqueName();
        // Here policy still means the field; the local ParticipantPolicy declared further down
        // shadows it only from its own declaration on.
        String scopeRuleStr = policy.getApprovalScopeRule().marshall();
        ApprovalEvaluationType evaluationType = policy.getApprovalEvaluationType();
        ApprovalScopeRuleType scopeRuleType = policy.getApprovalScopeRuleType();
        
        // With a prefix such as "Rule0.", these go under keys like
        // "Rule0.ApprovalPolicy.policyOID".
        rawData.put( approvalPolicyRawDataPrefix + "policyOID", policyOID );
        rawData.put( approvalPolicyRawDataPrefix + "approvalScopeRule", scopeRuleStr );
        rawData.put( approvalPolicyRawDataPrefix + "approvalScopeRuleType", scopeRuleType.toString() );
        rawData.put( approvalPolicyRawDataPrefix + "approvalEvaluationType", evaluationType.toString() );
        
        //Event Mapping
        EventMapping approvalRuleMapping = getMapping();
  
        //Raw data for participant policies
        int policyIndex = 0;
        ParticipantPolicy policy ;        
        // Each participant policy writes under its own numbered prefix (ParticipantPolicy0.,
        // ParticipantPolicy1. and so on), in the iteration order of the mapping's
        // participantPolicies values. policyIndex rises on every step, so no two policies share a
        // prefix.
        for(Iterator policyIterator = approvalRuleMapping.participantPolicies.values().iterator(); policyIterator.hasNext(); policyIndex++) {
            policy = (ParticipantPolicy)policyIterator.next();
            String policyRawDataPrefix = rawDataPrefix + "ParticipantPolicy" +
            policyIndex + ".";
            policy.getRawData(policyRawDataPrefix, rawData);
        }
    }
   
    /**
     * This method writes the WorkflowApprovalRule to the output stream.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
    	// readObject reads the fields back in exactly this order, so changing the order or the
    	// types here without matching changes there breaks deserialization.
    	out.writeObject(policy);
    	out.writeInt(priority);
    	out.writeObject(workflowProcess);
    	out.writeObject(objectType);
    	out.writeObject(mapping);
    }

    private void readObject(ObjectInputStream in) throws IOException,ClassNotFoundException {
    	policy = (ApprovalPolicy) in.readObject();
    	priority = in.readInt();
    	workflowProcess = (String) in.readObject();
    	objectType = (ApprovalScopeRuleType) in.readObject();
    	mapping = (EventMapping) in.readObject();
    	
    }

    /**
    * Returns a copy of this rule with a duplicated policy and a cloned mapping.
    */
    public Object duplicate() throws Exception {
    	// Only the policy and the mapping are copied; the workflowProcess and objectType
    	// references pass to the new rule as they are.
    	WorkflowApprovalRule newRule = new WorkflowApprovalRule((ApprovalPolicy)policy.duplicate(),
    			priority,
    			workflowProcess,
    			objectType);
    	newRule.setMapping((EventMapping)mapping.clone());
    	return newRule;
    }

}
