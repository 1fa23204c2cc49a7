package com.talbevel.ims.util;

import com.talbevel.imapi.UserEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.IMSState;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.businessprocess.TaskServiceImpl;
import com.talbevel.ims.events.DisableUserEvent;
import com.talbevel.ims.events.EnableUserEvent;
import com.talbevel.ims.events.ForgottenPasswordEvent;
import com.talbevel.ims.events.ModifyUserEvent;
import com.talbevel.ims.events.ResetPasswordEvent;
import com.talbevel.ims.events.SynchronizeAttributesWithAccountsEvent;
import com.talbevel.ims.events.SynchronizeUserEvent;
import com.talbevel.ims.persistence.PersistenceProvider;
import com.talbevel.ims.persistence.PersistenceProviderFactory;
import com.talbevel.ims.tabhandlers.ChangeServiceGlobalConfTabHandler;
import com.talbevel.ims.task.EventQueueCollection;
import com.talbevel.ims.task.QueuedEvent;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.ProvisioningDirectory;
import com.talbevel.llsdk6.imsapi.exception.AttributeNotPresentException;
import com.talbevel.llsdk6.imsapi.managedobject.Task;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.metadata.ImsManagedObjectAttrDefinition;
import com.talbevel.llsdk6.imsapi.metadata.ProvisioningDefinition;
import com.talbevel.llsdk6.imsapi.provider.EnvironmentSettingsProvider;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.AutoSynchType;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 *
 * SynchronizeAccountHelper contains helper methods
 * used to determine if an event sets or results in 
 * a flag being set that results in an account or endpoint
 * synchronization occuring.
 */
public class SynchronizeAccountsHelper 
{
    protected static Logger _log  = Logger.getLogger("ims.provisioning.synchronizeaccountshelper");

	private Task   m_task  = null;
    private IMSEvent m_event = null;
	private User  m_user  = null;
	
	private boolean m_synchRequired = false;

	public static final String ATTRIBUTE_NEXT_STATE = "next_state";

	//the msg used when getting an unsupported attribute exception
	public static final String Suspended_NotSupported_SyncMsg ="Unsupported attribute eTSuspended";
	
				
	/**
	 * A user is only extracted from a UserEvent. For any other event m_user stays null, and every
	 * sync check then returns false.
	 */
	public SynchronizeAccountsHelper(Task task, IMSEvent event)
	{
		m_task    = task;
        m_event   = event;

        try
        {
	        if(event instanceof UserEvent)
	        {
                UserEvent ue = (UserEvent)event;
                m_user  = ue.getUser();
	        }
        }
		catch(Exception e)
		{
			_log.error("SyncronizeAccountsHelper - Error occurred extracting user from event ");
			_log.debug(e.getClass().getName(),e);
		}

	}

