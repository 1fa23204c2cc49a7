// Stand-in for the provisioning server's client library (com.ca.iam.model.IAMOperationDetails): one
// operation of a commit: the object it changed, the policies involved, and whether it succeeded.
package com.ca.iam.model;

import java.util.Collection;

public class IAMOperationDetails
{
    private final IAMHandle m_object;
    private final Collection<IAMHandle> m_policies;
    private final boolean m_success;

    public IAMOperationDetails(IAMHandle object, Collection<IAMHandle> policies, boolean success)
    {
        m_object = object;
        m_policies = policies;
        m_success = success;
    }

    public IAMHandle getObjectHandle()
    {
        return m_object;
    }

    public Collection<IAMHandle> getPolicyHandles()
    {
        return m_policies;
    }

    public boolean isSuccesss()
    {
        return m_success;
    }
}
