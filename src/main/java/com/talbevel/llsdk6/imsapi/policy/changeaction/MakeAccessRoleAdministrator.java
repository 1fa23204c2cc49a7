/*
 * Holds an access role's friendly name; marshall writes a fixed element name, not the class name,
 * so subclasses still produce MakeAccessRoleAdministrator with the escaped role attribute.
 */
package com.talbevel.llsdk6.imsapi.policy.changeaction;

/**
 * Makes the user an administrator of the named access role.
 */
public class MakeAccessRoleAdministrator extends ChangeAction {

    private static final long serialVersionUID = 1L;

    private String roleFriendlyName;

    public MakeAccessRoleAdministrator(String roleFriendlyName) {
        this.roleFriendlyName = roleFriendlyName;
    }

    public String getRoleFriendlyName() {
        return roleFriendlyName;
    }

    public String marshall() {
        return "<MakeAccessRoleAdministrator role=\"" + xml(roleFriendlyName) + "\"/>";
    }
}
