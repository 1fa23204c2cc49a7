// Stand-in for the provisioning server's client library (com.ca.iam.model.IAMDomain): the root
// domain of a server, holding its global users, roles and endpoint namespaces.
package com.ca.iam.model;

import java.util.ArrayList;

public class IAMDomain extends IAMObject
{
    IAMDomain(IAMSession session, IAMHandle handle)
    {
        super(session, handle);
    }

    /** The global user of this name, or null when there is none. */
    public IAMUser getUser(String name)
    {
        IAMHandle handle = new IAMHandle("User", null, name, m_handle);
        return m_session.exists(handle) ? new IAMUser(m_session, handle) : null;
    }

    public IAMUser createUser(String name) throws IAMAlreadyExistsException
    {
        IAMHandle handle = new IAMHandle("User", null, name, m_handle);
        m_session.create(handle);
        m_session.write(handle, "roleHandles", new ArrayList<IAMHandle>());
        return new IAMUser(m_session, handle);
    }

    public IAMRole createRole(String name) throws IAMAlreadyExistsException
    {
        IAMHandle handle = new IAMHandle("Role", null, name, m_handle);
        m_session.create(handle);
        m_session.write(handle, "policyHandles", new ArrayList<IAMHandle>());
        return new IAMRole(m_session, handle);
    }

    public FilterSearchIterator<IAMHandle> listRoleHandles(String filter, long max)
    {
        return listObjectHandles("Role", filter, max);
    }

    public FilterSearchIterator<IAMHandle> listObjectHandles(String type, String filter, long max)
    {
        return new FilterSearchIterator<IAMHandle>(m_session.find(m_handle, type, filter, max));
    }

    /** The namespace of an endpoint type, such as "Aok2". */
    public IAMNamespace getNamespace(String name)
    {
        return new IAMNamespace(m_session, new IAMHandle("Namespace", name, name, m_handle));
    }
}
