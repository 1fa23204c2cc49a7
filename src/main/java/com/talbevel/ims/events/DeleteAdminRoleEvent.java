package com.talbevel.ims.events;

import com.talbevel.imapi.AdminRoleEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.AdminRole;

/**
 * Event that deletes one admin role when executed.
 */
public class DeleteAdminRoleEvent extends IMSEvent implements AdminRoleEvent
{
	static final long serialVersionUID = -7646674238855770188L;
	
	protected AdminRole _adminRole = null;

	/**
	 * Creates an event for delete an admin role
	 * @param ts the task session that was run to create this event
	 * @param adminRole the admin role being operated on
	 */
	public DeleteAdminRoleEvent(TaskSession ts, AdminRole adminRole) throws Exception
	{
		super(ts, "DeleteAdminRoleEvent");

		_adminRole = adminRole;
		// A null role is accepted and only skips the localized description; execute then fails
		// with the error wrapped in EventExecuteStateException.
		if (_adminRole != null)		
			super.setLocalizedDescription(_name, new Object[]{_adminRole.getFriendlyName()});
	}

	/**
	 * Creates an event for delete an admin role
	 * @param ts the task session that was run to create this event
	 * @param oadminRole the admin role being operated on
	 */
	public DeleteAdminRoleEvent(TaskSession ts, Object oadminRole) throws Exception
	{
		// Casting overload; a non-AdminRole argument throws ClassCastException before the event is
		// built.
		this(ts, (AdminRole) oadminRole);
	}

	public AdminRole getAdminRole() throws Exception
	{
		return _adminRole;
	}

	/**
	 * The execute method processes the deletion of the admin role object
	 *
	 * @return an int status code - 1 represents success
	 */
	public int execute() throws EventExecuteStateException
	{
		int retVal = 1;

		try
		{		   
			TheContainer.logInfoMessage("Executing event: " + getEventName());
			// get the admin role object
			AdminRole aRole = getAdminRole();
			aRole.delete();       // delete the admin role
		}
		catch (Exception e)
		{
			throw new EventExecuteStateException(this, e);
		}
		return retVal;
	}

}
