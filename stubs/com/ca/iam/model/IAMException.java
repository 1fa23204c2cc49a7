// Stand-in for the provisioning server's client library (com.ca.iam.model.IAMException): an error
// the provisioning server reports.
package com.ca.iam.model;

public class IAMException extends Exception
{
    private static final long serialVersionUID = 1L;

    public IAMException(String message)
    {
        super(message);
    }

    public IAMException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
