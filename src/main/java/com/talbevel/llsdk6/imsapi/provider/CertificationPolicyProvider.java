package com.talbevel.llsdk6.imsapi.provider;

/**
 * Provides the certification policies of an environment.
 */
public interface CertificationPolicyProvider {
}
