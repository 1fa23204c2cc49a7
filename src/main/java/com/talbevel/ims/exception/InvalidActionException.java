package com.talbevel.ims.exception;

/**
 * InvalidActionException is thrown when the action given in a tag is invalid.
 * Callers may wish to catch this exception since it may be an non error situation,
 * depending upon what is expected for handling.
 */
public class InvalidActionException extends RuntimeException {

    protected String _action;
    protected String _tagName;


    /**
     * Only the names are kept. The message is built in getMessage and is not localized.
     */
    public InvalidActionException(String tagName, String action) {
        _tagName = tagName;
        _action = action;
    }

    /**
     * Returns the action exactly as passed, possibly null.
     */
    public String getSpecifiedAction(){
        return _action;
    }


    public String getMessage(){

        return "The action  " + _action + " in tag " + _tagName + " is invalid" ;
    }

    public String toString() {
        return "InvalidActionException: " + getMessage();
    }

}
