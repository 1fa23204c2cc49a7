package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.TabHandlerContext;
import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.events.CertificationStatusCertifiedEvent;
import com.talbevel.ims.events.CertificationStatusInCertificationEvent;
import com.talbevel.ims.events.CertifyRoleEvent;
import com.talbevel.ims.events.RemoveGrantorOnAccessRoleEvent;
import com.talbevel.ims.events.RemoveGrantorOnAdminRoleEvent;
import com.talbevel.ims.events.RemoveGrantorOnProvisioningRoleEvent;
import com.talbevel.ims.events.RevokeAccessRoleEvent;
import com.talbevel.ims.events.RevokeAdminRoleEvent;
import com.talbevel.ims.events.RevokeProvisioningRoleEvent;
import com.talbevel.ims.tews6.SchemaAttribute;
import com.talbevel.ims.tews6.SchemaElement;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.managedobject.AccessRole;
import com.talbevel.llsdk6.imsapi.managedobject.AdminRole;
import com.talbevel.llsdk6.imsapi.managedobject.Group;
import com.talbevel.llsdk6.imsapi.managedobject.ProvisioningRole;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.metadata.AttributeRight;
import com.talbevel.llsdk6.imsapi.type.PermissionType;
import com.talbevel.llsdk6.imsimpl.utility.CertificationStatusHelper;

import java.util.Iterator;
import java.util.Vector;

public class UserCertifyRolesTabHandler extends TabHandlerBase
{		 
	private static final long serialVersionUID = 9183921954664681743L;
	// Configuration Property Strings
	// If "1" or "true", this forces the 'Remove' state on all roles
	public static final String REMOVE_ALL	= "RemoveAll";
	// If "1" or "true", this forces the 'Certified' state on all roles
	public static final String REQUIRE_ALL = "RequireAll";
	
    /**
     * Read once in initialize(). getItems() relies on it to decide whether provisioning roles are
     * listed.
     */
    private boolean provisioningEnabled = false;
    /**
     * Null until getItems() first runs. hasPendingChanges() treats null as having no changes.
     */
    private Vector items;

    /**
     * One row of the certification list. Each constructor sets exactly one of the four role or
     * group fields, and the others stay null.
     */
    public class Item
    {
        public static final int STATE_UNDECIDED  = 0;
        public static final int STATE_CERTIFIED  = 1;
        public static final int STATE_REMOVE     = 2;

        private AccessRole              accessRole;
        private AdminRole               adminRole;
        private ProvisioningRole        provisioningRole;
        private Group					group;
        
        private int                     state   = STATE_UNDECIDED;
        private boolean                 asAdmin = false;

        public Item(AccessRole role, boolean asAdmin)
        {
            accessRole = role;
            this.asAdmin = asAdmin;
        }
        
        public Item(AdminRole role, boolean asAdmin)
        {
            adminRole = role;
            this.asAdmin = asAdmin;
        }
        
        public Item(ProvisioningRole role, boolean asAdmin)
        {
            provisioningRole = role;
            this.asAdmin = asAdmin;
        }

        public  Item(Group group, boolean asAdmin)
        {
        	this.group = group;
        	this.asAdmin = asAdmin;        	
        }
        
        public AccessRole getAccessRole()
        {
            return accessRole;
        }

        public AdminRole getAdminRole()
        {
            return adminRole;
        }

        public Group getGroup()
        {
        	return group;
        }

        public ProvisioningRole getProvisioningRole()
        {
            return provisioningRole;
        }
        
        /**
         * An item nobody has decided on reads as certified. That is why generateEvents() queues a
         * CertifyRoleEvent for every role the user left untouched.
         */
        public int getState()
        {
        	int retVal = state;
        	
        	// An undecided item defaults to certified
        	if( state == STATE_UNDECIDED)
        	{
        		// Set the state to certified
        		retVal = STATE_CERTIFIED;
        	}
        	
            return retVal;
        }

        public boolean asAdmin()
        {
            return asAdmin;
        }
        
