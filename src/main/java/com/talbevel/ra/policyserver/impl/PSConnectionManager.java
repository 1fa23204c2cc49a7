/*
 * A connection manager with no pooling: each allocation builds a new managed connection, attaches
 * a listener that destroys it as soon as its handle closes, and returns a handle from it. As a
 * result, each managed connection serves exactly one handle.
 */
package com.talbevel.ra.policyserver.impl;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;

public class PSConnectionManager implements ConnectionManager {

    public Object allocateConnection(ManagedConnectionFactory managedConnectionFactory,
                                     ConnectionRequestInfo connectionRequestInfo)
                                         throws ResourceException {

             // Every allocation creates a fresh managed connection with a null Subject. Nothing
             // here reuses it; closing its handle destroys it, logging its session out.
             ManagedConnection mc =
            managedConnectionFactory.createManagedConnection(null,
                                                             connectionRequestInfo);
        // Only connectionClosed acts, because PSManagedConnection.sendEvent delivers nothing but
        // CONNECTION_CLOSED events.
        mc.addConnectionEventListener(new ConnectionEventListener() {
            public void connectionClosed(ConnectionEvent event) {
                // The event source is the managed connection itself, because sendEvent builds the
                // event with itself as source.
                try {
                    ((ManagedConnection)event.getSource()).destroy();
                } catch (ResourceException e) {
                    // the handle is closed either way
                }
            }
            public void localTransactionStarted(ConnectionEvent event) {}
            public void localTransactionCommitted(ConnectionEvent event) {}
            public void localTransactionRolledback(ConnectionEvent event) {}
            public void connectionErrorOccurred(ConnectionEvent event) {}
        });
        // The handle is requested with a null Subject and the same request info that was given to
        // the factory.
        return mc.getConnection(null, connectionRequestInfo);
    }
}
