/*
 * Deletes an organization as an event and records its parent organization for
 * ParentOrganizationEvent consumers. When no parent is supplied, the constructor tries to read it
 * from the organization itself. execute deletes only the organization named by getOrganization.
 * Any failure becomes an EventExecuteStateException, and success returns 1.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.OrganizationEvent;
import com.talbevel.imapi.ParentOrganizationEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.sdk.apiutil.SmApiException;

public class DeleteOrganizationEvent extends IMSEvent implements OrganizationEvent, ParentOrganizationEvent
{
	static final long serialVersionUID = 590244165223190788L;
	
	protected Organization _org = null;
	protected Organization _parentOrg = null;

	public DeleteOrganizationEvent(TaskSession ts, Organization org) throws Exception
	{
		// Delegates with a null parent so that the parent is looked up from the organization.
		this(ts, org, null);
	}

	public DeleteOrganizationEvent(TaskSession ts, Organization org, Organization parentOrg) throws Exception
	{
		super(ts, "DeleteOrganizationEvent");

		_org = org;
		_parentOrg = parentOrg;
		// The lookup runs only when no parent was given and an organization exists. An
		// SmApiException leaves the parent null, while other exceptions escape the constructor.
		if (_parentOrg == null && _org != null)
		{
			try
			{
				_parentOrg = _org.getOrg(null);
			}
			catch (SmApiException e)
			{
				// ignore; the parent org stays null
			}
		}
		if (_org != null)
			super.setLocalizedDescription(_name, new Object[]{_org.getFriendlyName()});
	}

	public DeleteOrganizationEvent(TaskSession ts, Object oorg, Object oparentOrg) throws Exception
	{
		// Both arguments are cast before delegation; a null oparentOrg triggers the parent lookup.
		this(ts, (Organization) oorg, (Organization) oparentOrg);
	}

	public Organization getOrganization() throws Exception
	{
		return _org;
	}

	public Organization getParentOrg() throws Exception
	{
		return _parentOrg;
	}

	/**
	 * The execute method processes the deletion of the organization object
	 *
	 * @return an int status code - 1 represents success
	 */
	public int execute() throws EventExecuteStateException
	{		
		int retVal = 1;

		try
		{			
			TheContainer.logInfoMessage("Executing event: " + getEventName());
			Organization org = getOrganization();		// get the organization object
			// The stored parent is not consulted here; it only serves getParentOrg.
			org.delete();					// delete the organization
		}
		catch (Exception e)
		{
			throw new EventExecuteStateException(this, e);
		}
		return retVal;
	}

}
