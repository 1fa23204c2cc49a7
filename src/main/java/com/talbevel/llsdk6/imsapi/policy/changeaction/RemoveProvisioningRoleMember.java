package com.talbevel.llsdk6.imsapi.policy.changeaction;

/**
 * Removes the user from the members of the named provisioning role.
 */
public class RemoveProvisioningRoleMember extends ProvisioningRoleChangeAction {

    private static final long serialVersionUID = 1L;

    public RemoveProvisioningRoleMember(String friendlyName) {
        super(friendlyName);
    }
}
