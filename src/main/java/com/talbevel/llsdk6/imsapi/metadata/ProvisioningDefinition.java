/*
 * Exposes whether provisioning is enabled, its provisioning directory, the attribute mappings as a
 * raw Hashtable and the switch for accumulating provisioning role membership events.
 */
package com.talbevel.llsdk6.imsapi.metadata;

import com.talbevel.llsdk6.imsapi.ProvisioningDirectory;
import java.util.Hashtable;

/**
 * Provisioning settings of an environment.
 */
public interface ProvisioningDefinition {

    public boolean isEnabled();

    public ProvisioningDirectory getProvisioningDirectory();

    public Hashtable getAttributeMappings();

    public boolean isAccumulateProvisioningRoleMembershipEventsEnabled();
}
