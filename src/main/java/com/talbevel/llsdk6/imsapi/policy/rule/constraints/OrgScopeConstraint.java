package com.talbevel.llsdk6.imsapi.policy.rule.constraints;

import java.util.Vector;

import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.sdk.apiutil.SmApiException;

/**
 * Limits a scope rule to objects in the given organizations. Without organizations it limits
 * nothing.
 */
public class OrgScopeConstraint {

    private Vector<GlobalOrg> identifiers = new Vector<GlobalOrg>();

    public void addIdentifier(GlobalOrg org) {
        identifiers.add(org);
    }

    /**
     * True when the object lies in one of the organizations; an organization is itself tested
     * as a searched organization.
     */
    public boolean matches(ManagedObject mo) throws SmApiException {
        if (identifiers.isEmpty()) {
            return true;
        }
        Organization org = mo instanceof Organization ? null : mo.getOrg(null);
        for (GlobalOrg id : identifiers) {
            if (org != null ? id.contains(org.getUniqueName()) : id.containsSearched(mo.getUniqueName())) {
                return true;
            }
        }
        return false;
    }

    public String marshall() {
        return "<OrgScope>" + marshallIdentifiers() + "</OrgScope>";
    }

    protected String marshallIdentifiers() {
        StringBuilder sb = new StringBuilder();
        for (GlobalOrg id : identifiers) {
            sb.append(id.marshall());
        }
        return sb.toString();
    }
}
