package com.talbevel.llsdk6.imsapi.policy.changeaction;

/**
 * Removes the user from the local group at the location (its unique name).
 */
public class RemoveLocalGroup extends GroupChangeAction {

    private static final long serialVersionUID = 1L;

    public RemoveLocalGroup(String location) {
        super(location);
    }
}
