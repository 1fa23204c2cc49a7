/*
 * Declares identity policy operations for one user: finding the policies that match the user,
 * listing those currently applied, and applying Vectors of policies to allocate, reallocate and
 * deallocate.
 */
package com.talbevel.llsdk6.imsapi.provider;

import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.sdk.apiutil.SmApiException;
import java.util.Vector;

/**
 * Applies identity policies to users.
 */
public interface SynchronizationProvider {

    public Vector getMatchingIdentityPolicies(User user) throws SmApiException;

    public Vector getCurrentPolicies(User user) throws SmApiException;

    public void synchronizeUserWithIdentityPolicies(User user, Vector allocations, Vector reallocations, Vector deallocations) throws SmApiException;

    /**
     * Same as the four-argument overload, with a flushUser flag added.
     */
    public void synchronizeUserWithIdentityPolicies(User user, Vector allocations, Vector reallocations, Vector deallocations,
            boolean flushUser) throws SmApiException;
}
