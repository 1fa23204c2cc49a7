/*
 * Collects admin role identifiers in the order they are added and writes each one inside a single
 * RoleMember element. With none added, the result is an empty RoleMember element.
 */
package com.talbevel.llsdk6.imsapi.policy.rule.constraints;

import java.util.Vector;

/**
 * Selects the members of the identified admin roles.
 */
public class RoleMember extends ScopeMatchConstraint {

    private Vector<AdminRoleIdentifier> identifiers = new Vector<AdminRoleIdentifier>();

    public void addIdentifier(AdminRoleIdentifier identifier) {
        identifiers.add(identifier);
    }

    public String marshall() {
        StringBuilder sb = new StringBuilder("<RoleMember>");
        for (AdminRoleIdentifier id : identifiers) {
            sb.append(id.marshall());
        }
        return sb.append("</RoleMember>").toString();
    }
}
