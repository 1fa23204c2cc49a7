// Stand-in for the workflow engine's client library (com.workpoint.client.ClientContext): a client's
// connection to the in-process engine (WorkPointServer), opened on one database as one resource.
package com.workpoint.client;

import com.workpoint.client.connect.ClientContextEJB;
import com.workpoint.server.pojo.ServerConfigPvt;

import java.rmi.RemoteException;
import java.util.Hashtable;

public class ClientContext
{
    private String m_database = null;
    private String m_resourceID = null;
    private short m_queryLimit = 0;
    private short m_maxDeadlockRetries = 0;

    protected ClientContext()
    {
    }

    public static ClientContext createContext()
    {
        return new ClientContext();
    }

    public static ClientContext createEJBContext(boolean remote)
    {
        return new ClientContextEJB();
    }

    /** The properties name the remote server; the engine here is in process, so none is needed. */
    public static ClientContext createEJBContext(Hashtable properties, boolean remote)
    {
        return new ClientContextEJB();
    }

    /** Opens the database for the resource; a database comes into being on its first open. */
    public boolean open(String database, String resourceID, String password) throws RemoteException
    {
        if (database == null || database.length() == 0)
            throw new RemoteException("No workflow database given");
        WorkPointServer.openDatabase(database);
        m_database = database;
        m_resourceID = resourceID;
        return true;
    }

    public void close()
    {
        m_database = null;
        m_resourceID = null;
    }

    public String getDatabase()
    {
        return m_database;
    }

    public String getResourceID()
    {
        return m_resourceID;
    }

    public String[] getWorkPointDatabases()
    {
        return WorkPointServer.getDatabases();
    }

    /** The engine runs in this process, so its configuration is there as soon as it is asked. */
    public ServerConfigPvt getServerConfigPvt()
    {
        return new ServerConfigPvt();
    }

    public short getQueryLimit()
    {
        return m_queryLimit;
    }

    public void setQueryLimit(short limit)
    {
        m_queryLimit = limit;
    }

    public void setMaxDeadlockRetries(short retries)
    {
        m_maxDeadlockRetries = retries;
    }
}
