// Stand-in for the provisioning server's client library (com.ca.iam.model.IAMServer): the client's
// handle on a server, chosen by the properties com.ca.iam.server.class (the handle class) and
// com.ca.iam.server.name. The server itself is in process (IAMStore): no connection is made.
package com.ca.iam.model;

import java.util.Properties;

public class IAMServer
{
    private final String m_name;
    private boolean m_shutdown = false;

    protected IAMServer(Properties properties)
    {
        m_name = properties.getProperty("com.ca.iam.server.name", "");
    }

    public static IAMServer newInstance(Properties properties) throws IAMException
    {
        String className = properties.getProperty("com.ca.iam.server.class", IAMServer.class.getName());
        try
        {
            return (IAMServer)Class.forName(className).getDeclaredConstructor(Properties.class).newInstance(properties);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IAMException("Cannot create server " + className, e);
        }
        catch (ClassCastException e)
        {
            throw new IAMException("Cannot create server " + className, e);
        }
    }

    public IAMSession openSession(String user, String password) throws IAMException
    {
        if (m_shutdown)
            throw new IAMException("Server " + m_name + " is shut down");
        return new IAMSession(IAMStore.forServer(m_name));
    }

    public void shutdown()
    {
        m_shutdown = true;
    }
}
