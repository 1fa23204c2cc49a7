/*
 * Wraps one IM event together with the task-session context inherited from
 * IMPersistentContextImpl. The event name and description come from that event. generateEvent
 * builds a further IMSEvent by reflection and enqueues it on the task session as a secondary
 * event. createRuntimeStatusDetail passes this whole context to RuntimeStatusDetailService.
 */
package com.talbevel.imapi.impl;

import com.talbevel.imapi.EventContext;
import com.talbevel.imapi.IMEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.statusDetail.RuntimeStatusDetail;
import com.talbevel.ims.statusDetail.RuntimeStatusDetailService;
import com.talbevel.ims.task.TaskSession;

import java.lang.reflect.Constructor;

public class EventContextImpl extends IMPersistentContextImpl implements EventContext {
	
	private static final long serialVersionUID = -1178653912762152957L;
	
	/**
	 * Protected so subclasses can reach it; nothing here checks it for null.
	 */
	protected IMEvent event;
	
	/**
	 * The event is stored without a null check, so a null evt makes getEventName and
	 * getEventDescription throw NullPointerException.
	 */
	public EventContextImpl( IMEvent evt, TaskSession taskSession ) throws Exception
	{
		super(taskSession);
		event = evt;
	}
	
	public IMEvent getEvent() {
		return event;
	}
	
	public String getEventName() {
		return event.getEventName();
	}
	
	public String getEventDescription() {
		return event.getDescription();
	}
	
	/**
	 * Only null checks choose the constructor. Both null gives (TaskSession); only the secondary
	 * null gives (TaskSession, Object); any other case gives (TaskSession, Object, Object),
	 * including a null primary with a non-null secondary. A missing class or constructor throws
	 * out of this method, and a class that is not an IMSEvent fails at the cast.
	 */
	public void generateEvent(String eventClassName, Object primaryObjectOrKey, Object secondaryObjectOrKey, String workflowFriendlyName) throws Exception {
		Class eventClass = Class.forName(eventClassName);
		Constructor constructor  = null;
		IMSEvent theEvent = null;
		// pick the constructor matching the number of objects supplied
		if( (primaryObjectOrKey == null) && (secondaryObjectOrKey == null) ){
			constructor = eventClass.getConstructor(new Class[] {TaskSession.class});
			theEvent = (IMSEvent) constructor.newInstance(new Object[] {ts});
		}
		else if( secondaryObjectOrKey == null ) {
			constructor = eventClass.getConstructor(new Class[] {TaskSession.class, Object.class});
			theEvent = (IMSEvent) constructor.newInstance(new Object[] {ts, primaryObjectOrKey});
		}
		else {
			constructor = eventClass.getConstructor(new Class[] {TaskSession.class, Object.class, Object.class});
			theEvent = (IMSEvent) constructor.newInstance(new Object[] {ts, primaryObjectOrKey, secondaryObjectOrKey});
		}
		
		// A null name leaves the event's workflow setting untouched.
		if(workflowFriendlyName!=null)
			theEvent.setTaskEventWorkflow(workflowFriendlyName);
		
		// The event is enqueued only after the optional workflow name has been applied.
		ts.enqueueSecondaryEvent(theEvent);
	}
	
	public RuntimeStatusDetail createRuntimeStatusDetail() {
		return RuntimeStatusDetailService.createRuntimeStatusDetail( this );
	}
}
