package com.talbevel.ims.events;

import com.talbevel.imapi.GeneratesFlushUser;
import com.talbevel.imapi.IMEvent;
import com.talbevel.imapi.ProvisioningTransactionProtectionEvent;
import com.talbevel.imapi.ProvisioningTransactionProtectionHelper;
import com.talbevel.imapi.UserEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.EventHelper;
import com.talbevel.ims.util.Localizer;
import com.talbevel.ims.util.ProvRolesHelper;
import com.talbevel.ims.util.SynchronizeAccountsHelper;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.metadata.AttributeRight;
import com.talbevel.llsdk6.imsapi.type.PermissionType;
import com.talbevel.llsdk6.imsimpl.TunnelObject;
import com.talbevel.llsdk6.imsimpl.settings.ProvisioningDefinitionImpl;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Deliver a collection of attributes that are to be
 * synchronized with accounts.  The attributes are and may be
 * any attribute on a user.
 *
 */
public class SynchronizeAttributesWithAccountsEvent extends IMSEvent implements UserEvent, GeneratesFlushUser, ProvisioningTransactionProtectionEvent
{
    /**
     * Set only by performEPOffline. On the direct sync path it stays null, so getRetryEvent
     * returns null.
     */
    private IMEvent retryEvent = null;
    
    /**
     * ID unique to this class. Should change when this class or subclasses
     * are changed.
     */
    static final long serialVersionUID = -3198397305276284609L;

    protected User _user = null;
    private static final String SYNC_ATTR_NAMES_KEY = "AttributeNamesToSync";
    private static final String MODIFYUSER_WITHSYNC_KEY = "ModifyUserWithSync";
    public static final String LOG_CATEGORY = "events.SynchronizeAttributesWithAccounts";
    private static Logger logger = Logger.getLogger(LOG_CATEGORY);
    
    /**
     * Constructor, sets up the necessary information with which a
     * SynchronizeAttributesWithAccounts event can be constructed from user provided
     * parameters at runtime. In particular this constructor must create a
     * name that can be used as a display string when the event is to be
     * communicated to the user - e.g., when being added to or deleted from
     * a task or when viewing the details of a task in progress or
     * completed.
     *
     * @param ts a task session object
     * @param user  - the account for which a attributes are to be synchronized
     * @param attributeNames - the set of attributes that are to be synchronized with accounts
     *
     */
    public SynchronizeAttributesWithAccountsEvent(TaskSession ts, User user, Vector attributeNames) throws Exception
    {
        //pass the event its name
        super(ts, "SynchronizeAttributesWithAccountsEvent");
        // A null user is accepted here. The description is then left unset, and execute later
        // fails on the null user.
        _user = user;
        if (_user != null)
        {
            // Don't translate the user's full name as it comes from a user attribute.
            String userName = _user.containsAttribute("%FULL_NAME%") ?
                _user.getAttribute("%FULL_NAME%") + " (" + _user.getFriendlyName() + ")" :
                                _user.getFriendlyName();
            super.setLocalizedDescription(_name, new Object[] {userName});
        }
        
        // A null list stores nothing, and getAttributeNames then returns an empty Vector.
        if (attributeNames != null)
        {
            _attributes.put(SYNC_ATTR_NAMES_KEY, attributeNames);
        }
    }

