package com.talbevel.llsdk6.imsapi.policy.changeaction;

/**
 * Removes the user from the global group at the location (its unique name).
 */
public class RemoveGlobalGroup extends ChangeAction {

    private static final long serialVersionUID = 1L;

    private String location;

    public RemoveGlobalGroup(String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }

    public String marshall() {
        return "<RemoveGlobalGroup location=\"" + xml(location) + "\"/>";
    }
}
