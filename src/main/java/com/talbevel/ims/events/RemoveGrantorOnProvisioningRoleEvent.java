/*
 * An event that removes a user from the administration of a provisioning role. The constructor
 * keeps the user and the role. When both are present, it localizes the description with the user's
 * display name and the role's friendly name. The two getters return these objects through the
 * UserEvent and ProvisioningRoleEvent interfaces, and execute() reads them back through those
 * getters. It then asks the user, as a Grantor, to drop the role, and wraps any exception in
 * EventExecuteStateException.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.GeneratesFlushUser;
import com.talbevel.imapi.ProvisioningRoleEvent;
import com.talbevel.imapi.UserEvent;
import com.talbevel.imapi.ext.RemoveResourceEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.abstractinterface.Grantor;
import com.talbevel.llsdk6.imsapi.managedobject.ProvisioningRole;
import com.talbevel.llsdk6.imsapi.managedobject.User;

public class RemoveGrantorOnProvisioningRoleEvent extends IMSEvent
   implements UserEvent, ProvisioningRoleEvent, RemoveResourceEvent, GeneratesFlushUser
{
	static final long serialVersionUID = -8448387352120210098L;
	/**
	 * The grantor the ProvisioningRole administration is removed from.
	 */
	protected User _user = null;
	
	/**
	 * The ProvisioningRole that is being removed from the grantor.
	 */
	protected ProvisioningRole _ProvisioningRole = null;
	
	/**
	 * Required Constructor
	 * @param ts  the TaskSession
	 */
	public RemoveGrantorOnProvisioningRoleEvent( TaskSession ts, User user, ProvisioningRole role )
		throws Exception
	{
		super( ts, "RemoveGrantorOnProvisioningRoleEvent" );
		_user = user;
		_ProvisioningRole = role;
		//localize the description
		if(_user != null && _ProvisioningRole != null)
		{
			// With the %FULL_NAME% attribute present, a user shows as e.g. "Ann Lee (alee)";
			// without it, only the friendly name is used.
			String userName = _user.containsAttribute("%FULL_NAME%") ?
					_user.getAttribute("%FULL_NAME%")+ " (" 
					+ _user.getFriendlyName() + ")" : _user.getFriendlyName();
			// The argument order fixes the placeholders: user name, then role name.
			super.setLocalizedDescription( _name, new Object[] {userName,
					_ProvisioningRole.getFriendlyName()} );
		}		
	}
	public RemoveGrantorOnProvisioningRoleEvent( TaskSession ts, Object user, Object role )
		throws Exception
	{
		// Both objects are cast before delegating, so an argument that is not a User or
		// ProvisioningRole fails with ClassCastException before any field is set.
		this(ts, (User)user, (ProvisioningRole)role);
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
	 * @see com.talbevel.imapi.ProvisioningRoleEvent#getProvisioningRole()
	 */
	@Override
	public ProvisioningRole getProvisioningRole()
		throws Exception
	{
		return _ProvisioningRole;
	}
	/**
	 * @see com.talbevel.ims.IMSEvent#execute()
	 */
	@Override
	public int execute()
		throws EventExecuteStateException
	{
		// This fixed value is returned on every successful run.
		int retVal = 1;
		try
		{
			TheContainer.logInfoMessage( "Executing event: " + getEventName() );
			ProvisioningRole aRole = getProvisioningRole();
			Grantor grantor = getUser();
			// A null user makes this call throw; that exception, like any from the call itself, is
			// rethrown wrapped.
			grantor.removeFromRoleAdministration(aRole);
		}
		catch ( Exception e )
		{
			throw new EventExecuteStateException( this, e );
		}
		return retVal;
	}
}
