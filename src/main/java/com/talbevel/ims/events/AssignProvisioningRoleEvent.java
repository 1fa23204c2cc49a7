/*
 * Assigns a provisioning role to a user as a task event and decides, for each endpoint reached
 * through the role's policies, how its account gets created. execute first records the membership
 * without account sync, then calls checkEPOffline to sort endpoints into instance lists. With no
 * offline endpoints and transaction protection off, it makes the user a full role member.
 * Otherwise performEPOffline answers offline endpoints with manual activity events, and
 * performTransactionProtection creates accounts one endpoint at a time, turning
 * unreachable-endpoint failures into retry or manual activity work. These paths share retVal,
 * retryEvent and the endpoint lists, so execute must set transactionProtectionMode before the
 * lists are built.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.AnalyticsEvent;
import com.talbevel.imapi.GeneratesFlushUser;
import com.talbevel.imapi.IMEvent;
import com.talbevel.imapi.ProvisioningRoleEvent;
import com.talbevel.imapi.ProvisioningTransactionProtectionEvent;
import com.talbevel.imapi.ProvisioningTransactionProtectionHelper;
import com.talbevel.imapi.UserEvent;
import com.talbevel.imapi.ext.AddResourceEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.IMSState;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.analytics.AnalyticsEngineProviderFactory;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.persistence.PersistenceProviderFactory;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.EventHelper;
import com.talbevel.ims.util.Localizer;
import com.talbevel.ims.util.ProvRolesHelper;
import com.talbevel.ims.util.SynchronizeAccountsHelper;
import com.talbevel.llsdk6.imsapi.analytics.ChangeSet;
import com.talbevel.llsdk6.imsapi.analytics.provider.ChangeSetHelper;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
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
import com.talbevel.llsdk6.imsimpl.settings.ProvisioningDefinitionImpl;
import com.talbevel.sdk.apiutil.SmApiException;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * AssignProvisioningRoleEvent encapsulates the event of assigning a
 * provisioning role to a user. The <code>execute()</code> method makes the
 * target user a member of the role, handling offline endpoints and
 * transaction protection where applicable.
 */
public class AssignProvisioningRoleEvent extends IMSEvent implements UserEvent, ProvisioningRoleEvent, AddResourceEvent, GeneratesFlushUser, AnalyticsEvent, ProvisioningTransactionProtectionEvent
{
    private static Logger logger = Logger.getLogger(AssignProvisioningRoleEvent.class);

    static final long serialVersionUID = -5559220502241036967L;

    /** saved provisioning role to assign */
    protected ProvisioningRole _role = null;
    /** saved user to whom the role is to be assigned */
    protected User _user = null;
    /** should automatic accounts synch be performed as part of event execution? */
    protected boolean _addAccounts = false;
    /**
     * Most recent retry event built by performEPOffline or performTransactionProtection;
     * getRetryEvent returns it, and it stays null until one of them builds one.
     */
    private IMEvent retryEvent = null;
    /**
     * Set at the start of each execute from the environment setting; checkEPOffline and
     * performEPOffline read it, so calling them before execute sees the default false.
     */
    boolean transactionProtectionMode = false;
    /**
     * Endpoints found offline by checkEPOffline. A non-empty list sends execute down the offline
     * path, and performTransactionProtection skips these endpoints because performEPOffline has
     * already dealt with them.
     */
    private List<String> offlineEndPointList = new ArrayList<String>();
    /**
     * Filled by checkEPOffline with endpoints that are not offline, but only while
     * transactionProtectionMode is on; performTransactionProtection runs only when this list is
     * non-empty.
     */
    private List<String> unreachableEndPointList = new ArrayList<String>();
    /**
     * Result of execute: 1 when complete, 0 when left partial or invalid. It is reset to 1 on each
     * execute, replaced by performEPOffline's result, and lowered inside
     * performTransactionProtection.
     */
    int retVal = 1;

