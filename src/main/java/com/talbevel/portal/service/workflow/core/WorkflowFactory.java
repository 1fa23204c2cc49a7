/*
 * Returns one workflow service for each workflow type and reuses it on later calls. The envOID
 * entry point reads the environment's workflow type and delegates to the synchronized type lookup.
 * That lookup builds the service on first use, keeps it in a shared EnumMap, and returns null
 * after logging any failure.
 */
package com.talbevel.portal.service.workflow.core;

import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.j2ee.ServiceLocator;
import com.talbevel.llsdk6.imsapi.metadata.WorkflowDefinition;
import com.talbevel.llsdk6.imsapi.provider.EnvironmentSettingsProvider;
import com.talbevel.portal.service.workflow.core.impl.approval.ApprovalService;

import java.util.EnumMap;
import java.util.Map;
import java.util.Properties;

/**
 * factory to retrieve workflow services depending on the workflow type. Services are created once
 * per type and cached.
 *
 */
public class WorkflowFactory
{
	/**
	 * Shared across all callers; it is read and written only inside the synchronized
	 * getWorkflowService(type).
	 */
	private static Map<WorkflowDefinition.WorkflowType, IWorkflowService> serviceMap = new EnumMap<WorkflowDefinition.WorkflowType, IWorkflowService>(WorkflowDefinition.WorkflowType.class);

	public static IWorkflowService getWorkflowService(String envOID)
	{
		try {
			EnvironmentSettingsProvider envProvider = InternalServiceAccessor.getImsEnvironment(envOID).getEnvironmentSettingsProvider();
			WorkflowDefinition.WorkflowType type = envProvider.getWorkflowDefinition().getType();
			return getWorkflowService(type);
		} catch (Exception e) {
			TheContainer.logDebugThrowable(e);
			TheContainer.logErrorMessage("Unable to start workflow for environment "+envOID, e.getMessage());
		}
		return null;
	}

	public static synchronized IWorkflowService getWorkflowService(WorkflowDefinition.WorkflowType type) {
		try {
			IWorkflowService service = serviceMap.get(type);
			// If creation throws, nothing is stored, so the next call tries to create the service
			// again.
			if (service == null) {
				switch (type) {
				case INTERNAL:
					service = new ApprovalService();
					// The new service is initialized with empty Properties before it is stored and
					// returned.
					service.initialize(new Properties());
					break;
					
				case WORKPOINT:
					service = (IWorkflowService) ServiceLocator.getInstance().lookup("alias_wf_rar");
					break;
					
				// For any other type, service stays null; that null is stored and returned.
				default:
					break;
				}
				serviceMap.put(type, service);
			}
			return service;
		} catch (Exception e) {
			TheContainer.logDebugThrowable(e);
			TheContainer.logErrorMessage("Unable to start "+type+" workflow service: "+e.getMessage());
		}
		return null;
	}
}
