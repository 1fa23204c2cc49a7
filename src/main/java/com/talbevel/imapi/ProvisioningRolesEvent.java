package com.talbevel.imapi;

import java.util.Vector;

/**
 * Represents a Realtime or Real Time Approval for Provisioning roles IM Event.
 */

public interface ProvisioningRolesEvent extends IMEvent {

    /**
     * Returns the Provisioning roles being changed.<p>
     * The changes can only be 'add' or 'delete'.
     * Roles with an 'update' action made to them are not returned by this method.
     * This method can only be called for Modify User or Modify Role events.
     * <p>
     * The ProvisioningRoleAction objects' 'Java Binding' values are of type ActionType.
     * ActionType will be set to either ACTION_ADD or ACTION_DELETE depending on the change.
     *
     * @returns a vector of ProvisioningRoleAction.
     * @throws Exception
     */
    public Vector getProvisioningRoleActions() throws Exception;

}