    /**
     * Constructor.
     *
     * @param p_session
     *            the task session for the event being created
     * @param p_user
     *            the user to whom the role is to be assigned
     * @param p_role
     *            the role to assign
     * @throws Exception
     *             an instance of any exception that may be thrown
     */
    public AssignProvisioningRoleEvent(TaskSession p_session, User p_user, ProvisioningRole p_role)
            throws Exception
    {
    	super(p_session, "AssignProvisioningRoleEvent");
        _user = p_user;
        _role = p_role;
        Task taskObj = p_session.getTask();
        // Account sync during execution is requested only when the task's auto-synch setting is
        // EVERY_EVENT; with any other setting _addAccounts stays false and makeRoleMember is
        // called without it.
        if (taskObj.getAutoAccountSynch() == AutoSynchType.EVERY_EVENT)
        {
            _addAccounts = true;
        }

        if (_user != null && _role != null)
        {
            String userName = null;
            // With the %FULL_NAME% attribute present, a user with full name A B and friendly name
            // ab is described as "A B (ab)"; without it, only "ab" is used.
            if (_user.containsAttribute("%FULL_NAME%"))
                userName = _user.getAttribute("%FULL_NAME%") + " (" + _user.getFriendlyName() + ")";
            else
                userName = _user.getFriendlyName();

            super.setLocalizedDescription(_name, new Object[]
            { userName, _role.getFriendlyName() });

        }
    }

    /**
     * Constructor taking untyped user and role arguments.
     *
     * @param p_session
     *            the task session for the event being created
     * @param p_user
     *            the user to whom the role is to be assigned
     * @param p_role
     *            the role to assign
     * @throws Exception
     *             an instance of any exception that may be thrown
     */
    public AssignProvisioningRoleEvent(TaskSession p_session, Object p_user, Object p_role)
            throws Exception
    {
        // Casts without checking, so arguments of other types throw ClassCastException before the
        // typed constructor runs.
        this(p_session, (User) p_user, (ProvisioningRole) p_role);
    }

    /**
     * Function: getUser() Purpose: return the service provider's User object
     *
     * @return the User
     */
    @Override
    public User getUser() throws Exception
    {
        return _user;
    }

    /**
     * Function getProvisioningRole() Purpose: return the API's role object.
     *
     * @return the ProvisioningRole.
     * @throws Exception
     *             an instance of any exception that may be thrown
     */
    @Override
    public ProvisioningRole getProvisioningRole() throws Exception
    {
        return _role;
    }

