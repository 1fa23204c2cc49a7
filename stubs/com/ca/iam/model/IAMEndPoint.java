// Stand-in for the provisioning server's client library (com.ca.iam.model.IAMEndPoint): a managed
// system known to the server, with its containers of accounts and its policies.
package com.ca.iam.model;

import java.util.ArrayList;
import java.util.Collection;

public class IAMEndPoint extends IAMObject
{
    IAMEndPoint(IAMSession session, IAMHandle handle)
    {
        super(session, handle);
    }

    public IAMContainer getChildContainer(String type, String name)
    {
        return new IAMContainer(m_session, new IAMHandle("Container", m_handle.getNamespace(), name, m_handle));
    }

    public Collection<IAMHandle> getPolicyHandles()
    {
        Object handles = property("policyHandles");
        return handles == null ? new ArrayList<IAMHandle>() : (Collection<IAMHandle>)handles;
    }
}
