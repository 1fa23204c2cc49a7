package com.talbevel.ims.events;

import com.talbevel.imapi.GeneratesFlushUser;
import com.talbevel.imapi.GroupEvent;
import com.talbevel.imapi.UserEvent;
import com.talbevel.imapi.ext.AddResourceEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.Group;
import com.talbevel.llsdk6.imsapi.managedobject.User;

/**
 *  This is the event class that indicates an AdministratorDef has been added to a Group's Admin
 */
public class AddGroupAdminEvent extends IMSEvent implements UserEvent, GroupEvent, AddResourceEvent,GeneratesFlushUser
{
	static final long serialVersionUID = -3639775770669805414L;

	/**
	 *  constructor
	 *  @param ts the task session we are currently running in.
	 *  @param user user being given group admin
	 *  @param group group being given user
	 *	@throws Exception when an error occurs
	 **/
	public AddGroupAdminEvent(TaskSession ts, User user, Group group) throws Exception
	{
		super(ts, "AddGroupAdminEvent");
		_user = user;
		_group = group;
		// The description is set only when both objects are present. A null user or group still
		// builds the event, but execute() then fails with the error wrapped in
		// EventExecuteStateException.
		if ((_user != null) && (_group != null))
		{
			String userName;
			// When a full name exists it is shown with the friendly name in brackets, so full name
			// F and friendly name u give "F (u)".
			if (_user.containsAttribute("%FULL_NAME%"))
				userName = _user.getAttribute("%FULL_NAME%") + " (" + _user.getFriendlyName() + ")";
			else
				userName = _user.getFriendlyName();
			
			super.setLocalizedDescription(_name, new Object[]{userName, _group.getFriendlyName()});
		}
	}

	public AddGroupAdminEvent(TaskSession ts, Object user, Object group) throws Exception
	{
		// The untyped overload casts its arguments, so a wrong type fails here with
		// ClassCastException.
		this(ts, (User) user, (Group) group);
	}


	/**
	 *  Get the user whose group admin rights were granted.
	 *
	 * @return the user
	 */
	public User getUser() throws Exception
	{
		return _user;
	}

	/**
	 *  Get the group whose user admins were granted.
	 *
	 * @return the group
	 */
	public Group getGroup() throws Exception
	{
		return _group;
	}

	/**
	 * Carries out the work of the event.
	 *
	 */
	public int execute()
			throws EventExecuteStateException
	{
		// On success this always returns 1; every failure throws instead.
		int retVal = 1;
		try
		{
			TheContainer.logInfoMessage("Executing event: " + getEventName());
			Group group = getGroup();
			User admin = getUser();

      //adjust privs, and persist the new data
      group.addAdmin(admin);
			
			return retVal;
			
		} 
		catch (Exception e)
		{
			throw new EventExecuteStateException(this, e);
		}
	}
	


	protected User _user = null;
	protected Group _group = null;

}
