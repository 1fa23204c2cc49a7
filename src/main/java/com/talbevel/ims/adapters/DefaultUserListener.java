package com.talbevel.ims.adapters;

import com.talbevel.imapi.EventContext;
import com.talbevel.imapi.EventListenerAdapter;
import com.talbevel.imapi.IMEvent;
import com.talbevel.imapi.UserEvent;
import com.talbevel.ims.TheContainer;

/**
 * Default listener for User events. Each stage (before, approved, rejected and after)<br>
 * logs the unique name of the user the event refers to and lets the event continue.
 */
public class DefaultUserListener extends EventListenerAdapter {
	/**
	 * This method is called at the start of the User operation
	 * @param evtCtx
	 * @return  CONTINUE.
	 * @throws Exception
	 */
	@Override
	public int before(EventContext evtCtx) throws Exception {
		IMEvent evt = evtCtx.getEvent();
		// The cast assumes every event reaching this listener is a UserEvent; any other event type
		// throws ClassCastException here and CONTINUE is never returned.
		TheContainer.logDebugMessage("Default User Event: before: " + ((UserEvent)evt).getUser().getUniqueName());
		return CONTINUE;
	}
	/**
	 * This method is called when the User operation is approved
	 * @param evtCtx 
	 * @return  CONTINUE.
	 * @throws Exception
	 */
	@Override
	public int approved(EventContext evtCtx) throws Exception {
		IMEvent evt = evtCtx.getEvent();
		// Same cast as in before(); a non-user event fails here rather than being skipped.
		TheContainer.logDebugMessage("Default User Event: approved: " + ((UserEvent)evt).getUser().getUniqueName());
		return CONTINUE;
	}
	/**
	 * This method is called when the User operation is rejected
	 * @param evtCtx 
	 * @return  CONTINUE.
	 * @throws Exception
	 */
	@Override
	public int rejected(EventContext evtCtx) throws Exception {
		IMEvent evt = evtCtx.getEvent();
		// Same cast as in before(); a non-user event fails here rather than being skipped.
		TheContainer.logDebugMessage("Default User Event: rejected: " + ((UserEvent)evt).getUser().getUniqueName());
		return CONTINUE;
	}
	/**
	 * This method is called at the end of the User operation
	 * @param evtCtx
	 * @return  CONTINUE.
	 * @throws Exception
	 */
	@Override
	public int after(EventContext evtCtx) throws Exception {
		 IMEvent evt = evtCtx.getEvent();
		 // Same cast as in before(); a non-user event fails here rather than being skipped.
		 TheContainer.logDebugMessage("Default User Event: after: " + ((UserEvent)evt).getUser().getUniqueName());
		 return CONTINUE;
	}
}
