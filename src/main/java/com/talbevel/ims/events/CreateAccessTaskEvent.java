/*
 * Saves an access task as an event. The constructor keeps the task and describes the event by its
 * friendly name, and execute calls modifyObject on it, wrapping any failure in an
 * EventExecuteStateException.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.AccessTaskEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.AccessTask;

public class CreateAccessTaskEvent extends IMSEvent implements AccessTaskEvent
{
	static final long serialVersionUID = 4180125439910480649L;
	protected AccessTask _accessTask = null;

	public CreateAccessTaskEvent(TaskSession ts, AccessTask task)
		throws Exception
	{
		super(ts, "CreateAccessTaskEvent");

		_accessTask = task;
		if (_accessTask != null)
			super.setLocalizedDescription(_name,new Object[]{_accessTask.getFriendlyName()});
	}

	/**
	 * Takes an untyped task and casts it; a non-AccessTask argument throws ClassCastException.
	 */
	public CreateAccessTaskEvent (TaskSession ts, Object task)
		throws Exception
	{
		this(ts, (AccessTask)task);
	}

	public AccessTask getAccessTask()
		throws Exception
	{
		return _accessTask;
	}

	public int execute()
		throws EventExecuteStateException
	{
		// 1 is the only value returned; failure is reported by throwing.
		int retVal = 1;
		try {
			
			TheContainer.logInfoMessage("Executing event: " + getEventName());

			AccessTask aTask = getAccessTask();
			aTask.modifyObject();
		} catch (Exception e) {
			throw new EventExecuteStateException(this,e);
		}
		return retVal;

	}		
}
