package com.talbevel.llsdk6.imsapi.policy.changeaction;

/**
 * Removes the user from the administrators of the named provisioning role.
 */
public class RemoveProvisioningRoleAdministrator extends ChangeAction {

    private static final long serialVersionUID = 1L;

    private String friendlyName;

    public RemoveProvisioningRoleAdministrator(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String marshall() {
        return "<RemoveProvisioningRoleAdministrator role=\"" + xml(friendlyName) + "\"/>";
    }
}
