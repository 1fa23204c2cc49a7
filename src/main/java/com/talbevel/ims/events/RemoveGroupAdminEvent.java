package com.talbevel.ims.events;

import com.talbevel.imapi.GeneratesFlushUser;
import com.talbevel.imapi.GroupEvent;
import com.talbevel.imapi.UserEvent;
import com.talbevel.imapi.ext.RemoveResourceEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.Group;
import com.talbevel.llsdk6.imsapi.managedobject.User;

/**
 * <p>
 * Removes a user from the administrators of a group.
 * </p>
 */
public class RemoveGroupAdminEvent extends IMSEvent
   implements UserEvent, GroupEvent, RemoveResourceEvent, GeneratesFlushUser
        {
	static final long serialVersionUID = -4374322175569246832L;
	/**
	 * The user being removed as administrator of the group.
	 */
	protected User _user = null;
	
	/**
	 * The group the administrator is being removed from.
	 */
	protected Group _group = null;

	/**
	 * Required Constructor
	 * @param ts  the TaskSession
	 */
	public RemoveGroupAdminEvent( TaskSession ts, User user, Group group )
		throws Exception
	{
		super( ts, "RemoveGroupAdminEvent" );
		_user = user;
		_group = group;
		
		//localize the description
		if(_user != null && _group != null)
		{
			// The user is shown as "<full name> (<friendly name>)" when %FULL_NAME% is present,
			// otherwise by friendly name alone.
			String userName = _user.containsAttribute("%FULL_NAME%") ?
					_user.getAttribute("%FULL_NAME%")+ " (" 
					+ _user.getFriendlyName() + ")" : _user.getFriendlyName();
			super.setLocalizedDescription( _name, new Object[] {userName, _group.getFriendlyName()} );
		}
	}

	public RemoveGroupAdminEvent( TaskSession ts, Object user, Object group )
		throws Exception
	{
		// Untyped overload; an argument of the wrong type fails here with ClassCastException.
		this(ts, (User)user, (Group)group);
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
	 * @see com.talbevel.imapi.GroupEvent#getGroup()
	 */
	@Override
	public Group getGroup()
		throws Exception
	{
		return _group;
	}

	/**
	 * @see com.talbevel.ims.IMSEvent#execute()
	 */
	@Override
	public int execute()
		throws EventExecuteStateException
	{
		int retVal = 1;
		try
		{
			TheContainer.logInfoMessage( "Executing event: " + getEventName() );
			Group group = getGroup();
			User admin = getUser();
			// The group is the receiver and the user the argument; a null in either fails here and
			// is wrapped below.
			group.removeAdmin(admin);
		}
		catch ( Exception e )
		{
			// Every failure surfaces as EventExecuteStateException tied to this event.
			throw new EventExecuteStateException( this, e );
		}
		return retVal;
	}
}
