package com.talbevel.llsdk6.imsapi.policy.changeaction;

/**
 * A change to the user's place in the named provisioning role; marshals itself as
 * &lt;Name role="..."/&gt;, Name being its class name.
 */
public abstract class ProvisioningRoleChangeAction extends ChangeAction {

    private static final long serialVersionUID = 1L;

    private String friendlyName;

    protected ProvisioningRoleChangeAction(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String marshall() {
        return "<" + getClass().getSimpleName() + " role=\"" + xml(friendlyName) + "\"/>";
    }
}
