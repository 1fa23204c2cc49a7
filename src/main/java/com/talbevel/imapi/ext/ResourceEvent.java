/*
 * Exposes the two managed objects an event concerns, and either getter may throw any Exception.
 */
package com.talbevel.imapi.ext;

import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;

public interface ResourceEvent
{

    public ManagedObject getPrimaryManagedObject() throws Exception;
    public ManagedObject getSecondaryManagedObject() throws Exception;
}
