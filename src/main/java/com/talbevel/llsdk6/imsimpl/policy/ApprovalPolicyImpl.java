/*
 * Stores an approval policy as a CUSTOM object in the object store, with its owning task or
 * environment recorded as the parent name. Getters read attributes through str and num and map
 * stored codes to enum values, falling back to UNKNOWN or ALWAYS when a code has no match. Setters
 * go through setQuietly, which logs a failed write instead of throwing, so callers cannot tell
 * that a write failed. newInstance copies a policy under the same parent.
 */
package com.talbevel.llsdk6.imsimpl.policy;

import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.policy.ApprovalPolicy;
import com.talbevel.llsdk6.imsapi.policy.rule.ScopeRule;
import com.talbevel.llsdk6.imsapi.provider.ManagedObjectProvider;
import com.talbevel.llsdk6.imsapi.type.ApprovalEvaluationType;
import com.talbevel.llsdk6.imsapi.type.ApprovalScopeRuleType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsimpl.environment.StoredObjectImpl;
import com.talbevel.llsdk6.imsimpl.securityengine.ParsedRuleCache;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Map;

/**
 * A workflow approval policy of an event, kept in the object store (type CUSTOM) under the admin
 * task it belongs to, or under the environment for a global policy. Its tag is its unique name;
 * the codes of its scope rule type and evaluation type are stored as numbers.
 */
public class ApprovalPolicyImpl extends StoredObjectImpl implements ApprovalPolicy {

    private static final long serialVersionUID = 1L;

    public static final ObjectType TYPE = ObjectType.CUSTOM;
    public static final String ATTR_EVENT = "event";
    public static final String ATTR_DESCRIPTION = "description";
    public static final String ATTR_SCOPE_RULE = "scoperule";
    public static final String ATTR_SCOPE_RULE_TYPE = "scoperuletype";
    public static final String ATTR_EVALUATION_TYPE = "evaluationtype";
    public static final String[] ATTRIBUTES = { ATTR_NAME, ATTR_EVENT, ATTR_DESCRIPTION, ATTR_SCOPE_RULE, ATTR_SCOPE_RULE_TYPE,
        ATTR_EVALUATION_TYPE };

    /** @param ownerName the unique name of the task or environment the policy belongs to */
    public ApprovalPolicyImpl(ImsEnvironment env, ManagedObjectProvider provider, String uniqueName, Map props, String ownerName) {
        super(TYPE, env, provider, uniqueName, props, null);
        // The parent name is set after construction; newInstance reads it back with getParentName
        // to give copies the same owner.
        setParentName(ownerName);
    }

    protected StoredObjectImpl newInstance(Map props) throws SmApiException {
        // Creates the copy with a null unique name, the argument the stored classes here use for a
        // new object, and keeps the current parent name.
        return new ApprovalPolicyImpl(_env, getProvider(), null, props, getParentName());
    }

    public String getPolicyTag() {
        return getUniqueName();
    }

    public String getEventName() {
        return str(ATTR_EVENT);
    }

    public String getDescription() {
        return str(ATTR_DESCRIPTION);
    }

    public void setDescription(String description) {
        setQuietly(ATTR_DESCRIPTION, description);
    }

    public ScopeRule getApprovalScopeRule() {
        String xml = str(ATTR_SCOPE_RULE);
        try {
            // A missing or blank rule gives null without calling the parser; a rule that fails to
            // parse is logged and also gives null.
            return xml == null || xml.trim().length() == 0 ? null : ParsedRuleCache.getScopeRule(xml);
        } catch (SmApiException e) {
            logger.error("Invalid scope rule of approval policy " + getUniqueName(), e);
            return null;
        }
    }

    public void setApprovalScopeRule(ScopeRule scopeRule) {
        // A null rule is stored as an empty string, which getApprovalScopeRule reads back as null.
        setQuietly(ATTR_SCOPE_RULE, scopeRule == null ? "" : scopeRule.marshall());
    }

    public ApprovalScopeRuleType getApprovalScopeRuleType() {
        // A missing code reads as -1; when unmarshall yields null for a code, UNKNOWN is returned
        // instead.
        ApprovalScopeRuleType t = ApprovalScopeRuleType.unmarshall(num(ATTR_SCOPE_RULE_TYPE, -1));
        return t == null ? ApprovalScopeRuleType.UNKNOWN : t;
    }

    public void setApprovalScopeRuleType(Integer code) {
        setQuietly(ATTR_SCOPE_RULE_TYPE, code);
    }

    public ApprovalEvaluationType getApprovalEvaluationType() {
        // Defaults to the code of ALWAYS, so a missing attribute and an unmatched stored code both
        // end as ALWAYS.
        int code = num(ATTR_EVALUATION_TYPE, ApprovalEvaluationType.ALWAYS.getCode());
        for (ApprovalEvaluationType t : ApprovalEvaluationType.values())
            if (t.getCode() == code)
                return t;
        return ApprovalEvaluationType.ALWAYS;
    }

    public void setApprovalEvaluationType(Integer code) {
        setQuietly(ATTR_EVALUATION_TYPE, code);
    }

    /**
     * Used by every setter here: a failed set is logged with the attribute name and never reaches
     * the caller.
     */
    private void setQuietly(String name, Object value) {
        try {
            set(name, value);
        } catch (SmApiException e) {
            logger.error("Cannot set " + name + " of approval policy " + getUniqueName(), e);
        }
    }
}