    /**
     * Sets and returns m_synchRequired, which doNormalAttributesRequireSync and
     * doesEnabledStateRequireSync read. Those two return false until this method has been called
     * and returned true.
     */
    public boolean isSyncAccountsRequired(AutoSynchType syncRequestState)	throws Exception
	{     
    AutoSynchType taskSyncType = m_task.getAutoAccountSynch();    

    // the task is set to OFF anyway, so we don't bother to keep checking
    if( taskSyncType == AutoSynchType.OFF)
    {
       _log.debug("SynchronizeAccountsHelper.IsSyncAccountsRequired() - task Action type of: " + 
                             m_task.getActionType().toString() + " does not quailify for account sync, returning false"); 
       m_synchRequired= false;
       return m_synchRequired;
    }

    // see if this action type even qualifies for sync, if not there
    // is going to be nothing to sync anyway
    if(!doesTaskActionTypeRequireSync(m_task.getActionType()))
    {
       _log.debug("SynchronizeAccountsHelper.IsSyncAccountsRequired() - task Action type of: " + 
                             m_task.getActionType().toString() + " does not quailify for account sync, returning false"); 
       m_synchRequired = false;
       return m_synchRequired;
    }

    _log.debug("SynchronizeAccountsHelper.IsSyncAccountsRequired() - task Action type of: " + 
                             m_task.getActionType().toString() + " qualifies for account sync"); 

		if(m_user ==null)
		{
      m_synchRequired    = false; 
			_log.debug("SynchronizeAccountsHelper.IsSyncAccountsRequired() - no user object " +
               "defined,  event or task does not qualify" +
               " for account sync" );
			return m_synchRequired;
		}
    else
    {
       // if this event is an synchronizeuser event, then 
       // don't synchronize again
       if(m_event instanceof  SynchronizeUserEvent 
           || m_event instanceof SynchronizeAttributesWithAccountsEvent)
       {
         _log.debug("SynchronizeAccountsHelper.IsSyncAccountsRequired() - event is a sync event " + 
                             m_task.getActionType().toString() + " does not qualify for account sync"); 
         m_synchRequired= false;
         return m_synchRequired;

       }
       else
       {
          _log.debug("SynchronizeAccountsHelper.isSyncAccountsRequired() Event instance of: " +
                     m_event.getEventName() + " qualifies for account sync"); 
       }
    }

       //password sync, check on this first
      try
      {
         // A password change sets the flag before the state comparison, and a later mismatch does
         // not clear it.
         if(m_user.hasAttributeChanged("%PASSWORD%"))
         {         
            m_synchRequired = true;
           _log.debug("SynchronizeAccountsHelper.IsSyncAccountsRequired() - password has changed "+ 
                   m_task.getActionType().toString() + " event may qualify for account sync"); 
         }
      }
      catch (AttributeNotPresentException e)
      {
         // do nothing just bullet proofing here since
         // this may not be a modify user event if for some reason
         // we make it  here, no password changed
      }
 
    // now see if the configuration setting matches the
    // sync request state
    if(taskSyncType == syncRequestState)
    {
       _log.debug("SynchronizeAccountsHelper.isSyncAccountsRequired() - Account Sync " +  
                  "request state of " + syncRequestState  + " matches Task Account Sync " +
                  "state of:" + taskSyncType); 
          
      m_synchRequired = true;
    }  

    _log.debug("SynchronizeAccountsHelper.isSyncAccountsRequired() returning  "+
               new Boolean(m_synchRequired).toString()); 

	 return m_synchRequired;
	}

   /* 
   This method differs from the below method
   in that it takes a pre and post user object and counts the attributes
   whose values differ between them.
   */
   public boolean doNormalAttributesRequireSync(User preUser, User syncdUser) throws Exception
   {
      boolean bSync=false;

      // we've already established sync is required
      // based on the overall request state criteria
      if(!m_synchRequired)
         return false;

      // this returns the number of attributes that have
      // actually changed based on the post and pre user
      // objects being passed in 
      int attrsChangedCount = getAttrChangeCount(preUser, syncdUser); 

      /* now go through and look at all exclusions, for instance
      password changes or enabled state
      */
      int exclusions = 0;

      // if the password requires sync, don't count this change
      if(doesPasswordRequireSync())
      {
            exclusions++;
      }

      if(doesEnabledStateRequireSync())
      {
            exclusions++;
      }

     // now see if we have any other changed values, other than password changes
      if(attrsChangedCount > 0 && (exclusions != (attrsChangedCount)))
      {
            bSync = true;
      }

      return bSync;
   }


	/**
	 * Same exclusion rule as above, but counts only changed attributes that appear in the
	 * provisioning attribute mapping.
	 */
	public boolean doNormalAttributesRequireSync() throws Exception
	{
		boolean bSync=false;

      // we've already established sync is required
      // based on the overall request state criteria
		if(!m_synchRequired)
         return false;


		int attrsChangedCount = getAttrChangeCount(); 

      /* now go through and look at all exclusions, for instance
      password changes or enabled state, which must be treated
      differently when sync'ing accounts
      */
 
      int exclusions = 0;
      // if the value for the password attribute has changed
      // then don't count this change
      if(doesPasswordRequireSync())
      {
         exclusions++;
      }

      if(doesEnabledStateRequireSync())
      {
            exclusions++;
      }

      // now see if we have any other changed values, other than password changes
      if(attrsChangedCount > 0 && (exclusions != (attrsChangedCount)))
      {
            bSync = true;
      }
          

      return bSync;

	}

