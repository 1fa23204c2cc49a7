package com.talbevel.imapi;

import com.talbevel.llsdk6.imsapi.managedobject.ProvisioningRole;

/**
 * Represents a Realtime or Real Time Approval for Provisioning roles IM Event.
 */

public interface ProvisioningRoleEvent extends IMEvent {

    /**
     * Fixed type code for this event kind. As an interface constant it is inlined into compiled
     * callers, so changing it means recompiling them.
     */
    public static final int objectType = 1010;

    /**
     * Gets an provisioning role ManagedObject that is live connected to
     * the ProvisioningRole ManagedObject in CA Identity Manager that represents the Provisioning role.
     *
     * @returns  the Provisioning role.
     * @throws Exception
     */
    public ProvisioningRole getProvisioningRole() throws Exception;

}
