package com.talbevel.llsdk6.imsapi.policy;

import com.talbevel.llsdk6.imsapi.collections.ChangeActionCollection;
import com.talbevel.llsdk6.imsapi.type.IdentityPolicySubtype;
import com.talbevel.llsdk6.imsapi.type.PolicyApplicationType;

/**
 * Identity policy: the change actions applied to users when its trigger rule starts and stops
 * matching them.
 */
public interface BusinessPolicy extends Policy {

    public ChangeActionCollection getAllocationActions();

    public ChangeActionCollection getDeallocationActions();

    public PolicyApplicationType getPolicyApplicationType();

    public IdentityPolicySubtype getSubType();
}
