/*
 * Resets a user's password by writing reset flags onto the user object. When endpoints are offline
 * or transaction protection is enabled, it also pushes the new password to the global provisioning
 * user and its accounts. execute drives the work: it fills the shared fields accounts,
 * offlineEndPointList and unreachableEndPointList through checkEPOffline, then passwordChanged,
 * selfChange, provUser and localizer, which performEPOffline and performTransactionProtection read
 * afterwards, so those two depend on execute having run first. Accounts on offline endpoints get a
 * manual activity event, and reachable accounts get a direct password change, with retry or manual
 * events generated when the change fails with an availability error. retVal starts at 1 and drops
 * to 0 when the provisioning user is missing, an account is deferred, or an availability failure
 * is queued.
 */
package com.talbevel.ims.events;

import com.talbevel.idmutils.Localizer;
import com.talbevel.imapi.AnalyticsEvent;
import com.talbevel.imapi.GeneratesFlushUser;
import com.talbevel.imapi.IMEvent;
import com.talbevel.imapi.ParentOrganizationEvent;
import com.talbevel.imapi.ProvisioningTransactionProtectionEvent;
import com.talbevel.imapi.ProvisioningTransactionProtectionHelper;
import com.talbevel.imapi.UserEvent;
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
import com.talbevel.llsdk6.imsapi.ImsDirectory;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.analytics.ChangeSet;
import com.talbevel.llsdk6.imsapi.analytics.provider.ChangeSetHelper;
import com.talbevel.llsdk6.imsapi.eTrustAdminDirectory;
import com.talbevel.llsdk6.imsapi.exception.AttributeNotPresentException;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.managedobject.Task;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.AutoSynchType;
import com.talbevel.llsdk6.imsimpl.TunnelObject;
import com.talbevel.llsdk6.imsimpl.managedobject.UserImpl;
import com.talbevel.llsdk6.imsimpl.settings.ProvisioningDefinitionImpl;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * User-scoped event that also exposes its parent organization, an analytics change set and a retry
 * event for transaction protection.
 */