    /**
     * Function: execute() Purpose: commit the role being assigned. Set
     * attributes on the service provider's user to mark role membership. If
     * flagged, automatic synchronization of accounts is performed at this time
     * (not deferred until the event is complete).
     *
     * @return 1 when the operation completes, 0 when it is left partially
     *         complete because of offline or unreachable endpoints.
     */
    @Override
    public int execute() throws EventExecuteStateException
    {
        // Checks whether transaction protection mode should be applied or not
        retVal = 1;
        // Must be read before checkEPOffline runs, because that method uses this flag to decide
        // whether online endpoints go into unreachableEndPointList.
        transactionProtectionMode = SynchronizeAccountsHelper.isTransactionProtectionEnabled(getEnvironmentId());
        Vector retMessage = null;
        String provRoleName = null;
        String user = null;
        // Each call loads a fresh helper instance by reflection; it is null if loading failed.
        ProvisioningTransactionProtectionHelper  provTransxnHelper = getProvisioningTransactionProtectionHelper();
        try
        {
        	provRoleName = getProvisioningRole().getFriendlyName();
        	user = getUser().getFriendlyName();
        	// Records role membership first without account synchronization, tagged with the
        	// operation id derived from this event's id. A failure is logged and handed to
        	// ProvRolesHelper.processJIAMException, and execution still continues to the endpoint
        	// checks.
        	retMessage = ((UserImpl) getUser()).makeProvisioningRoleMemberWithNoSync(getProvisioningRole(),ProvisioningDefinitionImpl.getIMOperationId(getEventId()));
            EventHelper.addStatusDetailForEvent(this, retMessage);
            }
        catch (Exception e)
        {
        	logger.error("Error assigning provisioning role " + provRoleName + "to user " + user + ":" + e);
            ProvRolesHelper.processJIAMException(this,e);
        }

        // Check whether any end points is offline. If its offline, check for If account already exists on that endpoint  and corresponding management event doesn't exist. If Not, auto create account and management event.
        checkEPOffline();
        // True only when no endpoint is offline and protection mode is off. One offline endpoint,
        // or protection mode on with every endpoint online, both take the else branch. With
        // protection on and policies naming no endpoints, both lists stay empty, neither handler
        // runs, and 1 is returned without calling makeRoleMember.
        if (!(offlineEndPointList !=null && !offlineEndPointList.isEmpty()) && !transactionProtectionMode )
        {
        	try
        	{
        		TheContainer.logInfoMessage("Executing event: " + getEventName());
        		String opId = ProvisioningDefinitionImpl.getIMOperationId(getEventId());
        		User member = getUser();
        		// Full membership, with account sync when _addAccounts is set; the helper's
        		// deleteManagedObject for the task session runs only if this call returns without
        		// throwing.
        		retMessage = member.makeRoleMember(getProvisioningRole(),_addAccounts,opId);
        		provTransxnHelper.deleteManagedObject(getTaskSession());
        		EventHelper.addStatusDetailForEvent(this, retMessage);
        	}
        	catch (Exception e)
        	{
        		ProvRolesHelper.processJIAMException(this, e);
        	}

        	// Nothing on this path lowers retVal, so it is still the 1 set at the start of
        	// execute.
        	return retVal;
        }
        else {
        	try
        	{
        		if(!offlineEndPointList.isEmpty())
        		{
        			// The offline handler's result replaces retVal, so 0 marks the event partially
        			// complete. If the handler throws, retVal keeps its earlier value and only a
        			// log entry records the failure.
        			retVal = performEPOffline();
        		}
        	}
        	catch (Exception e)
        	{
        		logger.error("execute(): Error in executing event due to endpoint offline: "+e);
        	}
        	try
        	{
        		// Runs after the offline handler. In protection mode that handler leaves online
        		// endpoints alone, so they are attempted here instead.
        		if(transactionProtectionMode && !unreachableEndPointList.isEmpty())
				{
        			performTransactionProtection();
				}
        	}
        	catch (Exception e)
        	{
        		logger.error(e);
        	}
        	return retVal;
        }
    }

	@Override
	public ChangeSet getNotificationChangeSet() throws Exception {
		// Builds a change set with one resource entry that ties the user to the role under the
		// PROVISIONING_ROLE type. Its identifier is built by the environment's analytics helper
		// from the event name and id.
		ChangeSetHelper changeSetHelper = AnalyticsEngineProviderFactory.getProvider(getPrimaryManagedObject().getImsEnvironment()).getChangeSetHelper();
		ChangeSet cs = new ChangeSetImpl();
		cs.addResource(
				getUser(),
				ObjectType.PROVISIONING_ROLE,
				getProvisioningRole(),
				changeSetHelper.constructIdentifier(
						getPrimaryManagedObject().getImsEnvironment(),
						getEventName(),
						getEventId()
				)
		);
		return cs;
	}

