// Stand-in for the provisioning server's client library: the namespace of one endpoint type,
// holding the endpoints of that type.
package com.ca.iam.model;

public class IAMNamespace extends IAMObject
{
    IAMNamespace(IAMSession session, IAMHandle handle)
    {
        super(session, handle);
    }

    /** The endpoint of this name, or null when there is none. */
    public IAMEndPoint getEndPoint(String name)
    {
        IAMHandle handle = endPoint(name);
        return m_session.exists(handle) ? new IAMEndPoint(m_session, handle) : null;
    }

    public IAMEndPoint createEndPoint(String name) throws IAMAlreadyExistsException
    {
        IAMHandle handle = endPoint(name);
        m_session.create(handle);
        return new IAMEndPoint(m_session, handle);
    }

    private IAMHandle endPoint(String name)
    {
        return new IAMHandle("EndPoint", m_handle.getNamespace(), name, m_handle);
    }
}
