package com.talbevel.llsdk6.imsapi.policy.changeaction;

import java.util.Vector;

/**
 * Removes values from a multi-valued attribute of the user.
 */
public class RemoveValue extends ValueChangeAction {

    private static final long serialVersionUID = 1L;

    public RemoveValue(String attributeName, Vector values) {
        super(attributeName, values);
    }
}
