/*
 * A unit of work tied to an activity instance, which users can be assigned to, reserve and move
 * through the WORK_STATE codes with changeState. It links back to its activity and process
 * instances and records who reserved it and the delegator. Delegation data is kept as plain DN and
 * name strings with setters. Callers can test supportsReserve and supportsRetry to see whether the
 * backend offers those actions.
 */
package com.talbevel.portal.service.workflow.core;

import com.talbevel.ims.businessprocess.WorkflowUser;
import com.talbevel.llsdk6.imsapi.managedobject.User;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

public interface IWorkItem extends IWFObject {

	/**
	 * Priority codes where a lower number means higher priority: 1 is high and 3 is low.
	 */
	public static final int PRIORITY_HIGH = 1;
	public static final int PRIORITY_MEDIUM = 2;
	public static final int PRIORITY_LOW = 3;

	/**
	 * Work item state codes 1 to 6 for changeState and getState. They form a separate set from
	 * IProcessInstance's PROC_STATE codes.
	 */
	public static final int WORK_STATE_AVAILABLE = 1;
	public static final int WORK_STATE_CANCELED = 2;
	public static final int WORK_STATE_COMPLETE = 3;
	public static final int WORK_STATE_OPEN = 4;
	public static final int WORK_STATE_PENDING = 5;
	public static final int WORK_STATE_PLANNED = 6;

	public int getState() throws WorkflowException;

	public String getStateName() throws WorkflowException;

	public void changeState(int state) throws WorkflowException;

	public void reserve(WorkflowUser user) throws WorkflowException;

	public IProcessInstance getProcessInstance() throws WorkflowException;

	public IWFObjectId getProcessInstanceId() throws WorkflowException;

	public String getJobName() throws WorkflowException;		

	public IActivityInstance getActivityInstance() throws WorkflowException;

	public IWFObjectId getActivityInstanceId() throws WorkflowException;

	public String getReservedBy() throws WorkflowException;

	public WorkflowUser getRecordedDelegator() throws WorkflowException;

	public Date getLastUpdateDate() throws WorkflowException;

	public String getLastUpdateId() throws WorkflowException;

	/**
	 * Takes assignee input as strings and returns User objects. addAssignees takes WorkflowUser
	 * instead, and removeAssignees takes User.
	 */
	public List<User> getAssignees(Collection<String> assigneeInput) throws WorkflowException;

	public void addAssignees(Set<WorkflowUser> assignees) throws WorkflowException;

	public void removeAssignees(Collection<User> assignees) throws WorkflowException;

	public boolean isAssignedTo(User assignee) throws WorkflowException;

	/**
	 * Unlike the User overload, this one declares plain Exception, so callers must catch more
	 * broadly.
	 */
	public boolean isAssignedTo(WorkflowUser user) throws Exception;

	public String getInitiator() throws WorkflowException;

	public String getInitiatorID() throws WorkflowException;
	
	public Date getInitiationDate() throws WorkflowException;

	public String getTitle() throws WorkflowException;

	public boolean supportsReserve();

	
	public boolean isDelegated();

	public void setDelegatedFromDN(String dn);

	public String getDelegatedFromDN();

	public String getDelegatedFrom();

	public void setDelegatedFrom(String dfDN);

	public String getMappingLevel() throws WorkflowException;

	public String getActivityDataField(String fieldName) throws WorkflowException;

	public ByteArrayOutputStream getJobView(String label, int nType, int stateType) throws WorkflowException;

	public boolean isManualActivity();
	
	/**
	 * Returns whether the activity supports retry.
	 * @return true if the activity supports retry
	 */
	public boolean supportsRetry();

}
