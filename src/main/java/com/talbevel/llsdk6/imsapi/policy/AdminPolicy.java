package com.talbevel.llsdk6.imsapi.policy;

import com.talbevel.llsdk6.imsapi.policy.rule.MemberRule;
import com.talbevel.llsdk6.imsapi.policy.rule.ScopeRule;

/**
 * Policy that makes the users selected by its member rule administrators, within the users of
 * its user scope rule.
 */
public interface AdminPolicy extends Policy {

    public MemberRule getMemberRule();

    public ScopeRule getUserScopeRule();

    /**
     * @return whether the administrators may manage the members
     */
    public boolean getMemberManagementFlag();

    /**
     * @return whether the administrators may manage the administrators
     */
    public boolean getAdminManagementFlag();
}
