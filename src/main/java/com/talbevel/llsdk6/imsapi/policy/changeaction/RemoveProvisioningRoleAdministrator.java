package com.talbevel.llsdk6.imsapi.policy.changeaction;

/**
 * Removes the user from the administrators of the named provisioning role.
 */
public class RemoveProvisioningRoleAdministrator extends ProvisioningRoleChangeAction {

    private static final long serialVersionUID = 1L;

    public RemoveProvisioningRoleAdministrator(String friendlyName) {
        super(friendlyName);
    }
}
