/*
 * Deletes a group as an event and also records the organization it belongs to. A caller can pass
 * that parent organization in, or the constructor will look it up from the group. The GroupEvent
 * and ParentOrganizationEvent getters expose both objects to event consumers. execute only deletes
 * the group and wraps any failure in an EventExecuteStateException.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.GroupEvent;
import com.talbevel.imapi.ParentOrganizationEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.Group;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.sdk.apiutil.SmApiException;

public class DeleteGroupEvent extends IMSEvent implements GroupEvent, ParentOrganizationEvent
{
	static final long serialVersionUID = 7628144641119989140L;
	
	protected Group _group = null;
	protected Organization _parentOrg = null;

	public DeleteGroupEvent(TaskSession ts, Group group) throws Exception
	{
		// Passing null for the parent makes the three-argument constructor look it up from the
		// group.
		this(ts, group, null);
	}

	public DeleteGroupEvent(TaskSession ts, Group group, Organization parentOrg) throws Exception
	{
		super(ts, "DeleteGroupEvent");

		_group = group;
		_parentOrg = parentOrg;
		// The lookup runs only when no parent was given and a group exists. An SmApiException is
		// swallowed, leaving the parent null, while other exceptions still escape the constructor.
		if (_parentOrg == null && _group != null)
		{
			try
			{
				_parentOrg = _group.getOrg(null);
			}
			catch (SmApiException e)
			{
				// ignore; the parent org stays null
			}
		}
		if (_group != null)
			super.setLocalizedDescription(_name, new Object[]{_group.getFriendlyName()});
	}

	public DeleteGroupEvent(TaskSession ts, Object ogroup, Object oparentOrg) throws Exception
	{
		// A null oparentOrg casts to null and so triggers the parent lookup.
		this(ts, (Group) ogroup, (Organization) oparentOrg);
	}

	public Group getGroup() throws Exception
	{
		return _group;
	}

	public Organization getParentOrg() throws Exception
	{
		return _parentOrg;
	}

	/**
	 * The execute method processes the deletion of the group object
	 *
	 * @return an int status code - 1 represents success
	 */
	public int execute() throws EventExecuteStateException
	{
		int retVal = 1;

		try
		{			
			TheContainer.logInfoMessage("Executing event: " + getEventName());
			Group group = getGroup();		// get the group object
			// The recorded parent organization is not used by the deletion itself.
			group.delete();					// delete the group
		}
		catch (Exception e)
		{
			throw new EventExecuteStateException(this, e);
		}
		return retVal;
	}

}
