// Stand-in for the provisioning server's client library (com.ca.iam.model.IAMHandle): the name of
// one object of the server: its type, its namespace (the endpoint type), its base name and the
// handle of the object that holds it.
package com.ca.iam.model;

import java.io.Serializable;

public class IAMHandle implements Serializable
{
    private static final long serialVersionUID = 1L;
    private final String m_type;
    private final String m_namespace;
    private final String m_baseName;
    private final IAMHandle m_parent;

    public IAMHandle(String type, String namespace, String baseName, IAMHandle parent)
    {
        m_type = type;
        m_namespace = namespace;
        m_baseName = baseName;
        m_parent = parent;
    }

    public String getBaseName()
    {
        return m_baseName;
    }

    public String getNamespace()
    {
        return m_namespace;
    }

    public IAMHandle getParent()
    {
        return m_parent;
    }

    public String getType()
    {
        return m_type;
    }

    public boolean isType(String type)
    {
        return m_type.equals(type);
    }

    /** True when this handle is the given one or lies below it. */
    boolean isWithin(IAMHandle ancestor)
    {
        return equals(ancestor) || (m_parent != null && m_parent.isWithin(ancestor));
    }

    public boolean equals(Object o)
    {
        return o instanceof IAMHandle && toString().equals(o.toString());
    }

    public int hashCode()
    {
        return toString().hashCode();
    }

    /** e.g. "Namespace=Aok2/EndPoint=hr-AOK Endpoint/Container=Accounts/Account=jdoe" */
    public String toString()
    {
        return (m_parent == null ? "" : m_parent + "/") + m_type + "=" + m_baseName;
    }
}
