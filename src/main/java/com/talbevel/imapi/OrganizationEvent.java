package com.talbevel.imapi;

import com.talbevel.llsdk6.imsapi.managedobject.Organization;

/**
 * Marker interface for events operating on Organizations.
 */
public interface OrganizationEvent extends IMEvent
{
    /**
     * Returns the Organization this event operates on. Retrieval may throw.
     */
    public Organization getOrganization() throws Exception;
}
