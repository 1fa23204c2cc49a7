/*
 * Turns a change action that removes the target user from a provisioning role into one of two
 * outputs. In accumulate mode it appends a REMOVE entry to a caller-supplied list of
 * ProvisioningRoleAction objects; otherwise it queues a RevokeProvisioningRoleEvent. The
 * nine-argument generateEvents looks up the role by the action's friendly name and only logs if
 * the user is no longer a member. Otherwise it deduplicates against the list when accumulation is
 * on and a list is given, and against the session's secondary event queue in every other case. The
 * standard seven-argument overload passes a null list with accumulation off, so it always takes
 * the queue path; the collection overload does nothing.
 */
package com.talbevel.ims.translator;

import com.talbevel.imapi.IMEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.events.ProvisioningRoleAction;
import com.talbevel.ims.events.RevokeProvisioningRoleEvent;
import com.talbevel.ims.task.EventQueueCollection;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.TranslatorHelper;
import com.talbevel.llsdk6.imsapi.collections.ChangeActionCollection;
import com.talbevel.llsdk6.imsapi.managedobject.ProvisioningRole;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.policy.changeaction.ChangeAction;
import com.talbevel.llsdk6.imsapi.policy.changeaction.RemoveProvisioningRoleMember;
import com.talbevel.llsdk6.imsapi.provider.ProvisioningRoleProvider;
import com.talbevel.llsdk6.imsapi.type.ChangeActionSource;
import com.talbevel.llsdk6.imsapi.type.ProvisioningRoleActionType;

import java.util.Iterator;
import java.util.Vector;

public class RemoveProvisioningRoleMemberTranslator extends ProvisioningRoleTranslator implements ChangeActionTranslator
{

    public RemoveProvisioningRoleMemberTranslator()
    {
    }

    /**
     * provisioningRoleActions is both read and appended to, so a caller reusing one Vector across
     * several actions gets at most one REMOVE entry per role friendly name.
     */
    public void generateEvents(TaskSession ts, User target, ChangeAction action, ChangeActionSource src, String unique, String name, String triggerEventId, Vector provisioningRoleActions, boolean isAccumulateProvRoles)
        throws Exception
    {
        RemoveProvisioningRoleMember memberAction = (RemoveProvisioningRoleMember)action;
        ProvisioningRoleProvider prov = target.getImsEnvironment().getProvisioningRoleProvider();
        ProvisioningRole provRole = prov.findProvisioningRole(memberAction.getFriendlyName());
        if(isRoleMember(target,provRole))
        {
            // Accumulation needs both the flag and a non-null list. A true flag with a null list
            // falls through to enqueuing an event.
            if(isAccumulateProvRoles && provisioningRoleActions != null)
            {
            	if(validateEvent(memberAction,provisioningRoleActions))
            	{
                    TheContainer.logDebugMessage("RemoveProvisioningRoleMemberTranslator: Creating ProvisioningRoleAction of type REMOVE for user " + target.getFriendlyName() + " and role " + provRole.getFriendlyName(), "SynchUser.ChangeActionTranslator");
                    // The entry stores the numeric code of REMOVE, which is exactly what the
                    // list-based validateEvent compares against.
                    ProvisioningRoleAction provAction = new ProvisioningRoleAction(provRole, ProvisioningRoleActionType.REMOVE.getCode());
                    provisioningRoleActions.add(provAction);
            	}
            } else 
            {
        		if(validateEvent(ts,memberAction,src,unique,name,target))
        		{
                    TheContainer.logDebugMessage("RemoveProvisioningRoleMemberTranslator: Creating RevokeProvisioningRoleEvent for user " + target.getFriendlyName() + " and role " + provRole.getFriendlyName(), "SynchUser.ChangeActionTranslator");
                    RevokeProvisioningRoleEvent event = new RevokeProvisioningRoleEvent(ts, target, provRole);
                    TranslatorHelper.initEvent(event, src, unique, name, triggerEventId);
                    ts.enqueueSecondaryEvent(event);
        		}
            }
        } else
        {
            // Reached when isRoleMember is false, so neither an event nor a list entry is
            // produced.
            TheContainer.logDebugMessage("RemoveProvisioningRoleMemberTranslator: User" + target.getFriendlyName() + "has already been removed from prov role " + provRole.getFriendlyName() + "So not generating a RevokeProvisioningRoleEvent", "SynchUser.ChangeActionTranslator");
        }
    }

