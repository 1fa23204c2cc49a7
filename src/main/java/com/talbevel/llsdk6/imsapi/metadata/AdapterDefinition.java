package com.talbevel.llsdk6.imsapi.metadata;

/**
 * A kind of adapter that can be created: its name and class.
 */
public interface AdapterDefinition {

    public String getName();

    public String getClassName();
}
