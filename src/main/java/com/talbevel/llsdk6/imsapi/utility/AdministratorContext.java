package com.talbevel.llsdk6.imsapi.utility;

import java.io.Serializable;

import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsimpl.connectionmgr.ConnectionManagedObject;

/**
 * An administrator together with one of the connections that the administrator has made active.
 */
public interface AdministratorContext extends Serializable {

    User getUser();

    ConnectionManagedObject getConnectionObject();
}
