/*
 * Prebuilt filters for process states, parent and user processes, and work item states. They can
 * be joined through IFilter's and, or and not, and passed to the IWFObjectList queries.
 */
package com.talbevel.portal.service.workflow.core;

public interface IFilterFactory {

	public IFilter userProcesses() throws WorkflowException;

	public IFilter createdProcesses() throws WorkflowException;

	public IFilter activeProcesses() throws WorkflowException;

	public IFilter completedProcesses() throws WorkflowException;

	public IFilter cancelledProcesses() throws WorkflowException;

	public IFilter suspendedProcesses() throws WorkflowException;

	public IFilter parentProcesses() throws WorkflowException;

	public IFilter openWorkItems() throws WorkflowException;

	public IFilter availableWorkItems() throws WorkflowException;

	public IFilter completeWorkItems() throws WorkflowException;
}
