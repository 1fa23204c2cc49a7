package com.talbevel.llsdk6.imsapi.baseclass;

import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;

/**
 * Base of the managed objects that the API itself holds (as opposed to directory objects).
 */
public abstract class BaseManagedObject implements ManagedObject {
}
