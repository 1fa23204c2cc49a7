// Stand-in for the provisioning server's client library
// (com.ca.iam.model.IAMIllegalModificationException): a change the server refuses for the object.
package com.ca.iam.model;

public class IAMIllegalModificationException extends IAMException
{
    private static final long serialVersionUID = 1L;

    public IAMIllegalModificationException(String message)
    {
        super(message);
    }
}
