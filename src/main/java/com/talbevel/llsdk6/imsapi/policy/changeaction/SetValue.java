package com.talbevel.llsdk6.imsapi.policy.changeaction;

import java.util.Vector;

/**
 * Sets an attribute of the user to the values.
 */
public class SetValue extends ValueChangeAction {

    private static final long serialVersionUID = 1L;

    public SetValue(String attributeName, Vector values) {
        super(attributeName, values);
    }
}
