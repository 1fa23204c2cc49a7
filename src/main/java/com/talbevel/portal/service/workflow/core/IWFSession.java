/*
 * Logged-in connection to a workflow server. Through it, process definitions, process instances,
 * activity instances and work items are created, fetched, deleted or listed. Most lookups come in
 * pairs, keyed by IWFObjectId or by name. Filtered, sorted lists come from getWFObjectList, using
 * filters built by getFilterFactory.
 */
package com.talbevel.portal.service.workflow.core;

import com.talbevel.ims.IMSEvent;

import java.util.Date;
import java.util.List;

public interface IWFSession {

	public IWorkflowService getWorkflowService() throws WorkflowException;

	public List<String> getServerList() throws WorkflowException;

	public String getUserName() throws WorkflowException;

	public void logIn(String userName, String password, String server) throws WorkflowException;

	public void logOut();

	public void deleteProcessDefinition(IWFObjectId id) throws WorkflowException;

	public void deleteProcessInstance(IWFObjectId id) throws WorkflowException;

	/**
	 * Takes the priority as a String, while IProcessInstance.getPriority reads it back as an int.
	 */
	public IProcessInstance createProcessInstance(String name, IProcessDefinition process, Date planedStartDate, String priority)
		throws WorkflowException;

	public IProcessDefinition getProcessDefinition(IWFObjectId id) throws WorkflowException;

	public IProcessDefinition getProcessDefinition(String name) throws WorkflowException;

	public IProcessInstance getProcessInstance(IWFObjectId id) throws WorkflowException;

	public IProcessInstance getProcessInstance(String name) throws WorkflowException;

	/**
	 * Gets an active process instance based on a provided event.
	 *
	 * @param ev the event
	 * @throws WorkflowException
	 */
	public IProcessInstance getActiveProcessInstance(IMSEvent ev) throws WorkflowException;

	/**
	 * Finds an active instance by process name and initiator rather than by id or event.
	 */
	public IProcessInstance getActiveProcessInstance(String process, String initiator) throws WorkflowException;

	public boolean hasActiveProcessInstances(String process) throws WorkflowException;

	/**
	 * An activity instance is addressed by two ids: its process instance's and its own.
	 */
	public IActivityInstance getActivityInstance(IWFObjectId processInstanceId, IWFObjectId activityInstanceId)
		throws WorkflowException;

	public IActivityInstance getActivityInstance(String processName, String initiator) throws WorkflowException;

	public IWorkItem getWorkItem(IWFObjectId id) throws WorkflowException;

	public IWorkItem getWorkItem(String name) throws WorkflowException;

	public IWFObjectList getWFObjectList() throws WorkflowException;

	public IFilterFactory getFilterFactory();
}
