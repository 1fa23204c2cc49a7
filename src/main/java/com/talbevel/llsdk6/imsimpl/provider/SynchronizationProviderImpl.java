package com.talbevel.llsdk6.imsimpl.provider;

import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.managedobject.BusinessPolicySet;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.metadata.AttributeRight;
import com.talbevel.llsdk6.imsapi.policy.BusinessPolicy;
import com.talbevel.llsdk6.imsapi.policy.rule.MemberRule;
import com.talbevel.llsdk6.imsapi.type.PermissionType;
import com.talbevel.llsdk6.imsapi.type.PolicyApplicationType;
import com.talbevel.llsdk6.imsimpl.securityengine.PolicyEngine;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Vector;

/**
 * Compares a user with the identity policies of the environment: the policies that match the user
 * (those of the enabled policy sets whose member rule, when they have one, and whose own member
 * rule the user satisfies) and the policies applied to the user (named by friendly name in the
 * user's %IDENTITY_POLICY% attribute).
 */
public class SynchronizationProviderImpl implements com.talbevel.llsdk6.imsapi.provider.SynchronizationProvider {

    public static final String ATTR_IDENTITY_POLICY = "%IDENTITY_POLICY%";

    private final ImsEnvironment env;

    public SynchronizationProviderImpl(ImsEnvironment env) {
        this.env = env;
    }

    private Vector<BusinessPolicy> allPolicies(User user, boolean matchingOnly) throws SmApiException {
        Vector<BusinessPolicy> ret = new Vector<BusinessPolicy>();
        for (Object o : env.getBusinessPolicySetProvider().getBusinessPolicySets()) {
            BusinessPolicySet set = (BusinessPolicySet) o;
            if (matchingOnly) {
                MemberRule setRule = set.getMemberRule();
                if (!set.isEnabled() || (setRule != null && !PolicyEngine.matchesMemberRule(env, user, setRule)))
                    continue;
            }
            for (Object p : set.getBusinessPolicies())
                if (!matchingOnly || PolicyEngine.matchesMemberRule(env, user, ((BusinessPolicy) p).getTriggerRule()))
                    ret.add((BusinessPolicy) p);
        }
        return ret;
    }

    public Vector getMatchingIdentityPolicies(User user) throws SmApiException {
        return allPolicies(user, true);
    }

    public Vector getCurrentPolicies(User user) throws SmApiException {
        Vector applied = applied(user);
        Vector ret = new Vector();
        for (BusinessPolicy p : allPolicies(user, false))
            if (applied.contains(p.getFriendlyName()))
                ret.add(p);
        return ret;
    }

    private Vector applied(User user) throws SmApiException {
        if (!user.containsAttribute(ATTR_IDENTITY_POLICY) && user.persisted()) {
            AttributeRightsCollection arc = new AttributeRightsCollection();
            arc.addEntry(new AttributeRight(ATTR_IDENTITY_POLICY, PermissionType.READONLY));
            user.addAttributes(arc);
        }
        Vector v = user.getAttributeMultiValue(ATTR_IDENTITY_POLICY);
        return v == null ? new Vector() : v;
    }

    public void synchronizeUserWithIdentityPolicies(User user, Vector allocations, Vector reallocations, Vector deallocations)
            throws SmApiException {
        synchronizeUserWithIdentityPolicies(user, allocations, reallocations, deallocations, false);
    }

    /**
     * Fills the lists: the matching policies not applied yet (allocations), the matching applied
     * ones that apply always (reallocations) and the applied ones that no longer match
     * (deallocations). With flushUser the user's applied policies are read again from the store.
     */
    public void synchronizeUserWithIdentityPolicies(User user, Vector allocations, Vector reallocations, Vector deallocations,
            boolean flushUser) throws SmApiException {
        if (flushUser && user.persisted()) {
            Vector names = new Vector();
            names.add(ATTR_IDENTITY_POLICY);
            user.removeAttributes(names);
        }
        Vector applied = applied(user);
        Vector<BusinessPolicy> matching = allPolicies(user, true);
        Vector<String> matchingNames = new Vector<String>();
        for (BusinessPolicy p : matching) {
            matchingNames.add(p.getFriendlyName());
            if (!applied.contains(p.getFriendlyName()))
                allocations.add(p);
            else if (p.getPolicyApplicationType() == PolicyApplicationType.APPLY_ALWAYS)
                reallocations.add(p);
        }
        for (Object p : getCurrentPolicies(user))
            if (!matchingNames.contains(((BusinessPolicy) p).getFriendlyName()))
                deallocations.add(p);
    }
}
