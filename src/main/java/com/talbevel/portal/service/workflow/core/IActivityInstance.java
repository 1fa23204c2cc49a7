/*
 * Activity instance contract: its data fields, plus the ids of its process instance and activity
 * definition.
 */
package com.talbevel.portal.service.workflow.core;

public interface IActivityInstance extends IWFObject, IDataAccessor {

	public IWFObjectId getProcessInstanceId() throws WorkflowException;

	public IProcessInstance getProcessInstance() throws WorkflowException;

	public IWFObjectId getProcessActivityId() throws WorkflowException;
}
