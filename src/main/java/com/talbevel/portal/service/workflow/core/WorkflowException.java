package com.talbevel.portal.service.workflow.core;

/**
 * Raised by the workflow service layer. construct builds one from an error key.
 */
public class WorkflowException extends Exception
{
    private static final long serialVersionUID = 1L;

    public WorkflowException(String message)
    {
        super(message);
    }

    public WorkflowException(Throwable cause)
    {
        super(cause);
    }

    /**
     * Creates an exception for the given error key (for example "err_invalid_id").
     */
    public static WorkflowException construct(String errorKey)
    {
        return new WorkflowException(errorKey);
    }
}
