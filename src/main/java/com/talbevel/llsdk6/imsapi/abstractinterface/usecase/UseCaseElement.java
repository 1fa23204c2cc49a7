package com.talbevel.llsdk6.imsapi.abstractinterface.usecase;

/**
 * Marks a class as an element of a use case.
 */
public interface UseCaseElement {
}
