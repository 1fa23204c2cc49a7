/*
 * Models revoking one access role from one user as an event: the constructor captures both and
 * prepares a localized description, and execute later logs and removes the user from that role.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.AccessRoleEvent;
import com.talbevel.imapi.GeneratesFlushUser;
import com.talbevel.imapi.UserEvent;
import com.talbevel.imapi.ext.RemoveResourceEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.AccessRole;
import com.talbevel.llsdk6.imsapi.managedobject.User;

public class RevokeAccessRoleEvent extends IMSEvent implements UserEvent,  AccessRoleEvent, RemoveResourceEvent, GeneratesFlushUser
{
	static final long serialVersionUID=-93403765344528185L;
	protected User _user=null;
	protected AccessRole _accessRole=null;
	
	public RevokeAccessRoleEvent(TaskSession ts, User user, AccessRole role) throws Exception
	{
		super(ts, "RevokeAccessRoleEvent"); //NOT L10N
		_user=user;
		_accessRole=role;
				
		// The description is set only when both user and role are present; with either null the
		// event is still built, just without one.
		if ((_user != null) && (_accessRole != null))
		{
			// Prefers the full name with the friendly name in parentheses, so full name Ann Lee
			// and friendly name alee give Ann Lee (alee).
			String userName=_user.containsAttribute("%FULL_NAME%") ? _user.getAttribute("%FULL_NAME%") + " (" + _user.getFriendlyName() + ")" : _user.getFriendlyName(); //NOT L10N
			super.setLocalizedDescription(
					_name,
					new Object[] {
						_accessRole.getFriendlyName(),
						userName});
		}
	}

	public RevokeAccessRoleEvent(TaskSession ts, Object user, Object role) throws Exception
	{
		// Delegates to the typed constructor, so an argument of the wrong type fails there with
		// ClassCastException.
		this(ts,(User)user,(AccessRole)role);
	}

	public User getUser() throws Exception
	{
		return (this._user);
	}

	public AccessRole getAccessRole() throws Exception
	{
		return(this._accessRole);
	}
	
	public int execute() throws EventExecuteStateException
	{
		int retVal=1;
		try
		{
			TheContainer.logInfoMessage("Executing event: " + getEventName()); //NOT L10N

			AccessRole aRole=getAccessRole();
			User member=getUser();
			member.removeFromRole(aRole);
		}
		catch (Exception e)
		{
			// Any exception from logging, the getters or the removal, checked or unchecked, leaves
			// as EventExecuteStateException carrying this event.
			throw new EventExecuteStateException(this, e);
		}
		return retVal;
	}
}
