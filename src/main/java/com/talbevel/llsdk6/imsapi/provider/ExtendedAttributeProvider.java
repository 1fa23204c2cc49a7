package com.talbevel.llsdk6.imsapi.provider;

/**
 * Provides an extended attribute of the objects of one type.
 */
public interface ExtendedAttributeProvider {
}
