package com.talbevel.ims.exception;

/**
 * This exception is used when there was a tag missing from the task.
 * It will be thrown when a required tab is not encountered in the list.
 */
public class TabNotFoundException extends IMSException {

    /**
     * The tag missing from the tab list.
     */
    protected String _tagName;

    /**
     * Constructs a new instance of this error based on the name of the tab
     * from which the TaskData was extracted.
     */
    public TabNotFoundException(String tagName) {
        _tagName = tagName;
        Object[] params = { _tagName };
        // Same "2039" id as TabDataNotFoundException, so the user text matches. Only toString
        // names the class.
        super.addUserMessage("2039", params);
    }

    /**
     * Returns the name of the tag which was missing.
     */
    public String getMissingTabName() {
        // Returns the tag name as passed, possibly null.
        return _tagName;
    }

    /**
     * Returns the string to be used for displaying to the user the error
     * that occured.
     */
    public String getMessage() {
        return super.getMessage();
    }

    public String toString() {
        return "TabNotFoundException: " + getMessage();
    }
}
