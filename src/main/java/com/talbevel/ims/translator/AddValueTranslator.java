package com.talbevel.ims.translator;

import com.talbevel.imapi.IMEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.events.UserAttributeAddValueEvent;
import com.talbevel.ims.task.EventQueueCollection;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.TranslatorHelper;
import com.talbevel.llsdk6.imsapi.collections.ChangeActionCollection;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.policy.changeaction.AddValue;
import com.talbevel.llsdk6.imsapi.policy.changeaction.ChangeAction;
import com.talbevel.llsdk6.imsapi.provider.UserProvider;
import com.talbevel.llsdk6.imsapi.type.ChangeActionSource;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * This class generates the event for the AddValue
 * change action. 
 */
public class AddValueTranslator implements ChangeActionTranslator {

	public AddValueTranslator() {
	}

	public void generateEvents(TaskSession ts, User target, ChangeAction action,
		ChangeActionSource src, String sourceID, String name, String triggerEventID) throws Exception {

		// the event is created with an empty attribute table
		
		AddValue addValChangeAction = (AddValue) action;
		Hashtable attributes = new Hashtable();
		Vector values = addValChangeAction.getValues();
		boolean result = validateEvent(ts, target, addValChangeAction, values, src, sourceID, name);
		
		if (result){
			
			TheContainer.logDebugMessage("AddValueTranslater: " + 
					 					"Creating UserAttributeAddValueEvent for user " +
									 	target.getFriendlyName(), LOG_CATEGORY);
			
			//	get "User" object
			UserProvider up = target.getImsDirectory().getUserProvider();
			User user = up.findUser(target.getUniqueName(), null);
			
			UserAttributeAddValueEvent event = new UserAttributeAddValueEvent(ts, user, attributes);
			TranslatorHelper.initEvent(event, src, sourceID, name, triggerEventID);
			ts.enqueueSecondaryEvent(event);
		}
	}

	public void generateEvents(TaskSession ts, User target, ChangeActionCollection actionsCollection, 
		ChangeActionSource src, String sourceID, String name, String triggerEventID) throws Exception {
		
		// iterate through the ChangeActionCollection to build the attributes HashTable,
		// skipping actions whose values are already covered by a queued event;
		// one event is added if at least one action is left
		
		boolean eventExist = true;
		
		//	get "User" object
		UserProvider up = target.getImsDirectory().getUserProvider();
		User user = up.findUser(target.getUniqueName(), null);		

		Vector actions = actionsCollection.getEntries();	// these are the pending ChangeActions

		String attr = null;
		Vector values = null;
		Hashtable attributes = new Hashtable();
		Iterator iter = actions.iterator();

		while (iter.hasNext())
		{
			AddValue element = (AddValue) iter.next();
			attr = element.getAttributeName();
			values = element.getValues();
			boolean result = validateEvent (ts, target, element, values, src, sourceID, name);
            		if (result) 
			{
				Vector existValues = (Vector)attributes.get(attr);
				if(existValues != null)
				{
					values.addAll(existValues);
				}

				attributes.put(attr, values);
				eventExist = false;
			} 

		}
		
		if (!eventExist)
		{
			TheContainer.logDebugMessage("AddValueTranslater: " + 
				 					"Creating UserAttributeAddValueEvent for user" +
									user.getFriendlyName(), LOG_CATEGORY); 

			UserAttributeAddValueEvent event = new UserAttributeAddValueEvent(ts, user, attributes);
			TranslatorHelper.initEvent(event, src, sourceID, name, triggerEventID);
			ts.enqueueSecondaryEvent(event);
		}
	}

	/**
	 * Validate the change action information.
	 * 
	 * @param ts 								The task session
	 * @param target 						The user that is here AddValue change action
	 * @param action 						The AddValue change action used to create event
	 * @param values 							The new values (Vector)
	 * @param src 							The source from which this action derived
	 * @param sourceID 					The unique id of the source
 	 * @param systemName				The name of the system that is here AddValue change action
	 * 
	 * @return false if event already exists, else true
	 * 
	 * @exception Exception if an error occurs.
	 */
	private boolean validateEvent(TaskSession ts, User target,
			AddValue action, Vector values, ChangeActionSource src,
			String sourceID, String systemName) throws Exception {
		
		boolean result = true;
		IMEvent element = null;

		EventQueueCollection eventCollection = ts.getEventCollection();
		Vector vector = eventCollection.getSecondaryEvents();
		Iterator iter = vector.iterator();

		while (iter.hasNext()) {
			element = (IMEvent) iter.next();
			if (!(element instanceof UserAttributeAddValueEvent)){
				continue;
			}
			
			User user = ((UserAttributeAddValueEvent)element).getUser();
			
			if ((target.getUniqueName().equalsIgnoreCase(user.getUniqueName()))
				&& (element.isSystemGenerated())
				&& (src.equals(element.getSourceType())) 
				&& (checkAttrVal((UserAttributeAddValueEvent)element,action,values))) {
				// all the values match, so this is probably a duplicate event. 
				
				if (sourceID.equals(element.getSourceID()) == false){
					//	"sourceID" of event does not match "sourceID" of internal event;
					//	but these systems are EquivalentSystems and their events 
					//	might produce the same results; set "triggered policies" event
					TranslatorHelper.setTriggeredPoliciesEvent((IMSEvent) element, systemName, sourceID);
				}
				
				TheContainer.logDebugMessage("AddValueTranslater: " + 
											"Not creating additional UserAttributeAddValueEvent.", LOG_CATEGORY);
				result = false;
				break;

			}
		}
		return result;
	}

	/**
	 * Check the value of the attribute for certain conditions.
	 * 
	 * @param event 							The event to be analyzed
	 * @param action 							The AddValue change action 
	 * @param values 							The vector of new values
	 * 
	 * @return							"true" if the event has the attribute and contains all the values, else "false"
	 */
	private boolean checkAttrVal(UserAttributeAddValueEvent event,
			AddValue action, Vector values) 
	{
		boolean ret = true;
		Vector eventValues = event.getTargetValue(action.getAttributeName());
		if (eventValues != null) 
		{
			// now check to see if all the values exist in the eventValues
			Iterator iter = values.iterator();
			String element;
			while(iter.hasNext())
			{
				element = (String)iter.next();
				if(!eventValues.contains(element))
				{
					ret = false;
					break;
				}
			}
		}
		else
		{
			// the AttributeName cannot be found in the event
			ret = false;
		}
		return ret;
	}
}
