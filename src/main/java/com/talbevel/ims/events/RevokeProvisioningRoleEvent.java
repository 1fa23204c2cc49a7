/*
 * Revokes a provisioning role from a user as a task event and deletes the user's accounts that the
 * role's policies govern, either through the membership removal itself or one account at a time.
 * execute first collects those accounts. Next, checkEPOffline sorts the policies' endpoints into
 * offline and, under transaction protection, not-offline lists, and the membership is then removed
 * without sync. With no offline endpoint and protection off, removeFromRoleMembership finishes the
 * work. Otherwise performEPOffline raises manual activity events for accounts on offline
 * endpoints, and performTransactionProtection deletes the rest, turning matched failures into
 * retry or manual activity. Outcomes go into status details, and a return of 0 with next_state
 * PARTIAL_COMPLETE marks a partial run.
 */
package com.talbevel.ims.events;

import com.ca.iam.model.IAMIllegalModificationException;
import com.talbevel.idmutils.Localizer;
import com.talbevel.imapi.AnalyticsEvent;
import com.talbevel.imapi.GeneratesFlushUser;
import com.talbevel.imapi.IMEvent;
import com.talbevel.imapi.ProvisioningRoleEvent;
import com.talbevel.imapi.ProvisioningTransactionProtectionEvent;
import com.talbevel.imapi.ProvisioningTransactionProtectionHelper;
import com.talbevel.imapi.UserEvent;
import com.talbevel.imapi.ext.RemoveResourceEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.IMSState;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.analytics.AnalyticsEngineProviderFactory;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.persistence.PersistenceProviderFactory;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.EventHelper;
import com.talbevel.ims.util.ProvRolesHelper;
import com.talbevel.ims.util.SynchronizeAccountsHelper;
import com.talbevel.llsdk6.imsapi.analytics.ChangeSet;
import com.talbevel.llsdk6.imsapi.analytics.provider.ChangeSetHelper;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.exception.JIAMOperationException;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.OfflineEndpointTask;
import com.talbevel.llsdk6.imsapi.managedobject.ProvisioningRole;
import com.talbevel.llsdk6.imsapi.managedobject.Task;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.metadata.AttributeRight;
import com.talbevel.llsdk6.imsapi.policy.ProvisioningPolicy;
import com.talbevel.llsdk6.imsapi.type.AutoSynchType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.PermissionType;
import com.talbevel.llsdk6.imsimpl.analytics.ChangeSetImpl;
import com.talbevel.llsdk6.imsimpl.managedobject.UserImpl;
import com.talbevel.llsdk6.imsimpl.provider.OfflineEndpointTaskProviderImpl;
import com.talbevel.llsdk6.imsimpl.settings.ProvisioningDefinitionImpl;
import com.talbevel.sdk.apiutil.SmApiException;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * The instance fields carry state between execute and its helpers: mosToDelete and the endpoint
 * lists are filled in execute before performEPOffline and performTransactionProtection read them.
 */
