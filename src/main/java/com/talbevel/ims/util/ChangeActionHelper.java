package com.talbevel.ims.util;

import com.talbevel.ims.events.AccumulatedProvisioningRolesEvent;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.translator.ChangeActionTranslator;
import com.talbevel.ims.translator.DummyTranslator;
import com.talbevel.ims.translator.ProvisioningRoleTranslator;
import com.talbevel.llsdk6.imsapi.collections.ChangeActionCollection;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.policy.BusinessPolicy;
import com.talbevel.llsdk6.imsapi.policy.changeaction.ChangeAction;
import com.talbevel.llsdk6.imsapi.type.ChangeActionSource;

import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Turns the change actions of identity policies into events. The translator of a change action
 * is com.talbevel.ims.translator.&lt;action class name&gt;Translator; actions without one are
 * passed to the DummyTranslator.
 */
public class ChangeActionHelper
{
    private static final Logger logger = Logger.getLogger(ChangeActionTranslator.LOG_CATEGORY);
    private static final String TRANSLATOR_PACKAGE = "com.talbevel.ims.translator.";

    /**
     * Drops the policies that are both allocated and deallocated (same unique name) from both
     * vectors: their changes cancel out.
     */
    public void applyDeltaChanges(Vector newAllocations, Vector deallocations) throws Exception
    {
        for (Iterator it = newAllocations.iterator(); it.hasNext();)
        {
            BusinessPolicy allocated = (BusinessPolicy) it.next();
            for (Iterator d = deallocations.iterator(); d.hasNext();)
            {
                if (((BusinessPolicy) d.next()).getUniqueName().equals(allocated.getUniqueName()))
                {
                    d.remove();
                    it.remove();
                    break;
                }
            }
        }
    }

    /**
     * Generates the events of every change action of the collection. Provisioning role actions
     * are collected into provisioningRoleActions when isAccumulateProvRoles is set.
     */
    public void handleChangeActionCollection(ChangeActionCollection actions, TaskSession ts, User target,
            String sourceID, String name, ChangeActionSource src, String triggerEventID,
            Vector provisioningRoleActions, boolean isAccumulateProvRoles) throws Exception
    {
        if (actions == null)
            return;
        for (ChangeAction action : actions.getEntries())
        {
            ChangeActionTranslator translator = getTranslator(action);
            if (translator instanceof ProvisioningRoleTranslator)
                ((ProvisioningRoleTranslator) translator).generateEvents(ts, target, action, src, sourceID, name,
                    triggerEventID, provisioningRoleActions, isAccumulateProvRoles);
            else
                translator.generateEvents(ts, target, action, src, sourceID, name, triggerEventID);
        }
    }

    /**
     * Queues one AccumulatedProvisioningRolesEvent for all collected provisioning role actions.
     */
    public void executeProvisioningAccumulatedEvents(ChangeActionCollection actions, TaskSession ts, User target,
            ChangeActionSource src, String triggerEventID, Vector provisioningRoleActions) throws Exception
    {
        AccumulatedProvisioningRolesEvent event = new AccumulatedProvisioningRolesEvent(ts, target, provisioningRoleActions);
        TranslatorHelper.initEvent(event, src, "", "", triggerEventID);
        ts.enqueueSecondaryEvent(event);
    }

    /**
     * The value that records the policy in the user's %IDENTITY_POLICY% attribute: the
     * policy's friendly name.
     */
    public String getIdentityPolicyFullName(BusinessPolicy policy, User user) throws Exception
    {
        return policy.getFriendlyName();
    }

    /**
     * The user's values of the attribute; empty when it has none.
     */
    public static Vector getAtrributeValue(User user, String attributeName) throws Exception
    {
        Vector values = user.getAttributeMultiValue(attributeName);
        return values == null ? new Vector() : values;
    }

    private ChangeActionTranslator getTranslator(ChangeAction action)
    {
        String className = TRANSLATOR_PACKAGE + action.getClass().getSimpleName() + "Translator";
        try
        {
            return (ChangeActionTranslator) Class.forName(className).newInstance();
        }
        catch (Exception e)
        {
            logger.debug("No translator " + className + ", change action ignored");
            return new DummyTranslator();
        }
    }
}
