package com.talbevel.llsdk6.imsapi.policy.changeaction;

/**
 * Removes the user from the local group at the location (its unique name).
 */
public class RemoveLocalGroup extends ChangeAction {

    private static final long serialVersionUID = 1L;

    private String location;

    public RemoveLocalGroup(String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }

    public String marshall() {
        return "<RemoveLocalGroup location=\"" + xml(location) + "\"/>";
    }
}
