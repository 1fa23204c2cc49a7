package com.talbevel.ims.events;

import com.talbevel.imapi.AccessRoleEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.AccessRole;

/**
 * Event that deletes one access role when executed; the role is held from construction until
 * execute runs.
 */
public class DeleteAccessRoleEvent extends IMSEvent implements AccessRoleEvent
{
	static final long serialVersionUID = 7145588348229454969L;
	
	protected AccessRole _accessRole = null;

	/**
	 * Creates an event for delete an access role
	 * @param ts the task session that was run to create this event
	 * @param accessRole the access role being operated on
	 */
	public DeleteAccessRoleEvent(TaskSession ts, AccessRole accessRole) throws Exception
	{
		super(ts, "DeleteAccessRoleEvent");

		_accessRole = accessRole;
		// A null role is accepted here and only skips the localized description.
		if (_accessRole != null)
			super.setLocalizedDescription(_name, new Object[]{_accessRole.getFriendlyName()});		
	}

	/**
	 * Creates an event for delete an access role
	 * @param ts the task session that was run to create this event
	 * @param oaccessRole the access role being operated on
	 */
	public DeleteAccessRoleEvent(TaskSession ts, Object oaccessRole) throws Exception
	{
		// Casting overload; a non-AccessRole argument throws ClassCastException, while null passes
		// through.
		this(ts, (AccessRole) oaccessRole);
	}

	public AccessRole getAccessRole() throws Exception
	{
		return _accessRole;
	}

	/**
	 * Returns 1 on success; any failure, including a null role, is rethrown wrapped in
	 * EventExecuteStateException.
	 */
	public int execute() throws EventExecuteStateException
	{
		int retVal = 1;

		try
		{			
			TheContainer.logInfoMessage("Executing event: " + getEventName());

			// get the access role object
			AccessRole aRole = getAccessRole();
			aRole.delete(); 

		}
		catch (Exception e)
		{
			throw new EventExecuteStateException(this, e);
		}
		return retVal;
	}

}
