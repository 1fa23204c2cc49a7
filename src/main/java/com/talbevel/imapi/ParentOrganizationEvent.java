/*
 * Event type that exposes an Organization through getParentOrg, which may throw.
 */
package com.talbevel.imapi;

import com.talbevel.llsdk6.imsapi.managedobject.Organization;

public interface ParentOrganizationEvent extends IMEvent 
{

    public Organization getParentOrg() throws Exception;
}
