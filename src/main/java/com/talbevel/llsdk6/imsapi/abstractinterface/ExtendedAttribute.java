package com.talbevel.llsdk6.imsapi.abstractinterface;

/**
 * An attribute of a managed object whose value is held by its own provider rather than as a
 * plain value.
 */
public interface ExtendedAttribute {
}
