// Stand-in for the provisioning server's client library (com.ca.iam.model.IAMAlreadyExistsException):
// an object of that name is already there.
package com.ca.iam.model;

public class IAMAlreadyExistsException extends IAMException
{
    private static final long serialVersionUID = 1L;

    public IAMAlreadyExistsException(String message)
    {
        super(message);
    }
}
