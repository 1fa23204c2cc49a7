// Stand-in for the workflow engine's client library (com.workpoint.client.connect.ClientContextEJB):
// the client context made for an application server. Objects read through it are the engine's
// live objects, so caching changes nothing here.
package com.workpoint.client.connect;

import com.workpoint.client.ClientContext;

public class ClientContextEJB extends ClientContext
{
    private boolean m_cacheEnabled = false;

    public ClientContextEJB()
    {
    }

    public void setCacheEnabled(boolean enabled)
    {
        m_cacheEnabled = enabled;
    }
}
