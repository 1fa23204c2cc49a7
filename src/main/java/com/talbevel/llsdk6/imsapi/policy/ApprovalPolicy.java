package com.talbevel.llsdk6.imsapi.policy;

import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.policy.rule.ScopeRule;
import com.talbevel.llsdk6.imsapi.type.ApprovalEvaluationType;
import com.talbevel.llsdk6.imsapi.type.ApprovalScopeRuleType;

/**
 * Policy that decides whether an event needs approval: its scope rule tests the object named by
 * its scope rule type.
 */
public interface ApprovalPolicy extends ManagedObject {

    public String getPolicyTag();

    public String getDescription();

    public void setDescription(String description);

    public ScopeRule getApprovalScopeRule();

    public void setApprovalScopeRule(ScopeRule scopeRule);

    public ApprovalScopeRuleType getApprovalScopeRuleType();

    /**
     * @param code the code of an ApprovalScopeRuleType
     */
    public void setApprovalScopeRuleType(Integer code);

    public ApprovalEvaluationType getApprovalEvaluationType();

    /**
     * @param code the code of an ApprovalEvaluationType
     */
    public void setApprovalEvaluationType(Integer code);
}
