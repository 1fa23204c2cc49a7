package com.talbevel.ims.translator;

import com.talbevel.imapi.IMEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.events.AddToGroupEvent;
import com.talbevel.ims.task.EventQueueCollection;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.TranslatorHelper;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.collections.ChangeActionCollection;
import com.talbevel.llsdk6.imsapi.managedobject.Group;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.metadata.AttributeRight;
import com.talbevel.llsdk6.imsapi.policy.changeaction.AddLocalGroup;
import com.talbevel.llsdk6.imsapi.policy.changeaction.ChangeAction;
import com.talbevel.llsdk6.imsapi.type.ChangeActionSource;
import com.talbevel.llsdk6.imsapi.type.PermissionType;

import java.util.Iterator;
import java.util.Vector;

/**
 * This class generates the event for the AddLocalGroup
 * change action.
 */
public class AddLocalGroupTranslator implements ChangeActionTranslator {

	public AddLocalGroupTranslator() {
	}

	/**
	 * Create an AddToGroupEvent for the action.  Insert the event in the task
	 * session.
	 * 
	 * @param ts														the task session
	 * @param target												the user that is here AddLocalGroup change action
	 * @param action												the AddLocalGroup change action
	 * @param src														the source from which this action derived
	 * @param sourceID 											the unique id of the source
	 * @param name													the name of the source of the AddLocalGroup change action 
	 * @param triggerEventID								the id of the triggerring event, in case the device does not have this id
	 * 
	 * @exception Exception if an error occurs.
	 */
	public void generateEvents(TaskSession ts, User target,
			ChangeAction action, ChangeActionSource src, String sourceID,
			String name, String triggerEventID) throws Exception {
		
		AddLocalGroup groupChangeAction = (AddLocalGroup) action;
		
		String groupId = groupChangeAction.getLocation();
		
		AttributeRightsCollection attrs = new AttributeRightsCollection();
		attrs.addEntry(new AttributeRight("%GROUP_DN%",PermissionType.READONLY));
		attrs.addEntry(new AttributeRight("%GROUP_NAME%",PermissionType.READONLY));
		attrs.addEntry(new AttributeRight("%ORG_MEMBERSHIP%",PermissionType.READONLY));
	
		
		Group group = InternalServiceAccessor.getGroupProvider(ts.getIMSEnvironment()).findGroup(groupId, attrs.getAttributes());
		
		
		boolean result = validateEvent(ts, action, src, sourceID, target, group, name);

		if (result && !target.isInGroup(group)) {
			TheContainer.logDebugMessage("AddLocalGroupTranslater: " +
						"Creating AddToGroupEvent for user "
					+ target.getFriendlyName()
					+ " and group " + group.getFriendlyName(), LOG_CATEGORY);

			AddToGroupEvent event = new AddToGroupEvent(ts, target, group);

			// initialize & enqueue assignments
			TranslatorHelper.initEvent(event, src, sourceID, name, triggerEventID);
			ts.enqueueSecondaryEvent(event);

		}
	}

	/**
	 * Is an equal AddToGroupEvent already queued in the task session? If so,
	 * the queued event is marked as triggered by this source as well and no
	 * new event is needed.
	 * 
	 * @param ts 								The task session
	 * @param action 						The AddLocalGroup change action used to create event
	 * @param src 							The source from which this action derived
	 * @param sourceID 					The unique id of the source
	 * @param target 						The user that is here AddLocalGroup change action
	 * @param group 						The AddToGroupEvent's group
 	 * @param systemName				The name of the system that is here AddLocalGroup change action
	 * 
	 * @return false if event already exists, else true
	 * 
	 * @exception Exception if an error occurs.
	 */
	private boolean validateEvent(TaskSession ts, ChangeAction action,
			ChangeActionSource src, String sourceID, User target, Group group, String systemName)
			throws Exception {
		boolean result = true;
		IMEvent element = null;

		EventQueueCollection eventCollection = ts.getEventCollection();
		Vector vector = eventCollection.getSecondaryEvents();
		Iterator iter = vector.iterator();

		while (iter.hasNext()) {
			element = (IMEvent) iter.next();
			if (!(element instanceof AddToGroupEvent)){
				continue;
			}
			User user = ((AddToGroupEvent)element).getUser();
			if ((target.getUniqueName().equalsIgnoreCase(user.getUniqueName()))
				&& (element.isSystemGenerated())
				&& (src.equals(element.getSourceType())) 
				&& (((AddToGroupEvent)element).getGroup().getUniqueName().equals(group.getUniqueName()))
				&& (((AddToGroupEvent)element).getUser().getUniqueName().equals(target.getUniqueName()))) {
				// The group and user info's match, so this is probably a duplicate event. 
				
				if (sourceID.equals(element.getSourceID()) == false){
					//	"sourceID" of event does not match "sourceID" of internal event;
					//	but these systems are EquivalentSystems and their events 
					//	might produce the same results; set "triggered policies" event
					TranslatorHelper.setTriggeredPoliciesEvent((IMSEvent) element, systemName, sourceID);
				}
				
				TheContainer.logDebugMessage("AddLocalGroupTranslater: " + 
											"Not creating additional AddToGroupEvent for user " +
											user.getFriendlyName() +
											" and group " + group.getFriendlyName(), LOG_CATEGORY);
				result = false;
				break;

			}
		}
		return result;
	}

	public void generateEvents(TaskSession ts, User target,
			ChangeActionCollection actionsCollection, ChangeActionSource src,
			String sourceID, String name, String triggerEventID)
			throws Exception {
	}

}
