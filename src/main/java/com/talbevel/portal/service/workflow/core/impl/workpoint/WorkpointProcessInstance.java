/*
 * Presents a Workpoint Job as a portal process instance. Most getters read straight from the
 * wrapped job, and every id is returned as a WorkpointObjectId. Lookups of parents, definitions
 * and activities go through the owning session's client context. Reads of user data use either the
 * job's own user data or a map loaded once from the database when the job's state id is 4. Writes
 * go through the job, save it, and then update that map if it exists. Workpoint failures are
 * rethrown as WorkflowException.
 */
package com.talbevel.portal.service.workflow.core.impl.workpoint;

import com.talbevel.idmutils.Localizer;
import com.talbevel.ims.util.UtilMethods;
import com.talbevel.portal.service.workflow.IWorkflowConstants;
import com.talbevel.portal.service.workflow.core.IActivityInstance;
import com.talbevel.portal.service.workflow.core.IProcessDefinition;
import com.talbevel.portal.service.workflow.core.IProcessInstance;
import com.talbevel.portal.service.workflow.core.IWFObjectId;
import com.talbevel.portal.service.workflow.core.WorkflowException;
import com.talbevel.rtl.util.StringTools;
import com.workpoint.client.ClientContext;
import com.workpoint.client.Job;
import com.workpoint.client.ProcessDefinition;
import com.workpoint.common.data.ActivityInstData;
import com.workpoint.common.data.JobNodeData;
import com.workpoint.common.data.table.JobUserDataTable;
import com.workpoint.common.util.TableID;
import com.workpoint.gui.external.WpImageUtils;
import com.workpoint.server.ejb.WorkPointEJBException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is the implementation of IProcessInstance for Workpoint. It wraps a Workpoint Job.
 */

public class WorkpointProcessInstance extends BaseWorkpointObject implements IProcessInstance {

	private static final long serialVersionUID = -12177867291722777L;
	/**
	 * Wrapped job that every method reads and writes through; the constructor sets it and nothing
	 * here replaces it.
	 */
	Job m_job = null;
	// User data read directly from the database while the job is in state 4; used instead of the job's own user data
	private HashMap<String,String> contingencyUserData = null;

	/**
	 * The session supplies the client context and service used for lookups; the job is kept as
	 * passed, without reloading.
	 */
	public WorkpointProcessInstance(WorkpointSession session, Job job)
	{
		super(session);
		m_job = job;
	}

	@Override
	public IWFObjectId getId() throws WorkflowException
	{
		// The type always comes from getType, so ids made here are always process instance ids.
		return new WorkpointObjectId(m_job.getJobID(), getType());
	}

	@Override
	public IWFObjectId getParentProcessId() throws WorkflowException
	{
		TableID id = m_job.getJobParentID();
		// A job with no parent TableID yields null instead of an id.
		return id == null? null : new WorkpointObjectId(id, IWorkflowConstants.WF_OBJECT_TYPE_PROCESS_INST);
	}

	@Override
	public IProcessInstance getParentProcess() throws WorkflowException
	{
		IWFObjectId processID = getParentProcessId();
		// The parent is queried again through the session on every call rather than cached.
		return processID != null ? m_session.getProcessInstance(processID) : null;
	}

	@Override
	public String getName() throws WorkflowException
	{
		return m_job.getName();
	}

	@Override
	public String getDescription() throws WorkflowException
	{
		return m_job.getDescription();
	}

	@Override
	public int getType() throws WorkflowException
	{
		return IWorkflowConstants.WF_OBJECT_TYPE_PROCESS_INST;
	}

	@Override
	public void changeState(int stateId) throws WorkflowException
	{
		try
		{
			m_job.readDetail(false); // force reload job data from database

			// The portal state id is translated to Workpoint's own state id before the change is
			// applied.
			m_job.changeState(WorkpointUtil.mapProcessStateToImpl(stateId));
		}
		catch (Exception e)
		{
			throw new WorkflowException(e.getMessage());
		}
	}

