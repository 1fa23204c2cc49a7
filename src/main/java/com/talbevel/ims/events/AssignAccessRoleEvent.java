package com.talbevel.ims.events;

import com.talbevel.imapi.AccessRoleEvent;
import com.talbevel.imapi.GeneratesFlushUser;
import com.talbevel.imapi.UserEvent;
import com.talbevel.imapi.ext.AddResourceEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.AccessRole;
import com.talbevel.llsdk6.imsapi.managedobject.User;

/**
 *  This is the event class that indicates an AccessRole has been assigned to a user.
 */
public class AssignAccessRoleEvent extends IMSEvent implements UserEvent, AccessRoleEvent, AddResourceEvent,GeneratesFlushUser
{
	static final long serialVersionUID = -299082185336124061L;

	/**
	 *  constructor
	 *  @param ts the task session we are currently running in.
	 *  @param user user being given the access role
	 *  @param role AccessRole being assigned
	 *	@throws Exception when an error occurs
	 **/
	public AssignAccessRoleEvent(TaskSession ts, User user, AccessRole role) throws Exception
	{
		super(ts, "AssignAccessRoleEvent");
		_user = user;
		_role = role;
		// The description is set only when both the user and the role are present. A null user
		// still builds the event, and execute() then fails wrapped.
		if ((_user != null) && (_role != null))
		{
			String userName;
			// When a full name exists it is shown with the friendly name in brackets, so full name
			// F and friendly name u give "F (u)".
			if (_user.containsAttribute("%FULL_NAME%"))
				userName = _user.getAttribute("%FULL_NAME%") + " (" + _user.getFriendlyName() + ")";
			else
				userName = _user.getFriendlyName();
			
			super.setLocalizedDescription(_name, new Object[]{userName, _role.getFriendlyName()});
		}		
	}

	public AssignAccessRoleEvent(TaskSession ts, Object user, Object role) throws Exception
	{
		// A wrong argument type fails here with ClassCastException.
		this(ts, (User) user, (AccessRole) role);
	}


	/**
	 *  Get the user being added to the access role.
	 *
	 * @return the user
	 */
	public User getUser() throws Exception
	{
		return _user;
	}

	/**
	 *  Get the access role being added to the user.
	 *
	 * @return the accessRole
	 */
	public AccessRole getAccessRole() throws Exception
	{
		return _role;
	}

	/**
	 * Carries out the work of the event.
	 *
	 */
	public int execute()
			throws EventExecuteStateException
	{
		int retVal = 1;
		try
		{
			TheContainer.logInfoMessage("Executing event: " + getEventName());
			User member = getUser();
			// The role is assigned from the user side; a null user throws here and the error is
			// wrapped below.
			member.assignRole(getAccessRole());

			
			return retVal;
			
		} 
		catch (Exception e)
		{
			throw new EventExecuteStateException(this, e);
		}
	}

	protected AccessRole _role = null;
	protected User _user = null;
}
