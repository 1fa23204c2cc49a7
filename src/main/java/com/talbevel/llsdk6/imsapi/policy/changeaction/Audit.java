/*
 * Holds one audit message and marshals it as the escaped message attribute of an empty Audit
 * element; null marshals as empty.
 */
package com.talbevel.llsdk6.imsapi.policy.changeaction;

/**
 * Writes an audit message.
 */
public class Audit extends ChangeAction {

    private static final long serialVersionUID = 1L;

    private String message;

    public Audit(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public String marshall() {
        return "<Audit message=\"" + xml(message) + "\"/>";
    }
}
