package com.talbevel.llsdk6.imsapi.policy.changeaction;

/**
 * Removes the user from the members of the named provisioning role.
 */
public class RemoveProvisioningRoleMember extends ChangeAction {

    private static final long serialVersionUID = 1L;

    private String friendlyName;

    public RemoveProvisioningRoleMember(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String marshall() {
        return "<RemoveProvisioningRoleMember role=\"" + xml(friendlyName) + "\"/>";
    }
}