public class RevokeProvisioningRoleEvent  extends    
	IMSEvent implements UserEvent,
						ProvisioningRoleEvent,
						RemoveResourceEvent,
                        GeneratesFlushUser,
                        AnalyticsEvent,
						ProvisioningTransactionProtectionEvent
{
	static final long serialVersionUID = 5598411455077026282L;
	protected User _user = null;
	protected ProvisioningRole _ProvisioningRole = null;
	/**
	 * Passed to removeFromRoleMembership. The first constructor sets it true only when the task's
	 * auto account synch is EVERY_EVENT, and the second takes it exactly as given.
	 */
	protected boolean           _removeAccounts    = false;
		
    private static Logger logger = Logger.getLogger(RevokeProvisioningRoleEvent.class);
    
    /**
     * Assigned only in performTransactionProtection. Because execute calls performEPOffline first,
     * manual activity events created there receive whatever this holds at that moment, which is
     * null on a first run.
     */
    private IMEvent  retryEvent = null;
     
    /**
     * Read by checkEPOffline and performEPOffline, so execute sets it before calling either.
     */
    boolean transactionProtectionMode = false;
    
    /**
     * Filled by checkEPOffline with one entry per policy endpoint, so an endpoint named by several
     * policies appears several times. The second list gets endpoints found not offline, and only
     * while transactionProtectionMode is true; performTransactionProtection runs only when that
     * list is non-empty.
     */
    private List<String> offlineEndPointList = new ArrayList<String>();
    private List<String> unrechableEndPointList= new ArrayList<String>();
    /**
     * Every policy scanned by checkEPOffline is appended here.
     */
    private List<ProvisioningPolicy> policiesList =  new ArrayList<ProvisioningPolicy>();
    /**
     * Accounts chosen by getMOsToDelete in execute. This is null until then, and performEPOffline
     * and performTransactionProtection both skip their loops while it is null.
     */
    ArrayList<ManagedObject> mosToDelete = null;
    
    /**
     * Result of execute: 1 for a full run, 0 when performEPOffline or performTransactionProtection
     * handed work to a manual activity or retry event.
     */
    int retVal = 1;
    
    
	public RevokeProvisioningRoleEvent(TaskSession ts, User user, ProvisioningRole ProvisioningRole)
	    throws Exception
	{
	    super(ts, "RevokeProvisioningRoleEvent");
	    _user = user;
	    _ProvisioningRole = ProvisioningRole;
	    
	    Task taskObj=ts.getTask();
	    // getAutoAccountSynch is read from the session's task, so ts must carry a task here.
	    if(taskObj.getAutoAccountSynch()==AutoSynchType.EVERY_EVENT) _removeAccounts=true;
	    
	    if(_user!=null && _ProvisioningRole!=null){
	    	// With a %FULL_NAME% attribute the name reads "Full Name (friendlyName)"; otherwise it
	    	// is the friendly name alone. The description is set only when both user and role are
	    	// non-null.
	    	String userName = _user.containsAttribute("%FULL_NAME%")?_user.getAttribute("%FULL_NAME%")+" ("+_user.getFriendlyName()+")":_user.getFriendlyName();
	    	super.setLocalizedDescription(_name, new Object[]{_ProvisioningRole.getFriendlyName(), userName});
	    }
		
	}



	/**
	 * Unlike the first constructor, this one does not consult the task's auto synch setting;
	 * removeAccounts is used as passed.
	 */
	public RevokeProvisioningRoleEvent(TaskSession ts, User user, ProvisioningRole ProvisioningRole, boolean removeAccounts)
	    throws Exception
	{
	    super(ts, "RevokeProvisioningRoleEvent");
	    _user = user;
	    _ProvisioningRole = ProvisioningRole;
	    _removeAccounts = removeAccounts;
	    
	    if(_user!=null && _ProvisioningRole!=null){
	    	String userName = _user.containsAttribute("%FULL_NAME%")?_user.getAttribute("%FULL_NAME%")+" ("+_user.getFriendlyName()+")":_user.getFriendlyName();
	    	super.setLocalizedDescription(_name, new Object[]{_ProvisioningRole.getFriendlyName(), userName});
	    }
	}

	public RevokeProvisioningRoleEvent(
	    TaskSession ts, Object user, Object ProvisioningRole)
	    throws Exception
	{
	    // Casts and delegates to the first constructor; an argument of another type throws
	    // ClassCastException, while null passes through.
	    this(ts, (User)user, (ProvisioningRole)ProvisioningRole);
	}

	@Override
	public User getUser()
	    throws Exception
	{
	    return _user;
	}

	@Override
	public ProvisioningRole getProvisioningRole()
	    throws Exception
	{
	    return _ProvisioningRole;
	}


	@Override
	public int execute()
	    throws EventExecuteStateException
	{
		// Reset on each run because performTransactionProtection writes 0 straight into this
		// field.
		retVal = 1;
		// Must precede checkEPOffline, which reads this flag to decide whether to fill the second
		// endpoint list.
		transactionProtectionMode = SynchronizeAccountsHelper.isTransactionProtectionEnabled(this.getEnvironmentId());
		
		ProvisioningTransactionProtectionHelper provTransxnHelper = null;
		// A failure here is only logged, and provTransxnHelper stays null.
		try{
			 provTransxnHelper = getProvisioningTransactionProtectionHelper();
		}catch(Exception e1){
			RevokeProvisioningRoleEvent.logger.error("Error in executing event: " +e1);
		}
		Exception lookupError = null;
		try {
			// The accounts to delete are collected before the membership change below, from the
			// role's policies and the user's accounts as they stand. If the helper or the lookup
			// fails, this is logged and kept, and mosToDelete keeps its previous value.
			mosToDelete = getMOsToDelete(provTransxnHelper);
		} catch (Exception e1) {
			lookupError = e1;
			RevokeProvisioningRoleEvent.logger.error("Error in executing event: " +e1);
		}

		/* Check if any of the endpoints are offline before revoking provs role. */
		checkEPOffline();

		Vector retMessage=null;
		// The membership is removed without sync on every path. An SmApiException is reported
		// through processJIAMException; any other exception is only logged and execution
		// continues.
		try {		
			retMessage = ((UserImpl) getUser())
			.removeProvisioningRoleMemberWithNoSync(
					getProvisioningRole(),
					ProvisioningDefinitionImpl.getIMOperationId(getEventId()));
			EventHelper.addStatusDetailForEvent(this, retMessage);
		}catch(SmApiException e){
			ProvRolesHelper.processJIAMException(this, e);
		} catch (Exception e) {
		RevokeProvisioningRoleEvent.logger.error(
				"Error in executing event: " + e);
			
		}
		
		
		
		// Normal path: no offline endpoint was found and protection is off. If the helper could
		// not be built, checkEPOffline leaves both lists empty, so this path is taken whenever
		// protection is off.
		if ((offlineEndPointList==null || offlineEndPointList.isEmpty() ) && !transactionProtectionMode )
		{
		
			
				try{
					TheContainer.logInfoMessage("Executing event: " + getEventName());
		
					
					ProvisioningRole aRole = getProvisioningRole();
					User member = getUser();
		                        String opId= ProvisioningDefinitionImpl.getIMOperationId(getEventId());
		                 		                        	                                      
					// Passes _removeAccounts through; mosToDelete is not used on this path.
					retMessage = member.removeFromRoleMembership(aRole, 
												  	_removeAccounts, 
												  	opId);
					try{
						// Removes this task session's record from the offline endpoint task
						// provider; a failure is logged and does not change the result.
						OfflineEndpointTaskProviderImpl offlineEndpointTaskProviderImpl = (OfflineEndpointTaskProviderImpl)InternalServiceAccessor.getImsEnvironment(getTaskSession().getIMSEnvironment()).getManagedObjectProvider(OfflineEndpointTask.OFFLINE_ENDPOINT_TASK);
						offlineEndpointTaskProviderImpl.deleteManagedObject(getTaskSession().getTaskSessionId());
					}
					catch(Exception ne ){
						RevokeProvisioningRoleEvent.logger.error("Deletion of task from OFFLINE_ENDPOINT_TASK table failed for offline endpoint");
					}
					EventHelper
										.addStatusDetailForEvent(this,retMessage);
					retVal = 1;
					}catch(Exception e){
						// A JIAMOperationException whose root cause is
						// IAMIllegalModificationException and whose message contains "'eTRoleDN'
						// not found" is taken to mean the user already left the role. The event
						// logs at debug, removes the offline task record as above, adds a status
						// detail and returns 1 without calling processJIAMException.
						if(e instanceof JIAMOperationException)
						{
							Object cause=((JIAMOperationException)e).getRootException();
							if (cause instanceof IAMIllegalModificationException)
							{
								String message = e.getMessage();
								if (message.indexOf("'eTRoleDN' not found")!= -1)
								{
									String errorMsg=null;
									try{
									    errorMsg="User " + getUser().getFriendlyName() +
									    " has already been removed from provisioning role " + 
									    getProvisioningRole().getFriendlyName();
									    TheContainer.logDebugMessage(errorMsg);
									    try{
										OfflineEndpointTaskProviderImpl offlineEndpointTaskProviderImpl = (OfflineEndpointTaskProviderImpl)InternalServiceAccessor.getImsEnvironment(getTaskSession().getIMSEnvironment()).getManagedObjectProvider(OfflineEndpointTask.OFFLINE_ENDPOINT_TASK);
										offlineEndpointTaskProviderImpl.deleteManagedObject(getTaskSession().getTaskSessionId());
									    }
									    catch(Exception ne ){
										RevokeProvisioningRoleEvent.logger.error("Deletion of task from OFFLINE_ENDPOINT_TASK table failed for offline endpoint");
									    }
									    EventHelper.addStatusDetailForEvent(this, errorMsg);
									}catch(Exception ex){
									    TheContainer.logErrorMessage("Error adding status details:" 
													 + ex.getMessage());
									}
									return retVal;
								}
							}
						}
		            	ProvRolesHelper.processJIAMException(this, e);
		            }	
		}
		else {
			// Reached when an offline endpoint exists or protection is on. A lookup failure saved
			// from getMOsToDelete is reported only on this path; the normal path ignores it.
			if (lookupError != null) ProvRolesHelper.processJIAMException(this, lookupError);
			if(!offlineEndPointList.isEmpty()){
				try{
					// retVal takes performEPOffline's result, which is 0 if any offline account
					// was handed to a manual activity event. If the call throws, retVal keeps 1
					// unless the next step changes it.
					retVal = performEPOffline();
				}catch (Exception e) {
					RevokeProvisioningRoleEvent.logger.error("Error in executing event due to endpoint offline: " +e);
				}
			}
			// Runs after performEPOffline, which skips online endpoints in protection mode and
			// leaves their accounts to this step. performTransactionProtection can set retVal to 0
			// itself.
			if(transactionProtectionMode && !unrechableEndPointList.isEmpty()){
				try{
					performTransactionProtection();
				}catch (Exception e) {
					RevokeProvisioningRoleEvent.logger.error(e);
				}
			}
			
		}
		return retVal;
	}

	@Override
	public ChangeSet getNotificationChangeSet() throws Exception
    {
	// Records one removeResource entry: the role, as PROVISIONING_ROLE, taken from the user. Its
	// identifier is built by the environment's change set helper from the environment, the event
	// name and the event id.
	ChangeSetHelper changeSetHelper = AnalyticsEngineProviderFactory.getProvider(getPrimaryManagedObject().getImsEnvironment()).getChangeSetHelper();
        ChangeSet cs = new ChangeSetImpl();
        cs.removeResource(getUser(),
                          ObjectType.PROVISIONING_ROLE,
                          getProvisioningRole(),
                          changeSetHelper.constructIdentifier(
                              getPrimaryManagedObject().getImsEnvironment(),
                              getEventName(),
                              getEventId()));
        return cs;
    }
	
	/**
	 * Walks mosToDelete once. An existing account on an offline endpoint gets a manual activity
	 * event and marks the event and task partially complete. An account on an online endpoint is
	 * deleted directly, but only when protection is off. Returns 0 if any manual activity was
	 * raised, else 1. A null helper makes the loop throw on its first account, and execute logs
	 * that.
	 */
	public int performEPOffline() throws Exception {
		                        int res = 1;
		
		Localizer localizer = Localizer.getInstance("provisioning.resourceBundles.improvisioning");/*RSD*/
		
		ProvisioningTransactionProtectionHelper provTransxnHelper = null;
		try{
			 provTransxnHelper = getProvisioningTransactionProtectionHelper();
		}catch(Exception e1){
			RevokeProvisioningRoleEvent.logger.error("Error in performing endpoint offline: " +e1);
		}
		if (mosToDelete != null ) {
			for (ManagedObject curMO : mosToDelete) {
				String endpointName = provTransxnHelper.getEndpointNameForAccount(curMO);
				String endpointType = provTransxnHelper.getEndpointTypeForAccount(curMO);
				
	        	boolean isEPOffline = provTransxnHelper.isEndpointOffline(endpointName, InternalServiceAccessor.getImsEnvironment(getTaskSession().getIMSEnvironment()));
	        	
	        	if(isEPOffline) {	
	        		boolean accountexists = provTransxnHelper.isAccountAlreadyExists(this, this.getUser(), endpointName);
	        		// An offline endpoint with no existing account gets nothing done for it.
	        		if(accountexists){
	        		TaskSession  ts=this.getTaskSession();
					String originalOperation=this.getDescription();
					String[] params = new String[]{getUser().getFriendlyName(),endpointName,endpointType};
					String failedOperation = localizer.getFormattedString("revokeprovrole.manualactivity.failedoperation",params);
					String possibleSolution = localizer.getFormattedString("revokeprovrole.manualactivity.posiblesolution",params);
					String successMsg = localizer.getFormattedString("rsd.revokeprovisioningrole.deleteccount.success", 
							new String[]{getUser().getFriendlyName() ,endpointName,endpointType});
					String failureMsg = localizer.getFormattedString("rsd.revokeprovisioningrole.deleteaccount.fail", 
							new String[]{getUser().getFriendlyName() ,endpointName,endpointType,"",""});
				
					IMEvent manualActivityEvent = provTransxnHelper.processManualActivityEvent(this, getUser(), curMO,
                                                                                               retryEvent,
                                    originalOperation, failedOperation, "", possibleSolution, successMsg, failureMsg, endpointName, endpointType, "delete");
					((IMSEvent)manualActivityEvent).setAttribute("execute", "false");
					provTransxnHelper.createManagedObject(endpointName, endpointType, ts, _user.getObjectType().getFriendlyName(), _user.getUniqueName(),((IMSEvent)manualActivityEvent).getEventId(), this.getEventId());
					// A primary manual event is started through the environment's persistence
					// provider; a secondary one joins this task session's queue.
					if (((IMSEvent)manualActivityEvent).isPrimaryEvent())
						PersistenceProviderFactory.getPersistenceProvider(getEnvironmentId()).startEvent((IMSEvent) manualActivityEvent);
					else
						//otherwise, enqueue for secondary processing as a new secondary
						getTaskSession().enqueueSecondaryEvent(manualActivityEvent);
					String msg =  localizer.getFormattedString("rsd.revokeprovisioningrole.deleteccount.notstarted", new String[]{endpointName, getUser().getFriendlyName() ,endpointName,endpointType});
					EventHelper.addStatusDetailForEvent(this, msg);
					// Each offline account repeats these steps, so several manual events can be
					// raised while res stays 0.
					res = 0;
					this.setAttribute("next_state",IMSState.PARTIAL_COMPLETE.toString());
					SynchronizeAccountsHelper.saveObject(getTaskSession().getTaskEvent(), IMSState.TASK_PARTIAL_COMPLETE,getTaskSession().getTaskEvent().getEventId());
			
	        		}
	        	}
	        	else {
	        		// With protection on, online accounts are skipped here and left to
	        		// performTransactionProtection.
	        		if(transactionProtectionMode == false){
		        		/* execute account deletion only for online endpoints */
						try {
							provTransxnHelper.deleteAccount(curMO, ProvisioningDefinitionImpl.getIMOperationId(getEventId()));
							String msg = localizer.getFormattedString("rsd.revokeprovisioningrole.deleteccount.success", new String[]{getUser().getFriendlyName() ,endpointName,endpointType});
							EventHelper.addStatusDetailForEvent(this, msg);
						}
						catch (Exception e) {						
							// A failed deletion only adds a failure status and leaves res
							// unchanged, so the method can still return 1.
							String msg =  localizer.getFormattedString("rsd.revokeprovisioningrole.deleteaccount.fail", 
									new String[]{getUser().getFriendlyName() ,endpointName,endpointType,"",ProvRolesHelper.extractJIAMException(e)});
							
							EventHelper.addStatusDetailForEvent(this, msg);
						}
	        		}
	        	}
	                  
			}/*--- then process the next end point in the list-----*/	
		}
		return res;
    }
	
	/**
	 * Does nothing for this event.
	 */
	@Override
	public void completeEndOfTaskOperations() throws Exception {
		
	}
	
	 /**
	  * Deletes each account in mosToDelete whose endpoint is not in offlineEndPointList. The retry
	  * event is built before the loop, even when every deletion later succeeds, and getRetryEvent
	  * then returns it. A null helper throws at the retry event step, before any deletion.
	  */
	 @Override
	public void performTransactionProtection() throws Exception {
		 RevokeProvisioningRoleEvent.logger.debug("Stating to perform transaction protection for " + getEventName());
		 this.setAttribute("transaction_protection_processed", "true");
		 Localizer localizer = Localizer.getInstance("provisioning.resourceBundles.improvisioning");/*RSD*/
		 ProvisioningTransactionProtectionHelper provTransxnHelper = null;
		 try{
			 provTransxnHelper = getProvisioningTransactionProtectionHelper();
		 }catch(Exception e1){
			 RevokeProvisioningRoleEvent.logger.error("performTransactionProtection: " +e1);
		 }
		 
		 String retryMessage = "";
		 
		retryEvent = provTransxnHelper.getProvisioningRetryEvent(this,
                                                                 this.getTaskSession(),
                                                                 getUser());
		((IMSEvent)retryEvent).setLocalizedDescription(retryEvent.getEventName(),
                                                   new String[]{getDescription()});
		
		if (mosToDelete != null ) {
			
			
			
			for (ManagedObject curMO : mosToDelete) {
				String endpointName = provTransxnHelper.getEndpointNameForAccount(curMO);
				String endpointType = provTransxnHelper.getEndpointTypeForAccount(curMO);
				if(!offlineEndPointList.contains(endpointName))
	            {
				   
				
					
					try {	
						provTransxnHelper.deleteAccount(curMO, ProvisioningDefinitionImpl.getIMOperationId(getEventId()));
						String msg =  localizer.getFormattedString("rsd.revokeprovisioningrole.deleteccount.success", new String[]{getUser().getFriendlyName() ,endpointName,endpointType});
						EventHelper.addStatusDetailForEvent(this, msg);
						RevokeProvisioningRoleEvent.logger.debug("Successfully deleted account for user "
                                                                         + this.getUser().getFriendlyName()
                                                                         + " on endpoint :"  + endpointName);
					}
					
					catch (Exception e) 
					{
						// String.valueOf turns a null message into the text "null", so the
						// searches below cannot fail. The match is case-sensitive: "Service Not
						// Found on host" counts, while "service not found" falls to the plain
						// failure branch.
						String errorMessage = String.valueOf(e.getMessage());
			             int unAvailableErrorPos = errorMessage.indexOf("UNAVAILABLE"); 
			             int AccessDeniedError = errorMessage.indexOf("Access denied");
			             int ServiceUnavailableError = errorMessage.indexOf("Service Not Found");
			             if ((unAvailableErrorPos >=0 )||(AccessDeniedError>=0)||(ServiceUnavailableError >=0)){
							RevokeProvisioningRoleEvent.logger.error("Account deletion failed for user "
                                             + this.getUser().getFriendlyName()
                             + " on endpoint :" + endpointName );
						    
						    // The environment setting only picks the wording added to the failure
						    // message; the manual activity below is raised either way.
						    boolean isRetryEventNeeded = provTransxnHelper.isRetryEventNeeded(getEnvironmentId());
							if (isRetryEventNeeded){
						    
							
							retryMessage =  localizer.getLocalizedString("rsd.tp.generateretry");
							}
							else{
							 retryMessage = localizer.getLocalizedString("rsd.tp.generateManualEvent");
							}
							String msg =  localizer.getFormattedString("rsd.revokeprovisioningrole.deleteaccount.fail", 
									new String[]{getUser().getFriendlyName() ,endpointName, endpointType, retryMessage, ProvRolesHelper.extractJIAMException(e)});
							
							
						
							EventHelper.addStatusDetailForEvent(this, msg);
							// Because execute returns this field, one matched failure makes the
							// whole run return 0, even if performEPOffline returned 1.
							retVal = 0;
							
							
						 	
							
							// transaction_protection_FAILED marks a matched failure, while
							// transaction_protection_processed was set at the start whatever the
							// outcome.
							this.setAttribute("transaction_protection_FAILED", "true");
		                     String originalOperation=this.getDescription();
							 String[] params = new String[]{getUser().getFriendlyName(),endpointName,endpointType};
							 String failedOperation = localizer.getFormattedString("revokeprovrole.manualactivity.failedoperation",params);
							 String failureReason =  ProvRolesHelper.extractJIAMException(e);
							 String possibleSolution = localizer.getFormattedString("revokeprovrole.manualactivity.posiblesolution",params);
							 String successMsg = localizer.getFormattedString("rsd.revokeprovisioningrole.deleteccount.success", 
									new String[]{getUser().getFriendlyName() ,endpointName,endpointType});
							 String failureMsg = localizer.getFormattedString("rsd.revokeprovisioningrole.deleteaccount.fail", 
									new String[]{getUser().getFriendlyName() ,endpointName,endpointType,retryMessage,""});
							 provTransxnHelper.processManualActivityEvent(this, getUser(), curMO, retryEvent, originalOperation, failedOperation, failureReason, possibleSolution, 
                                                                          successMsg, failureMsg, endpointName, endpointType, "delete");
							 
							 this.setAttribute("next_state",IMSState.PARTIAL_COMPLETE.toString());
							 SynchronizeAccountsHelper.saveObject(getTaskSession().getTaskEvent(), IMSState.TASK_PARTIAL_COMPLETE,getTaskSession().getTaskEvent().getEventId());
							
							RevokeProvisioningRoleEvent.logger.debug("generated retry event to retry this operation");
							
							
							
						}
						else 
						{		
							// Any other failure only logs and adds a status with empty retry text;
							// retVal and the event state are left untouched.
							RevokeProvisioningRoleEvent.logger.error("Account deletion failed for user "
																	 + this.getUser().getFriendlyName()
																	 + " on endpoint :"
																	 + endpointName);
							
							 String msg =  localizer.getFormattedString("rsd.revokeprovisioningrole.deleteaccount.fail", 
										new String[]{getUser().getFriendlyName() ,endpointName,endpointType, "", ProvRolesHelper.extractJIAMException(e)});
							 
							 EventHelper.addStatusDetailForEvent(this, msg);
							
						}
					}
				}
			}
	}
	}
	
	

	
	/**
	 * Loads the named implementation through the console class loader and calls its public
	 * no-argument constructor. Nothing is cached, so each of the four callers builds its own
	 * instance. A missing class or constructor surfaces as the rethrown exception.
	 */
	private ProvisioningTransactionProtectionHelper getProvisioningTransactionProtectionHelper() throws Exception{
		ProvisioningTransactionProtectionHelper provTransxnHelper = null;
		try{
			String provHelperClassName = "com.ca.identitymanager.plugins.ProvisioningTransactionProtectionHelperImpl";
			Class providerClass=InternalServiceAccessor.getConsoleClassLoader().loadClass(provHelperClassName);
			Constructor constructor = providerClass.getConstructor();
			provTransxnHelper = (ProvisioningTransactionProtectionHelper)constructor.newInstance();
		}catch(Exception e){
			throw e;
		}
		return provTransxnHelper;
	}
	
	/**
	 * Requests name, endpointtype and endpoint for each policy of the role and of every nested
	 * role returned by getNestedRolesRecursive(true). Lists are appended without removing repeats,
	 * so a policy reached through two roles appears twice, and checkEPOffline then checks its
	 * endpoints twice.
	 */
	private Vector<ProvisioningPolicy> getPoliciesInRole() throws Exception{
		AttributeRightsCollection templateARC = new AttributeRightsCollection();
		templateARC.addEntry(new AttributeRight("name", PermissionType.READWRITE));
		templateARC.addEntry(new AttributeRight("endpointtype",
                                                PermissionType.READWRITE));
		templateARC.addEntry(new AttributeRight("endpoint",
                                                PermissionType.READWRITE));
		Vector<ProvisioningPolicy> policiesInRole = getProvisioningRole().getProvisioningPolicies(templateARC);
		Vector<ProvisioningRole> nRoles = getProvisioningRole().getNestedRolesRecursive(true);
		if (!nRoles.isEmpty()){
			for (ProvisioningRole pRole : nRoles){			
				policiesInRole.addAll(pRole.getProvisioningPolicies(templateARC));
			}
		}
		return policiesInRole;
	}
	
	/**
	 * Keeps the user's accounts, of the object types used by the role's policies, whose
	 * policyHandles list includes any of the role's policy unique names. An account listing
	 * several of the role's handles is added only once.
	 */
	private ArrayList<ManagedObject> getMOsToDelete(
                                                    ProvisioningTransactionProtectionHelper provTransxnHelper
                                                    ) throws Exception{
    	// Example: with role policies P1 and P2, an account whose policyHandles is [P2, X] matches
    	// on P2 and is kept, while an account listing only X is left out.
    	ArrayList<String> policyHandles = new ArrayList <String>();
    	ArrayList<ManagedObject> mosToDelete = new ArrayList<ManagedObject> ();
    	ArrayList<ObjectType> objectTypes = new ArrayList<ObjectType>();
    	try{
    		Vector<ProvisioningPolicy> policiesInRole = getPoliciesInRole();
			for(ProvisioningPolicy accntTemplate: policiesInRole){
				policyHandles.add(accntTemplate.getUniqueName());
				// objectTypes holds no repeats, so listAccounts receives each account type once.
				if(!objectTypes.contains(accntTemplate.getObjectType()))objectTypes.add(accntTemplate.getObjectType());
			}
			Collection<ManagedObject> accounts = provTransxnHelper.listAccounts(
                                                                                this,
                                                                                getUser(),
                                                                                objectTypes);
			for( ManagedObject curMO : accounts){
		    Vector<String> templateHandles = (Vector<String>)curMO.getAttributeMultiValue("policyHandles");
		    for(String curHandle : templateHandles){
		    	if(policyHandles.contains(curHandle)) { mosToDelete.add(curMO); break; }
		    }
	    }
	    return mosToDelete;
		}catch(Exception e){
			throw e;
		}
    }
	
	/**
	 * Scans every endpoint named by the role's policies. An endpoint reported offline goes to
	 * offlineEndPointList; any other goes to unrechableEndPointList, but only in protection mode.
	 * Any exception, including one from a null helper, stops the scan and is logged, and the lists
	 * keep whatever was added so far.
	 */
	public void checkEPOffline(){

	       	boolean isEPOffline = false;
	       	
	       	ProvisioningTransactionProtectionHelper provTransxnHelper = null;
			try{
				 provTransxnHelper = getProvisioningTransactionProtectionHelper();
			}catch(Exception e1){
				RevokeProvisioningRoleEvent.logger.error("Error during endpoint offline check: " +e1);
			}
	       	
	        try{
	          Vector<ProvisioningPolicy> policiesInRole = getPoliciesInRole();
	          
	          for(ProvisioningPolicy accntTemplate: policiesInRole){
	        	  
	        	  Vector<String> endpoints = accntTemplate.getEndPointNames();
	        	  policiesList.add(accntTemplate);
	        	  for(String curEndPoint : endpoints){
	               isEPOffline = provTransxnHelper.isEndpointOffline(curEndPoint, InternalServiceAccessor.getImsEnvironment(getEnvironmentId()));
	               if(isEPOffline) offlineEndPointList.add(curEndPoint);
	               else{
	            	   if(transactionProtectionMode)  unrechableEndPointList.add(curEndPoint);
	               }
	            }
	          }
	        }catch(Exception e){
	          RevokeProvisioningRoleEvent.logger.error("Error getting Endpoint offline or online: " +e);
	        }

	}

	
	

	/**
	 * Null until performTransactionProtection has run on this instance.
	 */
	@Override
	public IMEvent getRetryEvent() {
		return retryEvent;
	}
}
