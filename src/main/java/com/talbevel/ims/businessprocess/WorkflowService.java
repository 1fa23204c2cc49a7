/*
 * Declares, with no state or logic of its own, the workflow operations that callers use by user or
 * environment OID: passing task sessions to and from a work item, checking item availability,
 * listing worklists and processes, and cancelling an event's process. The integer codes at the top
 * are the availability states, and getAvailabilityMessageKey turns such an int into a message key.
 */
package com.talbevel.ims.businessprocess;

import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.portal.service.workflow.core.IFilter;
import com.talbevel.portal.service.workflow.core.IProcessDefinition;
import com.talbevel.portal.service.workflow.core.IWorkItem;
import com.talbevel.portal.service.workflow.core.ParticipantRequest;
import com.talbevel.portal.service.workflow.core.WorkflowException;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * This interface is the entry point to the WorkflowService on the TaskTracker side.
 */
public interface WorkflowService
	{

	/**
	 * Interface fields are implicitly public, static and final, so these six distinct codes (0 to
	 * 5) are constants shared by every implementation and can be compared with ==.
	 */
	final int WORKITEM_AVAILABLE 		= 0;
	final int WORKITEM_AVAILABLE_BY_DELEGATION 	= 1;
	final int WORKITEM_RESERVED_BY_OTHER 	= 2;
	final int WORKITEM_NOT_ASSIGNED			= 3;
	final int WORKITEM_NONEXISTENT 		= 4;
	final int WORKITEM_COMPLETED		= 5;
	
	public TaskSession getWorkflowTaskSession(User user, String wpObjectName, IWorkItem wi, TaskSession ts) throws Exception;

	public TaskSession notifyWorkflow(TaskSession ts, String outcome) throws Exception;
	
	public AdminTask getWorkflowApprovalTask(String environmentOid, String taskName, String processName) throws Exception;

	/**
	 * Gives a yes or no answer and can throw only IMSException, while getItemAvailability below
	 * returns an int status and may throw any Exception.
	 */
	public boolean isItemAvailable(WorkflowUser wfUser, String wiid, boolean checkDelegation, boolean checkReserve)
		throws IMSException;

	public int getItemAvailability(WorkflowUser wfUser, String wiid, boolean checkDelegation) throws Exception;

	String getAvailabilityMessageKey(int availability);

	public List<IWorkItem> getWorklist(WorkflowUser wfUser, String environmentOid, boolean isAdvancedDelegation);

	/**
	 * Each overload adds one input to the same user, environment and delegation flag: first a
	 * filter, then a map of string options.
	 */
	public List<IWorkItem> getWorklist(IFilter filter, WorkflowUser wfUser, String environmentOid, boolean isAdvancedDelegation);

	public List<IWorkItem> getWorklist(IFilter filter, WorkflowUser wfUser, String environmentOid, boolean isAdvancedDelegation, HashMap<String, String> options);

	public void validateATSSecurity(TaskSession ts);

	public Vector<String> getWorkflowProcessList(WorkflowUser wfUser);

	/**
	 * Same query as the one-argument form, with an explicit filtering flag.
	 */
	public Vector<String> getWorkflowProcessList(WorkflowUser wfUser, boolean filtering);

	public Vector<String> getWorkflowProcessListForTasks(WorkflowUser wfUser);
	
	public Vector<String> getWorkflowProcessListForTasks(WorkflowUser wfUser, boolean filtering);

	public void cancelEventWorkflowProcess(IMSEvent event) throws WorkflowException, Exception;
	
	/**
	 * Takes the environment and event OIDs directly, plus a workflow definition name, instead of
	 * an IMSEvent.
	 */
	public void cancelEventWorkflowProcess(String environmentOid, String eventOid, String workflowDefName)
		throws WorkflowException, Exception;

	public List<String> getWorkflowProcesses(String environmentOid) throws Exception;

	public Collection<ParticipantRequest> getWorkflowParticipantRequests(String environmentOid, String procName)
		throws Exception;

	public boolean isWorkflowProcessesAvailable() throws Exception;
	
	public IProcessDefinition getWorkflowProcess(String environmentOid, String processName) throws Exception;
	
	public boolean hasActiveWorkflow(String eventOid) throws Exception;

	public void setWorkItemDelegator(WorkflowUser wfUser, IWorkItem wi) throws Exception;
	}
