package com.talbevel.ims.exception;

/**
 * Exception thrown when the subject an exposed task wants to invoke as the
 * administrator has not yet been resolved to a managed object
 */
public class SubjectNotSetException extends IMSException {
    protected String _taskName;
    
    /**
     * @param taskFriendlyName The friendly name of the task causing the error
     */
    public SubjectNotSetException(String taskFriendlyName) {
        // The friendly name becomes parameter {0} of message "2038".
        _taskName = taskFriendlyName;
        Object[] params =
        {
            _taskName,
        };

        super.addUserMessage("2038", params);
    }
    
    /**
     * @return The name of the task causing the error
     */
    public String getTaskName() {
        // Returns the name exactly as passed, possibly null.
        return _taskName;
    }
    
    /**
     * @return The localized error message for displaying to client code
     */
    public String getMessage() {
        return super.getMessage();
    }
    
    /**
     * @return Dump details of the exception
     */
    public String toString() {
        return "SubjectNotSetException: " + getMessage();
    }
    
}
