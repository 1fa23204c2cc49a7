package com.talbevel.ims.events;

import com.talbevel.imapi.GroupEvent;
import com.talbevel.imapi.ext.AddResourceEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.Group;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;

public class AddGroupToGroupEvent extends IMSEvent implements GroupEvent, AddResourceEvent
{
	static final long serialVersionUID = 8262897114989557468L;

	/**
	 * constructor
	 * 
	 * @param ts
	 *            the task session we are currently running in.
	 * @param groupToAdd
	 *            group being given the member group (the group added as member after
	 *            setGroupsGroupTab())
	 * @param group
	 *            group being added as member (the group given the member group after
	 *            setGroupsGroupTab())
	 * @throws Exception
	 *             when an error occurs
	 */
	public AddGroupToGroupEvent(TaskSession ts, Group groupToAdd, Group group)
			throws Exception
	{
		super(ts, "AddGroupToGroupEvent");
		_groupToAdd = groupToAdd;
		_group = group;
		// By default _groupToAdd gains _group as member; setGroupsGroupTab() reverses the direction.
		_groupsGroupsTab = false;
		if ((_groupToAdd != null) && (_group != null))
		{
			// The default description names the target group first and the member group second;
			// setGroupsGroupTab() swaps this order.
			super.setLocalizedDescription(_name, new Object[]
			{ _groupToAdd.getFriendlyName(), _group.getFriendlyName() });
		}
	}

	public AddGroupToGroupEvent(TaskSession ts, Object groupToAdd, Object group)
			throws Exception
	{
		this(ts, (Group) groupToAdd, (Group) group);
	}

	/**
	 * Get the group being given the member group (the member after setGroupsGroupTab()).
	 * 
	 * @return the group
	 */
	public Group getGroupToAdd() throws Exception
	{
		return _groupToAdd;
	}

	/**
	 * Get the group being added as member (the one given it after setGroupsGroupTab()).
	 * 
	 * @return the group
	 */
	public Group getGroup() throws Exception
	{
		return _group;
	}

	public ManagedObject getPrimaryManagedObject() throws Exception
	{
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
			Group member = getGroupToAdd();

			// adjust privs, and persist the new data
			if (!_groupsGroupsTab)
			{
				group.addToGroup(member);
			} else
			{
				member.addToGroup(group);
			}

			return retVal;

		} catch (Exception e)
		{
			throw new EventExecuteStateException(this, e);
		}
	}

	/**
	 * This dereferences both groups, so it needs non-null groups. It also records the flag as the
	 * attribute "groupsGroupsTab" = "true".
	 */
	public void setGroupsGroupTab()
	{
		_groupsGroupsTab = true;
		super.setLocalizedDescription(_name, new Object[]
		{ _group.getFriendlyName(), _groupToAdd.getFriendlyName() });
		setAttribute("groupsGroupsTab", "true");
	}

	protected Group _groupToAdd = null;
	protected Group _group = null;
	protected boolean _groupsGroupsTab = false;
}
