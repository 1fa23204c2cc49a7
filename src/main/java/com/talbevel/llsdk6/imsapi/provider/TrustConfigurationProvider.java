/*
 * Adds a single-argument lookup to the generic managed object provider for TrustConfiguration.
 */
package com.talbevel.llsdk6.imsapi.provider;

import com.talbevel.llsdk6.imsapi.managedobject.TrustConfiguration;
import com.talbevel.sdk.apiutil.SmApiException;

/**
 * Finds the trust configurations of an environment.
 */
public interface TrustConfigurationProvider extends ManagedObjectProvider<TrustConfiguration> {

    /**
     * Overloads the inherited findManagedObject, which also takes requested attributes, with a
     * form that takes only the unique name.
     */
    public TrustConfiguration findManagedObject(String uniqueName) throws SmApiException;
}
