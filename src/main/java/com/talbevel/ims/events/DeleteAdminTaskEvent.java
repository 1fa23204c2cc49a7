package com.talbevel.ims.events;

import com.talbevel.imapi.AdminTaskEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;

/**
 * Event that deletes one admin task; the event name can be supplied so other event types can reuse
 * this deletion.
 */
public class DeleteAdminTaskEvent extends IMSEvent implements AdminTaskEvent
{
	static final long serialVersionUID = -795788079713399771L;
	
	protected AdminTask _adminTask = null;

	/**
	 * Creates an event for delete an admin task
	 * @param ts the task session that was run to create this event
	 * @param adminTask the admin task being operated on
	 */
	public DeleteAdminTaskEvent(TaskSession ts, AdminTask adminTask) throws Exception
	{
		// Uses the fixed name "DeleteAdminTaskEvent"; the three-argument form lets a caller choose
		// another.
		this(ts,"DeleteAdminTaskEvent",adminTask);
	}

	/**
	 * Creates an event for delete an admin task
	 * @param ts the task session that was run to create this event
	 * @param eventname the name of the event
	 * @param adminTask the admin task being operated on
	 */
	public DeleteAdminTaskEvent(TaskSession ts, String eventname,AdminTask adminTask) throws Exception
	{
		super(ts, eventname);

		_adminTask = adminTask;
		if (_adminTask != null)		
			super.setLocalizedDescription(_name, new Object[]{_adminTask.getFriendlyName()});
	}

	/**
	 * Creates an event for delete an admin task
	 * @param ts the task session that was run to create this event
	 * @param type unused
	 * @param oadminTask the admin task being operated on
	 */
	public DeleteAdminTaskEvent(TaskSession ts, Integer type, Object oadminTask) throws Exception
	{
		// The type argument is ignored; this always builds an event named "DeleteAdminTaskEvent".
		this(ts, (AdminTask) oadminTask);
	}

	public AdminTask getAdminTask() throws Exception
	{
		return _adminTask;
	}

	/**
	 * The execute method processes the deletion of the admin task object
	 *
	 * @return an int status code - 1 represents success
	 */
	public int execute() throws EventExecuteStateException
	{
		int retVal = 1;

		try
		{			
			TheContainer.logInfoMessage("Executing event: " + getEventName());
			// get the admin task object
			AdminTask aTask = getAdminTask();
			// Failures, including a null task, are rethrown wrapped in EventExecuteStateException.
			aTask.delete();       // delete the admin task
		}
		catch (Exception e)
		{
			throw new EventExecuteStateException(this, e);
		}
		return retVal;
	}

}
