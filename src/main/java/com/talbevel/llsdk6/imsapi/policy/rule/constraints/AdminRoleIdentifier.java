/*
 * Holds one admin role name and writes it as an escaped AdminRole element. A null name becomes an
 * empty attribute.
 */
package com.talbevel.llsdk6.imsapi.policy.rule.constraints;

/**
 * Identifies an admin role by name.
 */
public class AdminRoleIdentifier {

    private String roleName;

    public AdminRoleIdentifier(String roleName) {
        this.roleName = roleName;
    }

    public String marshall() {
        return "<AdminRole name=\"" + ScopeMatchConstraint.xml(roleName) + "\"/>";
    }
}
