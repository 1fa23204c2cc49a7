package com.talbevel.llsdk6.imsapi.metadata;

/**
 * A kind of screen and the classes that implement it.
 */
public interface ScreenDefinition {

    public String getScreenClassname();

    public String getConfigClassname();
}
