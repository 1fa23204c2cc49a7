package com.talbevel.llsdk6.imsapi.policy;

import java.util.Vector;

import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;

/**
 * Account template: how accounts are created on the endpoints of one endpoint type.
 */
public interface ProvisioningPolicy extends ManagedObject {

    public String getEndPointType();

    public Vector<String> getEndPointNames();
}
