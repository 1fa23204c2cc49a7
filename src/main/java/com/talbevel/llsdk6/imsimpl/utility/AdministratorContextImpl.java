/*
 * Pairs an administrator with a connection in an immutable holder; both values are kept exactly as
 * given, with no null check.
 */
package com.talbevel.llsdk6.imsimpl.utility;

import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.utility.AdministratorContext;
import com.talbevel.llsdk6.imsimpl.connectionmgr.ConnectionManagedObject;

/**
 * An administrator together with one of the connections the administrator has made active.
 */
public class AdministratorContextImpl implements AdministratorContext {

    private static final long serialVersionUID = 1L;

    /**
     * Set once in the constructor and returned unchanged by getConnectionObject; user is handled
     * the same way by getUser.
     */
    private final ConnectionManagedObject connection;
    private final User user;

    public AdministratorContextImpl(ConnectionManagedObject connection, User user) {
        this.connection = connection;
        this.user = user;
    }

    public User getUser() {
        return user;
    }

    public ConnectionManagedObject getConnectionObject() {
        return connection;
    }
}