    /**
     * Constructor boolean parameter to indicate whether the user should
     * be modified with account synchronization or not. Using this constructor
     * along with a user modification event has the effect of modifying attributes
     * on a user object and having them be synched directly with accounts.
     * Thus if this flag is set to true, then a synchronization call is made
     * that has the effect of modifying attributes on the user object in the
     * resource repository and synching them with accounts in one step.
     *
     * @param ts a task session object
     * @param user  - the account for which a attributes are to be synchronized
     * @param modifyWithSync - flag indicating if modification with synching should take place or not
     *
     */
    public SynchronizeAttributesWithAccountsEvent(TaskSession ts, User user, boolean modifyWithSync) throws Exception
    {
        //pass the event its name
        super(ts, "SynchronizeAttributesWithAccountsEvent");
        _user = user;
        if (_user != null)
        {
            // Don't translate the user's full name as it comes from a user attribute.
            String userName = _user.containsAttribute("%FULL_NAME%") ?
                _user.getAttribute("%FULL_NAME%") + " (" + _user.getFriendlyName() + ")" :
                                _user.getFriendlyName();
            super.setLocalizedDescription(_name, new Object[] {userName});
        }

        // false stores nothing. A missing key reads as false in isModifyWithSyncSet.
        if(modifyWithSync)
            _attributes.put(MODIFYUSER_WITHSYNC_KEY, "true");
    }

    /**
     * Get the user object that is to be modified for this event.
     *
     * @return The user
     */
    public User getUser()
        throws Exception
    {
        return _user;
    }

    /**
     * Get the attribute names to sync with accounts for this event.
     *
     * @return The attribute Names to sync, empty if none were set.
     */
    public Vector getAttributeNames()
    {
        // The empty Vector made for a missing key is not stored, so adding to it does not change
        // the event.
        Vector names = (Vector)_attributes.get(SYNC_ATTR_NAMES_KEY);
        if(names == null)
            names = new Vector();
        return names;
    }

    /**
     * Set the attribute names for this event.
     *
     * @param attributeNames The attribute name set to sync with accounts.
     */
    public void setAttributeNames(Vector attributeNames)
    {
        // null is ignored, so a list once set cannot be cleared through this method.
        if (attributeNames != null)
        {
            _attributes.put(SYNC_ATTR_NAMES_KEY, attributeNames);
        }
    }

    /**
     * Check to see if the target user should be modified with sychronization
     * to the underlying user account.
     *
     * @return true only if the flag is set to "true"
     */
    private boolean isModifyWithSyncSet()
    {
        boolean bool = false;

        String boolStr = (String)_attributes.get(MODIFYUSER_WITHSYNC_KEY);

        // Compared case-insensitively, so "TRUE" also counts. Any other value, or none, is false.
        if(boolStr != null && boolStr.equalsIgnoreCase("true"))
            bool = true;

        return bool;
    }

