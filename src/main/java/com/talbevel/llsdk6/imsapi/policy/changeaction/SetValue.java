package com.talbevel.llsdk6.imsapi.policy.changeaction;

import java.util.Vector;

/**
 * Sets an attribute of the user to the values.
 */
public class SetValue extends ChangeAction {

    private static final long serialVersionUID = 1L;

    private String attributeName;
    private Vector values;

    public SetValue(String attributeName, Vector values) {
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
        return marshallValues("SetValue", attributeName, values);
    }
}
