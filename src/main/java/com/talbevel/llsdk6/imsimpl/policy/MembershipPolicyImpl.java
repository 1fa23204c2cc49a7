/*
 * Models a role's membership policy with one member rule and up to four scope rules, each a
 * marshalled XML string in the PolicyImpl map. Two parallel arrays pair each scope attribute with
 * its object type by index. Every scope getter and setter finds its attribute by scanning
 * SCOPE_TYPES for the type. Setters log failures instead of throwing, and null rules are stored as
 * empty strings.
 */
package com.talbevel.llsdk6.imsimpl.policy;

import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.policy.MembershipPolicy;
import com.talbevel.llsdk6.imsapi.policy.rule.MemberRule;
import com.talbevel.llsdk6.imsapi.policy.rule.ScopeRule;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.ScopePurpose;
import com.talbevel.llsdk6.imsimpl.securityengine.ParsedRuleCache;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A role's membership policy: the users its member rule matches are members of the role, and may
 * use the role's tasks on the objects its scope rules (one per object type) match.
 */
public class MembershipPolicyImpl extends PolicyImpl implements MembershipPolicy {

    private static final long serialVersionUID = 1L;

    public static final String OWNER_ATTRIBUTE = "memberpolicies";
    /**
     * Entry i here must name the attribute for SCOPE_TYPES[i] and for argument i of the building
     * constructor; reordering one array alone would store rules under the wrong type.
     */
    public static final String[] SCOPE_ATTRIBUTES = { "userscoperule", "groupscoperule", "orgscoperule", "accesstaskscoperule" };
    private static final ObjectType[] SCOPE_TYPES = { ObjectType.USER, ObjectType.GROUP, ObjectType.ORG, ObjectType.ACCESS_TASK };

    public MembershipPolicyImpl(ManagedObject owner, String memberRuleXML, String userScopeRuleXML, String groupScopeRuleXML,
            String orgScopeRuleXML, String accessTaskScopeRuleXML) {
        super(owner, new Hashtable());
        String[] rules = { userScopeRuleXML, groupScopeRuleXML, orgScopeRuleXML, accessTaskScopeRuleXML };
        try {
            setAttribute(ATTR_MEMBER_RULE, memberRuleXML == null ? "" : memberRuleXML);
            // If a setAttribute throws, the rules after it stay unset and only a log entry is
            // left.
            for (int i = 0; i < rules.length; i++)
                setAttribute(SCOPE_ATTRIBUTES[i], rules[i] == null ? "" : rules[i]);
        } catch (SmApiException e) {
            logger.error("Cannot set the rules of a membership policy", e);
        }
    }

    /** A stored policy read from its XML. */
    public MembershipPolicyImpl(ManagedObject owner, String storedXML) throws SmApiException {
        super(owner, unmarshall(storedXML));
        _loaded(getAttribute("id"));
    }

    protected PolicyImpl fromXml(String xml) throws SmApiException {
        return new MembershipPolicyImpl(_parent, xml);
    }

    protected String getTag() {
        return "MembershipPolicy";
    }

    public String getOwnerAttribute() {
        return OWNER_ATTRIBUTE;
    }

    public void setMemberRule(MemberRule memberRule) {
        try {
            setAttribute(ATTR_MEMBER_RULE, memberRule == null ? "" : memberRule.marshall());
        } catch (SmApiException e) {
            logger.error("Cannot set the member rule", e);
        }
    }

    /** The scope rule for the object type, null when the policy has none. */
    public ScopeRule getScopeRule(ObjectType objectType) {
        // A type missing from SCOPE_TYPES gives null; a parse failure is logged, the loop finds no
        // other match, and null is returned as well.
        for (int i = 0; i < SCOPE_TYPES.length; i++) {
            if (SCOPE_TYPES[i] == objectType) {
                try {
                    return ParsedRuleCache.getScopeRule(getAttribute(SCOPE_ATTRIBUTES[i]));
                } catch (SmApiException e) {
                    logger.error("Invalid scope rule of policy " + getUniqueName(), e);
                }
            }
        }
        return null;
    }

    public void setScopeRule(ObjectType objectType, ScopePurpose purpose, ScopeRule scopeRule) {
        // A type missing from SCOPE_TYPES is ignored without any log entry.
        for (int i = 0; i < SCOPE_TYPES.length; i++) {
            if (SCOPE_TYPES[i] == objectType) {
                try {
                    setAttribute(SCOPE_ATTRIBUTES[i], scopeRule == null ? "" : scopeRule.marshall());
                } catch (SmApiException e) {
                    logger.error("Cannot set the scope rule", e);
                }
            }
        }
    }

    public Vector<ScopeRule> getScopeRules() {
        Vector<ScopeRule> rules = new Vector<ScopeRule>();
        // Rules come in the order user, group, organization, access task, with types for which
        // getScopeRule gives null left out.
        for (ObjectType t : SCOPE_TYPES) {
            ScopeRule r = getScopeRule(t);
            if (r != null)
                rules.add(r);
        }
        return rules;
    }

    public void setScopeRules(Vector<ScopeRule> scopeRules) {
        // Each rule lands in the attribute of its own object type, so a later rule of the same
        // type overwrites an earlier one; a null vector throws NullPointerException.
        for (ScopeRule r : scopeRules)
            setScopeRule(r.getObjectType(), r.getScopePurpose(), r);
    }
}
