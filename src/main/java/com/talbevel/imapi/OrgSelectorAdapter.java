package com.talbevel.imapi;

import com.talbevel.llsdk6.imsapi.managedobject.Organization;

/**
 * Base class for implementing organization selectors for account/user provisioning.
 */
public abstract class OrgSelectorAdapter extends LogicalAttributeAdapter implements LifeCycle, Logger
{

    /**
     * Implement the following method to implement your organization selector. Pass back the organization where the user
     * account should reside.
     * 
     * @param apiContext provides access to the API, and the new user
     * @return the organization where the user will reside
     * @throws Exception
     */
    public abstract Organization getOrganization(LogicalAttributeContext apiContext) throws Exception;

}
