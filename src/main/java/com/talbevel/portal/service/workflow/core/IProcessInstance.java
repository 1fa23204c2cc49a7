/*
 * Running process contract. It holds one of the PROC_STATE codes, set through changeState and read
 * by getState or getStateName. It links up to a parent process, out to its definition, and down to
 * activity instances found by id, by name or through the ids from getNodeList.
 */
package com.talbevel.portal.service.workflow.core;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.List;

public interface IProcessInstance extends IWFObject, IDataAccessor {

	/**
	 * State codes 1 to 7 for changeState and getState. They form a separate set from IWorkItem's
	 * WORK_STATE codes: the value 1 means active here but available for a work item, while 3 means
	 * complete in both.
	 */
	public static final int PROC_STATE_ACTIVE = 1;
	public static final int PROC_STATE_CANCELED = 2;
	public static final int PROC_STATE_COMPLETE = 3;
	public static final int PROC_STATE_ERROR = 4;
	public static final int PROC_STATE_CREATED = 5;
	public static final int PROC_STATE_PLANNED = 6;
	public static final int PROC_STATE_SUSPENDED = 7;

	public void changeState(int newState) throws WorkflowException;

	public int getState() throws WorkflowException;

	public String getStateName() throws WorkflowException;

	public IWFObjectId getParentProcessId() throws WorkflowException;

	public IProcessInstance getParentProcess() throws WorkflowException;

	public Date getInitiationDate() throws WorkflowException;

	public String getInitiator() throws WorkflowException;

	public String getInitiatorID() throws WorkflowException;

	public Date getLastUpdateDate() throws WorkflowException;

	public String getLastUpdateId() throws WorkflowException;

	public int getPriority() throws WorkflowException;

	public IProcessDefinition getProcessDefinition() throws WorkflowException;

	public void delete() throws WorkflowException;

	public void cancel() throws WorkflowException;

	public boolean canCancel() throws WorkflowException;

	public void evaluate() throws WorkflowException;

	public IActivityInstance getActivityInstance(IWFObjectId id) throws WorkflowException;

	public IActivityInstance getActivityInstance(String name) throws WorkflowException;

	public List<IWFObjectId> getNodeList() throws WorkflowException;

	public String getMappingLevel();

	public ByteArrayOutputStream getJobView(String viewName, int nType, int stateType) throws WorkflowException;

	public IActivityInstance getActivityInstanceByName(String string) throws WorkflowException;


}
