package com.talbevel.ims.translator;

import com.talbevel.imapi.IMEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.events.IdentityPolicyAuditEvent;
import com.talbevel.ims.task.EventQueueCollection;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.TranslatorHelper;
import com.talbevel.llsdk6.imsapi.collections.ChangeActionCollection;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.policy.changeaction.Audit;
import com.talbevel.llsdk6.imsapi.policy.changeaction.ChangeAction;
import com.talbevel.llsdk6.imsapi.type.ChangeActionSource;

import java.util.Iterator;
import java.util.Vector;

/**
 * This class generates the event for the Audit
 * change action.
 * 
 */

public class AuditTranslator implements ChangeActionTranslator {

	public AuditTranslator() {
	}

	/**
	 * Create an IdentityPolicyAuditEvent for the action and audit it through
	 * the task session.
	 * <p>
	 * @param ts								The task session
	 * @param target						The user that is here Audit change action
	 * @param action 						The Audit change action
	 * @param src 							The source from which this action derived
	 * @param sourceID 					The unique id of the source
	 * @param name							The name of the system that is here Audit change action
	 * @param triggerEventID				The id of the triggerring event, in case the system does not have this id
	 * 
	 * @exception Exception if an error occurs.
	 */

	public void generateEvents(TaskSession ts, User target, ChangeAction action, ChangeActionSource src, final String sourceID, final String name, final String triggerEventID)throws Exception 
	{
		Audit auditChangeAction = (Audit) action;
		boolean result = validateEvent(ts, auditChangeAction, src, sourceID, name);

		if (result)
		{
			IdentityPolicyAuditEvent event = new IdentityPolicyAuditEvent(
				"ChangeAction", 
				action.marshall(), 
				new String[]{sourceID, name, auditChangeAction.getMessage(), src.getFriendlyName()});
			TranslatorHelper.initEvent(event, src, sourceID, name, triggerEventID);
			event.setAttribute("AUDIT_MESSAGE", auditChangeAction.getMessage());

			//	the event is audited directly instead of being queued in the task session
			ts.auditEvent(event);
		}
		
	}

	private boolean validateEvent(TaskSession ts, Audit auditChangeAction, ChangeActionSource src, String sourceID, String name)throws Exception
	{
		boolean result = true;
		IMEvent element = null;
	
		EventQueueCollection eventCollection = ts.getEventCollection();
		Vector vector = eventCollection.getSecondaryEvents();
		Iterator iter = vector.iterator();

		while (iter.hasNext()) 
		{
			element = (IMEvent) iter.next();
			if (element == null)
			{
				continue;
			}
			if (!(element instanceof IdentityPolicyAuditEvent))
			{
				continue;
			}
			if ((element.isSystemGenerated())
				&& (src.equals(element.getSourceType()))) 
			{
				//	the message is kept in attribute "AUDIT_MESSAGE"
				String msg = ((IMSEvent)element).getAttribute("AUDIT_MESSAGE");
				if (auditChangeAction.getMessage().equals(msg) == false)
				{
					continue;
				}
				if (sourceID.equals(element.getSourceID()) == false){
					//	"sourceID" of event does not match "sourceID" of internal event;
					//	but these systems are EquivalentSystems and their events 
					//	might produce the same results; set "triggered policies" event
					TranslatorHelper.setTriggeredPoliciesEvent((IMSEvent) element, name, sourceID);
				}
				result = false;
				break;
			}
		}
		return result;
	}

	public void generateEvents(TaskSession ts, User target, ChangeActionCollection actionsCollection, ChangeActionSource src, String sourceID, String name, String triggerEventID)throws Exception 
	{
	}
}