public class ResetPasswordEvent extends IMSEvent
    implements UserEvent,  ParentOrganizationEvent, GeneratesFlushUser, AnalyticsEvent, ProvisioningTransactionProtectionEvent
{
    static final long serialVersionUID = 4626339746248102390L;

    private static Logger logger = Logger.getLogger(ResetPasswordEvent.class);
    protected User _user = null;
    protected Organization _parentOrg = null;
    /**
     * Filled by checkEPOffline, one entry per account whose endpoint reports offline, so an
     * endpoint shared by several accounts appears more than once; performTransactionProtection
     * skips accounts whose endpoint is listed here.
     */
    private List<String> offlineEndPointList = new ArrayList<String>(); //used to store offline endpoint names
    /**
     * Filled only when transactionProtectionMode is true, with the endpoint of every account that
     * is not offline; a non-empty list is what lets execute enter performTransactionProtection.
     */
    private List<String> unreachableEndPointList= new ArrayList<String>(); //used to store unreachable endpoint names
    /**
     * Recomputed from the environment setting at the start of every execute call.
     */
    boolean transactionProtectionMode =false;
    /**
     * Assigned in performTransactionProtection and passed into each manual activity event; within
     * one execute it is still null while performEPOffline runs, because that step comes first.
     */
    private IMEvent retryEvent =null;
    /**
     * Set once in the constructor from the task's auto account synchronization setting; when true,
     * performTransactionProtection is skipped and only a status message is added.
     */
    protected boolean _syncAccountsOFF =false;
    /**
     * Stays null if the helper cannot be loaded or listing fails, in which case every account loop
     * below is skipped.
     */
    private Collection<ManagedObject> accounts=null;
    private boolean passwordChanged=false;
    private boolean selfChange=false;
    /**
     * Global provisioning user resolved in execute; it is the source of the retry event in
     * performTransactionProtection.
     */
    private User provUser=null;
    private String opId=null;
    private Localizer localizer=null;
    /**
     * Kept as a field so performTransactionProtection can lower it to 0 and execute can return the
     * changed value.
     */
    int retVal = 1;



    public ResetPasswordEvent(TaskSession ts, User user, Organization org)
        throws Exception
    {
        super(ts, "ResetPasswordEvent");
        _user = user;
        _parentOrg = org;

        // Use the %FULL_NAME% if present else use friendly name
        if (_user != null)
        {
            // For example, a user whose full name is "Full Name" and whose friendly name is
            // "fname" is described as "Full Name (fname)"; without a full name only "fname" is
            // used.
            String userName = _user.containsAttribute("%FULL_NAME%") ? _user.getAttribute("%FULL_NAME%") +
                " (" + _user.getFriendlyName() + ")" : _user.getFriendlyName();

            super.setLocalizedDescription(_name, new Object[] {userName});
       }

        //Check Synchronize Account settings
        Task taskObj= ts.getTask();
        // Read from the task at construction time, so the synchronization setting in force when
        // the event is created decides the later behaviour.
        if(taskObj.getAutoAccountSynch()==AutoSynchType.OFF)
        {
        	_syncAccountsOFF=true;
        }
    }

    /**
     * Casts its arguments, so passing objects of other types fails here with a ClassCastException.
     */
    public ResetPasswordEvent(TaskSession ts, Object user, Object org)
        throws Exception
    {
        this(ts, (User) user, (Organization) org);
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
        User user = null;
        // Read on each execute so a re-run sees the current environment setting rather than a
        // value cached from an earlier run.
        transactionProtectionMode = SynchronizeAccountsHelper.isTransactionProtectionEnabled(getEnvironmentId());
        // Reset so a re-executed event starts from success again.
        retVal = 1;

        try
        {
        	TheContainer.logInfoMessage("Executing event: " + getEventName());
        	user = getUser();

        	// enabledState attribute not explicitly selected by user
            // in MC when selecting User attributes so we must add it here
            Hashtable extraProperties = new Hashtable();
            // Stays 0 when the attribute is missing or not numeric, which makes the must-change
            // flag false.
            int enabledInt = 0;
            try {
                String enabledState = user.getAttribute( "%ENABLED_STATE%");
                // Only bit 0x1000000 (16777216) is tested when the flag is set below: "16777216"
                // or "16777217" give true, while "0", "1" or a missing value give false.
                enabledInt = Integer.parseInt( enabledState);
            }
            catch( NumberFormatException nfe   ) {}
            catch( AttributeNotPresentException  anpe) {}
            // this handles cases where User was not selected from DB
            extraProperties.put( "pwd.must.change", new Boolean( (enabledInt & 0x1000000) == 16777216));

        	// setting the self reset
            ImsDirectory imsd = user.getImsDirectory();
            // The reset counts as a self reset when the initiator is the user itself or the public
            // task; any other initiator clears the flag.
            if( !_initiatedBy.equals( user.getUniqueName()) && !_initiatedBy.equals("PUBLIC TASK"))
                    ((UserImpl)user).setSelfResetPassword(false);
            else
            	((UserImpl)user).setSelfResetPassword(true);

            // Only for this directory type is the operation id added, and after modifyObject a
            // return message found under the tunnel key in the same table is copied into the
            // event's status details.
            if (imsd != null && imsd instanceof eTrustAdminDirectory) {
                	extraProperties.put( "eTUseOperationID", ProvisioningDefinitionImpl.getIMOperationId(getEventId()));
                    user.modifyObject( extraProperties);
                    if( extraProperties.containsKey(TunnelObject.DS_RETURN_MESSAGE_ATTR)) {
                        Vector retMessage = ((Vector)extraProperties.get( TunnelObject.DS_RETURN_MESSAGE_ATTR));
                        EventHelper.addStatusDetailForEvent(this, retMessage);
                    }
            }
            else
                    user.modifyObject( extraProperties);
        	

        	//perform transaction protection operations
			ProvisioningTransactionProtectionHelper provTransxnHelper = null;
			// Any failure here is only logged, so accounts may stay null and both endpoint lists
			// empty; the protection block below is then entered only if transactionProtectionMode
			// is true.
			try {
				provTransxnHelper = getProvisioningTransactionProtectionHelper();
				accounts = provTransxnHelper.listAccounts(this, user, null);
				// Must follow listAccounts because it walks the accounts just stored.
				checkEPOffline();
			} catch (Exception e) {
				logger.error("execute(): Error in executing event due to endpoint offline: " + e);
			}

			//If endpoints are offlines or transaction protection mode is ON
			if ((offlineEndPointList!=null && !offlineEndPointList.isEmpty()) || transactionProtectionMode ) {
			    // Both flags are cleared before being recomputed so values from an earlier run
			    // never leak into this one.
			    passwordChanged=false;
			    selfChange=false;
			    localizer= Localizer.getInstance("provisioning.resourceBundles.improvisioning");

			    // selfChange is true for self-modify tasks or when no forced reset is flagged, and
			    // it is passed to every account password change and manual event.
			    if(getTaskSession().getTask().getActionType().equals(ActionType.SELFMODIFY) || !((UserImpl)user).isForcePasswordReset())
					selfChange=true;

				 //Get provisioned user
			    provUser = provTransxnHelper.getProvisioningUser(user, this);

				 //If provision user does not exist, no need to synch password, just return
			    if(provUser==null) {
		        	// Without a provisioning user there are no accounts to update, so the event
		        	// records a status message and returns 0 at once.
		        	logger.debug(" Provisioning user" + user.getFriendlyName() + " does not exist. No synchronization needed");

		        	String msg = localizer.getFormattedString("rsd.noprovuser", new String[] {user.getFriendlyName()});
		    		EventHelper.addStatusDetailForEvent(this,msg);
		    		return 0;
			    }

			    //Get provUser password and compare to user's password
			    if (SynchronizeAccountsHelper.hasPasswordChanged(user))
					passwordChanged=true;

				//If password has to be changed, changes it
				if(passwordChanged) {
					try {
						// Copies the new password onto the provisioning user before synchronizing,
						// so the accounts receive the value just set on the user.
						provUser.setAttribute("%PASSWORD%", getUser().getAttribute("%PASSWORD%"));
						opId= ProvisioningDefinitionImpl.getIMOperationId(this.getEventId());
						// The operation id derived from this event's id ties the account
						// synchronization to this event.
						Vector retValue=((UserImpl)provUser).synchPasswordWithAccounts(opId,false);
						EventHelper.addStatusDetailForEvent(this,retValue);
					} catch (Exception e) {
						logger.error(" Error updating password global user " + getUser().getFriendlyName() + ":" + e);
						// A failure is reported on the event but does not stop the offline and
						// protection steps below.
						ProvRolesHelper.processJIAMException(this, e);
					}
				}

				//If endpoints are offline
				if(!offlineEndPointList.isEmpty()) {
					try {
							// Overwrites retVal with 1 or 0 from performEPOffline, before
							// performTransactionProtection gets its chance to lower it.
							retVal=performEPOffline();
					} catch (Exception e) {
							logger.error("execute(): Error in executing event due to endpoint offline: " + e);
					}
				}

				//Apply transaction protection on the account if transaction protection is ON and account is unavailable
				if (transactionProtectionMode && !unreachableEndPointList.isEmpty()) {
						try {
							// Marked before the work starts, so the attribute is recorded even
							// when the protection step throws.
							setAttribute( "transaction_protection_processed","true");
							if (!_syncAccountsOFF) {
								performTransactionProtection();
							} else {
								// With synchronization off, accounts are left untouched and only
								// an explanatory status message is added.
								String msg = localizer.getFormattedString("rsd.resetpasswordevent.changepassword.accsyncoff", new String[]{});
								EventHelper.addStatusDetailForEvent(this,msg);
							}
						} catch (Exception e) {
							logger.error("execute(): Error in executing event due to endpoint offline: " + e);
						}
					}
			}
       }
        catch (Exception e)
        {
        	// Errors thrown above are handed to the shared exception handler, and retVal keeps
        	// whatever value it had reached.
        	ProvRolesHelper.processJIAMException(this, e);
        }
        return retVal;
    }

    /**
     * Builds a modify change set for the user, identified by the primary object's environment plus
     * this event's name and id.
     */
    public ChangeSet getNotificationChangeSet() throws Exception {
        User user = getUser();
        ChangeSetHelper changeSetHelper = AnalyticsEngineProviderFactory.getProvider(user.getImsEnvironment()).getChangeSetHelper();
        return changeSetHelper.buildChangeSetForModify(user, changeSetHelper.constructIdentifier(
            getPrimaryManagedObject().getImsEnvironment(), getEventName(), getEventId()));
    }

	/**
	 * Method used to obtain an instance of ProvisioningTransactionProtectionHelper class
	 */
	 private ProvisioningTransactionProtectionHelper getProvisioningTransactionProtectionHelper( ) throws Exception {
	    // Loads the implementation by name through the console class loader and creates a new
	    // instance on every call, so helper instances share no state between calls.
	    ProvisioningTransactionProtectionHelper provTransxnHelper = null;
		try {
			String provHelperClassName = "com.ca.identitymanager.plugins.ProvisioningTransactionProtectionHelperImpl";

			//Load the class and create an instance of ProvisioningTransactionProtectionHelperImpl using the reflection
			Class providerClass=InternalServiceAccessor.getConsoleClassLoader().loadClass(provHelperClassName);
			Constructor constructor = providerClass.getConstructor();
			provTransxnHelper = (ProvisioningTransactionProtectionHelper) constructor.newInstance( );
		}catch (Exception e) {
			logger.error("getProvisioningTransactionProtectionHelper:Error loading ProvisioningTransactionProtectionHelper class: " + e);
			// Rethrown after logging so that callers such as checkEPOffline fail instead of
			// working with a null helper.
			throw e;
		}
		return provTransxnHelper;
	}

	/**
	 * For each account: if its endpoint is offline, a manual activity event is created and res
	 * becomes 0; otherwise the password is changed directly, but only when transaction protection
	 * is off.
	 */
	public int performEPOffline() throws Exception {

		int res=1;
		try {
				ImsEnvironment env = InternalServiceAccessor.getImsEnvironment(this.getEnvironmentId());

				// Nothing is done unless execute detected a password change and accounts were
				// listed.
				if (passwordChanged && accounts !=null) {

					logger.debug(" Fetched "+accounts.size() +" account  for user " + getUser().getFriendlyName() );

					ProvisioningTransactionProtectionHelper provTransxnHelper = getProvisioningTransactionProtectionHelper();

					for (ManagedObject acc : accounts)
					{
						String endpointName = provTransxnHelper.getEndpointNameForAccount(acc);
						String endpointType = provTransxnHelper.getEndpointTypeForAccount(acc);
						// Offline status is checked again here instead of reading
						// offlineEndPointList, using the environment of this event.
						boolean isEPOffline = provTransxnHelper.isEndpointOffline(endpointName, env);

						//If endpoint is offline, generate manual operation
						if(isEPOffline ) {

							TaskSession ts=getTaskSession();
							String originalOperation=getDescription();

							// The same user, endpoint and type triple fills both the
							// failed-operation and the possible-solution texts.
							String[] params=new String[]{getUser().getFriendlyName(), endpointName, endpointType};
							String failedOperation=localizer.getFormattedString("resetpassword.manualactivity.failedoperation",params );
							String possibleSolution=localizer.getFormattedString("resetpassword.manualactivity.posiblesolution",params );
							String successMsg=localizer.getFormattedString("rsd.resetpasswordevent.changepassword.success", new String[]{getUser().getFriendlyName(),endpointName,endpointType});
							String failureMsg=localizer.getFormattedString("rsd.resetpasswordevent.changepassword.fail", new String[]{getUser().getFriendlyName(), endpointName, endpointType, "",""});

							 // The still-null retryEvent and an empty failure reason are passed,
							 // because no change was attempted on an offline endpoint.
							 IMEvent manualActivityEvent = provTransxnHelper.processManualActivityEvent(this,getUser(),acc,
									                                                 retryEvent,originalOperation,failedOperation,"",possibleSolution,
									                                                 successMsg,failureMsg,endpointName, endpointType, "changepassword");
							 ((IMSEvent)manualActivityEvent).setAttribute("execute","false");
							 //Create provisioning connector object to hold the status of offline endpoint
							 provTransxnHelper.createManagedObject(endpointName,endpointType,ts,_user.getObjectType().getFriendlyName(),_user.getFriendlyName(),((IMSEvent)manualActivityEvent).getEventId(), this.getEventId());
							 // Primary events are started through the persistence provider, while
							 // secondary ones are queued on the task session.
							 if(((IMSEvent)manualActivityEvent).isPrimaryEvent())
								 PersistenceProviderFactory.getPersistenceProvider(this.getEnvironmentId()).startEvent((IMSEvent)manualActivityEvent);
							 else
								 ts.enqueueSecondaryEvent(manualActivityEvent);

							 //status in UI for skipping account change
							 String msg=localizer.getFormattedString("rsd.resetpasswordevent.changepassword.notstarted", new String[]{endpointName,getUser().getFriendlyName(),endpointName,endpointType});
							 EventHelper.addStatusDetailForEvent(this,msg);
							 // Any offline endpoint makes the result 0, even when other accounts
							 // succeed.
							 res=0;
						}
						// If endpoint is not offline, change the password on the account directly
						else {
							// With transaction protection on, reachable accounts are left to
							// performTransactionProtection so that each account is changed once.
							if (!transactionProtectionMode)
							{
								try {
									provTransxnHelper.changePasswordOnAccount(acc,this, selfChange, false);

									//status in UI for successful account change
									String msg=localizer.getFormattedString("rsd.resetpasswordevent.changepassword.success", new String[]{getUser().getFriendlyName(),endpointName,endpointType});
							    	EventHelper.addStatusDetailForEvent(this,msg);
									logger.debug(" Successfully changed password for account for user " + getUser().getFriendlyName() + " on endpoint :" + endpointName);
								}
								catch (Exception e) {
									// A direct change failure is only logged; it neither adds a
									// status message nor changes res.
									logger.error(" Account password change failed for user " + getUser().getFriendlyName() + " on endpoint :" + endpointName);
								}
							}
						}
					}
				}
			}catch (Exception e) {
				// Errors inside the loop abort the remaining accounts and are reported through the
				// shared handler.
				ProvRolesHelper.processJIAMException(this,e);
			}

			// set the next state of the event to PARTIAL_COMPLETE
			this.setAttribute( "next_state", IMSState.PARTIAL_COMPLETE.toString());
			// The PARTIAL_COMPLETE next state set above is applied on every call, including when
			// no account was offline.
			return res;
	}

	/**
	 * Sorts each account's endpoint into the offline list or, under transaction protection, the
	 * other list; it must run after accounts has been filled.
	 */
	public void checkEPOffline() throws Exception {

		boolean isEPOffline=false;
		// Loaded outside the try, so a loading failure propagates to execute, which logs it and
		// continues.
		ProvisioningTransactionProtectionHelper provTransxnHelper = getProvisioningTransactionProtectionHelper();

		try {

			if (accounts != null) {

				for (ManagedObject acc : accounts)
				{
					String endpointName = provTransxnHelper.getEndpointNameForAccount(acc);
					// Uses the environment of the task session to resolve the endpoint status.
					isEPOffline = provTransxnHelper.isEndpointOffline(endpointName, InternalServiceAccessor.getImsEnvironment(getTaskSession().getIMSEnvironment()));

					//Store offline endpoint names in offlineEndPointList so later we use it to check which endpoint
					//is offline and apply suitable operation on it
					if(isEPOffline) {
						// For example, accounts on endpoints A (offline), B and C give offline [A]
						// and, with protection on, the other list [B, C]; with protection off,
						// that list stays empty.
						offlineEndPointList.add(endpointName);
					}
					else{
						if(transactionProtectionMode)
							unreachableEndPointList.add(endpointName);

					}
				}

			}
		}
		catch (Exception e) {
			// Errors are logged only, so the lists may be partly filled when the loop stops early.
			TheContainer.logErrorMessage(e.toString());
		}
	}

    /**
     * Method called when we need to perform transaction protection operation on non offline endpoints
     * and unreachable endpoints
     */

	public void performTransactionProtection() throws Exception {

		logger.debug("Stating to perform transaction protection for " + getEventName());

		try {

			// Does nothing unless execute found that the password changed.
			if(passwordChanged) {

				ProvisioningTransactionProtectionHelper provTransxnHelper = getProvisioningTransactionProtectionHelper();

				String msg=null;
				// The retry event is built from the provisioning user and described with this
				// event's description, then handed to every manual activity event created below.
				retryEvent=provTransxnHelper.getProvisioningRetryEvent(this,this.getTaskSession(),provUser);
				((IMSEvent)retryEvent).setLocalizedDescription(retryEvent.getEventName(),new String[]{getDescription()});

				if (accounts !=null) {

					logger.debug("Fetched "+accounts.size() +" account  for user " + getUser().getFriendlyName());

					for (ManagedObject acc : accounts)
				    {
						String endpointName = provTransxnHelper.getEndpointNameForAccount(acc);
						// Accounts on offline endpoints were already handled by performEPOffline
						// and are skipped here.
						if (!offlineEndPointList.contains(endpointName)) {
							String endpointType = provTransxnHelper.getEndpointTypeForAccount(acc);
							try {
								provTransxnHelper.changePasswordOnAccount(acc,this, selfChange, false);
								msg=localizer.getFormattedString("rsd.resetpasswordevent.changepassword.success", new String[]{getUser().getFriendlyName(),endpointName,endpointType});
					        	EventHelper.addStatusDetailForEvent(this,msg);
								logger.debug("Successfully changed password for account for user " + getUser().getFriendlyName() + " on endpoint :" + endpointName);

							} catch (Exception e) {
								// A null message becomes "" so the searches below cannot throw.
								String errorMessage = e.getMessage() != null ? e.getMessage() : "";
								// A message containing "UNAVAILABLE", "Access denied" or "Service
								// Not Found" takes the queued path below; any other text only adds
								// a failure status.
								int unavailableError=errorMessage.indexOf("UNAVAILABLE");

	                            /*  If the error results in a UNAVAILABLE error, then we know the account is not available.
	                             *  Otherwise, the password change failed while changing the password on the account and we
	                             *  should not try to queue up tasks for manual intervention, workflow task, or retry.
	                             */
								if (unavailableError >=0 || errorMessage.indexOf("Access denied")>=0 || errorMessage.indexOf("Service Not Found")>= 0) {
									logger.error("Account password change failed for user " + getUser().getFriendlyName() + " on endpoint :" + endpointName);


									//status in UI for failed account change
									String retryMessage="";
									// The environment setting decides whether the status says a
									// retry or a manual event will be generated.
									boolean isRetryEventNeeded= provTransxnHelper.isRetryEventNeeded(this.getEnvironmentId());
									if(isRetryEventNeeded)
										retryMessage=localizer.getLocalizedString("rsd.tp.generateretry");
									else
										retryMessage=localizer.getLocalizedString("rsd.tp.generateManualEvent");
									msg=localizer.getFormattedString("rsd.resetpasswordevent.changepassword.fail",new String[]{getUser().getFriendlyName(), endpointName, endpointType, retryMessage,ProvRolesHelper.extractJIAMException(e)});
						    		EventHelper.addStatusDetailForEvent(this,msg);
									// Lowers the shared result that execute returns.
									retVal=0;



									//Generate manual Activity Event
									setAttribute("transaction_protection_FAILED", "true");
									String originalOperation=getDescription();

									String[] params=new String[]{getUser().getFriendlyName(), endpointName, endpointType};
									String failedOperation=localizer.getFormattedString("resetpassword.manualactivity.failedoperation",params );
									String failureReason=ProvRolesHelper.extractJIAMException(e);
									String possibleSolution=localizer.getFormattedString("resetpassword.manualactivity.posiblesolution",params );
									String successMsg=localizer.getFormattedString("rsd.resetpasswordevent.changepassword.success", new String[]{getUser().getFriendlyName(),endpointName,endpointType});
									String failureMsg=localizer.getFormattedString("rsd.resetpasswordevent.changepassword.fail", new String[]{getUser().getFriendlyName(), endpointName, endpointType, retryMessage,""});

									// Unlike performEPOffline, this event carries the retry event
									// and the extracted failure reason.
									IMEvent manualActivityEvent = provTransxnHelper.processManualActivityEvent(this,getUser(),acc,retryEvent,originalOperation,failedOperation,
							                                                 failureReason,possibleSolution,successMsg,failureMsg,endpointName, endpointType, "changepassword");
									//Update selfchange flag on events
									provTransxnHelper.setSelfChangeFlagOnEvent(manualActivityEvent,selfChange);

									// set the next state of the event to PARTIAL_COMPLETE
									setAttribute( "next_state", IMSState.PARTIAL_COMPLETE.toString());
									// The whole task event is saved as partially complete, not
									// just this event.
									TaskSession taskSession=getTaskSession();

									//Save the task event as partially complete
									SynchronizeAccountsHelper.saveObject(taskSession.getTaskEvent(), IMSState.TASK_PARTIAL_COMPLETE,taskSession.getTaskEvent().getEventId());
									logger.debug("generated retry event to retry this operation");
				                             }
								else {
									// Failures that are not about availability only add a status
									// message and leave retVal unchanged.
									logger.error("Account password change failed for user " + getUser().getFriendlyName() + " on endpoint :" + endpointName);
									msg=localizer.getFormattedString("rsd.resetpasswordevent.changepassword.fail",new String[]{getUser().getFriendlyName(), endpointName, endpointType, "",ProvRolesHelper.extractJIAMException(e)});
									EventHelper.addStatusDetailForEvent(this,msg);
								}
				                }
							}
				    }
				}
			}

		}catch (Exception ex) {
			// Every error is logged and swallowed, so execute continues and returns the current
			// retVal.
			logger.error(ex);
		}
	}

    /**
	 * Not supported by this event
	 */
	public void completeEndOfTaskOperations() throws Exception
	{
		// Every call throws, so callers must not rely on end-of-task processing for this event.
		throw new UnsupportedOperationException("completeEndOfTaskOperations is not implemented");
	}

	/**
	 * return the retry Event which contains provisioning operation  for it to be retried after sometime delay
	 */
	public IMEvent getRetryEvent() {
		// Null unless performTransactionProtection ran after a password change.
		return retryEvent;
	}

}
