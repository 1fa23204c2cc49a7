package com.talbevel.llsdk6.imsapi.baseclass;

import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;

import java.util.AbstractMap;

/**
 * Base of the managed objects that the API itself holds: a map of their attributes.
 */
public abstract class BaseManagedObject extends AbstractMap implements ManagedObject {
}
