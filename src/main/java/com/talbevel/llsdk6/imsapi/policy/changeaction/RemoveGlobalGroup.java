package com.talbevel.llsdk6.imsapi.policy.changeaction;

/**
 * Removes the user from the global group at the location (its unique name).
 */
public class RemoveGlobalGroup extends GroupChangeAction {

    private static final long serialVersionUID = 1L;

    public RemoveGlobalGroup(String location) {
        super(location);
    }
}
