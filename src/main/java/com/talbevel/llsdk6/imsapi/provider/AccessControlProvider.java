package com.talbevel.llsdk6.imsapi.provider;

/**
 * Provides access control of the policy server.
 */
public interface AccessControlProvider {
}
