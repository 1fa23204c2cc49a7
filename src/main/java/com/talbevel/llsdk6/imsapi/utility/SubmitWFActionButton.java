package com.talbevel.llsdk6.imsapi.utility;

/**
 * An approval action (approve, reject, ...) offered on a work item.
 */
public interface SubmitWFActionButton {

    /** The action that the workflow is notified with. */
    String getAction();

    String getDisplayName();

    String getDescription();
}
