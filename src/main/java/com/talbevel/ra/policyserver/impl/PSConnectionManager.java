package com.talbevel.ra.policyserver.impl;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;

/**
 * A ConnectionManager without pooling, used when no connection manager is supplied.
 */
public class PSConnectionManager implements ConnectionManager {

    public Object allocateConnection(ManagedConnectionFactory managedConnectionFactory,
                                     ConnectionRequestInfo connectionRequestInfo)
                                         throws ResourceException {

             // Every allocation creates a fresh managed connection with a null Subject. Nothing
             // here reuses or destroys it.
             ManagedConnection mc =
            managedConnectionFactory.createManagedConnection(null,
                                                             connectionRequestInfo);
        return mc.getConnection(null, connectionRequestInfo);
    }
}
