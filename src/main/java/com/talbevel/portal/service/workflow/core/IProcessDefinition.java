/*
 * Process template whose node ids from getProcessNodeList can be looked up as activity definitions
 * through getActivity. It also declares the participant requests it needs filled and whether it
 * works at task level.
 */
package com.talbevel.portal.service.workflow.core;

import java.util.List;
import java.util.Set;

public interface IProcessDefinition extends IWFObject, IDataAccessor {

	public String getOwner() throws WorkflowException;

	public void delete() throws WorkflowException;

	public List<IWFObjectId> getProcessNodeList() throws WorkflowException;

	public IProcessActivity getActivity(IWFObjectId id) throws WorkflowException;

	public IProcessActivity getActivity(String name) throws WorkflowException;

	public Set<ParticipantRequest> getParticipantRequests() throws WorkflowException;
	
	public boolean isTaskLevel() throws WorkflowException;

}
