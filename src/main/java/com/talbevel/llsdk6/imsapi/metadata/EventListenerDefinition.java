package com.talbevel.llsdk6.imsapi.metadata;

import java.util.Hashtable;

/**
 * An event listener adapter of an environment.
 */
public interface EventListenerDefinition {

    public String getClassname();

    public String getListenerLevel();

    public Hashtable getUserProperties();
}
