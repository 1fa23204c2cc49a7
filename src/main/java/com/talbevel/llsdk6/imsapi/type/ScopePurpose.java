package com.talbevel.llsdk6.imsapi.type;

/**
 * What a scope search is for.
 */
public enum ScopePurpose {

    ALL
}
