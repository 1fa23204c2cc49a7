/*
 * Models revoking one admin role from one user as an event, built the same way as the access-role
 * variant: the constructor captures both and prepares a description, and execute removes the user
 * from the admin role.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.AdminRoleEvent;
import com.talbevel.imapi.GeneratesFlushUser;
import com.talbevel.imapi.UserEvent;
import com.talbevel.imapi.ext.RemoveResourceEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.AdminRole;
import com.talbevel.llsdk6.imsapi.managedobject.User;

public class RevokeAdminRoleEvent extends IMSEvent implements UserEvent, AdminRoleEvent, RemoveResourceEvent, GeneratesFlushUser
{
	static final long serialVersionUID=-1499632363379504730L;
	protected User _user=null;
	protected AdminRole _adminRole=null;
	
	public RevokeAdminRoleEvent(TaskSession ts, User user, AdminRole role) throws Exception
	{
		super(ts, "RevokeAdminRoleEvent"); //NOT L10N
		_user=user;
		_adminRole=role;
		
		// With a null user or role no description is set, though the event is still constructed.
		if ((_user != null) && (_adminRole != null))
		{
			// Shows full name plus friendly name in parentheses when the full-name attribute
			// exists, otherwise the friendly name alone.
			String userName=_user.containsAttribute("%FULL_NAME%") ? _user.getAttribute("%FULL_NAME%") + " (" + _user.getFriendlyName() + ")" : _user.getFriendlyName(); //NOT L10N
			super.setLocalizedDescription(//NOT L10N
					_name,//NOT L10N
					new Object[] {
						_adminRole.getFriendlyName(),
						userName});
		}
	}

	public RevokeAdminRoleEvent(TaskSession ts, Object user, Object role) throws Exception
	{
		// Casting here means a non-User or non-AdminRole argument throws ClassCastException before
		// any field is set.
		this (ts, (User)user, (AdminRole) role);
	}

	public User getUser() throws Exception
	{
		return (this._user);
	}

	public AdminRole getAdminRole() throws Exception
	{
		return(this._adminRole);
	}
	
	public int execute() throws EventExecuteStateException
	{
		// Returns 1 only when the removal completes; every failure instead surfaces as
		// EventExecuteStateException wrapping the cause.
		int retVal=1;
		try
		{
			TheContainer.logInfoMessage("Executing event: " + getEventName()); //NOT L10N

			AdminRole aRole=getAdminRole();
			User member=getUser();
			member.removeFromRole(aRole);
		}
		catch (Exception e)
		{
			throw new EventExecuteStateException(this, e);
		}
		return retVal;
	}
}
