// Stand-in for the provisioning server's client library (com.ca.iam.model.impl.JCSServer): the
// handle on a connector server, which the stand-in serves in process like any other server.
package com.ca.iam.model.impl;

import com.ca.iam.model.IAMServer;

import java.util.Properties;

public class JCSServer extends IAMServer
{
    public JCSServer(Properties properties)
    {
        super(properties);
    }
}
