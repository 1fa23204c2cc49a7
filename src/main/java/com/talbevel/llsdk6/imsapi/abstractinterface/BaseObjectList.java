package com.talbevel.llsdk6.imsapi.abstractinterface;

import com.talbevel.llsdk6.imsimpl.BaseObject;

/**
 * A stream that collects the base objects read or written through it.
 */
public interface BaseObjectList {

    public void addBaseObject(BaseObject bo);
}