   /*
   This is a paired down version of doNormalAttributesRequireSync
   that has no concept of the task.  It simply
   looks at a changed user and determines if attributes other than
   the password and enabled state changed.
   */

   public static boolean haveNormalAttributesChanged(User userToSync) throws Exception
   {
		boolean bSync=false;

		int attrsChangedCount = getAttrChangeCount(userToSync); 

      /* now go through and look at all exclusions, for instance
      password changes or enabled state, which must be treated
      differently when sync'ing accounts
      */
 
      int exclusions = 0;
      // if the value for the password attribute has changed
      // then don't count this change
      if(hasPasswordChanged(userToSync))
      {
         exclusions++;
      }

      if(hasEnabledStateChanged(userToSync))
      {
            exclusions++;
      }

      // now see if we have any other changed values, other than password changes
      if(attrsChangedCount > 0 && (exclusions != (attrsChangedCount)))
      {
            bSync = true;
      }

      return bSync;
   }
		
	/*
	Based on the task's account sync setting and action type and on
	the event, this method determines if a password change
	requires syncronization of accounts
	*/

	public boolean doesPasswordRequireSync() throws Exception
	{
		
		boolean bSync=false;

      if(m_task.getAutoAccountSynch() == AutoSynchType.OFF)
        return false;  
      else if(doesTaskActionTypeRequireSync(m_task.getActionType()) == false)
        return false;
         
		if(m_user ==null)
			return false;		
		
		try
		{
			// Reset and forgotten-password events always require password sync. Any other event
			// qualifies only when it is a primary event and the password changed.
			if((m_event instanceof ResetPasswordEvent) || (m_event instanceof ForgottenPasswordEvent) ||
                            ((m_event.isPrimaryEvent()) && (m_user.hasAttributeChanged("%PASSWORD%") ) && (!(m_event instanceof ForgottenPasswordEvent)) )) 			
			{
				bSync=true;
              			_log.debug("SynchronizeAccountsHelper.doesPasswordRequireSync() - "	+
					"password has changed and requires account sync");
			}
			else
			{
              			_log.debug("SynchronizeAccountsHelper.doesPasswordRequireSync() - "	+
					"password change for event: "+ m_event.getEventName() + 
						" does not requires account sync");
			}	 
		}
		catch(AttributeNotPresentException e)
		{
			// do nothing just bullet proofing here since
			// this may not be a modify user event if for some reason
			// we make it  here, no password changed
		}

		return bSync;

	}


	public static boolean hasPasswordChanged(User userToSync) throws Exception
	{
		
		boolean bSync=false;

      if(userToSync ==null)
			return bSync;		
		
		try
		{
      		bSync = userToSync.hasAttributeChanged("%PASSWORD%");
		}
		catch(AttributeNotPresentException e)
		{
			// do nothing just bullet proofing here since
			// this may not be a modify user event if for some reason
			// we make it  here, no password changed
		}
			
		return bSync;

	}
	

	/**
	 * Returns false unless isSyncAccountsRequired has already set m_synchRequired.
	 */
	public boolean doesEnabledStateRequireSync() throws Exception
	{
		boolean bSync=false;

		if(!m_synchRequired)
			return false;

		if(m_user ==null)
			return false;

		
		try
		{
			// The attribute check runs only for reset-password or modify-user events, and never
			// for a ForgottenPasswordEvent even if it matches the first test.
			if((m_event instanceof ResetPasswordEvent || 
                m_event instanceof ModifyUserEvent) &&   
                (!(m_event instanceof ForgottenPasswordEvent)))
				bSync = m_user.hasAttributeChanged("%ENABLED_STATE%");

         // check for events that inherently imply enabled state change
         if(bSync == false)
         {
            if(m_event instanceof EnableUserEvent ||
               m_event instanceof DisableUserEvent )
               bSync = true;
         }

		}
		catch(AttributeNotPresentException e)
		{}
			
		return bSync;

	}


