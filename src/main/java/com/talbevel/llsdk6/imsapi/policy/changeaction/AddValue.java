package com.talbevel.llsdk6.imsapi.policy.changeaction;

import java.util.Vector;

/**
 * Adds values to a multi-valued attribute of the user.
 */
public class AddValue extends ChangeAction {

    private static final long serialVersionUID = 1L;

    private String attributeName;
    private Vector values;

    public AddValue(String attributeName, Vector values) {
        this.attributeName = attributeName;
        this.values = values;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public Vector getValues() {
        return values;
    }

    public String marshall() {
        return marshallValues("AddValue", attributeName, values);
    }
}