    public void generateEvents(TaskSession ts, User target, ChangeActionCollection actionsCollection, ChangeActionSource src, String unique, String name, String triggerEventId)
        throws Exception
    {
    }

    public void generateEvents(TaskSession ts, User target, ChangeAction action, ChangeActionSource src, String unique, String name, String triggerEventId)
            throws Exception
    {
        // Passing null and false sends every call from this overload through the queue check and
        // event path.
        generateEvents(ts, target, action, src, unique, name, triggerEventId, null, false);
    }
    
    /**
     * Returns false as soon as the list holds an entry whose role friendly name equals the
     * action's and whose code is REMOVE. Entries for the same role with other codes do not block.
     * For example, a list with a non-REMOVE entry for role R still lets a REMOVE for R be added,
     * after which a second removal of R is refused.
     */
    private boolean validateEvent(RemoveProvisioningRoleMember action,Vector provisioningRoleActions) throws Exception
    {
    	Iterator currentActions = provisioningRoleActions.iterator();
    	while(currentActions.hasNext())
    	{
    		ProvisioningRoleAction provAction = (ProvisioningRoleAction)currentActions.next();
    		if(provAction.getProvisioningRole().getFriendlyName().equals(action.getFriendlyName()) 
    				&& provAction.getAction() == ProvisioningRoleActionType.REMOVE.getCode())
    		{
    			return false;
    		}
    	}
    	return true;
    }
    
    /**
     * Queue-based counterpart of the list check. It returns false when a system-generated
     * RevokeProvisioningRoleEvent with the same source type, an equal role friendly name and the
     * same user is already queued. Such an event from a different source ID is first tagged with
     * this name and unique value.
     */
    private boolean validateEvent(TaskSession ts,RemoveProvisioningRoleMember action,ChangeActionSource src,String unique,String name,User target) throws Exception
    {
    	boolean result = true;
    	EventQueueCollection eventCollection = ts.getEventCollection();
    	Vector vector = eventCollection.getSecondaryEvents();
    	Iterator iter = vector.iterator();
    	while(iter.hasNext())
    	{
    		IMEvent element = (IMEvent)iter.next();
    		if(element instanceof RevokeProvisioningRoleEvent)
    		{
    			User user = ((RevokeProvisioningRoleEvent)element).getUser();
    			// Users are matched case-insensitively here, and the inner test then also requires
    			// exact unique-name equality.
    			if(target.getUniqueName().equalsIgnoreCase(user.getUniqueName()))
    			{
    				if(element != null && element.isSystemGenerated() && src.equals(element.getSourceType()))
    				{
    					ProvisioningRole role =((RevokeProvisioningRoleEvent)element).getProvisioningRole();
    					if(action.getFriendlyName().equals(role.getFriendlyName()) && 
    							((RevokeProvisioningRoleEvent)element).getUser().getUniqueName().equals(target.getUniqueName()))
    					{
    						if(!unique.equals(element.getSourceID()))
    						{
    							TranslatorHelper.setTriggeredPoliciesEvent((IMSEvent)element,name,unique);
    						}
                            TheContainer.logDebugMessage("RemoveProvisioningRoleMemberTranslator: Not creating additional RevokeProvisioningRoleEvent for user " +
                            		user.getFriendlyName() + " and role " + role.getFriendlyName(),"SynchUser.ChangeActionTranslator");
    						result = false;
    						break;
    					}
    				}
    			}
    		}
    	}
    	return result;
    }
}
