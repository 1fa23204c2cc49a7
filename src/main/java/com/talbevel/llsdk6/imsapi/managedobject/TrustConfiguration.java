package com.talbevel.llsdk6.imsapi.managedobject;

import com.talbevel.llsdk6.imsapi.type.ObjectType;

/**
 * The configuration of trusted web service callers.
 */
public interface TrustConfiguration extends ManagedObject {

    public static final ObjectType TRUST_CONFIGURATION_OBJECTTYPE = ObjectType.fromString("TRUST CONFIGURATION");
}
