package com.talbevel.ims.adapters;

import com.talbevel.imapi.BLTHAdapter;
import com.talbevel.imapi.BLTHContext;
import com.talbevel.imapi.ProviderAccessor;
import com.talbevel.ims.AttributeNames;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.ims.tabhandlers.ProfileTabHandler;
import com.talbevel.ims.tabhandlers.TabHandler;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.provider.GroupProvider;
import com.talbevel.llsdk6.imsapi.provider.ManagedObjectProvider;
import com.talbevel.llsdk6.imsapi.provider.OrganizationProvider;
import com.talbevel.llsdk6.imsapi.provider.UserProvider;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Rejects create and modify tasks whose user, group, org or other managed object would share an
 * identifying name or auth attribute with an existing one.
 */
public class BlthCheckForDuplicates extends BLTHAdapter implements AttributeNames
{
  /**
   * Shared by all instances and passed as the attribute list to the group and org lookups. Nothing
   * is ever added, so it stays empty.
   */
  static private Enumeration EMPTY = new Vector().elements();
  
  protected String PROP_CHECK_ORG = "checkDuplicateOrg";
  protected String PROP_CHECK_GRP = "checkDuplicateGroup";

  // these variables keep track of whether or not to check 
  // for duplicate orgs and groups; they are set from the
  // properties passed in at initialization
  protected boolean m_checkDuplicateOrg = true;
  /**
   * Both checks default to on, and only an explicit property turns them off.
   */
  protected boolean m_checkDuplicateGrp = true;
  
  // the customer authentication attribute
  protected String custAuthAttribute = "%USER_ID%";

    public void init(Hashtable htProp) throws Exception
    {
        if (htProp != null)
        {
	   String checkDuplicateOrg = (String) htProp.get(PROP_CHECK_ORG);
	   String checkDuplicateGrp = (String) htProp.get(PROP_CHECK_GRP);
	   
	   if ( checkDuplicateOrg != null )
	   {
			// Boolean.valueOf gives true only for "true" in any case. Any other non-null value,
			// such as "yes", turns the check off.
			m_checkDuplicateOrg = Boolean.valueOf(checkDuplicateOrg).booleanValue();
	   }
	   
	   if ( checkDuplicateGrp != null )
	   {
			m_checkDuplicateGrp = Boolean.valueOf(checkDuplicateGrp).booleanValue();
	   }
	   
        }
		
		TheContainer.logDebugMessage("checkDuplicateOrg =  " + m_checkDuplicateOrg);
		TheContainer.logDebugMessage("checkDuplicateGrp =  " + m_checkDuplicateGrp);
		
    }
    
    /**
     * Replaces the default "%USER_ID%" with the auth attribute configured for the user console.
     * The create and modify user checks compare against it.
     */
    public void init(Hashtable htProp, ProviderAccessor providerAccessor) throws Exception
    {
		super.init(htProp, providerAccessor);
		// get the customer auth attribute
		custAuthAttribute = providerAccessor.getEnvironmentSettingsProvider().
							getUserConsoleDefinition().getAuthAttribute(); 
    }

	public boolean shouldExecute(BLTHContext ctx) throws Exception

