/*
 * Models creation of a user. The constructors record the user, resolve its parent organization
 * when none is given, and build a localized description from the user's name and parent. execute
 * saves the user and then persists binary attributes; for eTrustAdminDirectory it also routes an
 * operation id and return messages through extra properties. getNotificationChangeSet first
 * shortens the manager attribute to a user id, then builds the analytics change set for the new
 * user.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.AnalyticsEvent;
import com.talbevel.imapi.ParentOrganizationEvent;
import com.talbevel.imapi.UserEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.analytics.AnalyticsEngineProviderFactory;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.BinaryAttributeHelper;
import com.talbevel.ims.util.EventHelper;
import com.talbevel.ims.util.ProvRolesHelper;
import com.talbevel.llsdk6.imsapi.ImsDirectory;
import com.talbevel.llsdk6.imsapi.analytics.ChangeSet;
import com.talbevel.llsdk6.imsapi.analytics.provider.ChangeSetHelper;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.directory.DirectoryProvider;
import com.talbevel.llsdk6.imsapi.eTrustAdminDirectory;
import com.talbevel.llsdk6.imsapi.exception.AttributeNotPresentException;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsimpl.TunnelObject;
import com.talbevel.llsdk6.imsimpl.settings.ProvisioningDefinitionImpl;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Hashtable;
import java.util.Vector;

import javax.naming.ldap.LdapName;

import org.apache.log4j.Logger;

public class CreateUserEvent extends IMSEvent implements UserEvent, ParentOrganizationEvent, AnalyticsEvent
{
	static final long serialVersionUID 	= 8470573313830774425L;
	private static final Logger logger 	= Logger.getLogger("ims.tmt.events.userevent");
	
	protected User _user = null;
	protected Organization _parentOrg = null;
	
	public CreateUserEvent(TaskSession ts, User user) throws Exception
	{
		// A null organization makes the main constructor resolve the parent.
		this(ts, user, null);
	}
	
	public CreateUserEvent(TaskSession ts, User user, Organization org) throws Exception
	{
		super(ts, "CreateUserEvent");
		_user = user;
		_parentOrg = org;
		
		// With organization support, the org named by %ORG_MEMBERSHIP% is fetched using a rights
		// collection that lists only %ORG_NAME%. Otherwise the root organization is used. An
		// SmApiException during this leaves the parent null.
		if (_parentOrg == null)
		{
			try
			{
				if (user.getImsDirectory().doesSupportOrganizations())
				{
					try
					{
						String orgUniqueName = user.getAttribute("%ORG_MEMBERSHIP%");
						
		                DirectoryProvider directoryProvider = user.getImsDirectory().getDirectoryProvider();
		                Vector            orgAttributes     = new Vector();
		                orgAttributes.add("%ORG_NAME%");
		                
		                AttributeRightsCollection arc = AttributeRightsCollection.getAttributeRightsCollection(user.getImsEnvironment(), ObjectType.ORG, orgAttributes.elements());
		                _parentOrg = (Organization) directoryProvider.getObject(ObjectType.ORG, orgUniqueName, arc);
					}
					catch(AttributeNotPresentException anpe)
					{
						logger.debug("Property organization membership not found in the user managed object");
						// The missing membership attribute is rethrown after being logged at debug
						// level.
						throw anpe;
					}
				}
				else
					_parentOrg = user.getImsEnvironment().getRootOrganization();
			}
			catch (SmApiException smE){}
		}
		
		Object[] params = null;
		String key = null;
		if (_user != null)
		{
			// For full name Ann Lee and friendly name alee, the name is Ann Lee (alee). Without
			// %FULL_NAME%, only the friendly name is used.
			String userName = _user.containsAttribute("%FULL_NAME%") ? 
							  _user.getAttribute("%FULL_NAME%") + " (" + _user.getFriendlyName() + ")" : 
							  _user.getFriendlyName();
			
			// A parent with a non-empty friendly name switches to the InOrg key and adds the
			// parent's friendly name as a second parameter, for example Ann Lee (alee) and Sales.
			if (_parentOrg!=null && _parentOrg.getFriendlyName().length()>0)
			{
				params = new Object[]{userName, _parentOrg.getFriendlyName()};
				key = _name + "InOrg";
			}
			else
			{
				key = _name;
				params = new Object[]{userName};
			}
			super.setLocalizedDescription(key, params);
		}
	}
	public CreateUserEvent(TaskSession ts, Object user, Object org) throws Exception
	{
		this(ts, (User)user, (Organization)org);
	}
	
	public User getUser() throws Exception
	{
		return _user;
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
			User user = getUser();
			ImsDirectory imsd = user.getImsDirectory();
			// For eTrustAdminDirectory, the operation id is passed under eTUseOperationID. After
			// the save, the same hashtable is checked for return messages under
			// TunnelObject.DS_RETURN_MESSAGE_ATTR, and any found become event status details.
			if (imsd!=null && imsd instanceof eTrustAdminDirectory)
			{
			    Hashtable extraProperties = new Hashtable();
			    extraProperties.put("eTUseOperationID", ProvisioningDefinitionImpl.getIMOperationId(getEventId()));
				user.modifyObject(extraProperties);
				if (extraProperties.containsKey(TunnelObject.DS_RETURN_MESSAGE_ATTR)) {
				    Vector retMessage = (Vector)extraProperties.get(TunnelObject.DS_RETURN_MESSAGE_ATTR);
				    EventHelper.addStatusDetailForEvent(this, retMessage);
				}
			}
			else
				user.modifyObject();
			// Binary attributes are persisted only after the user itself has been saved.
			BinaryAttributeHelper.persist(getTaskSession(), user); 
		}
		catch(Exception e)
		{
			// Errors go to ProvRolesHelper.processJIAMException. If that call returns, execute
			// returns 1.
			ProvRolesHelper.processJIAMException(this, e);
		}
		return retVal;
	}

    /**
    * This method implements the AnalyticsEvent
    * interface.
    *
    * It creates a {@link ChangeSet} for the created user,
    * with the manager reduced to its user id.
    *
    * @return The ChangeSet for this event.
    * @throws Exception
    */
   public ChangeSet getNotificationChangeSet() throws Exception {

       final ChangeSetHelper changeSetHelper = AnalyticsEngineProviderFactory.getProvider(getPrimaryManagedObject().getImsEnvironment()).getChangeSetHelper();

       final User user = getUser();

       // A non-blank manager value is parsed as an LDAP DN and replaced, on the user object
       // itself, by the value of its leftmost RDN. For example,
       // uid=jdoe,ou=People,dc=example,dc=com has size 4, getRdn(3) is uid=jdoe, and the stored
       // value becomes jdoe.
       if (user.containsAttribute("%MANAGER%")) {
    	   // A value that fails to parse is left unchanged, because the exception is dropped.
    	   try {
    		   String manager = user.getAttribute("%MANAGER%");
    		   if (manager != null && manager.trim().length() > 0) {
    			   LdapName name = new LdapName(manager);
                   String managerUID = name.getRdn(name.size() - 1).getValue().toString();
                   user.setAttribute("%MANAGER%", managerUID);
    		   }
    	   }
    	   catch (Exception e) {    		   
    	   }
       }

       // The change set is built after the manager rewrite, so it carries the shortened id.
       return changeSetHelper.buildChangeSetForCreate(user, changeSetHelper.constructIdentifier(getPrimaryManagedObject().getImsEnvironment(), getEventName(), getEventId()));
   }
}