        /**
         * Checks provisioning, admin, access, then group. It returns null only if all four are
         * null.
         */
        public String getRoleName()
        {
		    if (provisioningRole != null)
		    {
        		return provisioningRole.getFriendlyName();
		    }
		    else if (adminRole != null)
		    {
		        return adminRole.getFriendlyName();
		    }
		    else if (accessRole != null)
		    {
		    	return accessRole.getFriendlyName();
		    }
		    else if(group != null)
		    {
		    	return group.getFriendlyName();
		    }
		    
		    return null;
        }
        
        public void setState(int state)
        {
        	this.state = state;
        }
    }

    @Override
    public void initialize(TabHandlerContext context) throws Exception
    {
        super.initialize(context);
        
        provisioningEnabled = context.getImsEnvironment().getEnvironmentSettingsProvider()
            .getProvisioningDefinition().isEnabled();
        
		// This tab enqueues its certification status event as the primary event. The user profile
		// tab is therefore told to emit its modify event as secondary.
		Iterator tabs = context.getTaskSession().getTabHandlers().iterator();
		while (tabs.hasNext())
		{
			TabHandler tab = (TabHandler)tabs.next();
			if (tab instanceof UserProfileTabHandler)
			{
				((UserProfileTabHandler)tab).generateModifyUserEventAsSecondary();
			}
		}

        User user = (User)_taskSession.getSubject();
    	
    	// Grants read-write on the certification status attribute. The subject can then have that
    	// attribute changed by this task.
    	AttributeRightsCollection rightsCollection = new AttributeRightsCollection();
    	rightsCollection.addEntry(
    			new AttributeRight("%CERTIFICATION_STATUS%",PermissionType.READWRITE));
    	// The last certified date is added only when the directory defines certification status as
    	// a well-known attribute.
    	if( CertificationStatusHelper.isCertificationStatusWellKnownDefined(user.getImsDirectory()))
    	{
    		rightsCollection.addEntry(
    				new AttributeRight("%LAST_CERTIFIED_DATE%",PermissionType.READWRITE));
    	}
		user.addAttributes(rightsCollection);
    }

    /**
     * Builds the item list once and caches it in items, so later calls keep any states set on the
     * items. The list comes from the subject as it was on the first call.
     */
    public Vector getItems() throws Exception
    {
        //if this was already computed, then return it
        if (items != null)
        {
            return(items);
        }

        // Instantiate the item list
        items = new Vector();

        //get user and iterate over its roles, add the roles to the list
        User subject = (User)_taskSession.getSubject();
        // Each role the subject belongs to becomes one item with asAdmin false. A role the subject
        // both belongs to and administers gives two separate items, one from each list.
        Iterator iter = subject.getAccessRolesMember().iterator();
        while (iter.hasNext())
        {
            items.add(new Item((AccessRole)iter.next(), false));
        }
        
        // Roles the subject administers get asAdmin true. Removing one of these removes the
        // subject as grantor rather than revoking membership.
        Iterator iteras = subject.getAccessRolesAdministator().iterator();
        while (iteras.hasNext())
        {
            items.add(new Item((AccessRole)iteras.next(), true));
        }
        
        iter = subject.getAdminRolesMember().iterator();
        while (iter.hasNext())
        {
            items.add(new Item((AdminRole)iter.next(), false));
        }
        
        iteras = subject.getAdminRolesAdministrator().iterator();
        while (iteras.hasNext())
        {
            items.add(new Item((AdminRole)iteras.next(), true));
        }

        // Provisioning roles are listed only when provisioning was enabled at initialize() time.
        // Otherwise they get neither certify nor removal events.
        if (provisioningEnabled)
        {
	        iter = subject.getProvisioningRolesMember().iterator();
	        while (iter.hasNext())
	        {
	            items.add(new Item((ProvisioningRole)iter.next(), false));
	        }
	        
	        iteras = subject.getProvisioningRolesAdministrator().iterator();
	        while (iteras.hasNext())
	        {
	            items.add(new Item((ProvisioningRole)iteras.next(), true));
	        }
        }
        
        // If remove all is set
        if( _configProperties.getString(REMOVE_ALL).equals("1") ||
        	_configProperties.getString(REMOVE_ALL).equals("true"))
        {
        	// Iterate over the items
        	Iterator itemIter = items.iterator();
        	
        	// While there are items
        	while( itemIter.hasNext() )
        	{
        		// Pull the item out
        		Item item = (Item) itemIter.next();
        		
        		// Set the state to remove
        		item.setState(Item.STATE_REMOVE);
        	}
        }
        // else if require all is set
        else if( _configProperties.getString(REQUIRE_ALL).equals("1") ||
	        	_configProperties.getString(REQUIRE_ALL).equals("true"))
	    {
	    	// Iterate over the items
	    	Iterator itemIter = items.iterator();
	    	
	    	// While there are items
	    	while( itemIter.hasNext() )
	    	{
	    		// Pull the item out
	    		Item item = (Item) itemIter.next();
	    		
	    		// Set the state to certified
	    		item.setState(Item.STATE_CERTIFIED);
	    	}
	    }
        
        // RemoveAll is checked before RequireAll, so if both are set every item starts as remove.
        return items;
    }

