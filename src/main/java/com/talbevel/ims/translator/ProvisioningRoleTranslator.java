package com.talbevel.ims.translator;

import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.Role;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.policy.changeaction.ChangeAction;
import com.talbevel.llsdk6.imsapi.type.ChangeActionSource;

import java.util.Vector;

/**
 * Base for the translators of provisioning role change actions. In accumulate mode the actions
 * are collected into the provisioningRoleActions vector instead of being queued as events.
 */
public abstract class ProvisioningRoleTranslator implements ChangeActionTranslator
{
    /**
     * Generate the event(s) for the change action, or add a ProvisioningRoleAction to
     * provisioningRoleActions when isAccumulateProvRoles is set.
     */
    public abstract void generateEvents(TaskSession ts, User target, ChangeAction action,
            ChangeActionSource src, String sourceID, String name, String triggerEventID,
            Vector provisioningRoleActions, boolean isAccumulateProvRoles) throws Exception;

    public boolean isRoleMember(User target, Role role) throws Exception
    {
        return target.isRoleMember(role);
    }
}
