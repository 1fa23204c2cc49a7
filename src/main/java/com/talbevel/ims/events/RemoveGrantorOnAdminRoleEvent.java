/*
 * An event that, when executed within a task session, takes away a user's right to grant a given
 * admin role. The constructor stores the user and the role. When both are non-null, it also builds
 * a localized description from the user's display name and the role's friendly name. execute()
 * logs the event name and then calls unbindRoleGrantRights on the user, treated as a Grantor. Any
 * failure is rethrown as an EventExecuteStateException.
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
import com.talbevel.llsdk6.imsapi.abstractinterface.Grantor;
import com.talbevel.llsdk6.imsapi.managedobject.AdminRole;
import com.talbevel.llsdk6.imsapi.managedobject.User;

public class RemoveGrantorOnAdminRoleEvent extends IMSEvent
   implements UserEvent, AdminRoleEvent, RemoveResourceEvent, GeneratesFlushUser
{
	static final long serialVersionUID = -6315135466657378911L;
	/**
	 * The grantor the AdminRole grant rights are removed from.
	 */
	protected User _user = null;
	
	/**
	 * The AdminRole whose grant rights are being removed from the grantor.
	 */
	protected AdminRole _adminRole = null;
	
	/**
	 * Required Constructor
	 * @param ts  the TaskSession
	 */
	public RemoveGrantorOnAdminRoleEvent( TaskSession ts, User user, AdminRole role )
		throws Exception
	{
		super( ts, "RemoveGrantorOnAdminRoleEvent" );
		_user = user;
		_adminRole = role;
		
		//localize the description
		if(_user != null && _adminRole != null)
		{
			// The display name is "full name (friendly name)" when the user carries the
			// %FULL_NAME% attribute, for example "Ann Lee (alee)"; otherwise it is just the
			// friendly name.
			String userName = _user.containsAttribute("%FULL_NAME%") ?
					_user.getAttribute("%FULL_NAME%")+ " (" 
					+ _user.getFriendlyName() + ")" : _user.getFriendlyName();
			// The description arguments are positional: the user's display name first, the role's
			// friendly name second.
			super.setLocalizedDescription( _name, new Object[] {userName, _adminRole.getFriendlyName()} );
		}		
	}	
	public RemoveGrantorOnAdminRoleEvent( TaskSession ts, Object user, Object role )
		throws Exception
	{
		// A non-null argument of the wrong type throws ClassCastException here. A null argument
		// passes the cast and only skips the description.
		this(ts, (User)user, (AdminRole)role);
	}
	/**
	 * @see com.talbevel.imapi.UserEvent#getUser()
	 */
	@Override
	public User getUser()
		throws Exception
	{
		return _user;
	}
	/**
	 * @see com.talbevel.imapi.AdminRoleEvent#getAdminRole()
	 */
	@Override
	public AdminRole getAdminRole()
		throws Exception
	{
		return _adminRole;
	}
	/**
	 * @see com.talbevel.ims.IMSEvent#execute()
	 */
	@Override
	public int execute()
		throws EventExecuteStateException
	{
		// The result is always 1; failure is signalled only by the thrown exception.
		int retVal = 1;
		try
		{
			TheContainer.logInfoMessage( "Executing event: " + getEventName() );
			AdminRole aRole = getAdminRole();
			Grantor grantor = getUser();
			// If the user is null, this throws a NullPointerException, which the catch below wraps
			// like any other failure.
			grantor.unbindRoleGrantRights(aRole);
		}
		catch ( Exception e )
		{
			throw new EventExecuteStateException( this, e );
		}
		return retVal;
	}
}
