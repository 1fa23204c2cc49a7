package com.talbevel.llsdk6.imsapi.policy;

import java.util.Vector;

import com.talbevel.llsdk6.imsapi.policy.rule.MemberRule;
import com.talbevel.llsdk6.imsapi.policy.rule.ScopeRule;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.ScopePurpose;

/**
 * Policy that makes the users selected by its member rule members of a role, with a scope rule
 * per object type.
 */
public interface MembershipPolicy extends Policy {

    public MemberRule getMemberRule();

    public void setMemberRule(MemberRule memberRule);

    public ScopeRule getScopeRule(ObjectType objectType);

    public void setScopeRule(ObjectType objectType, ScopePurpose purpose, ScopeRule scopeRule);

    public Vector<ScopeRule> getScopeRules();

    public void setScopeRules(Vector<ScopeRule> scopeRules);
}
