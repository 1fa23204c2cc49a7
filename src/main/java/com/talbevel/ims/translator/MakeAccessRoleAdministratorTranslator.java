package com.talbevel.ims.translator;

import com.talbevel.imapi.IMEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.events.AddGrantorOnAccessRoleEvent;
import com.talbevel.ims.task.EventQueueCollection;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.TranslatorHelper;
import com.talbevel.llsdk6.imsapi.collections.ChangeActionCollection;
import com.talbevel.llsdk6.imsapi.managedobject.AccessRole;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.policy.changeaction.ChangeAction;
import com.talbevel.llsdk6.imsapi.policy.changeaction.MakeAccessRoleAdministrator;
import com.talbevel.llsdk6.imsapi.provider.AccessRoleProvider;
import com.talbevel.llsdk6.imsapi.type.ChangeActionSource;

import java.util.Iterator;
import java.util.Vector;

public class MakeAccessRoleAdministratorTranslator implements ChangeActionTranslator {
	
	public MakeAccessRoleAdministratorTranslator() {
	}

	/**
	 * Generate the event for the change action. There is only one event that can
	 * be created from the change action.
	 * 
	 * @param ts						The task session
	 * @param target 				The user that is here MakeAccessRoleAdministrator change action
	 * @param action 				The MakeAccessRoleAdministrator change action
	 * @param src 					The source from which this action derived
	 * @param sourceID 			The unique id of the source
	 * @param name 					The name of the system that is here MakeAccessRoleAdministrator change action
	 * @param triggerEventID The id of the triggerring event, in case the system does not have this id
	 */
	public void generateEvents(TaskSession ts, User target, ChangeAction action, ChangeActionSource src, String sourceID, String name, String triggerEventID) throws Exception {
		
		MakeAccessRoleAdministrator adminAction = (MakeAccessRoleAdministrator) action;

		boolean result = validateEvent(ts, adminAction, src, sourceID, name, target);

		if (result) {
		// get the role
		AccessRoleProvider accessRoleProvider = InternalServiceAccessor.getAccessRoleProvider(ts.getIMSEnvironment());
		AccessRole role = accessRoleProvider.findAccessRole(adminAction.getRoleFriendlyName());
		//check if the user is already an Administrator
		if(!target.isRoleAdministrator(role))
			{
			TheContainer.logDebugMessage("MakeAccessRoleAdministratorTranslator: " +
						"Creating AddGrantorOnAccessRoleEvent for user "
					+ target.getFriendlyName()
					+ " and role " + role.getFriendlyName(), "events");
				AddGrantorOnAccessRoleEvent event = new AddGrantorOnAccessRoleEvent(ts, target, role);
				// initialize & enqueue assignments
				TranslatorHelper.initEvent(event, src, sourceID, name, triggerEventID);
				ts.enqueueSecondaryEvent(event);
			}
		}		
	}

	/**
	 * Is an equal AddGrantorOnAccessRoleEvent already queued in the task session?
	 * If so, the queued event is marked as triggered by this source as well and
	 * no new event is needed.
	 * 
	 * @param ts 				The task session
	 * @param action 		The MakeAccessRoleAdministrator change action used to create event
	 * @param src 			The source from which this action derived
	 * @param sourceID 	The unique id of the source
	 * @param name 			The name of the system that is here MakeAccessRoleAdministrator change action
	 * @param target 		The user that is here MakeAccessRoleAdministrator change action
	 * 
	 * @return false if event already exists, else true
	 * 
	 * @exception Exception if an error occurs.
	 */

	private boolean validateEvent(TaskSession ts, MakeAccessRoleAdministrator action,
			ChangeActionSource src, String sourceID, String name, User target) throws Exception {
		
		boolean result = true;
		IMEvent element = null;

		EventQueueCollection eventCollection = ts.getEventCollection();
		Vector vector = eventCollection.getSecondaryEvents();
		Iterator iter = vector.iterator();

		while (iter.hasNext()) {
			element = (IMEvent) iter.next();
			if (!(element instanceof AddGrantorOnAccessRoleEvent)){
				continue;
			}

			User user = ((AddGrantorOnAccessRoleEvent)element).getUser();
			if ((target.getUniqueName().equalsIgnoreCase(user.getUniqueName()))
				&& (element.isSystemGenerated())
				&& (src.equals(element.getSourceType())) ) {

				AccessRole role = ((AddGrantorOnAccessRoleEvent)element).getAccessRole();
				if( (action.getRoleFriendlyName().equals(role.getFriendlyName())) 
		          &&(((AddGrantorOnAccessRoleEvent)element).getUser().getUniqueName().equals(target.getUniqueName()))) {

					//	"sourceID" of event does not match "sourceID" of internal event;
					//	but these systems are EquivalentSystems and their events 
					//	might produce the same results; find the original event and update details
					if (sourceID.equals(element.getSourceID()) == false){
						TranslatorHelper.setTriggeredPoliciesEvent((IMSEvent) element, name, sourceID);
					}
	
					TheContainer.logDebugMessage("MakeAccessRoleAdministratorTranslator: " + 
											"Not creating additional AddGrantorOnAccessRoleEvent for user " +
										    user.getFriendlyName() +
										    " and role " + role.getFriendlyName(), "events");
						result = false;
						break;
  			       }
			}
		}
		return result;
	}

	public void generateEvents(TaskSession ts, User target,
			ChangeActionCollection actionsCollection, ChangeActionSource src,
			String sourceID, String name, String triggerEventID) throws Exception {
      // Not used for this change action	
	}
}
