// Stand-in for the provisioning server's client library (com.ca.iam.model.IAMAccount): an account of a user on an endpoint.
package com.ca.iam.model;

public class IAMAccount extends IAMObject
{
    IAMAccount(IAMSession session, IAMHandle handle)
    {
        super(session, handle);
    }
}
