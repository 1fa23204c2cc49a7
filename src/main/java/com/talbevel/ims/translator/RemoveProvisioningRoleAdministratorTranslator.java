/*
 * Turns a change action that removes the target user as administrator of a provisioning role into
 * at most one queued RemoveGrantorOnProvisioningRoleEvent. generateEvents first runs validateEvent
 * against the session's secondary event queue, using only the action's friendly name. It then
 * looks up the role by that name through the environment's ProvisioningRoleProvider and enqueues
 * an event only if the user currently administers the role. A matching event already in the queue
 * is reused: it gets this policy recorded on it and no new event is made. The collection overload
 * does nothing.
 */
package com.talbevel.ims.translator;

import com.talbevel.imapi.IMEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.events.RemoveGrantorOnProvisioningRoleEvent;
import com.talbevel.ims.task.EventQueueCollection;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.TranslatorHelper;
import com.talbevel.llsdk6.imsapi.collections.ChangeActionCollection;
import com.talbevel.llsdk6.imsapi.managedobject.ProvisioningRole;
import com.talbevel.llsdk6.imsapi.managedobject.Role;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.policy.changeaction.ChangeAction;
import com.talbevel.llsdk6.imsapi.policy.changeaction.RemoveProvisioningRoleAdministrator;
import com.talbevel.llsdk6.imsapi.provider.ProvisioningRoleProvider;
import com.talbevel.llsdk6.imsapi.type.ChangeActionSource;

import java.util.Iterator;
import java.util.Vector;

public class RemoveProvisioningRoleAdministratorTranslator implements ChangeActionTranslator
{
    public RemoveProvisioningRoleAdministratorTranslator()
    {
    }
    
    public void generateEvents(TaskSession ts, User target, ChangeAction action, ChangeActionSource src, String unique, String name, String triggerEventId) throws Exception
    {
        RemoveProvisioningRoleAdministrator administartorAction = (RemoveProvisioningRoleAdministrator)action;
        // Validation precedes the role lookup because matching uses the action's friendly name,
        // not a role object, so a duplicate skips the provider call entirely.
        if(!validateEvent(ts,administartorAction,src,unique,name,target))
    	{
    		return;
    	}
    	ProvisioningRoleProvider prov = target.getImsEnvironment().getProvisioningRoleProvider();
        // The role is found by friendly name, so the action's friendly name must equal the role's
        // name as the provider knows it.
        ProvisioningRole provRole = prov.findProvisioningRole(administartorAction.getFriendlyName());
        // No event is built when the user does not administer the role.
        if(isRoleAdministrator(target,provRole))
        {
            TheContainer.logDebugMessage("RemoveProvisioningRoleAdministratorTranslator: Not Creating RemoveGrantorOnProvisioningRoleEvent for user " + target.getFriendlyName() + 
            		                      " and role " + provRole.getFriendlyName(),"SynchUser.ChangeActionTranslator");
        	RemoveGrantorOnProvisioningRoleEvent event = new RemoveGrantorOnProvisioningRoleEvent(ts, target, provRole);
            TranslatorHelper.initEvent(event, src, unique, name, triggerEventId);
            ts.enqueueSecondaryEvent(event);
        }    
    }
    
    /**
     * Scans the secondary queue for a system-generated RemoveGrantorOnProvisioningRoleEvent with
     * the same source type, a role friendly name equal to the action's, and a matching user unique
     * name. The first hit returns false. Role names compare exactly, so "Admins" and "admins"
     * count as different roles.
     */
    private boolean validateEvent(TaskSession ts,RemoveProvisioningRoleAdministrator action,ChangeActionSource src,String unique,String name,User target) throws Exception
    {
    	boolean result = true;
    	EventQueueCollection eventCollection = ts.getEventCollection();
    	Vector vector = eventCollection.getSecondaryEvents();
    	Iterator iter = vector.iterator();
    	while(iter.hasNext())
    	{
    		IMEvent element = (IMEvent)iter.next();
    		if(element instanceof RemoveGrantorOnProvisioningRoleEvent)
    		{
    			User user = ((RemoveGrantorOnProvisioningRoleEvent)element).getUser();
    			if(target.getUniqueName().equalsIgnoreCase(user.getUniqueName()))
    			{
    				if(element != null && element.isSystemGenerated() && src.equals(element.getSourceType()))
    				{
    					ProvisioningRole role =((RemoveGrantorOnProvisioningRoleEvent)element).getProvisioningRole();
    					if(action.getFriendlyName().equals(role.getFriendlyName()) && 
    							((RemoveGrantorOnProvisioningRoleEvent)element).getUser().getUniqueName().equals(target.getUniqueName()))
    					{
    						// A queued event from another source ID has this policy name and
    						// unique value recorded on it; one from the same source ID is left
    						// alone.
    						if(!unique.equals(element.getSourceID()))
    						{
    							TranslatorHelper.setTriggeredPoliciesEvent((IMSEvent)element,name,unique);
    						}
                            TheContainer.logDebugMessage("RemoveProvisioningRoleAdministratorTranslator: Not creating additional RemoveGrantorOnProvisioningRoleEvent for user " +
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
    
    

    public void generateEvents(TaskSession ts, User target, ChangeActionCollection actionsCollection, ChangeActionSource src, String unique, String name, String triggerEventId)
    throws Exception
    {
    }
    
    /**
     * Accepts any Role and defers entirely to the user's own isRoleAdministrator check.
     */
    public boolean isRoleAdministrator(User target,Role role)
    throws Exception
    {
    	return target.isRoleAdministrator(role);
    }
}
