package com.talbevel.llsdk6.imsimpl.policy;

import com.talbevel.llsdk6.imsapi.abstractinterface.ChangeActionable;
import com.talbevel.llsdk6.imsapi.abstractinterface.Ownable;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.collections.ChangeActionCollection;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.policy.OwnerPolicy;
import com.talbevel.llsdk6.imsapi.policy.Policy;
import com.talbevel.llsdk6.imsapi.policy.rule.MemberRule;
import com.talbevel.llsdk6.imsapi.policy.rule.ScopeRule;
import com.talbevel.llsdk6.imsapi.type.ChangeRuleType;
import com.talbevel.llsdk6.imsimpl.provider.DirectoryProviderBase;
import com.talbevel.llsdk6.imsimpl.securityengine.ParsedRuleCache;
import com.talbevel.llsdk6.imsimpl.securityengine.PolicyEngine;
import com.talbevel.sdk.apiutil.SmApiException;

import java.text.ParseException;
import java.util.UUID;
import java.util.Vector;

/**
 * An object that keeps its policies as the values of its policy attributes (see PolicyImpl) and its
 * change actions as the XML of its attributes changeactions.&lt;type&gt;. A policy created through it
 * is stored with the object. Its owners are the users of the
 * environment's directory that the member rule of one of its owner policies matches.
 */
public interface PolicyAttributes extends Ownable, ChangeActionable {

    String CHANGE_ACTIONS = "changeactions.";

    /** Checks that each non-empty rule parses. */
    static void validate(String... rules) throws SmApiException {
        for (String r : rules)
            if (r != null && r.trim().length() > 0)
                ParsedRuleCache.getElement(r);
    }

    /** Gives the new policy its id and holds it in this object, stored when the object is (by the task's event). */
    default <P extends PolicyImpl> P keep(P policy) throws SmApiException {
        policy._loaded(UUID.randomUUID().toString());
        addValueToAttribute(policy.getOwnerAttribute(), policy.marshall());
        return policy;
    }

    /** The users of the environment's directory that the member rule of one of the policies matches. */
    default Vector usersMatching(Vector policies, AttributeRightsCollection attribs) throws SmApiException {
        Vector ret = new Vector();
        DirectoryProviderBase up = (DirectoryProviderBase) getImsEnvironment().getImsDirectory().getUserProvider();
        for (Object u : up.findManagedObjects((ScopeRule) null, attribs))
            for (Object p : policies)
                if (PolicyEngine.matchesMemberRule(getImsEnvironment(), (User) u, ((Policy) p).getTriggerRule())) {
                    ret.add(u);
                    break;
                }
        return ret;
    }

    default OwnerPolicy createOwnerPolicy(MemberRule trigger) throws SmApiException {
        return keep(new OwnerPolicyImpl(this, trigger == null ? "" : trigger.marshall()));
    }

    default OwnerPolicy createOwnerPolicy(String MemberRuleXML, boolean validate) throws SmApiException, ParseException {
        if (validate)
            validate(MemberRuleXML);
        return keep(new OwnerPolicyImpl(this, MemberRuleXML));
    }

    default Vector getOwnerPolicies() throws SmApiException {
        Vector ret = new Vector();
        for (Object xml : getAttributeMultiValue(OwnerPolicyImpl.OWNER_ATTRIBUTE))
            ret.add(new OwnerPolicyImpl(this, (String) xml, true));
        return ret;
    }

    default void clearOwnerPolicies() throws SmApiException {
        setAttributeMultiValue(OwnerPolicyImpl.OWNER_ATTRIBUTE, new Vector());
    }

    default Vector getOwners(AttributeRightsCollection attribs) throws SmApiException {
        return usersMatching(getOwnerPolicies(), attribs);
    }

    default ChangeActionCollection getChangeActions(ChangeRuleType type) throws SmApiException {
        String xml = getAttribute(CHANGE_ACTIONS + type.name().toLowerCase());
        return xml == null || xml.trim().length() == 0 ? new ChangeActionCollection() : ParsedRuleCache.getChangeActions(xml);
    }

    default void setChangeActions(ChangeRuleType type, String actionsXML, boolean validate) throws SmApiException {
        if (validate && actionsXML != null && actionsXML.trim().length() > 0)
            ParsedRuleCache.getChangeActions(actionsXML);
        setAttribute(CHANGE_ACTIONS + type.name().toLowerCase(), actionsXML);
    }
}