	/**
	 * Returns false for a null user or a missing enabled-state attribute.
	 */
	public static boolean hasEnabledStateChanged(User userToSync) throws Exception
	{
		boolean bSync=false;

		if(userToSync ==null)
			return false;


		try
		{
			bSync = userToSync.hasAttributeChanged("%ENABLED_STATE%");
         	}
		catch(AttributeNotPresentException e)
		{}
			
		return bSync;

	}	
	/*
	This method runs through all user attributes and determines
	if they have changed, and keeps count for comparing to 
	other attribute change conditions
	*/
	private static int getAttrChangeCount(User userToSync) throws Exception
	{
		int count = 0;

      if(userToSync == null)
        return count;
		
		try
		{
            		Vector attributes = userToSync.enumerateAttributes();
            		
            		for (int i = 0; i < attributes.size(); i ++)
            		{
               			String attr = (String)attributes.elementAt(i);
					// Logical attributes are skipped; only attributes that are not logical are
					// counted.
					if (!InternalServiceAccessor.getLogicalAttributeService().isLogical(attr)) {
						if(userToSync.hasAttributeChanged(attr))
							count++;
					}
            		}

		}
		catch(SmApiException smex)
		{
            		_log.error("Error occurred determining attribute change count for " +
                                  "user: " + userToSync.getFriendlyName());
            		TheContainer.logDebugThrowable(smex);			
		}
	
		return count;


	}

	/**
	 *  This method runs through all user attributes and counts those
	 *  that have changed and are in the provisioning attribute mappings,
	 *  plus the enabled state for enable and disable user events.
	 * */
	private int getAttrChangeCount() throws Exception
	{
		 int count = 0;
		 try 
		 {
			 Vector attributes = m_user.enumerateAttributes();
			 
			 Hashtable table =m_user.getImsEnvironment().getEnvironmentSettingsProvider().getProvisioningDefinition().getAttributeMappings();
			 for (int i = 0; i < attributes.size(); i ++)
			 {
				 String attr = (String)attributes.elementAt(i);
					 if (!InternalServiceAccessor.getLogicalAttributeService().isLogical(attr)) 
					 {
						 if(m_user.hasAttributeChanged(attr))
						 {
							 // The attribute is counted only if it has a well-known name other
							 // than %PASSWORD_DATA% and is mapped by either its own name or its
							 // well-known name.
							 ImsManagedObjectAttrDefinition attributeDefinition = m_user.getProvider().getManagedObjectDefinition().findAttributeDefinition(attr);
							 String wellKnownAttr = attributeDefinition.getWellKnownAttr();

							 if(wellKnownAttr != null && ! wellKnownAttr.equals("%PASSWORD_DATA%")){
								 // only attributes in the provisioning mapping table are counted
								 if(table.containsKey(attr) || table.containsKey(wellKnownAttr))
									 count++;
							 }
						 }
					 }
					 // For enable and disable events %ENABLED_STATE% adds one, separately from any
					 // count above.
					 if (attr.equals("%ENABLED_STATE%")) 
					{
						if(m_event instanceof EnableUserEvent || m_event instanceof DisableUserEvent)
							count++;
					}
			 }
		 } catch(SmApiException smex) {
			 _log.error("Error occurred determing attribute change count for " +
					 "user: " + m_user.getFriendlyName());
			 TheContainer.logDebugThrowable(smex);			
		 }
		 return  count;

	}

	/**
	 * This method runs through all user attributes of the synchronized user object and 
	 * determines if they have changed from the pre-event user object, then 
	 * returns the count of how many changed
	 */
	
