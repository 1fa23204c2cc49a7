/*
 * Exposes a role change's name, action and state as display strings.
 */
package com.talbevel.ims.events;

public interface ProvisioningAction {

    public String getRoleName();
    public String getRoleAction();
    public String getRoleState();
}
