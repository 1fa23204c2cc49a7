package com.talbevel.ims.translator;

import com.talbevel.imapi.IMEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.events.ModifyUserEvent;
import com.talbevel.ims.task.EventQueueCollection;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.ChangeActionHelper;
import com.talbevel.ims.util.TranslatorHelper;
import com.talbevel.llsdk6.imsapi.collections.ChangeActionCollection;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.policy.changeaction.ChangeAction;
import com.talbevel.llsdk6.imsapi.policy.changeaction.SetValue;
import com.talbevel.llsdk6.imsapi.provider.UserProvider;
import com.talbevel.llsdk6.imsapi.type.ChangeActionSource;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Iterator;
import java.util.Vector;

/**
 * The SetValueTranslator class is a concrete implementation of the ChangeActionTranslator
 * interface, with specific logic for how to generate the appropriate
 * secondary event for a SetValue ChangeAction.
 */
public class SetValueTranslator implements ChangeActionTranslator {

    public SetValueTranslator() {
    }

    /**
     * Generate the appropriate event for a SetValue ChangeAction.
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
        SetValue setValChangeAction = (SetValue)action;

        if(validateEvent(ts, target, setValChangeAction, src, unique, name)) {
			// The organization comes from the target, while the event carries the user re-read
			// from the provider with the new values set on it.
			Organization org = target.getOrg(null); 
			User user = null;
			UserProvider up = target.getImsDirectory().getUserProvider();
			user = up.findUser(target.getUniqueName(), null);
			// The values are set on the user read from the provider, and that object is handed to
			// the event.
			user.setAttributeMultiValue(setValChangeAction.getAttributeName(), setValChangeAction.getValues());
			TheContainer.logDebugMessage("SetValueTranslator: Creating " +
				"ModifyUserEvent for user " + target.getFriendlyName(),
				"SynchUser.ChangeActionTranslator");
			// Create the event for system-generation
			ModifyUserEvent event = new ModifyUserEvent(ts, user, org);
			TranslatorHelper.initEvent(event, src, unique, name, triggerEventId);
			ts.enqueueSecondaryEvent(event);
        }
    }

	/**
	 * Generates an event as appropriate for the given set of ChangeActions on the given user.
	 * This particular implementation generates a single ModifyUserEvent carrying the values
	 * of all ChangeActions that are not already covered by a queued event.
	 *
	 * @param ts the TaskSession we are operating in
	 * @param target the User on which the ChangeActions apply
	 * @param actionsCollection the ChangeActionCollection that holds the set of ChangeActions to be mapped
	 * @param src the source type (synchronous or asynchronous) of the trigger event for this execution.
	 * @param unique the trigger ID of the trigger event for this execution.
	 * @param name the unique name of the job/task creating this event
	 * @param triggerEventId The ImsId for the event which initiated the job/Task
	 */
	public void generateEvents(TaskSession ts, User target, ChangeActionCollection actionsCollection,
	    ChangeActionSource src, String unique, String name, String triggerEventId)
		throws Exception
	{
		boolean eventExist = true;
		Organization org = target.getOrg(null); 
		User user = null;
		UserProvider up = target.getImsDirectory().getUserProvider();
		// One user object collects every uncovered action, so a later action on the same attribute
		// overwrites an earlier one before the single event is queued.
		user = up.findUser(target.getUniqueName(), null);
		Vector actions = actionsCollection.getEntries();
		Iterator iter = actions.iterator();
		while(iter.hasNext()) {
			SetValue element = (SetValue)iter.next();
			// Only events queued before this call are checked, never the event this loop is
			// building.
			boolean isValid = validateEvent(ts, target, element, src, unique, name);
			if(isValid) {
				user.setAttributeMultiValue(element.getAttributeName(), element.getValues());
				eventExist = false;
			}
		}
		if(!eventExist) {
			TheContainer.logDebugMessage("SetValueTranslator: Creating " +
				"ModifyUserEvent for user " + target.getFriendlyName(),
				"SynchUser.ChangeActionTranslator");
			// Create the event for system-generation
			ModifyUserEvent event = new ModifyUserEvent(ts, user, org);
			TranslatorHelper.initEvent(event, src, unique, name, triggerEventId);
			ts.enqueueSecondaryEvent(event);
		}	        
	}

    private boolean validateEvent(TaskSession ts, User target,
        SetValue action, ChangeActionSource src, String unique, String name)
        throws Exception
    {
        boolean result = true;
        EventQueueCollection eventCollection = ts.getEventCollection();
        Vector vector = eventCollection.getSecondaryEvents();
        Iterator iter = vector.iterator();
        while(iter.hasNext()) {
            IMEvent element = (IMEvent)iter.next();
            // instanceof is false for null, so the null test on the next line always passes.
            if(!(element instanceof ModifyUserEvent)) continue;
            if(element != null && element.isSystemGenerated()) {
                if(src.equals(element.getSourceType())) {
                    // A match makes this action count as covered; if the match came from another
                    // source ID, that event is also tagged with this task.
                    if(isAttrValExist(target, element, action)) {
                        if(!unique.equals(element.getSourceID())) {
                            TranslatorHelper.setTriggeredPoliciesEvent((IMSEvent)element, name, unique);
                        }
                        TheContainer
                        .logDebugMessage("SetValueTranslator: Not creating " +
                                         "additional ModifyUserEvent for user " +
                                         target.getFriendlyName(),
                                         "SynchUser.ChangeActionTranslator");
                        result = false;
                        break;
                    }
                }
            }
        }
        return result;
    }
	
	/**
	 * A subset check: true when every non-null action value already appears on the queued event's
	 * user, even if that user has extra values. For example, ["a", null] against ["a", "b"] gives
	 * true.
	 */
	private boolean isAttrValExist(User target, IMEvent element, SetValue action)
		throws SmApiException, Exception
	{
		boolean result = true;
		ModifyUserEvent event = (ModifyUserEvent)element;
		Vector changeActionValues = action.getValues();
		User userEvent = event.getUser();
		// Events for other users never cover this action.
		if(!(target.getUniqueName()).equalsIgnoreCase(userEvent.getUniqueName())) return false; 
		Vector eventAttrsValues = ChangeActionHelper.getAtrributeValue(userEvent, action.getAttributeName());
		Iterator iter = changeActionValues.iterator();
		while(iter.hasNext()) {
			String attrValue = (String)iter.next();
			if(attrValue != null && !(eventAttrsValues.contains(attrValue))) {
				result = false;
				break;
			}
		}
		// An empty action clears the attribute, so it is covered only when the event's values are
		// empty too; [] against ["a"] gives false.
		if(result && changeActionValues.size() == 0 && eventAttrsValues.size() > 0) {
			result = false;
		}
		return result;
	}
}