	private int getAttrChangeCount(User preUser, User syncdUser) throws Exception
	{
		int count = 0;

	      if((preUser == null) || (syncdUser == null))
        	return count;
		
		try
		{
            		Vector attributes = syncdUser.enumerateAttributes();
            		
            		for (int i = 0; i < attributes.size(); i ++)
            		{
               			String attr = (String)attributes.elementAt(i);
               			if (!InternalServiceAccessor.getLogicalAttributeService().isLogical(attr)) 
               			{
						if(!(preUser.getAttribute(attr) == null ? syncdUser.getAttribute(attr) == null : (preUser.getAttribute(attr)).equals(syncdUser.getAttribute(attr))))
							count++;
               			}

                     	// Adds one for enable and disable events even when the enabled-state value
                     	// is equal in both users.
                     	if(attr.equals("%ENABLED_STATE%"))
                     	{
                            	if(m_event instanceof EnableUserEvent || m_event instanceof DisableUserEvent)
                               		count++;
                     	}


            		}

		}
		catch(SmApiException smex)
		{
            		_log.error("Error occurred determing attribute change count for " +
                                  "user: " + preUser.getFriendlyName());
            		TheContainer.logDebugThrowable(smex);			
		}
	
		return count;


	}


	/**
	 * Only create, modify and self-service task action types take part in account sync. Every
	 * other action type returns false.
	 */
	public static boolean doesTaskActionTypeRequireSync(ActionType taskActionType)
	{
		boolean bRequiresSync = false;

      if((taskActionType == ActionType.CREATE ) ||
			 (taskActionType == ActionType.MODIFY  ) ||
			 (taskActionType == ActionType.MULTIMODIFY  ) ||
			 (taskActionType == ActionType.SELFCREATE ) ||
			 (taskActionType == ActionType.SELFMODIFY   ))
      {
         bRequiresSync = true;
      }

		return bRequiresSync;

	} 


   public boolean ignoreEnabledStateSyncExceptions(Exception syncex)
   {
      boolean ignore=false;
      boolean suspendedNotSupported=false;

      String msg = syncex.getMessage();

      // Matched as a substring of the exception message. A null message is never ignored.
      if(msg != null && msg.indexOf(Suspended_NotSupported_SyncMsg) != -1)
         suspendedNotSupported = true;

      // reset password, changes enabled state based on password changes,
      // but the schema may not support it, thus causing syncException accounts
      // should not be sync'd
      if(suspendedNotSupported == true && (m_event instanceof ResetPasswordEvent))
         ignore  = true;

      // On a create or self-create task, the same unsupported-attribute error is also ignored for
      // attribute-sync events.
      if(suspendedNotSupported == true && (m_event instanceof SynchronizeAttributesWithAccountsEvent )
		       && ((m_task.getActionType() == ActionType.CREATE)
                 ||(m_task.getActionType() == ActionType.SELFCREATE)))
         ignore  = true;


      return ignore;

   }

    public IMSEvent getEvent() 
    {
        return m_event;
    }

    public static boolean isEndpointOffline(String endpointType, String curEndPoint, String envId) {
        return false;
    }

    // using this function to determine the return code of the Task
      public static int getTaskStateByEvents(TaskSession taskSession)
    {
     
        try
        {
              TaskServiceImpl taskService = new TaskServiceImpl();
              EventQueueCollection eventList = taskSession.getEventCollection();
              List primaryEvents = eventList.getPrimaryEvents();
              boolean isPartial= false;
              for(Object object: primaryEvents){
                                    QueuedEvent event = (QueuedEvent) object;
                                    if(event.getStatus()==IMSState.COMPLETED.toInt()){
                                        isPartial= true;
                                        break;
                                    }
                                
              }
              if(isPartial)
                  return IMSState.TASK_PARTIAL_COMPLETE_STATE;
              else
                  return IMSState.TASK_NOT_COMPLETE_STATE;

        }
        catch(Exception e)
        {
            return IMSState.TASK_PARTIAL_COMPLETE_STATE;
        }
    }

 

    public static void saveObject(IMSEvent evt, IMSState state, String evtId) throws Exception
    {      
        PersistenceProvider persistenceProvider = PersistenceProviderFactory.getPersistenceProvider(evt.getEnvironmentId());

        persistenceProvider.saveObject(evt,state,evtId);  
    }

