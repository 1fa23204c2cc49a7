package com.talbevel.llsdk6.imsapi.provider;

/**
 * Provides the screen definitions of an environment.
 */
public interface ScreenDefinitionProvider {
}
