package com.talbevel.llsdk6.imsapi.provider;

/**
 * Provides the option lists of an environment.
 */
public interface OptionListProvider {
}