	@Override
	public int getState() throws WorkflowException
	{
		// The reverse of the mapping used in changeState.
		return WorkpointUtil.mapImplToProcessState(m_job.getStateID());
	}

	@Override
	public String getStateName() throws WorkflowException
	{
		int state = getState();
		Localizer localizer = Localizer.getInstance();
		// Any state outside the seven handled cases gives an empty string rather than an error.
		switch (state)
		{
		case PROC_STATE_ACTIVE:
			return localizer.getLocalizedString("pi_state_active");
		case PROC_STATE_CANCELED:
			return localizer.getLocalizedString("pi_state_cancelled");
		case PROC_STATE_COMPLETE:
			return localizer.getLocalizedString("pi_state_complete");
		case PROC_STATE_ERROR:
			return localizer.getLocalizedString("pi_state_error");
		case PROC_STATE_CREATED:
			return localizer.getLocalizedString("pi_state_created");
		case PROC_STATE_PLANNED:
			return localizer.getLocalizedString("pi_state_planned");
		case PROC_STATE_SUSPENDED:
			return localizer.getLocalizedString("pi_state_suspended");
		default:
			return "";
		}
	}

	@Override
	public Date getInitiationDate() throws WorkflowException
	{
		return m_job.getInitiationDate();
	}

	@Override
	public String getInitiator() throws WorkflowException
	{
		// Prefers the "initiator" user data value and falls back to the job's initiator id. Only a
		// null fallback result returns null; anything else is converted by getIMUserID.
		String name = m_job.getUserDataString("initiator");
		if (name==null)
		{
			name = m_job.getInitiatorID();
		}
		return name == null ? null : WorkpointUtil.getIMUserID(name);
	}

	@Override
	public String getInitiatorID() throws WorkflowException
	{
		String id = m_job.getUserDataString("initiatorID");

		// Unlike getInitiator, an empty value also falls back, so an empty "initiatorID" yields
		// the converted initiator instead.
		if (id==null || id.isEmpty())
		{
			id = getInitiator();
		}

		return id;
	}

	@Override
	public Date getLastUpdateDate() throws WorkflowException
	{
		return m_job.getLastUpdateDate();
	}

	@Override
	public String getLastUpdateId() throws WorkflowException
	{
		return m_job.getLastUpdateID();
	}

	@Override
	public int getPriority() throws WorkflowException
	{
		// Throws an unchecked exception rather than WorkflowException, so callers catching only
		// WorkflowException will not see it.
		throw new UnsupportedOperationException();
	}

	@Override
	public IProcessDefinition getProcessDefinition() throws WorkflowException
	{
		String processRef = m_job.getProcessReference();
		// An empty or null reference fails before any query is made.
		if (StringTools.isEmpty(processRef))
			throw new WorkflowException("Process reference is null");

		try
		{
			// Two queries: one by reference to get the definition's id, then a second by that id.
			// The result is wrapped with this session.
			return new WorkpointProcessDefinition(m_session, ProcessDefinition.queryByID(m_session.m_clientContext, ProcessDefinition.queryByReference(m_session.m_clientContext, processRef).getProcessID(), true));
		}
		catch (Exception e)
		{
			throw new WorkflowException(e);
		}
	}

	@Override
	public String getDataField(String name) throws WorkflowException
	{
		// The map is filled at most once, and only when the job's state id is 4. Once filled, it
		// serves every later read even if the state changes.
		if(m_job.getStateID()== 4 && contingencyUserData==null){
			try {
				contingencyUserData = new HashMap<String,String>();
				JobUserDataTable[] jobUserDataList = Job.readJobUserDataList(m_session.m_clientContext,m_job.getJobID());
				for(JobUserDataTable tableData : jobUserDataList){
					contingencyUserData.put(tableData.getVariableName(), tableData.getVariableValue());
				}
			} catch (Exception ex) {
				// Resetting to null discards a partly filled map, so the next call retries the
				// load.
				contingencyUserData = null;
				throw new WorkflowException(ex);
			}
		}
		// With the map present, an unknown name returns null instead of consulting the job.
		if(contingencyUserData!=null)
			return contingencyUserData.get(name);
		else{
			JobUserDataTable jud = m_job.getUserData(name);
			return jud.getVariableValue();
		}

	}