    /**
     * TEWS reads the names of the user's roles (Roles) and of those certified and removed, and sends
     * the roles it certifies (Certified) and removes (Removed), comma-separated; the other roles keep
     * the state the tab configuration gives them.
     */
    private static final SchemaElement[] schema = { new SchemaAttribute("Roles", "roles", SchemaAttribute.TYPE_STRING),
        new SchemaAttribute("Certified", "certified", SchemaAttribute.TYPE_STRING),
        new SchemaAttribute("Removed", "removed", SchemaAttribute.TYPE_STRING) };

    @Override
    public SchemaElement[] getSchema(TabHandlerMetaDataContext mdcontext) throws Exception
    {
        return schema;
    }

    public String getRoles() throws Exception
    {
        return names(-1);
    }

    public String getCertified() throws Exception
    {
        return names(Item.STATE_CERTIFIED);
    }

    public String getRemoved() throws Exception
    {
        return names(Item.STATE_REMOVE);
    }

    public void setCertified(String roleNames) throws Exception
    {
        setStates(roleNames, Item.STATE_CERTIFIED);
    }

    public void setRemoved(String roleNames) throws Exception
    {
        setStates(roleNames, Item.STATE_REMOVE);
    }

    /** The names of the items in the state (all for -1), comma-separated. */
    private String names(int state) throws Exception
    {
        Vector names = new Vector();
        for (Object item : getItems())
            if (state < 0 || ((Item) item).getState() == state)
                names.add(((Item) item).getRoleName());
        return String.join(",", names);
    }

    private void setStates(String roleNames, int state) throws Exception
    {
        for (String name : roleNames.split(","))
            for (Object item : getItems())
                if (name.trim().equals(((Item) item).getRoleName()))
                    ((Item) item).setState(state);
    }

    //check with each role in the list to see if any of them
    //has a state other than undecided
    @Override
    public boolean hasPendingChanges()
    {
        boolean hasChanges = false;
        // Before the list has been built, no item states exist, so the tab reports no pending
        // changes.
        if (items != null)
        {
            Iterator iter = items.iterator();
            while (iter.hasNext())
            {
                Item item = (Item)iter.next();
                if (item.state != Item.STATE_UNDECIDED)
                {
                    hasChanges = true;
                    break;
                }
            }
        }
        return(hasChanges);
    }

