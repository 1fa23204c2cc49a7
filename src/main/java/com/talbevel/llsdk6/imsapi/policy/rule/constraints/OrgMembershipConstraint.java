package com.talbevel.llsdk6.imsapi.policy.rule.constraints;

/**
 * Limits a member rule or search to members of the given organizations.
 */
public class OrgMembershipConstraint extends OrgScopeConstraint {

    public String marshall() {
        return "<OrgMembership>" + marshallIdentifiers() + "</OrgMembership>";
    }
}
