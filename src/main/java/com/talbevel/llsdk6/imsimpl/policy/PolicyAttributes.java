package com.talbevel.llsdk6.imsimpl.policy;

import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.collections.ChangeActionCollection;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.policy.OwnerPolicy;
import com.talbevel.llsdk6.imsapi.policy.Policy;
import com.talbevel.llsdk6.imsapi.policy.rule.ScopeRule;
import com.talbevel.llsdk6.imsapi.type.ChangeRuleType;
import com.talbevel.llsdk6.imsimpl.provider.DirectoryProviderBase;
import com.talbevel.llsdk6.imsimpl.securityengine.ParsedRuleCache;
import com.talbevel.llsdk6.imsimpl.securityengine.PolicyEngine;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.UUID;
import java.util.Vector;

/**
 * The policies and change actions of an object that keeps its policies as the values of its policy
 * attributes (see PolicyImpl) and its change actions as the XML of its attributes
 * changeactions.&lt;type&gt;. A policy created through it is stored with the object. Its owners are
 * the users of the environment's directory that the member rule of one of its owner policies matches.
 */
public final class PolicyAttributes {

    public static final String CHANGE_ACTIONS = "changeactions.";

    private PolicyAttributes() {
    }

    /** Checks that each non-empty rule parses. */
    public static void validate(String... rules) throws SmApiException {
        for (String r : rules)
            if (r != null && r.trim().length() > 0)
                ParsedRuleCache.getElement(r);
    }

    /** Gives the new policy its id and holds it in the object, stored when the object is (by the task's event). */
    public static <P extends PolicyImpl> P keep(ManagedObject object, P policy) throws SmApiException {
        policy._loaded(UUID.randomUUID().toString());
        object.addValueToAttribute(policy.getOwnerAttribute(), policy.marshall());
        return policy;
    }

    /** The users of the environment's directory that the member rule of one of the policies matches. */
    public static Vector usersMatching(ManagedObject object, Vector policies, AttributeRightsCollection attribs) throws SmApiException {
        Vector ret = new Vector();
        DirectoryProviderBase up = (DirectoryProviderBase) object.getImsEnvironment().getImsDirectory().getUserProvider();
        for (Object u : up.findManagedObjects((ScopeRule) null, attribs))
            for (Object p : policies)
                if (PolicyEngine.matchesMemberRule(object.getImsEnvironment(), (User) u, ((Policy) p).getTriggerRule())) {
                    ret.add(u);
                    break;
                }
        return ret;
    }

    public static OwnerPolicy createOwnerPolicy(ManagedObject object, String MemberRuleXML, boolean validate) throws SmApiException {
        if (validate)
            validate(MemberRuleXML);
        return keep(object, new OwnerPolicyImpl(object, MemberRuleXML));
    }

    public static Vector getOwnerPolicies(ManagedObject object) throws SmApiException {
        Vector ret = new Vector();
        for (Object xml : object.getAttributeMultiValue(OwnerPolicyImpl.OWNER_ATTRIBUTE))
            ret.add(new OwnerPolicyImpl(object, (String) xml, true));
        return ret;
    }

    public static ChangeActionCollection getChangeActions(ManagedObject object, ChangeRuleType type) throws SmApiException {
        String xml = object.getAttribute(CHANGE_ACTIONS + type.name().toLowerCase());
        return xml == null || xml.trim().length() == 0 ? new ChangeActionCollection() : ParsedRuleCache.getChangeActions(xml);
    }

    public static void setChangeActions(ManagedObject object, ChangeRuleType type, String actionsXML, boolean validate) throws SmApiException {
        if (validate && actionsXML != null && actionsXML.trim().length() > 0)
            ParsedRuleCache.getChangeActions(actionsXML);
        object.setAttribute(CHANGE_ACTIONS + type.name().toLowerCase(), actionsXML);
    }
}
