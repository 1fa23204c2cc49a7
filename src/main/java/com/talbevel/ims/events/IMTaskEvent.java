/*
 * Event that stands for a task session itself, with its event id taken from the session id. Each
 * read of the session links the session back to this event and copies the session's task-event
 * attributes into the event's attribute map. When deciding dirtiness, changes that touch only
 * those attributes are left to the parent check.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.ext.TaskControllerEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;

public class IMTaskEvent extends IMSEvent implements TaskControllerEvent {
	static final long serialVersionUID = 2797259141684416350L;

	public IMTaskEvent(TaskSession ts) throws Exception {
		super(ts, "IMTaskEvent");
		// The event id equals the session id, so the event can be matched to its session by id.
		setEventId(ts.getTaskSessionId());
	}

	@Override
	public TaskSession getTaskSession() {
		// Each call re-links the session and recopies the attributes, so values set on the session
		// later are picked up on the next read.
		TaskSession taskSession = super.getTaskSession();
		if (taskSession != null) {
			taskSession.setTaskEvent(this);
			setTaskEventAttributes(taskSession);
		}
		return taskSession;
	}

	@Override
	public ManagedObject getPrimaryManagedObject() throws Exception {
		return getTaskSession().getSubject();
	}
	
	public void setTaskEventAttributes(TaskSession ts) {
		if (ts != null) {
			for (String name : TaskSession.TASKEVENT_ATTRIBUTES) {
				String value = ts.getAttribute(name);
				// Null values are skipped, so a value copied earlier stays in the map rather than
				// being cleared.
				if (null != value) {
					_attributes.put(name, value);
				}
			}
		}
	}
	
	@Override
	public boolean isObjectDirty(){
	    // Any dirty key outside TASKEVENT_ATTRIBUTES makes the event dirty at once. If every dirty
	    // key is one of those attributes, or none are dirty, the parent decides.
	    for(String attrName : _dirty.keySet()){
	        if(!TaskSession.TASKEVENT_ATTRIBUTES.contains(attrName)){
	            if (LOGGER_CHANGES.isTraceEnabled()) {
	                LOGGER_CHANGES.trace(String.format(getEventName() + ".isObjectDirty() [%s] _dirty: %s", getEventId(), _dirty.toString()));
	            }
	            return true;
	        }
	    }
	    return super.isObjectDirty();
	}
}