	/**
	 * This method returns the list of provisioning Policies of role.
	 * @throws Exception
	 */
	private Vector<ProvisioningPolicy> getPoliciesInRole() throws Exception
	{
		Vector<ProvisioningPolicy> policiesInRole = null;

		try{
			// Requests only the name, endpoint type and endpoint attributes of each policy.
			AttributeRightsCollection templateARC = new AttributeRightsCollection();
			templateARC.addEntry(new AttributeRight("name", PermissionType.READWRITE));
			templateARC.addEntry(new AttributeRight("endpointtype", PermissionType.READWRITE));
			templateARC.addEntry(new AttributeRight("endpoint", PermissionType.READWRITE));
			policiesInRole = getProvisioningRole().getProvisioningPolicies(templateARC);

			// Get nested Roles of the ProvisioningRole and their policies
			Vector<ProvisioningRole> nestedRoles = getProvisioningRole().getNestedRolesRecursive(true);

			// iterate through nested role to get policies
			if (! nestedRoles.isEmpty()){
				for (ProvisioningRole pRole : nestedRoles){
					policiesInRole.addAll(pRole.getProvisioningPolicies(templateARC));
				}
			}

		}catch (Exception e){
			logger.error("getPoliciesInRole: Error getting list of policies of role: "+e);
			// Rethrown after logging. checkEPOffline then logs it again, while performEPOffline
			// and performTransactionProtection let it reach execute.
			throw e;
		}	
		return policiesInRole;
	}

	/**
	 * This method iterates and checks the endpoint status in the provisioning roles and updates the
	 * corresponding variable to perform the actions further.
	 *
	 */
	public void checkEPOffline()
	{
		boolean isEPOffline = false;
		ProvisioningTransactionProtectionHelper  provTransxnHelper = getProvisioningTransactionProtectionHelper();
		try {
			// Any exception ends the scan and is only logged; the lists keep whatever endpoints
			// were classified before it.
			Vector<ProvisioningPolicy> policiesInRole = getPoliciesInRole();
			for (ProvisioningPolicy accntTemplate : policiesInRole)
			{
				Vector<String> endpoints = accntTemplate.getEndPointNames();
				// Iterate through the each endpoint for each account template
				for (String curEndPoint : endpoints)
				{
					// Each endpoint goes into at most one list. Take endpoint A offline and B
					// online: protection off gives offline [A] and the other list empty;
					// protection on gives offline [A] and unreachable [B].
					isEPOffline = provTransxnHelper.isEndpointOffline(curEndPoint, InternalServiceAccessor.getImsEnvironment(getEnvironmentId()));
					if(isEPOffline) offlineEndPointList.add(curEndPoint);
					else if(transactionProtectionMode) unreachableEndPointList.add(curEndPoint);
				}
			}
		} catch (Exception e) {
			logger.error("Error getting Endpoint offline or online: "+e); 
		}
	}

	/**
	 * Loads the helper implementation by class name through the console class loader and calls its
	 * no-argument constructor. Any failure is logged and null is returned.
	 */
	private ProvisioningTransactionProtectionHelper getProvisioningTransactionProtectionHelper(){
		ProvisioningTransactionProtectionHelper  provTransxnHelper = null; 
		try {
			String provHelperClassName = "com.ca.identitymanager.plugins.ProvisioningTransactionProtectionHelperImpl";
			Class providerClass = InternalServiceAccessor.getConsoleClassLoader().loadClass(provHelperClassName);
	        Constructor constructor = providerClass.getConstructor();
			provTransxnHelper = (ProvisioningTransactionProtectionHelper)constructor.newInstance();

		} catch (Exception e) {
			logger.error("Error getting ProvisioningTransactionProtectionHelper instance: "+e.getMessage());
		}
		return provTransxnHelper;
	}

