package com.talbevel.llsdk6.imsapi.provider;

/**
 * Provides the provisioning policies (account templates) of an environment.
 */
public interface ProvisioningPolicyProvider {
}
