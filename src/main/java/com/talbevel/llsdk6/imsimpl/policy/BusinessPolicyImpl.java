/*
 * Models an identity policy whose name, member rule, application type, subtype and two action
 * lists are string attributes of the PolicyImpl map. The building constructor fills them one by
 * one, with defaults for null arguments and enums stored by name() so the getters can read them
 * back with valueOf. The other constructor rebuilds them from stored XML. The getters turn a
 * missing, blank or unreadable value into a default (APPLY_ONCE, STANDARD or an empty action
 * collection) rather than an exception.
 */
package com.talbevel.llsdk6.imsimpl.policy;

import com.talbevel.llsdk6.imsapi.collections.ChangeActionCollection;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.policy.BusinessPolicy;
import com.talbevel.llsdk6.imsapi.type.IdentityPolicySubtype;
import com.talbevel.llsdk6.imsapi.type.PolicyApplicationType;
import com.talbevel.llsdk6.imsimpl.securityengine.ParsedRuleCache;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Hashtable;

/**
 * An identity (business) policy of a policy set: the users its member rule matches get its
 * allocation actions, the others its deallocation actions.
 */
public class BusinessPolicyImpl extends PolicyImpl implements BusinessPolicy {

    private static final long serialVersionUID = 1L;

    public static final String OWNER_ATTRIBUTE = "businesspolicies";
    public static final String ATTR_NAME = "name";
    public static final String ATTR_APPLICATION = "application";
    public static final String ATTR_SUBTYPE = "subtype";
    public static final String ATTR_ALLOCATION = "allocationactions";
    public static final String ATTR_DEALLOCATION = "deallocationactions";

    public BusinessPolicyImpl(ManagedObject owner, String name, String memberRuleXML, PolicyApplicationType applicationType,
            ChangeActionCollection allocationActions, ChangeActionCollection deallocationActions, IdentityPolicySubtype subtype) {
        super(owner, new Hashtable());
        // If one setAttribute throws, the later attributes stay unset; the error is only logged
        // and the object is still created.
        try {
            setAttribute(ATTR_NAME, name == null ? "" : name);
            setAttribute(ATTR_MEMBER_RULE, memberRuleXML == null ? "" : memberRuleXML);
            setAttribute(ATTR_APPLICATION, (applicationType == null ? PolicyApplicationType.APPLY_ONCE : applicationType).name());
            setAttribute(ATTR_SUBTYPE, (subtype == null ? IdentityPolicySubtype.STANDARD : subtype).name());
            // Action lists are kept as their marshalled XML; an empty string means no actions.
            setAttribute(ATTR_ALLOCATION, allocationActions == null ? "" : allocationActions.marshall());
            setAttribute(ATTR_DEALLOCATION, deallocationActions == null ? "" : deallocationActions.marshall());
        } catch (SmApiException e) {
            logger.error("Cannot set the values of identity policy " + name, e);
        }
    }

    /** A stored policy read from its XML. */
    public BusinessPolicyImpl(ManagedObject owner, String storedXML) throws SmApiException {
        super(owner, unmarshall(storedXML));
        _loaded(getAttribute("id"));
    }

    protected PolicyImpl fromXml(String xml) throws SmApiException {
        return new BusinessPolicyImpl(_parent, xml);
    }

    protected String getTag() {
        return "BusinessPolicy";
    }

    public String getOwnerAttribute() {
        return OWNER_ATTRIBUTE;
    }

    /**
     * The friendly name comes from the "name" attribute set by the building constructor.
     */
    protected String getFriendlyNameAttribute() {
        return ATTR_NAME;
    }

    public ChangeActionCollection getAllocationActions() {
        return actions(ATTR_ALLOCATION);
    }

    public ChangeActionCollection getDeallocationActions() {
        return actions(ATTR_DEALLOCATION);
    }

    /**
     * Blank XML skips the parser and gives a new empty collection; a parse failure is logged and
     * gives a new empty collection as well.
     */
    private ChangeActionCollection actions(String attribute) {
        try {
            String xml = getAttribute(attribute);
            return xml == null || xml.trim().length() == 0 ? new ChangeActionCollection() : ParsedRuleCache.getChangeActions(xml);
        } catch (SmApiException e) {
            logger.error("Invalid " + attribute + " of identity policy " + getUniqueName(), e);
            return new ChangeActionCollection();
        }
    }

    public PolicyApplicationType getPolicyApplicationType() {
        try {
            // valueOf is exact and case-sensitive: a stored "apply_once" or a null value throws,
            // and the catch turns that into APPLY_ONCE.
            return PolicyApplicationType.valueOf(getAttribute(ATTR_APPLICATION));
        } catch (Exception e) {
            return PolicyApplicationType.APPLY_ONCE;
        }
    }

    public IdentityPolicySubtype getSubType() {
        try {
            // Same fallback as the application type: an unknown or missing name gives STANDARD.
            return IdentityPolicySubtype.valueOf(getAttribute(ATTR_SUBTYPE));
        } catch (Exception e) {
            return IdentityPolicySubtype.STANDARD;
        }
    }
}