	/**
	 * This method performs the actions on Endpoint Offline scenario.
	 * @throws Exception
	 */
	public int performEPOffline() throws Exception
	{
		int res = 1;
		Localizer localizer = Localizer.getInstance("provisioning.resourceBundles.improvisioning");
		// variable to hold the created managedobject
		ManagedObject mo = null;	
		ProvisioningTransactionProtectionHelper  provTransxnHelper = getProvisioningTransactionProtectionHelper();

		List<ProvisioningPolicy> policiesList = new ArrayList<ProvisioningPolicy>();
		Vector<ProvisioningPolicy> policiesInRole = getPoliciesInRole();
		for (ProvisioningPolicy accntTemplate : policiesInRole){
			policiesList.add(accntTemplate);
		}

		// Iterate through the account templates
		for (ProvisioningPolicy accntTemplate : policiesList)
		{
			Vector<String> endpoints = accntTemplate.getEndPointNames();
			// Iterate through the each endpoint for each account template
			for (String curEndPoint : endpoints){
				try{
					String endpointType = accntTemplate.getEndPointType();
					// Offline status is checked again here rather than read from
					// offlineEndPointList, and it uses the task session's environment.
					boolean isEPOffline = provTransxnHelper.isEndpointOffline(curEndPoint, InternalServiceAccessor.getImsEnvironment(getTaskSession().getIMSEnvironment()));
					// check if Endpoint is offline
					if(isEPOffline){
						// Check if account already exists on that endpoint and corresponding management event doesnt exists. If not, generate event
						boolean accountexists= provTransxnHelper.isAccountAlreadyExists(this, getUser(),curEndPoint);
						if((!accountexists)){
							TaskSession ts = getTaskSession();

							// Builds a retry event and an account object from the policy. The
							// account is not written here but passed to the manual activity event.
							retryEvent = provTransxnHelper.getProvisioningRetryEvent(this, getTaskSession(), getUser());
							mo = provTransxnHelper.createAccountFromTemplate(curEndPoint, accntTemplate.getEndPointType(), accntTemplate, getUser(), getUser().getImsEnvironment());
							String originalOperation = getDescription();
							String params[] = new String[]
									{getUser().getFriendlyName(),
									 accntTemplate.getFriendlyName(),
									 curEndPoint,
									 accntTemplate.getEndPointType()
								};

							String failedOperation = localizer.getFormattedString("assignprovrole.manualactivity.failedoperation",params);
							String possibleSolution = localizer.getFormattedString("assignprovrole.manualactivity.posiblesolution", params);
							String successMsg = localizer.getFormattedString("rsd.assignprovisioningrole.createaccount.success", new String[]
							     				{
														getUser().getFriendlyName(),
														 accntTemplate.getFriendlyName(),
														 curEndPoint,
														 accntTemplate.getEndPointType()
							     				});

							// The last two slots of the failure message, reason and exception
							// text, are left empty.
							String failureMsg = localizer.getFormattedString("rsd.assignprovisioningrole.createaccount.fail", new String[]
											{
													getUser().getFriendlyName(),
													 accntTemplate.getFriendlyName(),
													 curEndPoint,
													 accntTemplate.getEndPointType(),
													 "",
													 ""
											});

							// After the event is marked execute=false, createManagedObject records
							// the endpoint, endpoint type, user type and user name together with
							// the manual event's id and this event's id.
							IMEvent manualActivityEvent = provTransxnHelper.processManualActivityEvent(this, getUser(), mo, retryEvent, originalOperation, failedOperation, "", possibleSolution, successMsg, failureMsg, curEndPoint, accntTemplate.getEndPointType(), "update", false);
							((IMSEvent)manualActivityEvent).setAttribute("execute","false");
							provTransxnHelper.createManagedObject(curEndPoint, endpointType, ts, _user.getObjectType().getFriendlyName(), _user.getFriendlyName(),((IMSEvent)manualActivityEvent).getEventId(), getEventId());
							// A primary manual activity event is started at once through the
							// persistence provider; a secondary one is queued on the task session.
							if(((IMSEvent)manualActivityEvent).isPrimaryEvent()){
								PersistenceProviderFactory.getPersistenceProvider(getEnvironmentId()).startEvent((IMSEvent)manualActivityEvent);
							} else {
								getTaskSession().enqueueSecondaryEvent(manualActivityEvent);
							}
							// A single offline endpoint is enough to make the result 0 and move
							// both this event and the task to the partial-complete state.
							res = 0;
							this.setAttribute("next_state", IMSState.PARTIAL_COMPLETE.toString());
							SynchronizeAccountsHelper.saveObject(getTaskSession().getTaskEvent(),
							IMSState.TASK_PARTIAL_COMPLETE, getTaskSession().getTaskEvent().getEventId());


							// The endpoint name fills both the first and the fourth slot of the
							// not-started message.
							String msg = localizer.getFormattedString("rsd.assignprovisioningrole.createaccount.notstarted", new String[]
																	{
																	    curEndPoint,
																		getUser().getFriendlyName(),
																		accntTemplate.getFriendlyName(),
																		curEndPoint,
																		accntTemplate.getEndPointType()
																	});
							EventHelper.addStatusDetailForEvent(this, msg);
						}
					} else {
						// check if it is in TP mode
						if(!transactionProtectionMode){
							mo = provTransxnHelper.createAccountFromTemplate(curEndPoint, accntTemplate.getEndPointType(), accntTemplate, getUser(), getUser().getImsEnvironment());
							mo.modifyObject();

							String msg = localizer.getFormattedString("rsd.assignprovisioningrole.createaccount.success", new String[]
                            {
									getUser().getFriendlyName(),
									 accntTemplate.getFriendlyName(),
									 curEndPoint,
									 accntTemplate.getEndPointType()
                            });
							EventHelper.addStatusDetailForEvent(this, msg);
							logger.debug("Successfully created account for user on endpoint :"+curEndPoint);
						}
					}
				}
				catch (Exception e)
				{
					// Per-endpoint failure: the fifth message slot holds the already-exists text
					// or stays empty, the sixth holds the extracted exception text, and the loop
					// moves on. If isAccountAlreadyExists itself throws here, the method ends and
					// execute only logs it.
					boolean accountexists = false;
					accountexists= provTransxnHelper.isAccountAlreadyExists(this, getUser(),curEndPoint);
					if(accountexists)
					{
						logger.error("Account creation failed for user on endpoint :"+curEndPoint+ " as the account already exists for this user ");
						String msg = localizer.getFormattedString("rsd.assignprovisioningrole.createaccount.fail", new String[]
			                                       				{
													getUser().getFriendlyName(),
													 accntTemplate.getFriendlyName(),
													 curEndPoint,
													 accntTemplate.getEndPointType(),
													 "Account already exists on this end point",
													 ProvRolesHelper.extractJIAMException(e)
			                                       				});
						EventHelper.addStatusDetailForEvent(this, msg);
					}
					else
					{
						logger.error("Account creation failed for user on endpoint :"+curEndPoint);
						String msg = localizer.getFormattedString("rsd.assignprovisioningrole.createaccount.fail", new String[]
								                                    				{
																	getUser().getFriendlyName(),
																	accntTemplate.getFriendlyName(),
																	curEndPoint,
																	accntTemplate.getEndPointType(),
																	"",
																	ProvRolesHelper.extractJIAMException(e)
								                                    				});
						EventHelper.addStatusDetailForEvent(this, msg);
					}
				}
			}
		}
		// 0 if any offline endpoint received a manual activity event, otherwise 1; failures caught
		// per endpoint do not lower it.
		return res;
	}

