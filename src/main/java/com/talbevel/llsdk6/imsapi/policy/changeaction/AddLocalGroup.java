package com.talbevel.llsdk6.imsapi.policy.changeaction;

/**
 * Adds the user to the local group at the location (its unique name).
 */
public class AddLocalGroup extends GroupChangeAction {

    private static final long serialVersionUID = 1L;

    public AddLocalGroup(String location) {
        super(location);
    }
}
