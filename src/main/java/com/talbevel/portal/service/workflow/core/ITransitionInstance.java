/*
 * A transition in a process instance, given as ids of its process and its source and target nodes.
 */
package com.talbevel.portal.service.workflow.core;

public interface ITransitionInstance extends IWFObject {

	public IWFObjectId getProcessInstanceId() throws WorkflowException;

	public IWFObjectId getSourceNodeInstanceId() throws WorkflowException;

	public IWFObjectId getTargetNodeInstanceId() throws WorkflowException;

}
