package com.talbevel.llsdk6.imsapi.collections;

import java.io.Serializable;
import java.util.Vector;

import com.talbevel.llsdk6.imsapi.policy.changeaction.ChangeAction;

/**
 * The ordered change actions that a policy or role applies when it triggers.
 */
public class ChangeActionCollection implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String TAG = "ChangeActions";

    private final Vector<ChangeAction> _entries = new Vector<ChangeAction>();

    public void addEntry(ChangeAction action) {
        _entries.add(action);
    }

    /** The actions in the order they were added (the collection itself, not a copy). */
    public Vector<ChangeAction> getEntries() {
        return _entries;
    }

    /** The actions as XML: each action's own marshalled form, in order, in one ChangeActions element. */
    public String marshall() {
        StringBuilder sb = new StringBuilder("<").append(TAG).append('>');
        for (ChangeAction action : _entries) {
            sb.append(action.marshall());
        }
        return sb.append("</").append(TAG).append('>').toString();
    }
}
