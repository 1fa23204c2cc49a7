package com.talbevel.imapi;

import com.talbevel.llsdk6.imsapi.managedobject.BusinessPolicySet;

/**
 * Marker interface for events operating on Identity Policy Sets.
 *
 */
public interface IdentityPolicySetEvent extends IMEvent
{
    /**
     * Returns the Identity Policy Set as a BusinessPolicySet. Retrieval may throw.
     */
    public BusinessPolicySet getIdentityPolicySet() throws Exception;
}
