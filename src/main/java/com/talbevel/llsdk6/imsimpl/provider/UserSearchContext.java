package com.talbevel.llsdk6.imsimpl.provider;

import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.OrgScopeConstraint;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.UserFilter;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsimpl.securityengine.PolicyEngineSearchContext;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Vector;

/**
 * A search for users in an administrator's scope: a user is found when it matches every user
 * filter added (null filters are skipped) and lies in the organizations given, besides the rules
 * of the policy engine search.
 */
public class UserSearchContext extends PolicyEngineSearchContext {

    private static final long serialVersionUID = 1L;

    private final Vector<UserFilter> userFilters = new Vector<UserFilter>();
    private OrgScopeConstraint orgs;

    public UserSearchContext() {
        setObjecType(ObjectType.USER);
    }

    public void addUserFilter(UserFilter filter) {
        if (filter != null)
            userFilters.add(filter);
    }

    public Vector<UserFilter> getUserFilters() {
        return userFilters;
    }

    public OrgScopeConstraint getOrgs() {
        return orgs;
    }

    public void setOrgs(OrgScopeConstraint orgs) {
        this.orgs = orgs;
    }

    public boolean matches(ManagedObject mo) throws SmApiException {
        for (UserFilter f : userFilters)
            if (!f.matches(mo))
                return false;
        return (orgs == null || orgs.matches(mo)) && super.matches(mo);
    }
}
