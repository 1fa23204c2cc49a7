package com.talbevel.ims.translator;

import com.talbevel.imapi.IMEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.events.UserAttributeRemoveValueEvent;
import com.talbevel.ims.task.EventQueueCollection;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.TranslatorHelper;
import com.talbevel.llsdk6.imsapi.collections.ChangeActionCollection;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.policy.changeaction.ChangeAction;
import com.talbevel.llsdk6.imsapi.policy.changeaction.RemoveValue;
import com.talbevel.llsdk6.imsapi.provider.UserProvider;
import com.talbevel.llsdk6.imsapi.type.ChangeActionSource;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * The RemoveValueTranslator class is a concrete implementation of the ChangeActionTranslator
 * interface, with specific logic for how to generate the appropriate
 * secondary event for a RemoveValue ChangeAction.
 */
public class RemoveValueTranslator implements ChangeActionTranslator {

    public RemoveValueTranslator() {
    }

    /**
     * Generate the appropriate event for a RemoveValue ChangeAction.
     *
     * @param ts The IMS TaskSession object we are operating in.
     * @param target The user on which this ChangeAction is being applied.
     * @param action The ChangeAction to be applied.
     * @param src The ChangeActionSource type (synchronous or asynchronous)
     * @param unique The unique identifier for this task execution.
     * @param name The name of the task.
     * @param triggerEventId The id of the task which triggers this event.
     */
    public void generateEvents(TaskSession ts, User target,
        ChangeAction action, ChangeActionSource src, String unique, String name, String triggerEventId)
        throws Exception
    {
        RemoveValue removeValChangeAction = (RemoveValue)action;
        String attr = removeValChangeAction.getAttributeName();
        Vector values = removeValChangeAction.getValues();
        Hashtable attributes = new Hashtable();
        
        User user = target;
        
        // When an equivalent event is already queued, the target is used as is and the event gets
        // an empty attribute table.
        if(validateEvent(ts, target, removeValChangeAction, values, src, unique, name)) {
			UserProvider up = target.getImsDirectory().getUserProvider();
			user = up.findUser(target.getUniqueName(), null);
			attributes.put(attr, values);
        }
        
		TheContainer.logDebugMessage("RemoveValueTranslator: Creating " +
			"UserAttributeRemoveValueEvent for user " + user.getFriendlyName(),
			"SynchUser.ChangeActionTranslator");
		// Create the event for system-generation
		UserAttributeRemoveValueEvent event = new UserAttributeRemoveValueEvent(ts, user, attributes);
		TranslatorHelper.initEvent(event, src, unique, name, triggerEventId);
		ts.enqueueSecondaryEvent(event);
    }

	/**
	 * Generates an event as appropriate for the given set of ChangeActions on the given user.
	 * This particular implementation generates a single UserAttributeRemoveValueEvent holding
	 * the values of all ChangeActions that are not already covered by a queued event.
	 *
	 * @param ts the TaskSession we are operating in
	 * @param target the User on which the ChangeActions apply
	 * @param actionsCollection the ChangeActionCollection that holds the set of ChangeActions to be mapped
	 *   to events and queued on the EventQueueCollection.
	 * @param src the source type (synchronous or asynchronous) of the trigger event for this execution.
	 * @param unique the trigger ID of the trigger event for this execution.
	 * @param name the unique name of the job/task creating this event
	 * @param triggerEventId The ImsId for the event which initiated the job/Task
	 */
	public void generateEvents(TaskSession ts,User target, ChangeActionCollection actionsCollection,
		ChangeActionSource src, String unique, String name, String triggerEventId)
		throws Exception
	{
		// Stays true until one action is not covered by a queued event, so an empty collection or
		// one fully covered queues no event.
		boolean eventExist = true;
		UserProvider up = target.getImsDirectory().getUserProvider();
		// Read once from the provider so that every remove-value action in the collection lands in
		// a single event for this user.
		User user = up.findUser(target.getUniqueName(), null);
		Vector actions = actionsCollection.getEntries();
		Hashtable attributes = new Hashtable();
		Iterator iter = actions.iterator();
		while(iter.hasNext()) {
			RemoveValue element = (RemoveValue)iter.next();
			String attr = element.getAttributeName();
			Vector values = element.getValues();
			// Only events already queued are checked; the event built here is queued after the
			// loop, so actions in the same collection never suppress each other.
			boolean isValid = validateEvent(ts, target, element, values, src, unique, name);
			if(isValid) {
				Vector existValues = (Vector) attributes.get(attr);
				if(existValues != null) {
					// Merges earlier values for the same attribute into this action's Vector;
					// removing [x] then [y] on one attribute stores [y, x].
					values.addAll(existValues);
				}
				attributes.put(attr, values);
				eventExist = false;
			}
		}
		if(!eventExist) {
			TheContainer.logDebugMessage("RemoveValueTranslator: Creating " +
				"UserAttributeRemoveValueEvent for user " + user.getFriendlyName(),
				"SynchUser.ChangeActionTranslator");
			// Create the event for system-generation
			UserAttributeRemoveValueEvent event =
				new UserAttributeRemoveValueEvent(ts, user, attributes);
			TranslatorHelper.initEvent(event, src, unique, name, triggerEventId);
			ts.enqueueSecondaryEvent(event);
		}
	}

    /**
     * Returns false when a queued system-generated remove-value event for the same user (unique
     * name compared ignoring case) and the same source type already holds every value; that event
     * is then tagged with this task if it came from another source ID.
     */
    private boolean validateEvent(TaskSession ts, User target, RemoveValue action,
           Vector values, ChangeActionSource src, String unique, String name)
           throws Exception
    {
        boolean result = true;
        EventQueueCollection eventCollection = ts.getEventCollection();
        Vector vector = eventCollection.getSecondaryEvents();
        Iterator iter = vector.iterator();
        while(iter.hasNext()) {
            IMEvent element = (IMEvent)iter.next();
            if(!(element instanceof UserAttributeRemoveValueEvent)) continue;
            User user = ((UserAttributeRemoveValueEvent)element).getUser();
            if((target.getUniqueName()).equalsIgnoreCase(user.getUniqueName())
                && element.isSystemGenerated())
            {
                if(src.equals(element.getSourceType())) {
                    if(checkAttrVal((UserAttributeRemoveValueEvent)element, action, values)) {
                        if(!unique.equals(element.getSourceID())) {
                            TranslatorHelper.setTriggeredPoliciesEvent((IMSEvent)element, name, unique);
                        }
                        TheContainer
                        .logDebugMessage("RemoveValueTranslator: Not creating additional " +
                                        "UserAttributeRemoveValueEvent for user " +
                                         user.getFriendlyName(),
                                         "SynchUser.ChangeActionTranslator");
                        result = false;
                        // Only the first covering event is tagged.
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * True only when the event lists the attribute and contains each value; an empty values Vector
     * counts as covered if the list exists, and a non-String value throws ClassCastException.
     */
    private boolean checkAttrVal(UserAttributeRemoveValueEvent event,
                                    RemoveValue action, Vector values)
    {
        boolean ret = true;
        Vector eventValues = event.getTargetValue(action.getAttributeName());
        if(eventValues != null) {
            Iterator iter = values.iterator();
            while(iter.hasNext()) {
                String element = (String)iter.next();
                if(!eventValues.contains(element)) {
                    ret = false;
                    break;
                }
            }
        }
        else {
            ret = false;
        }
        return ret;
    }
}
