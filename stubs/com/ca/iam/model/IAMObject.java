// Stand-in for the provisioning server's client library: an object of the server seen through a
// session; property changes go to the session until it commits.
package com.ca.iam.model;

import java.util.ArrayList;
import java.util.Collection;

public class IAMObject
{
    protected final IAMSession m_session;
    protected final IAMHandle m_handle;

    protected IAMObject(IAMSession session, IAMHandle handle)
    {
        m_session = session;
        m_handle = handle;
    }

    public IAMHandle getHandle()
    {
        return m_handle;
    }

    /** The property's value; a multi-valued one comes as a copy the caller may change. */
    public Object property(String name)
    {
        Object value = m_session.read(m_handle, name);
        return value instanceof Collection ? new ArrayList<Object>((Collection<?>)value) : value;
    }

    public void setProperty(String name, Object value)
    {
        m_session.write(m_handle, name, value instanceof Collection ? new ArrayList<Object>((Collection<?>)value) : value);
    }

    public String getPropertyAsString(String name)
    {
        Object value = property(name);
        return value == null ? null : value.toString();
    }

    public void setPropertyAsString(String name, String value)
    {
        setProperty(name, value);
    }

    /** Properties are read from the server when asked for, so there is nothing to fetch ahead. */
    public void loadProperties(String[] names)
    {
    }

    public void delete()
    {
        m_session.delete(m_handle);
    }
}
