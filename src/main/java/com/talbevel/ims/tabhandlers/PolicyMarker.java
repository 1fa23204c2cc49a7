package com.talbevel.ims.tabhandlers;

import com.talbevel.llsdk6.imsapi.policy.Policy;

import java.util.Vector;

/**
 * PolicyMarker is an interface that is to be implemented by handlers that are
 * using the Policy Picker
 */

public interface PolicyMarker {

    /**
     * Retrieve all new policies that have been marked to be associated with
	 * a Managed Object
     * @return the added policies
     */
    public Vector getAddedPolicies();

    /**
     * Add a policy to be associated with a Managed Object
     * @param policy a Policy object
     * @throws Exception error handler
     */
    public void addPolicy(Policy policy) throws Exception;

    /**
     * Remove a policy to be disassociated with a Managed Object
     * @param policy a Policy object
     * @throws Exception error handler
     */
    public void removePolicy(Policy policy) throws Exception;

    /**
     * Retrieve all policies that have been removed from being associated with
     * a Managed Object
     * @return the removed policies
     */
    public Vector getRemovedPolicies();

    /**
     * Return a list of all the original Policy Objects
     * @return a list of Policy Objects
     */
    public Vector getOriginalPolicies();

    /**
     * This method will return a list of the current Policy objects, by adding the
     * original policy objects to the set of new policies associated with the
     * managed object and removing the removed policies
     * @return a list of Policy Objects
     */
    public Vector getNewCurrentPolicies() throws Exception;

    /**
     * This method returns a boolean indication of whether or not any policies
	 * have been added or removed
     * @return a boolean flag
     */
    public boolean isNewPolicies();
}
