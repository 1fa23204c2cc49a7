package com.talbevel.ims.adapters;

import com.talbevel.imapi.EventContext;
import com.talbevel.imapi.EventListenerAdapter;
import com.talbevel.imapi.IMEvent;
import com.talbevel.imapi.ParentOrganizationEvent;
import com.talbevel.imapi.UserEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.llsdk6.imsapi.managedobject.User;

/**
 * Only writes debug logs for user creation events. Every callback returns CONTINUE, so this
 * listener never blocks, approves or rejects anything.
 */
public class DefaultCreateUserListener extends EventListenerAdapter {
	/**
	 * Processes events via the before method
	 */
	@Override
	public int before(EventContext evtCtx) throws Exception {

		IMEvent evt = evtCtx.getEvent();

		// Log the organization and the user of the event
		if ((evt instanceof UserEvent) && (evt instanceof ParentOrganizationEvent)) {
			TheContainer.logDebugMessage("Default CreateUser Event: before: org: " + ((ParentOrganizationEvent) evt).getParentOrg().getUniqueName());
			TheContainer.logDebugMessage("Default CreateUser Event: before: user: " + ((UserEvent) evt).getUser().getUniqueName());
		}

		return CONTINUE;
	}

	/**
	 * Processes events via the approved method
	 */
	@Override
	public int approved(EventContext evtCtx) throws Exception {

		IMEvent evt = evtCtx.getEvent();

		// Log the approved user
		if (evt instanceof UserEvent) {
			User user = ((UserEvent) evt).getUser();
			TheContainer.logDebugMessage("Approved User: " + user.getUniqueName());
		}

		return CONTINUE;
	}

	/**
	 * Processes events via the rejected method
	 */
	@Override
	public int rejected(EventContext evtCtx) throws Exception {

		IMEvent evt = evtCtx.getEvent();

		// Log the organization and the user of the rejected event
		if ((evt instanceof UserEvent) && (evt instanceof ParentOrganizationEvent)) {
			TheContainer.logDebugMessage("Default CreateUser Event: rejected: org: " + ((ParentOrganizationEvent) evt).getParentOrg().getUniqueName());
			TheContainer.logDebugMessage("Default CreateUser Event: rejected: user: " + ((UserEvent) evt).getUser().getUniqueName());
		}
		return CONTINUE;
	}

	/**
	 * Processes events via the after method
	 */
	@Override
	public int after(EventContext evtCtx) throws Exception {

		IMEvent evt = evtCtx.getEvent();

		// Log the organization and the user of the event
		if ((evt instanceof UserEvent) && (evt instanceof ParentOrganizationEvent)) {
			TheContainer.logDebugMessage("Default CreateUser Event: after: org: " + ((ParentOrganizationEvent) evt).getParentOrg().getUniqueName());
			TheContainer.logDebugMessage("Default CreateUser Event: after: user: " + ((UserEvent) evt).getUser().getUniqueName());
		}

		return CONTINUE;
	}
}
