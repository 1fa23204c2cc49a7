package com.talbevel.ims.exception;

/**
 * The exception TabTypeNotIncludedException is to be thrown
 * if a tab type was required but was not in the running
 * list of tabs.
 */
public class TabTypeNotIncludedException extends IMSException {

    /**
     * Constructs a new instance of this error based on the name of the tab
     * type whose representation was left out of the list.
     */
    public TabTypeNotIncludedException(String type) {
        // The field is declared at the end of the class, which Java allows.
        _tagType = type;
        Object[] params = { _tagType };
        // The type name becomes parameter {0} of message "2040".
        super.addUserMessage("2040", params);
    }

    /**
     * Returns the name of the tag type which was required but not in
     * the tab list.
     */
    public String getMissingTabName() {
        // Returns the tab type given to the constructor, not a tag name.
        return _tagType;
    }
    
    /**
     * Returns the string to be used for displaying to the user the error
     * that occured.
     */
    public String getMessage() {
        return super.getMessage();
    }

    /**
     * This method will return a string containing a complete description
     * of the tab type whose absence caused this error to be thrown.
     */
    public String toString() {
        return "TabTypeNotIncludedException: " + getMessage();
    }

    /**
     * The tag type which was required but missing in the list.
     */
    protected String _tagType;

} // class