    //iterate over each role in the list and add a certify or removal event.
	@Override
	public void generateEvents() throws Exception
	{
		//get the subject
        User subject = (User)_taskSession.getSubject();

        // Enqueue the certification event
	    CertificationStatusInCertificationEvent certificationEvent = 
	    	new CertificationStatusInCertificationEvent(_taskSession,subject);
	    // Enqueued once per task, before any per-role events and even when the subject has no
	    // roles.
	    _taskSession.enqueuePrimaryEvent(certificationEvent);
        
        // For each item in the task list
        Iterator iter = getItems().iterator();
		while (iter.hasNext())
		{
			Item item = (Item)iter.next();
            IMSEvent event = null;
            
            // If the state is set to remove
            if (item.getState() == Item.STATE_REMOVE)
            {
            	// If the item is an access role
	            if (item.getAccessRole() != null)
	            {
	            	// If the item is set to be processed as an administrator
	            	if( item.asAdmin() )
	            	{
	            		// Then the removal must be performed as an administrator
	                    event = new RemoveGrantorOnAccessRoleEvent(_taskSession, subject,
	                    		item.getAccessRole());	
	            	} 
	            	// else the role should be processed as a member
	            	// normal revocation logic occurs
	            	else
	            	{
	                    event = new RevokeAccessRoleEvent(_taskSession, subject,
	                    		item.getAccessRole());
	            	}
	            }
	            // If the item is an admin role
	            else if (item.getAdminRole() != null)
	            {
	            	// If the item is to be processed as an administrator
	            	if( item.asAdmin() )
	            	{
	            		// Then the removal must be performed as an administrator
	                    event = new RemoveGrantorOnAdminRoleEvent(_taskSession, subject,
	                    		item.getAdminRole());
	            	}
	            	// else it should be processed as a member
	            	// normal revocation logic occurs
	            	else
	            	{
	                    event = new RevokeAdminRoleEvent(_taskSession, subject,
	                    		item.getAdminRole());
	            	}
	            }
	            // If the item is a provisioning role
	            else if (item.getProvisioningRole() != null)
	            {
	            	// If the item is to be processed as an administrator
	            	if( item.asAdmin() )
	            	{
	            		// Then the removal must be performed as an administrator
	                    event = new RemoveGrantorOnProvisioningRoleEvent(
	                    		_taskSession,
	                    		subject,
	                    		item.getProvisioningRole());
	            	}
	            	// else it should be processed as a member
	            	// normal revocation logic occurs
	            	else
	            	{
	                    event = new RevokeProvisioningRoleEvent(
	                    		_taskSession,
	                    		subject,
	                    		item.getProvisioningRole());
	            	}
                    
	            }

                if (event != null)
                {
                    // Task workflow settings from the configuration go onto removal events only.
                    // Certify events are queued without them.
                    TabHandlerHelper.setTaskWorkflow(event,_configProperties);
                }
            }
            // else if the state is set to certified
            else if (item.getState() == Item.STATE_CERTIFIED)
            {
            	// If the item is an access role
            	if (item.getAccessRole() != null)
            	{
            		// Generate the certification event
            		event = new CertifyRoleEvent(_taskSession,subject,
            				item.getAccessRole(),item.asAdmin());
            	}
            	// else if the item is an admin role
            	else if (item.getAdminRole() != null)
            	{
            		// Generate the certification event
            		event = new CertifyRoleEvent(_taskSession, subject, 
            			item.getAdminRole(),item.asAdmin());
            	}
            	// else if the item is a provisioning role
            	else if (item.getProvisioningRole() != null)
            	{
            		// Generate the certification event
            		event = new CertifyRoleEvent(_taskSession, subject,
            				item.getProvisioningRole(),item.asAdmin());
            	}
            }

            // If the user decided to perform something with the item
            if( event != null )
            {
            	// Queue the task event
            	_taskSession.enqueueSecondaryEvent(event);
            }
		}
		// With every role decided the user ends certified (status and last certified date)
		_taskSession.enqueueSecondaryEvent(new CertificationStatusCertifiedEvent(_taskSession, subject));
	}
	
    /**
     * These names describe the events this tab can produce. Keep them in step with the classes
     * created in generateEvents().
     */
    @Override
    public Vector getEventsGeneratedFromTab(TabHandlerMetaDataContext mdcontext) throws Exception
    {
        Vector results = new Vector();
        
        results.add("CertificationStatusInCertificationEvent");
        results.add("CertifyRoleEvent");

        results.add("RemoveGrantorOnAccessRoleEvent"); 
        results.add("RevokeAccessRoleEvent"); 

        results.add("RemoveGrantorOnAdminRoleEvent"); 
        results.add("RevokeAdminRoleEvent");

        results.add("RemoveGrantorOnProvisioningRoleEvent"); 
        results.add("RevokeProvisioningRoleEvent");
 		results.add("CertificationStatusCertifiedEvent");
       
        return results;
    }
    
}
