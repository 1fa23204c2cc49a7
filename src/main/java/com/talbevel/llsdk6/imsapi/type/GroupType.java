package com.talbevel.llsdk6.imsapi.type;

/**
 * Kinds of groups that a directory supports.
 */
public enum GroupType {

    NONE, NESTED, ALL
}
