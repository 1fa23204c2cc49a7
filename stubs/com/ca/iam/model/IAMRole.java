// Stand-in for the provisioning server's client library (com.ca.iam.model.IAMRole): a provisioning role; its policyHandles name the policies it grants.
package com.ca.iam.model;

public class IAMRole extends IAMObject
{
    IAMRole(IAMSession session, IAMHandle handle)
    {
        super(session, handle);
    }
}