    /**
     * This method is executed when the event is to take place.  The
     * body of the method interacts with the data layer in order to define
     * the changes to the system associated with the change of state
     * of a user.
     *
     */
    public int execute() throws EventExecuteStateException
    {
        // Stays 1 on every path except a successful performEPOffline.
        int retVal = 1;
        boolean isEPOffline = false;
        // Checked first, even when transaction protection is on. Any error inside reads as
        // "online".
        isEPOffline = checkEPOffline();
        boolean transactionProtectionMode = SynchronizeAccountsHelper.isTransactionProtectionEnabled(getEnvironmentId());
        // Direct synchronization only when every endpoint is online and protection is off.
        // Otherwise control falls through to performEPOffline below.
        if (!isEPOffline && !transactionProtectionMode) {
        User user = null;
        try
        {
            TheContainer.logInfoMessage("Executing event: " + this.getEventName());
            user = getUser();
            boolean enabledStateChanged = false;
            boolean passwordChanged = false;

            // do this synchronization only if this attribute was set
            if( isModifyWithSyncSet() )
            {
                try {
                // All three change checks run before the password is stripped and the user
                // modified. Later steps use only the saved flags.
                if( SynchronizeAccountsHelper.haveNormalAttributesChanged(user) )
                    user.synchChangesWithAccounts(true);

                if (SynchronizeAccountsHelper.hasEnabledStateChanged(user))
                    enabledStateChanged = true;
                else
                {
                    //check if the EnabledStateModified task session flag is set
                    getTaskSession();
                    String enableStateModified = getTaskSession().getAttribute("EnabledStateModified");
                    if (enableStateModified != null && enableStateModified.equals("true"))
                        enabledStateChanged = true;
                }

                passwordChanged = SynchronizeAccountsHelper.hasPasswordChanged(user);
                } catch (Exception e) {
                    // Any failure in the checks becomes a plain Exception naming the user. The
                    // outer catch below handles it.
                    StringBuffer msg = new StringBuffer();  
                    msg.append("could not set the account synchronization flag for user '");
                    msg.append(user.getFriendlyName());
                    msg.append("', modifications to accounts did not occur. error is: '");
                    msg.append(e.getMessage());
                    msg.append("'");
                    throw new Exception(msg.toString());
                }

                // Pass the IM operation id of this event along with the user modification.
                Hashtable extraProperties = new Hashtable();
                // The same table also receives output. After modifyObject it may hold a return
                // message under DS_RETURN_MESSAGE_ATTR.
                extraProperties.put("eTUseOperationID", ProvisioningDefinitionImpl.getIMOperationId(getEventId()));
                
                // Strip the password from the user object before modifying it;
                // it is set again for the password sync below.
                String password = user.getAttribute("%PASSWORD%");
                // An unchanged password stays on the user during modifyObject.
                if (passwordChanged)
                {
                    user.remove("%PASSWORD%");
                }                
                
                user.modifyObject(extraProperties);

                // check if we get a message from JIAM
                if( extraProperties.containsKey(TunnelObject.DS_RETURN_MESSAGE_ATTR) ){
                    Vector retMessage = (Vector) extraProperties.get(TunnelObject.DS_RETURN_MESSAGE_ATTR);
                    EventHelper.addStatusDetailForEvent( this, retMessage );
                }
    
                //perform account synchronization except for enabled state and password
                user.synchChangesWithAccounts(false);

                // The enabled-state sync uses the base id. The password sync below appends "-2",
                // e.g. "op1" becomes "op1-2".
                String opId = ProvisioningDefinitionImpl.getIMOperationId(getEventId());
                if( enabledStateChanged ) {
                    Vector retval = user.synchEnabledStateWithAccounts( opId );
                    EventHelper.addStatusDetailForEvent( this, retval );
                }
    
                // The password sync also runs when only the enabled state changed. In that case
                // the password is not set again.
                if( enabledStateChanged || passwordChanged ) 
                {
                    // use a distinct opId for the second sync operation
                    opId = opId + "-2";
                    // temporarily grant write access to the password so it can be set again for the sync
                    if (passwordChanged){
                        AttributeRightsCollection arc = new AttributeRightsCollection();
                        arc.addEntry(new AttributeRight("%PASSWORD%", PermissionType.READWRITE));
                        user.addAttributes(arc);          
                    	user.setAttribute("%PASSWORD%", password);  
                    }

                    Vector retval = user.synchPasswordWithAccounts( opId );

                    TaskSession ts = getTaskSession();
                    if( ts != null ) 
                    {
                        // Set whenever synchPasswordWithAccounts returned, whether or not the
                        // password itself changed.
                        ts.setAttribute( "PxAccountPasswordSynced", "true" );
                    }
                    
                    EventHelper.addStatusDetailForEvent( this, retval );
                }
            }else{
                // Only the named attributes are synced. With no names set the list is empty.
                user.synchAttributesWithAccounts(getAttributeNames());
            }
        }
        catch(Exception e) {
            // If the helper says to ignore the failure, it is swallowed and the event returns 1.
            // Any Exception thrown in this block, including from processJIAMException, is replaced
            // by one carrying the original message.
            try {
                // enabled state sync failures may be ignored, as decided by the helper
                SynchronizeAccountsHelper sah = new SynchronizeAccountsHelper(getTaskSession().getTask(), this);
                if (!sah.ignoreEnabledStateSyncExceptions(e))
                    ProvRolesHelper.processJIAMException(this, e);
                } catch (Exception sahex) {
                    throw new EventExecuteStateException(this, e.getMessage());
                }
            }
            // The direct path returns here and never reaches performEPOffline.
            return retVal;
        }
        try{
            // A failure here is logged and reported to the caller.
            retVal = performEPOffline();
        }catch (Exception e){
            TheContainer.logErrorMessage(e.toString());
            throw new EventExecuteStateException(this, e.getMessage());
        }
        return retVal;
    }

