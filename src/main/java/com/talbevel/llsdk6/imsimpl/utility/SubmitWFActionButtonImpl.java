/*
 * Value object for an approval action on a work item, with three shared defaults: approve, reject
 * and retry. Callers get the defaults from the static getters or the default list, and copy any
 * other SubmitWFActionButton through the copy constructor. Buttons are compared by content, not
 * identity, so a copy equals its source.
 */
package com.talbevel.llsdk6.imsimpl.utility;

import com.talbevel.llsdk6.imsapi.utility.SubmitWFActionButton;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An approval action offered on a work item: the action the workflow is notified with, its
 * display name and description. Two buttons are equal when all three are.
 */
public class SubmitWFActionButtonImpl implements SubmitWFActionButton, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Each default is one shared instance handed to every caller. The class has no setters, so
     * these values never change.
     */
    private static final SubmitWFActionButtonImpl APPROVE = new SubmitWFActionButtonImpl("approved", "Approve", "Approve the work item");
    private static final SubmitWFActionButtonImpl REJECT = new SubmitWFActionButtonImpl("rejected", "Reject", "Reject the work item");
    private static final SubmitWFActionButtonImpl RETRY = new SubmitWFActionButtonImpl("retry", "Retry", "Run the activity again");

    private String action;
    private String displayName;
    private String description;

    public SubmitWFActionButtonImpl(String action, String displayName, String description) {
        this.action = action;
        this.displayName = displayName;
        this.description = description;
    }

    /**
     * Copies the three values of any implementation. A null other throws NullPointerException.
     */
    public SubmitWFActionButtonImpl(SubmitWFActionButton other) {
        this(other.getAction(), other.getDisplayName(), other.getDescription());
    }

    public static SubmitWFActionButton getDefaultApproveButton() {
        return APPROVE;
    }

    public static SubmitWFActionButton getDefaultRejectButton() {
        return REJECT;
    }

    public static SubmitWFActionButton getDefaultRetryButton() {
        return RETRY;
    }

    /** The buttons of a task that sets none: approve and reject. */
    public static List<SubmitWFActionButton> getDefaultSubmitWFActionButtons() {
        // A new list is built on each call, so a caller may add or remove entries without
        // affecting the next caller. The buttons in it are still the shared defaults.
        List<SubmitWFActionButton> buttons = new ArrayList<SubmitWFActionButton>();
        buttons.add(APPROVE);
        buttons.add(REJECT);
        return buttons;
    }

    public String getAction() {
        return action;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    public boolean equals(Object o) {
        // Any SubmitWFActionButton implementation can be equal to this one, not only this class.
        if (!(o instanceof SubmitWFActionButton))
            return false;
        SubmitWFActionButton b = (SubmitWFActionButton) o;
        return same(action, b.getAction()) && same(displayName, b.getDisplayName()) && same(description, b.getDescription());
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Only the action is hashed. Equal buttons always have equal actions, so this stays consistent
     * with equals, and a null action hashes to 0.
     */
    public int hashCode() {
        return action == null ? 0 : action.hashCode();
    }

    public String toString() {
        return action;
    }
}
