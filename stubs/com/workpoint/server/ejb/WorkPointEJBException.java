// Stand-in for the workflow engine's client library (com.workpoint.server.ejb.WorkPointEJBException):
// the error the engine reports for a request it cannot carry out.
package com.workpoint.server.ejb;

public class WorkPointEJBException extends Exception
{
    private static final long serialVersionUID = 1L;

    public WorkPointEJBException(String message)
    {
        super(message);
    }

    public WorkPointEJBException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
