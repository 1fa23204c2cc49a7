package com.talbevel.llsdk6.imsapi.policy.changeaction;

/**
 * Adds the user to the local group at the location (its unique name).
 */
public class AddLocalGroup extends ChangeAction {

    private static final long serialVersionUID = 1L;

    private String location;

    public AddLocalGroup(String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }

    public String marshall() {
        return "<AddLocalGroup location=\"" + xml(location) + "\"/>";
    }
}
