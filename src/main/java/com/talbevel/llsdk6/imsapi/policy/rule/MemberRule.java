/*
 * Combines a scope-match constraint for members with an org-membership constraint and marshals
 * both, member first, inside one MemberRule element, each as its own marshall output; either may
 * be null and then contributes nothing.
 */
package com.talbevel.llsdk6.imsapi.policy.rule;

import com.talbevel.llsdk6.imsapi.policy.rule.constraints.OrgMembershipConstraint;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.ScopeMatchConstraint;

/**
 * Trigger rule that selects members, optionally only those in given organizations. Marshalled
 * as &lt;MemberRule&gt;member [org membership]&lt;/MemberRule&gt;.
 */
public class MemberRule extends TriggerRule {

    private ScopeMatchConstraint memberConstraint;
    private OrgMembershipConstraint orgConstraint;

    public MemberRule(ScopeMatchConstraint memberConstraint, OrgMembershipConstraint orgConstraint) {
        this.memberConstraint = memberConstraint;
        this.orgConstraint = orgConstraint;
    }

    public String marshall() {
        // With both constraints null the result is just <MemberRule></MemberRule>.
        return "<MemberRule>" + (memberConstraint != null ? memberConstraint.marshall() : "")
                + (orgConstraint != null ? orgConstraint.marshall() : "") + "</MemberRule>";
    }
}
