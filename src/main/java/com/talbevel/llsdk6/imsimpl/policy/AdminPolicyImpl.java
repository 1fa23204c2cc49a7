/*
 * Models an admin policy whose rules and flags live as string attributes in the PolicyImpl
 * property map. The first constructor builds that map from its arguments; the second rebuilds it
 * from stored XML and records the stored id. Readers parse on demand: the user scope rule through
 * ParsedRuleCache, the two flags with Boolean.parseBoolean. Failures turn into null or false
 * instead of exceptions.
 */
package com.talbevel.llsdk6.imsimpl.policy;

import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.policy.AdminPolicy;
import com.talbevel.llsdk6.imsapi.policy.rule.ScopeRule;
import com.talbevel.llsdk6.imsimpl.securityengine.ParsedRuleCache;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Hashtable;
import java.util.Map;

/**
 * An admin policy: the members of its member rule administer the owner, for the users of its
 * user scope rule; the flags tell whether they may manage the owner's members and admins.
 */
public class AdminPolicyImpl extends PolicyImpl implements AdminPolicy {

    private static final long serialVersionUID = 1L;

    public static final String OWNER_ATTRIBUTE = "adminpolicies";
    public static final String ATTR_USER_SCOPE_RULE = "userscoperule";
    public static final String ATTR_ASSIGNABLE = "assignable";
    public static final String ATTR_ADMIN_ASSIGNABLE = "adminassignable";

    public AdminPolicyImpl(ManagedObject owner, String memberRuleXML, String userScopeRuleXML, boolean assignable,
            boolean adminAssignable) {
        // The map is built in a static helper because it must exist before the super constructor
        // runs.
        super(owner, props(memberRuleXML, userScopeRuleXML, assignable, adminAssignable));
    }

    /** A stored policy read from its XML. */
    public AdminPolicyImpl(ManagedObject owner, String storedXML) throws SmApiException {
        super(owner, unmarshall(storedXML));
        // Reads the id from the freshly unmarshalled attributes and passes it to _loaded.
        _loaded(getAttribute("id"));
    }

    /**
     * Null rules become empty strings because a Hashtable rejects null values; the flags are
     * stored as the text "true" or "false" for flag() to read back.
     */
    private static Map props(String member, String scope, boolean assignable, boolean adminAssignable) {
        Hashtable h = new Hashtable();
        h.put(ATTR_MEMBER_RULE, member == null ? "" : member);
        h.put(ATTR_USER_SCOPE_RULE, scope == null ? "" : scope);
        h.put(ATTR_ASSIGNABLE, String.valueOf(assignable));
        h.put(ATTR_ADMIN_ASSIGNABLE, String.valueOf(adminAssignable));
        return h;
    }

    protected PolicyImpl fromXml(String xml) throws SmApiException {
        return new AdminPolicyImpl(_parent, xml);
    }

    protected String getTag() {
        return "AdminPolicy";
    }

    public String getOwnerAttribute() {
        return OWNER_ATTRIBUTE;
    }

    /**
     * A rule that fails to parse is logged and reported as null, so callers must handle a null
     * scope rule.
     */
    public ScopeRule getUserScopeRule() {
        try {
            return ParsedRuleCache.getScopeRule(getAttribute(ATTR_USER_SCOPE_RULE));
        } catch (SmApiException e) {
            logger.error("Invalid user scope rule of policy " + getUniqueName(), e);
            return null;
        }
    }

    public boolean getMemberManagementFlag() {
        return flag(ATTR_ASSIGNABLE);
    }

    public boolean getAdminManagementFlag() {
        return flag(ATTR_ADMIN_ASSIGNABLE);
    }

    /**
     * Any value other than "true" in any case, a missing value or a failed read gives false.
     */
    private boolean flag(String name) {
        try {
            return Boolean.parseBoolean(getAttribute(name));
        } catch (SmApiException e) {
            return false;
        }
    }
}
