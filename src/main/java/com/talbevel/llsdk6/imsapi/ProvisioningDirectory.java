package com.talbevel.llsdk6.imsapi;

/**
 * The provisioning directory that an environment's accounts are managed in.
 */
public interface ProvisioningDirectory extends ImsDirectory {
}
