package com.talbevel.ims.events;

import com.talbevel.imapi.GroupEvent;
import com.talbevel.imapi.ext.AddResourceEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.Group;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;

/**
 * This is the event class that indicates a Group has been added to a Group's
 * Admin.
 */
public class AddGroupAdminGroupEvent extends IMSEvent implements GroupEvent,AddResourceEvent
{
	static final long serialVersionUID = 4813929292793954918L;

	/**
	 * constructor
	 * 
	 * @param ts
	 *            the task session we are currently running in.
	 * @param groupToAdd
	 *            group being added as admin group
	 * @param group
	 *            group being given the admin group
	 * @throws Exception
	 *             when an error occurs
	 */
	public AddGroupAdminGroupEvent(TaskSession ts, Group groupToAdd, Group group)
			throws Exception
	{
		super(ts, "AddGroupAdminGroupEvent");
		_groupToAdd = groupToAdd;
		_group = group;
		// The description is set only when both groups are non-null; its arguments are the admin
		// group first, then the receiving group.
		if ((_groupToAdd != null) && (_group != null))
		{
			super.setLocalizedDescription(_name, new Object[]
			{ _groupToAdd.getFriendlyName(), _group.getFriendlyName() });
		}
	}

	public AddGroupAdminGroupEvent(TaskSession ts, Object groupToAdd, Object group)
			throws Exception
	{
		// The untyped overload casts both arguments, so a non-Group argument fails here with
		// ClassCastException.
		this(ts, (Group) groupToAdd, (Group) group);
	}

	/**
	 * Get the group being added as admin group.
	 * 
	 * @return the admin group
	 */
	public Group getGroupToAdd() throws Exception
	{
		return _groupToAdd;
	}

	/**
	 * Get the group whose group admins were granted.
	 * 
	 * @return the group
	 */
	public Group getGroup() throws Exception
	{
		return _group;
	}

	public ManagedObject getPrimaryManagedObject() throws Exception
	{
		// The primary object is the group being added as admin, not the group receiving it; the
		// receiving group is the secondary object.
		return getGroupToAdd();
	}
	
	public ManagedObject getSecondaryManagedObject() throws Exception
	{
		return getGroup();
	}

	/**
	 * Carries out the work of the event.
	 * 
	 */
	public int execute() throws EventExecuteStateException
	{
		int retVal = 1;
		try
		{
			TheContainer.logInfoMessage("Executing event: " + getEventName());
			Group group = getGroup();
			Group admin = getGroupToAdd();

			// adjust privs, and persist the new data
			group.addAdminGroup(admin);

			
			return retVal;

		} catch (Exception e)
		{
			// Any failure, including a NullPointerException from a null group, is rethrown wrapped
			// with this event.
			throw new EventExecuteStateException(this, e);
		}
	}

	protected Group _groupToAdd = null;
	protected Group _group = null;
}
