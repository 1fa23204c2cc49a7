package com.talbevel.llsdk6.imsapi.abstractinterface;

/**
 * An object with a unique name and a name for display.
 */
public interface NamedObject {

    public String getFriendlyName();

    public String getUniqueName();
}