  /**
   * With more than one subject the task event is saved as partially complete. A null, empty or
   * single-subject list saves it as not complete.
   */
  public static void updateEventState(IMSEvent evt,TaskSession _taskSession)
     throws Exception
     {
	     //synchronize event update
        Vector accounts = _taskSession.getSubjects();
		if(accounts != null && accounts.size() > 1){
        	saveObject(_taskSession.getTaskEvent(), IMSState.TASK_PARTIAL_COMPLETE,_taskSession.getTaskEvent().getEventId());
		}else{
        	saveObject(_taskSession.getTaskEvent(), IMSState.TASK_NOT_COMPLETE,_taskSession.getTaskEvent().getEventId());
		}
        // mark the event's next state
		evt.setAttribute(ATTRIBUTE_NEXT_STATE, IMSState.NOT_COMPLETE.toString());

     }

    /**
     * Returns the names of the non-logical attributes on userToSync that have changed.
     * 
     * @param userToSync an instance of User that will correspond to a User object in the Provisioning directory
     * @return a Collection of Strings representing the attribute names that have changed.  If no 
     * attributes changed, the Collection will be empty.
     * @throws Exception anything goes wrong
     */
    public static Collection<String> getNormalChangedAttributes(User userToSync) throws Exception
    {
        ArrayList<String> changedAttrs = new ArrayList<String>();

        if(userToSync == null)
            return changedAttrs;

        try
        {
            Vector attributes = userToSync.enumerateAttributes();

            // Same non-logical filter as getAttrChangeCount(User). On an SmApiException the names
            // collected so far are returned.
            for (int i = 0; i < attributes.size(); i ++)
            {
                String attr = (String)attributes.elementAt(i);
                if (!InternalServiceAccessor.getLogicalAttributeService().isLogical(attr)) {
                    if(userToSync.hasAttributeChanged(attr))
                        changedAttrs.add(attr);
                }
            }

        }
        catch(SmApiException smex)
        {
            _log.error("Error occurred determining changed attributes for user: " + userToSync.getFriendlyName());
            TheContainer.logDebugThrowable(smex);
        }

        return changedAttrs;
    }

    /**
     * Returns a flag to indicate weather workflow based transaction protection is enabled or disabled
     * @param imeId the id of the provisioning environement
     * @return true if transaction protection should be enabled
     */
	 public static boolean isTransactionProtectionEnabled(String imeId) {
        try {
            ImsEnvironment env = InternalServiceAccessor.getImsEnvironment(imeId);
            EnvironmentSettingsProvider provider = env.getEnvironmentSettingsProvider();
            ProvisioningDefinition provDef = provider.getProvisioningDefinition();

            // if the provisioning environment has Provisioning not enabled then we bail
            if(provDef == null || !provDef.isEnabled()){
                return false;
            }     

            ProvisioningDirectory provDir = provDef.getProvisioningDirectory();

            // if there is no provisioning directory, then bail...
            if(provDir == null)
            {
                return false;
            }
            Map<String, String> properties = provider.getEnvironmentUserDefinedPropertiesDefinition().getUserProperties();
            // Boolean.parseBoolean gives false for a missing property and ignores case, so "TRUE"
            // enables the feature.
            boolean isTpEnabled = Boolean.parseBoolean(properties.get(ChangeServiceGlobalConfTabHandler.TRANSACTION_PROTECTION_USERPPROPERTY));
            boolean isworkflowEnabled = true;
            boolean performTP = false;
            //The workflow needs to enabled all the time
            if(!env.getEnvironmentSettingsProvider().getWorkflowDefinition().isEnabled()) 
 			   isworkflowEnabled  = false;;				 
            if(isTpEnabled && isworkflowEnabled)
            	performTP = true;
            else if(isTpEnabled && !isworkflowEnabled){
            	performTP = false;
            	 _log.warn("Transaction protection feature was disabled because workflow is not enabled.");
            }
            return performTP;

        } catch (Exception e) {
            _log.error("isTransactionProtectionEnabled: Error occured when checking for transaction protection flag. Error:"+e.getMessage());
            return false;
        }

    }
}
