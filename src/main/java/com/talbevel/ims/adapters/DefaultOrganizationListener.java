package com.talbevel.ims.adapters;

import com.talbevel.imapi.EventContext;
import com.talbevel.imapi.EventListenerAdapter;
import com.talbevel.imapi.IMEvent;
import com.talbevel.imapi.OrganizationEvent;
import com.talbevel.ims.TheContainer;

/**
 * Only writes debug logs for organization events and always returns CONTINUE.
 */
public class DefaultOrganizationListener extends EventListenerAdapter {
	/**
	 * Processes events via the before method
	 */
	@Override
	public int before(EventContext evtCtx) throws Exception {

		IMEvent evt = evtCtx.getEvent();

		// Log the organization of the event
		TheContainer.logDebugMessage("Default Organization Event: before: " + ((OrganizationEvent) evt).getOrganization().getUniqueName());

		return CONTINUE;
	}

	/**
	 * Processes events via the approved method
	 */
	@Override
	public int approved(EventContext evtCtx) throws Exception {

		IMEvent evt = evtCtx.getEvent();

		// Log the organization of the event
		TheContainer.logDebugMessage("Default Organization Event: approved: " + ((OrganizationEvent) evt).getOrganization().getUniqueName());

		return CONTINUE;
	}

	/**
	 * Processes events via the rejected method
	 */
	@Override
	public int rejected(EventContext evtCtx) throws Exception {

		IMEvent evt = evtCtx.getEvent();

		// Log the organization of the event
		TheContainer.logDebugMessage("Default Organization Event: rejected: " + ((OrganizationEvent) evt).getOrganization().getUniqueName());

		return CONTINUE;
	}

	/**
	 * Processes events via the after method
	 */
	@Override
	public int after(EventContext evtCtx) throws Exception {
		IMEvent evt = evtCtx.getEvent();

		// Log the organization of the event
		TheContainer.logDebugMessage("Default Organization Event: after: " + ((OrganizationEvent) evt).getOrganization().getUniqueName());

		return CONTINUE;
	}
}
