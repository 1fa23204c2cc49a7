/*
 * Exposes stored SMS gateway configurations through the JDBC object provider base, registered
 * under the SMS_CONFIGURATION object type. newObject wraps each set of stored properties and
 * attribute rights in an Impl bound back to this provider. Impl reads its two gateway values by
 * property name through the str helper of JDBCObject.
 */
package com.talbevel.llsdk6.imsimpl.provider;

import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.managedobject.SmsConfiguration;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Map;

/**
 * The SMS gateway configurations of the environment (attributes name, smsapigateway, smsconfig).
 */
public class SmsConfigurationTaskProviderImpl extends JDBCObjectProviderBase<SmsConfiguration> {

    public SmsConfigurationTaskProviderImpl(ImsEnvironment env) {
        super(SmsConfiguration.SMS_CONFIGURATION, env);
    }

    /**
     * Passes this provider into every Impl it builds, so each object stays tied to the provider
     * that made it.
     */
    protected SmsConfiguration newObject(String envOid, String uniqueName, Map props, AttributeRightsCollection arc) {
        return new Impl(envOid, uniqueName, props, arc, this);
    }

    /** A stored SmsConfiguration. */
    public static class Impl extends JDBCObject implements SmsConfiguration {

        private static final long serialVersionUID = 1L;

        public Impl(String envOid, String uniqueName, Map props, AttributeRightsCollection arc, JDBCObjectProviderBase<SmsConfiguration> provider) {
            super(SmsConfiguration.SMS_CONFIGURATION, envOid, uniqueName, props, arc, provider);
        }

        public String getSmsApiGateway() throws SmApiException {
            return str("smsapigateway");
        }

        /** The gateway properties, "name=value" pairs separated by commas. */
        public String getSmsConfig() throws SmApiException {
            // The text comes back unparsed, so callers must split the comma-separated name=value
            // pairs themselves.
            return str("smsconfig");
        }
    }
}
