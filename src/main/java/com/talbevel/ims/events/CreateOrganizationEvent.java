/*
 * Represents the creation of an organization as an executable event. The constructors record the
 * new organization and its parent, resolve a missing parent from the directory, and build a
 * localized description. execute writes the organization out later. When the directory supports
 * organizations, the parent is fetched using the organization's membership attribute; otherwise
 * the environment's root organization is used. The parent is therefore fixed when the event is
 * constructed, not when execute runs.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.OrganizationEvent;
import com.talbevel.imapi.ParentOrganizationEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.directory.DirectoryProvider;
import com.talbevel.llsdk6.imsapi.exception.AttributeNotPresentException;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Vector;

import org.apache.log4j.Logger;

public class CreateOrganizationEvent extends IMSEvent implements OrganizationEvent, ParentOrganizationEvent
{
	static final long  serialVersionUID = 7632015171203794683L;
	private static final Logger logger 			= Logger.getLogger("ims.tmt.events.orgevent");
	
	protected Organization _org = null;
	protected Organization _parentOrg = null;

	public CreateOrganizationEvent(TaskSession ts, Organization org) throws Exception
	{
		// Passing a null parent makes the main constructor look the parent up.
		this(ts, org, null);
	}

	public CreateOrganizationEvent(TaskSession ts, Organization org, Organization parentOrg) throws Exception
	{
		super(ts, "CreateOrganizationEvent");
		_org = org;
		_parentOrg = parentOrg;
		
		// The lookup runs only when no parent was supplied and an organization exists. An
		// SmApiException during the lookup leaves the parent null, and construction continues.
		if (_parentOrg == null && _org != null)
		{
			try
			{
				if (org.getImsDirectory().doesSupportOrganizations())
				{
					try
					{
						String orgUniqueName = org.getAttribute("%ORG_MEMBERSHIP%");
						
		                DirectoryProvider directoryProvider = org.getImsDirectory().getDirectoryProvider();
		                Vector            orgAttributes     = new Vector();
		                orgAttributes.add("%ORG_NAME%");
		                
		                // The rights collection is built from a list naming only %ORG_NAME%. It is
		                // passed to getObject together with the membership value, which serves as
		                // the organization's unique name.
		                AttributeRightsCollection arc = AttributeRightsCollection.getAttributeRightsCollection(org.getImsEnvironment(), ObjectType.ORG, orgAttributes.elements());
		                _parentOrg = (Organization) directoryProvider.getObject(ObjectType.ORG, orgUniqueName, arc);
					}
					catch(AttributeNotPresentException anpe)
					{
						logger.debug("Property organization membership not found in the user managed object");
						// The missing membership attribute is logged at debug level and then
						// rethrown.
						throw anpe;
					}
				}
				else
					_parentOrg = org.getImsEnvironment().getRootOrganization();
			}
			catch (SmApiException smE){}
		}
		
		Object[] params = null;
		String key = null;
		if (_org != null)
		{
			// A parent with a non-empty friendly name selects the InOrg key. For org Sales under
			// parent Root, the key is _name plus InOrg and the parameters are Sales and Root.
			// Otherwise the plain key is used with only the org's friendly name.
			if (_parentOrg!=null && _parentOrg.getFriendlyName().length()>0)
			{
				params = new Object[]{_org.getFriendlyName(), _parentOrg.getFriendlyName()};
				key = _name + "InOrg";
			}
			else
			{
				key = _name;
				params = new Object[]{_org.getFriendlyName()};
			}
			super.setLocalizedDescription(key, params);
		}
	}

	/**
	 * Casts untyped arguments. A wrong type raises ClassCastException, while a null parent passes
	 * through the cast and triggers the parent lookup.
	 */
	public CreateOrganizationEvent(TaskSession ts, Object org, Object parentOrg) throws Exception
	{
		this(ts, (Organization)org, (Organization)parentOrg);
	}

	public Organization getOrganization() throws Exception
	{
		return _org;
	}

	public Organization getParentOrg() throws Exception
	{
		return _parentOrg;
	}

	public int execute() throws EventExecuteStateException
	{
		int retVal = 1;
		try
		{
			TheContainer.logInfoMessage("Executing event: " + this.getEventName());
			Organization org = getOrganization();
			// Saves the organization and returns 1 on success. Any exception, including one caused
			// by a null organization, is wrapped in EventExecuteStateException.
			org.modifyObject();
		}
		catch(Exception e)
		{
			throw new EventExecuteStateException(this, e);
		}
		return retVal;
	}
}
