/*
 * Declares an ownable set of business policies: its friendly name, description, category and
 * enabled flag, its member rule, and the policies it holds, returned as a raw Vector. New policies
 * are created through the set, with their own member rule as XML text rather than a MemberRule
 * object.
 */
package com.talbevel.llsdk6.imsapi.managedobject;

import com.talbevel.llsdk6.imsapi.abstractinterface.Ownable;
import com.talbevel.llsdk6.imsapi.collections.ChangeActionCollection;
import com.talbevel.llsdk6.imsapi.policy.BusinessPolicy;
import com.talbevel.llsdk6.imsapi.policy.rule.MemberRule;
import com.talbevel.llsdk6.imsapi.type.IdentityPolicySubtype;
import com.talbevel.llsdk6.imsapi.type.PolicyApplicationType;
import com.talbevel.sdk.apiutil.SmApiException;
import java.util.Vector;

/**
 * A set of business (identity) policies that apply to the users its member rule selects.
 */
public interface BusinessPolicySet extends Ownable {

    public void setFriendlyName(String name) throws SmApiException;

    public String getDescription() throws SmApiException;

    public void setDescription(String description) throws SmApiException;

    public String getCategory() throws SmApiException;

    public void setCategory(String category) throws SmApiException;

    public boolean isEnabled() throws SmApiException;

    public void enable(boolean enable) throws SmApiException;

    public MemberRule getMemberRule() throws SmApiException;

    public void setMemberRule(MemberRule rule) throws SmApiException;

    public Vector getBusinessPolicies() throws SmApiException;

    /**
     * Each ChangeActionCollection marshals its actions in added order inside one ChangeActions
     * element; an empty collection gives an empty element.
     */
    public BusinessPolicy createBusinessPolicy(String name, String memberRuleXML, PolicyApplicationType applicationType,
            ChangeActionCollection allocationActions, ChangeActionCollection deallocationActions, IdentityPolicySubtype subtype,
            boolean validate) throws SmApiException;
}
