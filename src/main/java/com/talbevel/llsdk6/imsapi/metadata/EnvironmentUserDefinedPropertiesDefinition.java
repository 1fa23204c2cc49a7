/*
 * Reads and replaces the user-defined properties of an environment as a raw Hashtable.
 */
package com.talbevel.llsdk6.imsapi.metadata;

import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import java.util.Hashtable;

/**
 * User-defined properties of an environment.
 */
public interface EnvironmentUserDefinedPropertiesDefinition extends ManagedObject {

    public Hashtable getUserProperties();

    public void setUserProperties(Hashtable properties);
}