	@Override
	public void setDataField(String name, String value) throws WorkflowException
	{
		try
		{
			JobUserDataTable jud = m_job.getUserData(name);
			// Stores a single space in place of an empty string. A null value throws inside the
			// try and surfaces as WorkflowException.
			if(value.equals(""))
				value = " ";
			jud.setVariableValue(value);
			m_job.save();
			// The map is updated only after save succeeds, and it receives the stored value, so an
			// empty string is cached as a space.
			if(contingencyUserData!=null)
				contingencyUserData.put(name, value);
		}
		catch (Exception e)
		{
			throw new WorkflowException(e);
		}
	}

	@Override
	public Map<String, String> getDataFields() throws WorkflowException
	{
		//Return contingencyUserData if it is not null.
		if(contingencyUserData!=null)
			return new HashMap<String, String>(contingencyUserData);

		Map<String, String> dataMap = new HashMap<String, String>();
		List<JobUserDataTable> JUDList = m_job.getUserDataList();
		for (JobUserDataTable wpUserData : JUDList)
		{
			// If two entries share a name, the later one wins.
			dataMap.put(wpUserData.getVariableName(),
					wpUserData.getVariableValue());
		}
		return dataMap;
	}


	@Override
	public void evaluate() throws WorkflowException
	{
		try
		{
			m_job.evaluate();
		}
		catch (Exception e)
		{
			throw new WorkflowException(e);
		}
	}

	@Override
	public void delete() throws WorkflowException
	{
		try
		{
			// delete job
			m_job.delete();
		}
		catch (Exception e)
		{
			throw new WorkflowException(e);
		}
	}

	@Override
	public boolean canCancel() throws WorkflowException
	{
		// Passes the raw Workpoint state id, not the mapped portal state.
		return WorkpointUtil.canCancel(m_job.getStateID());
	}

	@Override
	public void cancel() throws WorkflowException
	{
		// Going through changeState means the job is also reloaded before it is cancelled.
		changeState(PROC_STATE_CANCELED);
	}

	@Override
	public IActivityInstance getActivityInstance(IWFObjectId activityInstId) throws WorkflowException
	{
		if (activityInstId == null)
			return null;

		try
		{
			// The activity is found within this job's loaded data, and the new wrapper shares the
			// same Job object.
			TableID actInstTableId = WorkpointUtil.getTableID(activityInstId);
			ActivityInstData actInst = m_job.getActivityByID(actInstTableId);
			return new WorkpointActivityInstance(m_session, actInst, m_job);
		}
		catch (Exception e)
		{
			throw new WorkflowException(e);
		}
	}

