package com.talbevel.llsdk6.imsapi.policy.changeaction;

/**
 * Adds the user to the global group at the location (its unique name).
 */
public class AddGlobalGroup extends GroupChangeAction {

    private static final long serialVersionUID = 1L;

    public AddGlobalGroup(String location) {
        super(location);
    }
}
