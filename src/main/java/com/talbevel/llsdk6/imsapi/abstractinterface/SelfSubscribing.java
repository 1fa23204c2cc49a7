package com.talbevel.llsdk6.imsapi.abstractinterface;

/**
 * An object that users may assign to themselves.
 */
public interface SelfSubscribing {

    public boolean isSelfSubscribing();
}