	/**
	 * Queues account updates through the transaction protection helper instead of syncing
	 * directly. A retry event is built for this user.
	 */
	public int performEPOffline() throws Exception
	{
		int retVal = 1;

       ProvisioningTransactionProtectionHelper provTransxnHelper = getProvisioningTransactionProtectionHelper();
	   
       retryEvent = provTransxnHelper.getProvisioningRetryEvent(this, getTaskSession(), 
			   							getUser());
	
       ((IMSEvent) retryEvent).setLocalizedDescription( retryEvent.getEventName(), new String[] { getDescription() } );
	   
       // The retry event's description wraps this event's description.
       Localizer localizer = Localizer.getInstance("provisioning.resourceBundles.improvisioning");
	   
       // Accounts are listed once and shared by both updates.
       Collection accounts = provTransxnHelper.listAccounts(this, getUser(), null /*provisioningDirectory*/);
       if (SynchronizeAccountsHelper.hasEnabledStateChanged(getUser())) {
          retVal = provTransxnHelper.updateAccountEnableDisableState(logger, this, getUser(), 
                       retryEvent, accounts, localizer);
       }
       // When both enabled state and attributes changed, the attribute update's result is
       // returned.
       if( SynchronizeAccountsHelper.haveNormalAttributesChanged(getUser()) ) {
          retVal = provTransxnHelper.updateAccountAttributes(logger, this, getUser(), 
                       retryEvent, accounts, localizer);
       }
 	   return retVal;
	}
    
  /**
   * Returns true as soon as any account's endpoint is offline. On an error it returns false,
   * because a true result would already have stopped the loop.
   */
  public boolean checkEPOffline() {
     boolean isEPOffline = false;
     try {
       ProvisioningTransactionProtectionHelper provTransxnHelper = getProvisioningTransactionProtectionHelper();
       Collection accounts = provTransxnHelper.listAccounts(this, getUser(), 
                                                     null /*provisioningDirectory*/);
       Iterator iterator = accounts.iterator();  
       while (iterator.hasNext())
       {
         ManagedObject acc = (ManagedObject) iterator.next();
         String endpointName = provTransxnHelper.getEndpointNameForAccount(acc);
         isEPOffline = provTransxnHelper.isEndpointOffline(endpointName, 
              InternalServiceAccessor.getImsEnvironment(getTaskSession().getIMSEnvironment()));
         if (isEPOffline)
           break;
       }
     } catch(Exception e) {
       logger.error("Error getting Endpoint offline or online: " + e);
     }
     return isEPOffline;
  }

	/**
	 * Loaded by name through the console class loader, with a new instance on every call. Any
	 * failure to load or construct it reaches the caller.
	 */
	private static ProvisioningTransactionProtectionHelper getProvisioningTransactionProtectionHelper()  throws Exception
	{

		ProvisioningTransactionProtectionHelper provTransxnHelper = null;
		try {

			String provHelperClassName = "com.ca.identitymanager.plugins.ProvisioningTransactionProtectionHelperImpl";

			Class providerClass = InternalServiceAccessor.getConsoleClassLoader().loadClass(provHelperClassName);
			Constructor constructor = providerClass.getConstructor(new Class[0]);

			provTransxnHelper = (ProvisioningTransactionProtectionHelper)constructor.newInstance(new Object[0]);			
		}

		catch (Exception e)  {

			throw e;

		}
		return provTransxnHelper;
	}

  public void completeEndOfTaskOperations() throws Exception
  {
  }

  public IMEvent getRetryEvent()
  {
    return retryEvent;
  }
  
  public void performTransactionProtection() throws Exception
  {
  }
}
