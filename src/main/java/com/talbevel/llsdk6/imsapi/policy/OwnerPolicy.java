package com.talbevel.llsdk6.imsapi.policy;

import com.talbevel.llsdk6.imsapi.policy.rule.MemberRule;

/**
 * Policy that makes the users selected by its member rule owners.
 */
public interface OwnerPolicy extends Policy {

    public MemberRule getMemberRule();
}
