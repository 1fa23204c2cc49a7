package com.talbevel.llsdk6.imsapi.type;

/**
 * How a screen field is presented.
 */
public enum PresentationStyleType {

    UNKNOWN
}
