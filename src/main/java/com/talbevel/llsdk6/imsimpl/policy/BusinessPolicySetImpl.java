/*
 * Stores an identity policy set: a description, category, enabled flag and member rule, plus two
 * multi-valued attributes that each hold one policy as XML per value. getBusinessPolicies parses
 * those values into BusinessPolicyImpl objects on every call. createBusinessPolicy builds a new
 * policy and hands it to PolicyAttributes.keep; PolicyAttributes also serves the owner policy
 * calls. getOwners asks PolicyAttributes for the users matched by the set's owner policies.
 */
package com.talbevel.llsdk6.imsimpl.policy;

import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.collections.ChangeActionCollection;
import com.talbevel.llsdk6.imsapi.managedobject.BusinessPolicySet;
import com.talbevel.llsdk6.imsapi.policy.BusinessPolicy;
import com.talbevel.llsdk6.imsapi.policy.OwnerPolicy;
import com.talbevel.llsdk6.imsapi.policy.rule.MemberRule;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.MatchAll;
import com.talbevel.llsdk6.imsapi.provider.ManagedObjectProvider;
import com.talbevel.llsdk6.imsapi.type.IdentityPolicySubtype;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.PolicyApplicationType;
import com.talbevel.llsdk6.imsimpl.environment.StoredObjectImpl;
import com.talbevel.llsdk6.imsimpl.securityengine.ParsedRuleCache;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Map;
import java.util.Vector;

/**
 * An identity policy set, kept in the object store: its identity policies and owner policies are
 * kept as the values of its policy attributes (see PolicyImpl, PolicyAttributes).
 */
public class BusinessPolicySetImpl extends StoredObjectImpl implements BusinessPolicySet {

    private static final long serialVersionUID = 1L;

    public static final String ATTR_DESCRIPTION = "description";
    public static final String ATTR_CATEGORY = "category";
    public static final String ATTR_ENABLED = "enabled";
    public static final String ATTR_MEMBER_RULE = "memberrule";
    public static final String[] ATTRIBUTES = { ATTR_NAME, ATTR_DESCRIPTION, ATTR_CATEGORY, ATTR_ENABLED, ATTR_MEMBER_RULE };
    /**
     * Names of the attributes whose values are whole policies in XML, one value per policy.
     */
    public static final String[] MULTI_VALUED = { BusinessPolicyImpl.OWNER_ATTRIBUTE, OwnerPolicyImpl.OWNER_ATTRIBUTE };

    public BusinessPolicySetImpl(ImsEnvironment env, ManagedObjectProvider provider, String uniqueName, Map props) {
        super(ObjectType.IDENTITY_POLICYSET, env, provider, uniqueName, props, null);
    }

    protected StoredObjectImpl newInstance(Map props) throws SmApiException {
        return new BusinessPolicySetImpl(_env, getProvider(), null, props);
    }

    public String getDescription() throws SmApiException {
        return str(ATTR_DESCRIPTION);
    }

    public void setDescription(String description) throws SmApiException {
        set(ATTR_DESCRIPTION, description);
    }

    public String getCategory() throws SmApiException {
        return str(ATTR_CATEGORY);
    }

    public void setCategory(String category) throws SmApiException {
        set(ATTR_CATEGORY, category);
    }

    public boolean isEnabled() throws SmApiException {
        return bool(ATTR_ENABLED);
    }

    public void enable(boolean enable) throws SmApiException {
        set(ATTR_ENABLED, enable);
    }

    /** The rule of the users the set applies to; all users when it has none. */
    public MemberRule getMemberRule() throws SmApiException {
        String xml = str(ATTR_MEMBER_RULE);
        // Blank XML skips the parser; otherwise parsing goes through ParsedRuleCache, and its
        // SmApiException reaches the caller.
        return xml == null || xml.trim().length() == 0 ? new MemberRule(MatchAll.MATCH_ALL, null) : ParsedRuleCache.getMemberRule(xml);
    }

    /**
     * A null rule is stored as an empty string, which getMemberRule reads back as the MatchAll
     * rule.
     */
    public void setMemberRule(MemberRule rule) throws SmApiException {
        set(ATTR_MEMBER_RULE, rule == null ? "" : rule.marshall());
    }

    public Vector getBusinessPolicies() throws SmApiException {
        Vector ret = new Vector();
        // Each value is cast to String and parsed on its own; if one fails to parse, the
        // constructor's SmApiException ends the whole call and no list is returned.
        for (Object xml : getAttributeMultiValue(BusinessPolicyImpl.OWNER_ATTRIBUTE))
            ret.add(new BusinessPolicyImpl(this, (String) xml));
        return ret;
    }

    public BusinessPolicy createBusinessPolicy(String name, String memberRuleXML, PolicyApplicationType applicationType,
            ChangeActionCollection allocationActions, ChangeActionCollection deallocationActions, IdentityPolicySubtype subtype,
            boolean validate) throws SmApiException {
        // With validate set, the XML is parsed only to fail early: a parse error is thrown before
        // the policy is built or kept. Null or blank XML skips the check.
        if (validate && memberRuleXML != null && memberRuleXML.trim().length() > 0)
            ParsedRuleCache.getElement(memberRuleXML);
        return PolicyAttributes.keep(this, new BusinessPolicyImpl(this, name, memberRuleXML, applicationType, allocationActions, deallocationActions,
            subtype));
    }

    public OwnerPolicy createOwnerPolicy(MemberRule trigger) throws SmApiException {
        // A null trigger becomes an empty rule string and is not validated.
        return PolicyAttributes.createOwnerPolicy(this, trigger == null ? "" : trigger.marshall(), false);
    }

    public OwnerPolicy createOwnerPolicy(String MemberRuleXML, boolean validate) throws SmApiException {
        return PolicyAttributes.createOwnerPolicy(this, MemberRuleXML, validate);
    }

    public Vector getOwnerPolicies() throws SmApiException {
        return PolicyAttributes.getOwnerPolicies(this);
    }

    public void clearOwnerPolicies() throws SmApiException {
        // Replaces the owner policy values with an empty list; the identity policies are left as
        // they are.
        setAttributeMultiValue(OwnerPolicyImpl.OWNER_ATTRIBUTE, new Vector());
    }

    public Vector getOwners(AttributeRightsCollection attribs) throws SmApiException {
        // Reads the owner policies first, then lets PolicyAttributes.usersMatching resolve the
        // users, with attribs passed through.
        return PolicyAttributes.usersMatching(this, getOwnerPolicies(), attribs);
    }
}
