package com.talbevel.llsdk6.imsapi.policy.changeaction;

import java.util.Vector;

/**
 * Adds values to a multi-valued attribute of the user.
 */
public class AddValue extends ValueChangeAction {

    private static final long serialVersionUID = 1L;

    public AddValue(String attributeName, Vector values) {
        super(attributeName, values);
    }
}