	@Override
	public IActivityInstance getActivityInstance(String activityInstId) throws WorkflowException
	{
		// A null or empty string parses to a null id, which returns null.
		return getActivityInstance(m_session.m_service.stringToId(activityInstId));
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<IWFObjectId> getNodeList() throws WorkflowException
	{
		List<JobNodeData> nodeList = m_job.getNodeList();
		ArrayList<IWFObjectId> result = new ArrayList<IWFObjectId>(nodeList.size());

		TableID tableID = null;
		for(JobNodeData nodeData : nodeList)
		{
			// Reset on each pass so an id from the previous node cannot be added again.
			tableID = null;
			short nodeType = nodeData.getNodeTypeID();
			int objectType = IWorkflowConstants.WF_OBJECT_TYPE_INVALID;
			// Only node type 2 (activity instance id) and node type 3 (child job id) produce
			// entries, so the result can be shorter than the node list. For example, types [2, 5,
			// 3] give two ids.
			if(nodeType == 2)
			{
				tableID = nodeData.getActivityInstID();
				objectType = IWorkflowConstants.WF_OBJECT_TYPE_ACTIVITY_INST;
			} else if(nodeType == 3)
			{
				tableID = nodeData.getChildJobID();
				objectType = IWorkflowConstants.WF_OBJECT_TYPE_PROCESS_INST;
			}

			if(tableID != null)
				result.add(new WorkpointObjectId(tableID, objectType));
		}

		return result;
	}

	/**
	 * Get the mapping level of the process instance.
	 *
	 * @return value of the mapping, one of the values defined in
	 *         IWorkflowConstants.MAPPING_LEVELS; "event" if none is set.
	 */
	@Override
	public String getMappingLevel()
	{
		String level = m_job.getUserDataString("mapping-level");

		// Also falls back to "event" when the stored value is not one of MAPPING_LEVELS.
		if (UtilMethods.empty(level) || !IWorkflowConstants.MAPPING_LEVELS.contains(level))
			level = "event";

		return level;
	}

	@Override
	public ByteArrayOutputStream getJobView(String imageType, int width, int height) throws WorkflowException
	{
		// The job's native TableID is recovered from this instance's own id.
		TableID jobID = (TableID)((WorkpointObjectId)getId()).getNativeID();
		ClientContext cc = ((WorkpointSession) this.getSession()).getClientContext();
		try
		{
			return WpImageUtils.createJobImage(cc, jobID, "png", width, height);
		}
		catch (WorkPointEJBException e)
		{
			throw new WorkflowException(e);
		}
		catch (IOException ex)
		{
			throw new WorkflowException(ex);
		}
	}

	/**
	 * check if the current Job is a Split Job
	 */
public boolean isSplitJob() throws WorkflowException
	{
		// Any split id other than -1 counts as a split job.
		if(m_job.getSplitID() != -1) //this job was created during a split
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns the list of nodes for the current job
	 *
	 */
	public List<JobNodeData> getCompleteNodeList() throws WorkflowException
	{
		// Returns the raw node list, including node types that getNodeList leaves out.
		return m_job.getNodeList();
	}

	@Override
	public void setBulkDataField(String name, String value) throws WorkflowException
	{
		try
		{
			// Unlike setDataField, an empty string is stored as given.
			m_job.setBulkUserData(name, value);
			m_job.save();

			if (contingencyUserData!=null)
				contingencyUserData.put(name, value);
		}
		catch (Exception e)
		{
			throw new WorkflowException(e);
		}
	}

	public void setSpitNodeDataField(String name, String value) throws WorkflowException
	{
		// stores the value on the split node of the parent job
		try
		{
			// The parent job is queried fresh by this job's parent id. The split node is the
			// parent's node whose id is held in this job's split table.
			Job parentJob = Job.queryByID(m_session.getClientContext(), m_job.getJobParentID(), true);
			JobNodeData splitNode = parentJob.getNodeByID(m_job.getSplitTable().getJobNodeID());
			if(value.equals(""))
				value = " ";

			splitNode.setBulkUserData(name, value);
			// Only the parent job is saved; this job is not changed or saved.
			parentJob.save();
		}
		catch (Exception e)
		{
			throw new WorkflowException(e);
		}
	}

	@Override
	public IActivityInstance getActivityInstanceByName(String activityName) throws WorkflowException
	{
		// A null name returns null without a query.
		if (activityName == null)
			return null;

		try
		{
			ActivityInstData actInst = m_job.getActivityByName(activityName);
			return new WorkpointActivityInstance(m_session, actInst, m_job);
		}
		catch (Exception e)
		{
			throw new WorkflowException(e);
		}
	}
}
