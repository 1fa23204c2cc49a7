package com.talbevel.llsdk6.imsapi.policy.changeaction;

/**
 * Adds the user to the global group at the location (its unique name).
 */
public class AddGlobalGroup extends ChangeAction {

    private static final long serialVersionUID = 1L;

    private String location;

    public AddGlobalGroup(String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }

    public String marshall() {
        return "<AddGlobalGroup location=\"" + xml(location) + "\"/>";
    }
}
