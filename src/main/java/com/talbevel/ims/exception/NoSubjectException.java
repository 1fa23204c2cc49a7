package com.talbevel.ims.exception;

/**
 * If the user attempts to run a task without a subject set,
 * and the task required a subject, this exception is thrown.
 *
 */
public class NoSubjectException extends IMSException
{
    protected String _taskName;

    /**
     * This exception must be constructed with a taskname since the message
     * will indicate which task ends up failing.
     */
    public NoSubjectException (String taskName)
    {
        _taskName = taskName;
        // The task name becomes parameter {0} of message "2034". A null name is formatted as
        // "null".
        Object[] params = {_taskName};
        super.addUserMessage("2034", params);
    }

    public String getTaskName()
    {
        return _taskName;
    }

    public String getMessage() {
        return super.getMessage();
    }

    public String toString()
    {
        // Reads super.getMessage directly, which gives the same text as getMessage here.
        return "NoSubjectException: " + super.getMessage();
    }
}
