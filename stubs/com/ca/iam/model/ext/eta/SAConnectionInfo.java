// Stand-in for the provisioning server's client library (com.ca.iam.model.ext.eta.SAConnectionInfo):
// a connection to a server agent, found among the root domain's "SAInfo" objects.
package com.ca.iam.model.ext.eta;

import com.ca.iam.model.IAMHandle;
import com.ca.iam.model.IAMObject;
import com.ca.iam.model.IAMSession;

public class SAConnectionInfo extends IAMObject
{
    public SAConnectionInfo(IAMSession session, IAMHandle handle)
    {
        super(session, handle);
    }
}
