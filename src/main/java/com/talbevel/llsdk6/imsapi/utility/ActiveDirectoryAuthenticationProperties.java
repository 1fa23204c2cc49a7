package com.talbevel.llsdk6.imsapi.utility;

/**
 * The settings of the Active Directory login module, by the (upper-case) keys under which they
 * are stored in the environment's authentication module properties.
 */
public final class ActiveDirectoryAuthenticationProperties {

    /** The settings that are copied into an environment's AD module. */
    public static final String[] AD_PROPERTIES_TOSET = {
        "HOST", "PORT", "SSL", "DOMAIN", "BASEDN", "ADMINDN", "ADMINPWD", "KEYSTORE", "KEYSTOREPWD"
    };

    private ActiveDirectoryAuthenticationProperties() {
    }
}
