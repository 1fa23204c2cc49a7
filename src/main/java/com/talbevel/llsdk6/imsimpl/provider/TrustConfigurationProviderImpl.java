/*
 * Supplies trust configurations from the JDBC object provider base under the
 * TRUST_CONFIGURATION_OBJECTTYPE type, and serves as the TrustConfigurationProvider. newObject
 * wraps each set of stored properties and attribute rights in an Impl bound to this provider. Impl
 * declares no accessors of its own, so its reads go through what JDBCObject provides.
 */
package com.talbevel.llsdk6.imsimpl.provider;

import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.managedobject.TrustConfiguration;
import com.talbevel.llsdk6.imsapi.provider.TrustConfigurationProvider;

import java.util.Map;

/**
 * The trust configurations of the environment: the web service callers that sign their requests
 * with a shared secret (attributes name, sharedSecret).
 */
public class TrustConfigurationProviderImpl extends JDBCObjectProviderBase<TrustConfiguration> implements TrustConfigurationProvider {

    public TrustConfigurationProviderImpl(ImsEnvironment env) {
        super(TrustConfiguration.TRUST_CONFIGURATION_OBJECTTYPE, env);
    }

    /**
     * Passes this provider along so each Impl stays tied to it.
     */
    protected TrustConfiguration newObject(String envOid, String uniqueName, Map props, AttributeRightsCollection arc) {
        return new Impl(envOid, uniqueName, props, arc, this);
    }

    /** A stored TrustConfiguration. */
    public static class Impl extends JDBCObject implements TrustConfiguration {

        private static final long serialVersionUID = 1L;

        public Impl(String envOid, String uniqueName, Map props, AttributeRightsCollection arc, JDBCObjectProviderBase<TrustConfiguration> provider) {
            super(TrustConfiguration.TRUST_CONFIGURATION_OBJECTTYPE, envOid, uniqueName, props, arc, provider);
        }
    }
}
