package com.talbevel.llsdk6.imsapi.metadata;

/**
 * The options that a screen field offers for its value.
 */
public interface OptionList {
}
