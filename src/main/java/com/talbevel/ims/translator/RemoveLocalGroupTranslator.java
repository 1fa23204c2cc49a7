/*
 * Handles a change action that removes the target user from a local group, producing at most one
 * RemoveFromGroupEvent in the session's secondary event queue. generateEvents resolves the group
 * from the action's location, lets validateEvent scan that queue for an equivalent pending
 * removal, and enqueues a new, initialised event only when none exists and the user is currently a
 * member. When a duplicate is found, the existing event is linked to the requesting policy rather
 * than being repeated. The collection overload is empty.
 */
package com.talbevel.ims.translator;

import com.talbevel.imapi.IMEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.events.RemoveFromGroupEvent;
import com.talbevel.ims.task.EventQueueCollection;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.TranslatorHelper;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.collections.ChangeActionCollection;
import com.talbevel.llsdk6.imsapi.managedobject.Group;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.metadata.AttributeRight;
import com.talbevel.llsdk6.imsapi.policy.changeaction.ChangeAction;
import com.talbevel.llsdk6.imsapi.policy.changeaction.RemoveLocalGroup;
import com.talbevel.llsdk6.imsapi.type.ChangeActionSource;
import com.talbevel.llsdk6.imsapi.type.PermissionType;

import java.util.Iterator;
import java.util.Vector;

public class RemoveLocalGroupTranslator implements ChangeActionTranslator
{

    public RemoveLocalGroupTranslator()
    {
    }

    public void generateEvents(TaskSession ts, User target, ChangeAction action, ChangeActionSource src, String unique, String name, String triggerEventId)    throws Exception
    
    {
        Group group = null;

        RemoveLocalGroup groupChangeAction = (RemoveLocalGroup)action;
        String groupId = groupChangeAction.getLocation();
        // Three read-only attributes are requested for the group. Later code needs its unique name
        // for duplicate matching and its friendly name for log text.
        AttributeRightsCollection attrs = new AttributeRightsCollection();
        attrs.addEntry(new AttributeRight("%GROUP_DN%", PermissionType.READONLY));
        attrs.addEntry(new AttributeRight("%GROUP_NAME%", PermissionType.READONLY));
        attrs.addEntry(new AttributeRight("%ORG_MEMBERSHIP%", PermissionType.READONLY));
        group = InternalServiceAccessor.getGroupProvider(ts.getIMSEnvironment()).findGroup(groupId,attrs.getAttributes());
        // The group must be loaded before this check because matching compares group unique names.
        // A pending duplicate stops the call before membership is checked.
        if(!validateEvent(ts,action,src,unique,target,group,name))
        {
        	return;
        }
        // If the user is not a member, nothing is enqueued and nothing is logged.
        if(isGroupMember(target,group))
        {
            TheContainer.logDebugMessage("RemoveLocalGroupTranslator: Creating RemoveFromGroupEvent for user " + target.getFriendlyName() + 
            		                     " and role " + group.getFriendlyName(),"SynchUser.ChangeActionTranslator");
            RemoveFromGroupEvent event = new RemoveFromGroupEvent(ts, target, group);
            TranslatorHelper.initEvent(event, src, unique, name, triggerEventId);
            ts.enqueueSecondaryEvent(event);
        }
    }
    
    /**
     * Walks the secondary queue and returns false at the first RemoveFromGroupEvent that is
     * system-generated, shares the source type, and has identical group and user unique names. The
     * user name is compared case-insensitively first and exactly after that. Only such an event
     * blocks; user-created events or ones from another source type never do.
     */
    private boolean validateEvent(TaskSession ts,ChangeAction action,ChangeActionSource src,String unique,User target,Group group,String name) throws Exception
    {
    	boolean result = true;
    	EventQueueCollection eventCollection = ts.getEventCollection();
    	Vector vector = eventCollection.getSecondaryEvents();
    	Iterator iter = vector.iterator();
    	while(iter.hasNext())
    	{
    		IMEvent element = (IMEvent)iter.next();
    		if(element instanceof RemoveFromGroupEvent)
    		{
    			User user = ((RemoveFromGroupEvent)element).getUser();
    			if(target.getUniqueName().equalsIgnoreCase(user.getUniqueName()))
    			{
    				if(element != null && element.isSystemGenerated() && src.equals(element.getSourceType()))
    				{
    					if(((RemoveFromGroupEvent)element).getGroup().getUniqueName().equals(group.getUniqueName()) &&
    							((RemoveFromGroupEvent)element).getUser().getUniqueName().equals(target.getUniqueName()))
    					{
    						// Suppose the queued event has source ID "A" and unique is "B": the
    						// existing event gets this name and "B" attached. If both are "A", it
    						// is left unchanged.
    						if(!unique.equals(element.getSourceID()))
    						{
    							TranslatorHelper.setTriggeredPoliciesEvent((IMSEvent)element,name,unique);
    						}
                            TheContainer.logDebugMessage("RemoveLocalGroupTranslator: Not creating additional RemoveFromGroupEvent for user " +
                            		user.getFriendlyName() + " and role " + group.getFriendlyName(),"SynchUser.ChangeActionTranslator");
    						result = false;
    						break;
    					}
    				}
    			}
    		}
    	}
    	return result;
    }

    /**
     * Batches of actions produce no events here.
     */
    public void generateEvents(TaskSession ts, User target, ChangeActionCollection actionsCollection, ChangeActionSource src, String unique, String name, String triggerEventId)    throws Exception
    {
    }
    
    public boolean isGroupMember(User target,Group group)
    throws Exception
    {
        return target.isInGroup(group);
    }
}
