/*
 * Adds the EventROContext interface to EventContextImpl; the constructor and the getEvent override
 * only forward to the superclass.
 */
package com.talbevel.imapi.impl;

import com.talbevel.imapi.EventROContext;
import com.talbevel.imapi.IMEvent;
import com.talbevel.ims.task.TaskSession;

public class EventROContextImpl extends EventContextImpl implements EventROContext {
	public EventROContextImpl( IMEvent event, TaskSession ts ) throws Exception 
	{
		super( event, ts );
	}
	
	
	public IMEvent getEvent()
	{
		return super.getEvent();
	}
}
