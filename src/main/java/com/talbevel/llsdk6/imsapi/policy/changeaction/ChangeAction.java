package com.talbevel.llsdk6.imsapi.policy.changeaction;

import java.io.Serializable;

/**
 * A change that a policy or role applies to a user when it triggers. Each action marshals
 * itself to one XML element named after its class.
 */
public abstract class ChangeAction implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract String marshall();

    protected static String xml(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