	@Override
	public void performTransactionProtection() throws Exception
	{
		logger.debug("Stating to perform transaction protection for "+getEventName());
		// Set before any account is attempted, so the attribute is present even when no account
		// ends up being created.
		this.setAttribute("transaction_protection_processed", "true");
		Localizer localizer = Localizer.getInstance("provisioning.resourceBundles.improvisioning");
		List<ProvisioningPolicy> policiesList = new ArrayList<ProvisioningPolicy>();
		Vector<ProvisioningPolicy> policiesInRole = getPoliciesInRole();
		for (ProvisioningPolicy accntTemplate : policiesInRole){
			policiesList.add(accntTemplate);
		}

		ManagedObject mo = null;// variable to hold the created managedobject
		ProvisioningTransactionProtectionHelper  provTransxnHelper = getProvisioningTransactionProtectionHelper();
		// One retry event is built per call and shared by every failing endpoint's manual activity
		// event; its description wraps this event's description.
		retryEvent = provTransxnHelper.getProvisioningRetryEvent(this, getTaskSession(), getUser());

		((IMSEvent)retryEvent).setLocalizedDescription(retryEvent.getEventName(), new String[]{
                    getDescription()});

		// Iterate through the account templates
		for (ProvisioningPolicy accntTemplate : policiesList)
		{
			logger.debug("Creating account for user from template :"+accntTemplate.getFriendlyName());
			Vector<String> endpoints = accntTemplate.getEndPointNames();
			logger.debug("Account template :"+accntTemplate.getFriendlyName()+" has the follwoing endpoints:"+endpoints);
			// Iterate through the each endpoint for each account template
			for (String curEndPoint : endpoints){
				// Check if the creation of the account in this endpoint is attempted earlier
				if(!offlineEndPointList.contains(curEndPoint)){
					logger.debug("Creating account for user on endpoint :"+curEndPoint);
					// Reset for each endpoint, so that after a failure the manual activity event
					// receives only this endpoint's account object, or null when building it
					// threw.
					mo = null;
					try
					{
						mo = provTransxnHelper.createAccountFromTemplate(curEndPoint, accntTemplate.getEndPointType(), accntTemplate, getUser(), getUser().getImsEnvironment());
						mo.modifyObject();

						String msg = localizer.getFormattedString("rsd.assignprovisioningrole.createaccount.success", new String[]{
				                    getUser().getFriendlyName(),
				                     accntTemplate.getFriendlyName(),
				                     curEndPoint,
				                     accntTemplate.getEndPointType()});
						EventHelper.addStatusDetailForEvent(this, msg);
						logger.debug("Successfully created account for user on endpoint :"+curEndPoint);
					}
					catch (SmApiException e)
					{
						boolean accountexists = false;
						try
						{
							accountexists= provTransxnHelper.isAccountAlreadyExists(this, getUser(), curEndPoint);
							if (accountexists)
							{
								logger.error("Account creation failed for user on endpoint :" + curEndPoint+ " as the account already exists for this user ");
								String msg = localizer.getFormattedString("rsd.assignprovisioningrole.createaccount.fail", new String[]{
									getUser().getFriendlyName(),
									 accntTemplate.getFriendlyName(),
									 curEndPoint,
									 accntTemplate.getEndPointType(),
									 "Account already exists on this end point",
									 ProvRolesHelper.extractJIAMException(e)
								});
								EventHelper.addStatusDetailForEvent(this, msg);
							}
							else
							{
								// A null message becomes empty, so none of the searches below
								// match and the failure falls to the invalid branch.
								String errorMessage = e.getMessage() != null ? e.getMessage() : "";
								
								// check whether error message contains any message indicating that IM cannot contact the end point.
								int unavailableError = errorMessage.indexOf("UNAVAILABLE");
								int accessDeniedError = errorMessage.indexOf("Access denied");
								int serviceUnavailableError = errorMessage.indexOf("Service Not Found");
								
								// Any of the three substrings is taken to mean the endpoint could
								// not be reached. For example, a message containing "Service Not
								// Found" takes this branch, while an unrelated message takes the
								// else branch.
								if (unavailableError>=0 || accessDeniedError>=0 || serviceUnavailableError>=0)
								{
									logger.error("Account creation failed for user on endpoint :" + curEndPoint);
									String retryMessage = "";
									// The environment's setting decides whether the status detail
									// announces a retry or a manual event.
									boolean isRetryEventNeeded = provTransxnHelper.isRetryEventNeeded(getEnvironmentId());
									if(isRetryEventNeeded)
										retryMessage =	localizer.getLocalizedString("rsd.tp.generateretry");
									else
										retryMessage =	localizer.getLocalizedString("rsd.tp.generateManualEvent");

									String msg = localizer.getFormattedString("rsd.assignprovisioningrole.createaccount.fail", new String[]{
											getUser().getFriendlyName(),
											 accntTemplate.getFriendlyName(),
											 curEndPoint,
											 accntTemplate.getEndPointType(),
											 retryMessage,
											 ProvRolesHelper.extractJIAMException(e)
									});
									EventHelper.addStatusDetailForEvent(this, msg);
									retVal = 0; //Operation not complete
									this.setAttribute("transaction_protection_FAILED", "true");

									String originalOperation = getDescription();
									String params[] = new String[]{
											getUser().getFriendlyName(),
											accntTemplate.getFriendlyName(),
											curEndPoint,
											accntTemplate.getEndPointType()
										};

									String failedOperation = localizer.getFormattedString("assignprovrole.manualactivity.failedoperation",params);
									String failureReason = ProvRolesHelper.extractJIAMException(e);
									String possibleSolution = localizer.getFormattedString("assignprovrole.manualactivity.posiblesolution", params);
									String successMsg = localizer.getFormattedString("rsd.assignprovisioningrole.createaccount.success", new String[]{
						                    getUser().getFriendlyName(),
						                     accntTemplate.getFriendlyName(),
						                     curEndPoint,
						                     accntTemplate.getEndPointType()});

									String failureMsg = localizer.getFormattedString("rsd.assignprovisioningrole.createaccount.fail", new String[]{
												getUser().getFriendlyName(),
												 accntTemplate.getFriendlyName(),
												 curEndPoint,
												 accntTemplate.getEndPointType(),
												 retryMessage,
												 ""
									});

									// The manual activity event carries the shared retry event and
									// the extracted failure reason; afterwards this event and the
									// task both move to partial complete.
									provTransxnHelper.processManualActivityEvent( this, getUser(), mo, retryEvent, originalOperation, failedOperation, failureReason, possibleSolution, successMsg, failureMsg, curEndPoint, accntTemplate.getEndPointType(), "update");
									this.setAttribute("next_state", IMSState.PARTIAL_COMPLETE.toString());
									SynchronizeAccountsHelper.saveObject(getTaskSession().getTaskEvent(),
			                                           IMSState.TASK_PARTIAL_COMPLETE, getTaskSession().getTaskEvent().getEventId());
									logger.debug("generated retry event to retry this operation");
								}
								else
								{
									logger.error("Account creation failed for user on endpoint :" + curEndPoint);
									String msg = localizer.getFormattedString("rsd.assignprovisioningrole.createaccount.fail", new String[]{
											getUser().getFriendlyName(),
											 accntTemplate.getFriendlyName(),
											 curEndPoint,
											 accntTemplate.getEndPointType(),
											 "",
											 ProvRolesHelper.extractJIAMException(e)
									});
									EventHelper.addStatusDetailForEvent(this, msg);
									retVal = 0; // event not completed
									// next_state is overwritten for each failing endpoint, so the
									// last failing endpoint decides between INVALID and
									// PARTIAL_COMPLETE.
									this.setAttribute("next_state", IMSState.INVALID.toString());
								}
							}
						}
						catch (Exception exp)
						{
							// Errors while checking for the account or building messages are
							// logged, and the loop continues with the next endpoint.
							logger.error(" Exception retrieving account for endpoint :"+curEndPoint+" for the user "+getUser()+" Error is "+exp.getMessage());
						}
					}
				} // End check for already created accounts
			} // iteration through the endpoints
		}// account template iteration
	}// method ends


    @Override
    public void completeEndOfTaskOperations() throws Exception
    {
        // Always throws, so no end-of-task work can be obtained from this event.
        throw new UnsupportedOperationException("completeEndOfTaskOperations is not implemented");
    }

    @Override
    public IMEvent getRetryEvent()
    {
        // Null until performEPOffline or performTransactionProtection builds a retry event;
        // afterwards it holds the most recent one.
        return retryEvent;
    }

}