  {

	TheContainer.logDebugMessage("BLTHCheckForDuplicates","tasktrack.tmt.validation");

	// Stays false unless an object with a primary type is created, or a modify changed an
	// identifying attribute.
	boolean executeBLTH = false;

	// Check to see if we are creating an object. 

	if(ctx.isObjectBeingCreated() && 
	  (ctx.getTSContext().getTask().getPrimaryObjectType() != ObjectType.NONE))

	{

		TheContainer.logDebugMessage("isObjectBeingCreated returned TRUE", "tasktrack.tmt.validation");

		executeBLTH = true;

	}

	else if(ctx.getTSContext().getTask().getActionType() == ActionType.MODIFY)
	{
		// On modify, only run the duplicates check when a profile tab handler
		// has changed the identifying attribute of the object.

	 	// Does our task tab handlers contain a profiletabhandler?? Let's see!
		Vector tabs = ctx.getTaskTabHandlers();
         
		// Get the ManagedObject!
		ManagedObject mo = ctx.getTSContext().getSubject();

		// First, we check if the task deals with a USER, GROUP, or ORG.
		if((ctx.getTSContext().getTask().getPrimaryObjectType() == ObjectType.USER) ||
		   (ctx.getTSContext().getTask().getPrimaryObjectType() == ObjectType.GROUP) ||
		   (ctx.getTSContext().getTask().getPrimaryObjectType() == ObjectType.ORG))
		{
		 	// Search through tab handlers and look for a profile handler
			for(int i=0; i < tabs.size(); i++)
			{
				// Here is our profile handler!
			 	TabHandler handler = (TabHandler)tabs.elementAt(i);
				// On modify, only tasks with a profile tab are examined. Several profile handlers
				// just set the same flag again.
				if (handler instanceof ProfileTabHandler)
				{
				 	ManagedObject mObj = null;
					// Any exception while comparing, such as a null current value, leaves
					// executeBLTH as it was, so the check is skipped.
					try
					{
						// Check to see if the name for this object
						// has been updated. If it has, we want 
						// to set executeBLTH to TRUE 
						// so the duplicates check can be made.

						// Get ManagedObject!	
						mObj = ctx.getTSContext().getSubject();
						
						// Is this a GROUP? Let's see!
						if(mObj.getObjectType() == ObjectType.GROUP)
						{
							//Let's see if it's been modified!
							if(!mObj.getAttribute("%GROUP_DN%").equals
							   (mObj.getOriginalAttribute("%GROUP_DN%")))
							{
								TheContainer.logDebugMessage("Executing BLTH Check for duplicate - group name was changed and need to validate");

								// the group name was modified
								executeBLTH = true;
							}
						
						}
						// Is this an ORG? Let's see!
						if(mObj.getObjectType() == ObjectType.ORG)
						{
							//Let's see if it's been modified!
							if(!mObj.getAttribute("%ORG_DN%").equals
							   (mObj.getOriginalAttribute("%ORG_DN%")))
							{
								TheContainer.logDebugMessage("Executing BLTH Check for duplicate - org name was changed and need to validate");

								// the org name was modified
								executeBLTH = true;
							}
						
						}
						// Let's see if it's a USER! 
						if(mObj.getObjectType() == ObjectType.USER)
						{
							//Let's see if it's been modified!
							// only when the auth attribute is not the user id
							if(!this.custAuthAttribute.equalsIgnoreCase("%USER_ID%") &&
								!mObj.getAttribute(this.custAuthAttribute).equals
								(mObj.getOriginalAttribute(this.custAuthAttribute)))
							{
								// Reached only when the auth attribute is not "%USER_ID%" and its
								// value changed. A changed user id alone never triggers the check.
								TheContainer.logDebugMessage("Executing BLTH Check for duplicate - User authentication attribute was changed and need to validate");
								// the user authentication attribute was modified
								executeBLTH = true;
							}
						}
					}
					catch(Exception e)
					{
						// If we get an exception here, the ID
						// is treated as not modified
						
						TheContainer.logDebugMessage("NOT Executing BLTH Check for duplicate - task did not modify ID");
					}
				}
			}
		}
		else
		{
			// Search through tab handlers and look for a profile handler
			for(int i=0; i < tabs.size(); i++)
			{
				// Here is our profile handler!
			 	TabHandler handler = (TabHandler)tabs.elementAt(i);
				if (handler instanceof ProfileTabHandler)
				{
					// provisioning role modification dup checks
					if((mo.getObjectType() == ObjectType.PROVISIONING_ROLE) && (mo.containsAttribute("friendlyName")))
					{
						//Lets see if an existing definition has been modified
						String orgName = mo.getAttribute("friendlyName");
						// A provisioning role is checked only when its friendlyName differs from
						// the original value.
						String oldName = mo.getOriginalAttribute("friendlyName");
						if( !(orgName.equals(oldName)))
						{
							executeBLTH = true;  // need to do check for duplicates
						}
					}
				}
			}
		}
	}

	return executeBLTH;
  }

	
  public int handleTask(BLTHContext ctx) throws Exception
  {
  	TheContainer.logDebugMessage("BLTHCheckForDuplicates - in handleTask");
  	// Create and self-create share these checks. Every action type then also reaches the MODIFY
  	// test below, which only MODIFY passes.
  	if ((ctx.getTSContext().getTask().getActionType() == ActionType.CREATE) ||
  	     (ctx.getTSContext().getTask().getActionType() == ActionType.SELFCREATE))
  	{
	    if ( ctx.getTSContext().getSubject().getObjectType() == ObjectType.GROUP )
	    {
		// verify duplicate group name
		if ( this.m_checkDuplicateGrp )
		{
		    String groupId = ctx.getTSContext().getSubject().getAttribute("%GROUP_NAME%");
			
			TheContainer.logDebugMessage("Checking for duplicates on group with id: " + groupId, "tasktrack.tmt.validation");
			
		    // A null or empty group name skips the check instead of failing the task.
		    if ( groupId != null && groupId.length() != 0)
		    {
			GroupProvider gp = ctx.getGroupProvider();
			try {
				// A unique name shows up as false or as NoSuchObjectException, and both are
				// treated as no duplicate.
				boolean isDupe = gp.isDuplicateGroup(groupId, this.EMPTY);
				if (isDupe == true)
				{
				    TheContainer.logErrorMessage("Task Validator: Group ID " + groupId + " is a duplicate.  Invalid group id");
				    Object[] params = { groupId };
				    IMSException imsx = new IMSException ("5007", params);
				    throw imsx;
				}
			} catch (NoSuchObjectException ex ) {
			  	// Bravissimo!
			  	TheContainer.logDebugMessage("Group " + groupId + " is unique - no duplicates");
			}
		    }
		}
	    }
	    else if ( ctx.getTSContext().getSubject().getObjectType() == ObjectType.USER )
	    {
		// verify duplicate user name and auth attribute
		String userId = ((com.talbevel.llsdk6.imsapi.managedobject.User) ctx.getTSContext().getSubject()).getRDN();
		
		TheContainer.logDebugMessage("Checking for duplicates on user with id: " + userId, "tasktrack.tmt.validation");
		
		// An empty or null RDN skips both the user id and auth attribute checks.
		if ( userId != null && userId.length() != 0)
		{
		    UserProvider up = ctx.getUserProvider();
		    
		  	// The auth attribute check is skipped when this value is null, empty or the same
		  	// String instance as the user id. The != test compares references, so an equal but
		  	// separate string is still looked up.
		  	String custAuthAttributeValue = ((com.talbevel.llsdk6.imsapi.managedobject.User) 
		  		ctx.getTSContext().getSubject()).getAttribute(this.custAuthAttribute);

		    // check userid (rdn) for duplicate
		    if (up.isDuplicateUser(userId))
		    {
		        TheContainer.logErrorMessage("Task Validator: User ID " + userId + " is a duplicate.  Invalid user id");
		        Object[] params = { userId };
		        IMSException imsx = new IMSException ("5006", params);
		        throw imsx;
		    }
		    // then check the customer auth attribute for duplicate
			if (custAuthAttributeValue != null && custAuthAttributeValue.length() != 0 && 
					custAuthAttributeValue != userId && 
						up.findUserDuplicateByAuthAttribute(custAuthAttributeValue))
			{
			    // display the display name of the attribute in an error message
                User user = (com.talbevel.llsdk6.imsapi.managedobject.User) ctx.getTSContext().getSubject();
                // Message "5016" carries the attribute's display name, not the duplicate value.
                String attrDisplayName = user.getAttributeDefinition(this.custAuthAttribute).getDisplayName();
                
			    TheContainer.logErrorMessage(
			        "Task Validator: " + attrDisplayName + " " + custAuthAttributeValue + " is a duplicate. Invalid " + attrDisplayName);
			    Object[] params = { attrDisplayName };
                IMSException imsx = new IMSException ("5016", params);
                throw imsx;
			}
			
	            // Cool.. no dupes!
		    TheContainer.logDebugMessage("User " + userId + " is unique - no duplicates");
		 }
	    }  
	    else if ( ctx.getTSContext().getSubject().getObjectType() == ObjectType.ORG )
	    {
		if (this.m_checkDuplicateOrg)
		{
		    // verify duplicate org name
		    String orgId = ctx.getTSContext().getSubject().getAttribute("%ORG_NAME%");

			TheContainer.logDebugMessage("Checking for duplicates on group with id: " + orgId, "tasktrack.tmt.validation");
		    if ( orgId != null && orgId.length() != 0 )
		    {
			OrganizationProvider op = ctx.getOrganizationProvider();
			try {
		    		boolean isDupe = op.isDuplicateOrg(orgId, this.EMPTY);
	            if (isDupe == true)
	            {
	                TheContainer.logErrorMessage("Task Validator: Org ID " + orgId + " is a duplicate.  Invalid org id");
	                Object[] params = { orgId };
	                IMSException imsx = new IMSException ("5008" ,params);
	                throw imsx;
	            }
	          } catch (NoSuchObjectException e) {
	                // Bravissimo!
	                TheContainer.logDebugMessage("Organization " + orgId + " is unique - no duplicates");
		    }
		    }
		}

	    }
		else if( (ctx.getTSContext().getSubject().getObjectType() == 
					ObjectType.PROVISIONING_ROLE) && (isMODuplicate(ctx)) ) 
		{
			// If we search for the provisioning role name
			// and get a result, then we must have a duplicate.
			Object[] params = { ctx.getTSContext().getSubject().getFriendlyName() };
			// On create the subject is not stored yet, so any match by friendly name is another
			// object.
			IMSException imsx = new IMSException ("5016", params);
            throw imsx;
      	}
	}
	
	// On modify, a renamed GROUP or ORG is checked by name, and NONE subjects get no lookup here.
	if (ctx.getTSContext().getTask().getActionType() == ActionType.MODIFY)
	{
		ObjectType ot =  ctx.getTSContext().getSubject().getObjectType();

		boolean bCheckUser = false;
		// if the authentication attribute is something other than the user id,
		// we need to check for duplicates in the users
		if ((ot == ObjectType.USER) && (!this.custAuthAttribute.equalsIgnoreCase("%USER_ID%")))
		{	
			// Users whose auth attribute is the user id are not checked by auth attribute. They
			// fall to the friendly-name lookup in the else branch.
			bCheckUser = true;
		}
		if ((ot == ObjectType.GROUP) && this.m_checkDuplicateGrp)
		{
			ManagedObject subject = ctx.getTSContext().getSubject();
			String groupId = subject.getAttribute("%GROUP_NAME%");
			if ((groupId != null) && (groupId.length() != 0) &&
				!groupId.equalsIgnoreCase(subject.getOriginalAttribute("%GROUP_NAME%")))
			{
				try {
					if (ctx.getGroupProvider().isDuplicateGroup(groupId, this.EMPTY))
					{
						TheContainer.logErrorMessage("Task Validator: Group ID " + groupId + " is a duplicate.  Invalid group id");
						Object[] params = { groupId };
						throw new IMSException ("5007", params);
					}
				} catch (NoSuchObjectException ex) {
					TheContainer.logDebugMessage("Group " + groupId + " is unique - no duplicates");
				}
			}
		}
		if ((ot == ObjectType.ORG) && this.m_checkDuplicateOrg)
		{
			ManagedObject subject = ctx.getTSContext().getSubject();
			String orgId = subject.getAttribute("%ORG_NAME%");
			if ((orgId != null) && (orgId.length() != 0) &&
				!orgId.equalsIgnoreCase(subject.getOriginalAttribute("%ORG_NAME%")))
			{
				try {
					if (ctx.getOrganizationProvider().isDuplicateOrg(orgId, this.EMPTY))
					{
						TheContainer.logErrorMessage("Task Validator: Org ID " + orgId + " is a duplicate.  Invalid org id");
						Object[] params = { orgId };
						throw new IMSException ("5008", params);
					}
				} catch (NoSuchObjectException e) {
					TheContainer.logDebugMessage("Organization " + orgId + " is unique - no duplicates");
				}
			}
		}
		if ((ot != ObjectType.NONE) && 
			(ot != ObjectType.GROUP) && 
			(ot != ObjectType.ORG) )
		{
			if (bCheckUser)
			{
				UserProvider up = ctx.getUserProvider();
		    
				String custAuthAttributeValue = ((com.talbevel.llsdk6.imsapi.managedobject.User) 
					ctx.getTSContext().getSubject()).getAttribute(this.custAuthAttribute);
			
				if (up.findUserDuplicateByAuthAttribute(custAuthAttributeValue))
				{
					// display the display name of the attribute in an error message
					User user = (com.talbevel.llsdk6.imsapi.managedobject.User) ctx.getTSContext().getSubject();
					String attrDisplayName = user.getAttributeDefinition(this.custAuthAttribute).getDisplayName();
				
					Object[] params = { attrDisplayName };
					IMSException imsx = new IMSException ("5016", params);
					throw imsx;
				}
			}
			else
			{
				// Here we want to grab an instance of the subject
				// (ManagedObject) and the provider, and give
				// the name to the provider to see if we have
				// a duplicate on our hands.
				if(isMODuplicate(ctx) )
				{
					// We have a duplicate! SHAME ON US!
					Object[] params = { ctx.getTSContext().getSubject().getFriendlyName() };
					IMSException imsx = new IMSException ("5016", params);
					throw imsx;
				}
			}
		}
	}

    return 0; // Everything's OK
  }

  // A method that determines whether or not the managed object already exists
  private boolean isMODuplicate (BLTHContext ctx) throws Exception
  {
    // True when the subject's provider finds any object with the subject's friendly name, the
    // subject included. A null result or NoSuchObjectException gives false, and other exceptions
    // propagate.
    boolean isDuplicate = false;
    ManagedObject moreturn = null;
    
    // Try to find a ManagedObject if there is one..
    try
    {
	    ManagedObject mo =  ctx.getTSContext().getSubject();
	    
	    ManagedObjectProvider mop = ctx.getManagedObjectProvider(mo.getObjectType());
	    
		// Search for the name
	    moreturn = mop.findManagedObject (mo.getFriendlyName(), new AttributeRightsCollection());
      // If it returned a ManagedObject, then return true
      if (moreturn != null)
      {
        isDuplicate = true;
      }
    }
    catch (NoSuchObjectException ex)
		{
    	isDuplicate = false;
    }
    return isDuplicate;
  }
}
