/*
 * Builds an event that saves a group and works out the group's parent organization for the event's
 * localized description. When no organization is given, the constructor resolves it from the
 * group's directory. If the directory supports organizations, it looks up the organization named
 * in the group's org-membership attribute; otherwise it takes the environment's root organization.
 * execute() only saves the group and wraps any failure in EventExecuteStateException.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.GroupEvent;
import com.talbevel.imapi.ParentOrganizationEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.directory.DirectoryProvider;
import com.talbevel.llsdk6.imsapi.exception.AttributeNotPresentException;
import com.talbevel.llsdk6.imsapi.managedobject.Group;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Vector;

import org.apache.log4j.Logger;

public class CreateGroupEvent extends IMSEvent
implements GroupEvent, ParentOrganizationEvent
{
	static final long serialVersionUID = 2290385016787252311L;
	
	protected Group _group = null;
	
	protected Organization _parentOrg = null;
	
	private static final Logger logger = Logger.getLogger("ims.tmt.events.groupevent");

	//////////////////////////////////////////////////////////////////////

	public CreateGroupEvent(TaskSession ts, Group group) throws Exception
	{
		this(ts, group, null);
	}
	
	public CreateGroupEvent(TaskSession ts, Group group, Organization org) throws Exception
	{
		super(ts, "CreateGroupEvent");
		_group = group;
		_parentOrg = org;
        
        // If the lookup throws SmApiException, the parent org stays null, which selects the
        // description without an organization.
        if (_parentOrg == null)
        {
            // no parent org passed in: look it up from the group
            try
            {
                if(group.getImsDirectory().doesSupportOrganizations())
                {
                    try
                    {
                        // The attribute's value serves as the organization's unique name for the
                        // directory fetch.
                        String orgUniqueName = group.getAttribute("%ORG_MEMBERSHIP%");
                        //Get the DirectoryProvider
                        DirectoryProvider directoryProvider = group.getImsDirectory().getDirectoryProvider();
                        //Get the Parent Org from AttributeRightsCollection
                        Vector orgAttributes = new Vector();
                        // The rights collection requests only the org name attribute for the
                        // fetched organization.
                        orgAttributes.add("%ORG_NAME%");
                        AttributeRightsCollection arc = AttributeRightsCollection.getAttributeRightsCollection(
                                group.getImsEnvironment(), ObjectType.ORG, orgAttributes.elements());
                        _parentOrg = (Organization) directoryProvider.getObject(ObjectType.ORG, orgUniqueName, arc);                
                    }
                    catch(AttributeNotPresentException anpe)
                    {
                        // The missing attribute is logged at debug level and rethrown to the outer
                        // handler.
                        logger.debug( "Property organization membership not found in the " +
                                "user managed object");
                        throw anpe;
                    }
                }
                else
                    _parentOrg = group.getImsEnvironment().getRootOrganization();
            }
            catch (SmApiException sae) {
            	// do not set parentOrg, leave null
            }
        }
		
		Object []params     = null;
		String   key = null;
		
		// Create the name for the event (Create Group <GroupName>
		if (_group != null)
		{
			// An organization with an empty friendly name counts as absent. With a named org, the
			// key is the event name plus "InOrg" (for example "CreateGroupEventInOrg"), with the
			// group and org names as the two parameters. Otherwise only the group name is passed.
			if ((_parentOrg != null) && (_parentOrg.getFriendlyName().length()>0)) 
			{
				params = new Object[]{ _group.getFriendlyName(), _parentOrg.getFriendlyName() };
				key = _name + "InOrg";
			} 
			else
			{
				key = _name;
				params = new Object[]{ _group.getFriendlyName() };
			}
			
			super.setLocalizedDescription(key, params);
		}
	}
	
	
	public CreateGroupEvent(TaskSession ts, Object group, Object org) throws Exception
	{
		// Casts the arguments to Group and Organization, then delegates to the typed constructor.
		this(ts, (Group)group, (Organization)org);
	}


	public Group getGroup() throws Exception {
		return _group;
	}
	
	public Organization getParentOrg() throws Exception {
		return _parentOrg;
	}
	
	//////////////////////////////////////////////////////////////////////
	
	/**
    * Executes the event.
	*************************************************************/
	public int execute() throws EventExecuteStateException
	{
		int retVal = 1;

		try
		{
			TheContainer.logInfoMessage("Executing event: " + getEventName());
			
			Group group = getGroup();			
			// Saving the group is the whole of the creation; the parent org plays no part here.
			group.modifyObject();
		}
		catch(Exception e)
		{
			throw new EventExecuteStateException(this, e);
		}
		return retVal;
	}																								 
}
