package com.talbevel.ims.businessprocess;

import com.talbevel.llsdk6.imsapi.ImsDirectory;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.metadata.ImsManagedObjectAttrDefinition;
import com.talbevel.llsdk6.imsapi.metadata.ImsManagedObjectDefinition;
import com.talbevel.llsdk6.imsapi.provider.EnvironmentSettingsProvider;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.HashMap;
import java.util.Map;

/**
 * One instance per environment OID, cached in configObjects. Each of the three settings is read
 * from the environment on first use and then kept for the life of the instance.
 */
public class WorkflowDelegationConfig
	{
	// Map holding WorkflowDelegationConfig object for various environment. The Ensures that
	// only one object is maitained across all session requests.
	protected static final Map configObjects = new HashMap();

	// indicates if the listener is attached
	private boolean listenerAttached = false;

	//Boolean to indicate if more advanced delegation is used.
	private Boolean delegationDatesEnabled = null;

	// Boolean to indicate if the wellknown is defined.
	private Boolean delegatorsWellknownDefined = null;

	//Boolean to indicate if delegation is configured.
	private Boolean delegationEnabled = null;

	// the environment OID
	private String envOid = null;

	/**
	 * Retrieve the WorkflowDelegationConfig object for an environment.
	 *
	 * @param   environmentOid the environment for which to load the properties
	 * @return the WorkflowDelegationConfig instance for a specific environment
	 */
	public static WorkflowDelegationConfig getWorkflowDelegationConfig(String environmentOid)
		{
		// Lookup and insert run under one lock, so two requests for the same environment cannot
		// both create an instance.
		synchronized (configObjects)
			{
			// first try to get the object 
			WorkflowDelegationConfig config = (WorkflowDelegationConfig)configObjects.get(environmentOid);

			if (config == null) 
				{
				// try loading it now
				config = new WorkflowDelegationConfig(environmentOid);
				// A HashMap accepts a null key, so a null OID also gets its own cached instance.
				configObjects.put(environmentOid, config);
				}

			return config;
			}
		}

	/*
	 *  Creates the configuration for an environment and attaches the environment listener.
	 */
	private WorkflowDelegationConfig(String environmentOid)
		{
				
		if (!listenerAttached)
			{
			listenerAttached = true;
			// Instances are only made by getWorkflowDelegationConfig when none is cached, so this
			// registration happens once per environment.
			InternalServiceAccessor.getEnvironmentService().addListener(new DelegationEnvironmentListener());
			}
		this.envOid = environmentOid;
		
		}

	/** 
	 * Answers whether or not Workflow Delegation is enabled for the associated Environment OID.
	 * @return true if delegation is enabled, otherwise false
	 */
	public synchronized boolean isWorkflowDelegationEnabled()
		{

		try
			{
			
			// Null means not read yet. A failed read caches FALSE, which is not retried by later
			// calls.
			if (delegationEnabled == null)
				{
				try
					{
					ImsEnvironment imsEnvironment = null;
					EnvironmentSettingsProvider envProvider = null;

					imsEnvironment = InternalServiceAccessor.getEnvironmentService().getIMSEnvironmentObject(envOid);

					envProvider = imsEnvironment.getEnvironmentSettingsProvider();
					delegationEnabled = envProvider.getWorkflowDelegationDefinition().isEnabled();
					}
				catch (SmApiException ex)
					{
					delegationEnabled = Boolean.FALSE;
					}
				}

			// Delegation counts as enabled only when the setting is on and the %DELEGATORS%
			// wellknown exists.
			boolean wellknownDefined = isDelegatorsWellknownDefined();
			return delegationEnabled && wellknownDefined;
			}

		catch (Exception e)
			{
			// Any other failure reports disabled. Values already cached are kept, and those still
			// null are tried again on the next call.
			return false;
			}

		}

	/*
	 *  Gets the replacementDates value.
	 *  @return true or false for whether to show fromDate/toDate fields
	 */
	public synchronized boolean isDelegationDatesEnabled()
		{

		// Cached the same way as delegationEnabled. Here only SmApiException from the definition
		// read is turned into FALSE; other exceptions reach the caller.
		if (delegationDatesEnabled == null)
			{
			ImsEnvironment imsEnvironment = null;
			EnvironmentSettingsProvider envProvider = null;

			imsEnvironment = InternalServiceAccessor.getEnvironmentService().getIMSEnvironmentObject(envOid);

			envProvider = imsEnvironment.getEnvironmentSettingsProvider();
			try
				{
				delegationDatesEnabled = envProvider.getWorkflowDelegationDefinition().isUseDatesEnabled();
				}
			catch (SmApiException ex)
				{
				delegationDatesEnabled = Boolean.FALSE;
				}
			}

		return delegationDatesEnabled;

		}

	/*
	 *  Answer whether or not the %DELEGATORS% wellknown has been defined for the Environment
	 *  @return true if the wellknown exists already
	 */
	private boolean isDelegatorsWellknownDefined()
		{

		// Called only from isWorkflowDelegationEnabled, which already holds this instance's lock.
		if (delegatorsWellknownDefined == null)
			{
			try
				{
				ImsEnvironment imsEnvironment = null;
				ImsDirectory imsDir = null;
				ImsManagedObjectDefinition userDefinition = null;
				ImsManagedObjectAttrDefinition wellknown = null;
				String attribute = null;

				imsEnvironment = InternalServiceAccessor.getEnvironmentService().getIMSEnvironmentObject(envOid);

				imsDir = imsEnvironment.getImsDirectory();
				userDefinition = imsDir.findManagedObjectDefinition(ObjectType.USER);

				wellknown = userDefinition.findAttributeDefinition("%DELEGATORS%");

				attribute = wellknown.getWellKnownAttr();
				// if null, then the %DELEGATORS% wellknown has not been defined yet
				delegatorsWellknownDefined = (attribute != null ? true : false);
				}
			catch (SmApiException ex)
				{
				// Cached as FALSE for this instance, so a wellknown defined later is not seen
				// here.
				delegatorsWellknownDefined = Boolean.FALSE;
				}

			}

		return delegatorsWellknownDefined;

		}
	}
