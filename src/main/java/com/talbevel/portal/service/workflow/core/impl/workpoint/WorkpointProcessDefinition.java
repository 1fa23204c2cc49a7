/*
 * Wraps a Workpoint ProcessDefinition as IProcessDefinition; the definition is either created new
 * through the session's client context or passed in. Besides the name, description and reference,
 * it exposes the definition's nodes as ids. Activity nodes and child-process nodes become
 * WorkpointObjectIds that getActivity can resolve back into WorkpointProcessActivity wrappers.
 * User data is read-only here. getParticipantRequests scans the activities' PARTICIPANT_* user
 * data to build the participant requests.
 */
package com.talbevel.portal.service.workflow.core.impl.workpoint;

import com.talbevel.ims.util.UtilMethods;
import com.talbevel.portal.service.workflow.IWorkflowConstants;
import com.talbevel.portal.service.workflow.core.IProcessActivity;
import com.talbevel.portal.service.workflow.core.IProcessDefinition;
import com.talbevel.portal.service.workflow.core.IWFObjectId;
import com.talbevel.portal.service.workflow.core.IWFSession;
import com.talbevel.portal.service.workflow.core.ParticipantRequest;
import com.talbevel.portal.service.workflow.core.WorkflowException;
import com.workpoint.client.ProcessDefinition;
import com.workpoint.common.data.ActivityData;
import com.workpoint.common.data.ProcessNodeData;
import com.workpoint.common.data.table.ProcessUserDataTable;
import com.workpoint.common.util.TableID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WorkpointProcessDefinition extends BaseWorkpointObject implements IProcessDefinition
{
	private static final long serialVersionUID = -5255472694944059361L;
	protected ProcessDefinition m_processDef = null;

	public static final String DB_COL_NAME = "NAME";

	static final String TASK_LEVEL = "TASK_LEVEL";
  public static final String  SINGLE_STEP_APPROVAL                        =  "SingleStepApproval";
  public static final String  SINGLE_STEP_APPROVAL_CONSULTATION_ANY       =  "SingleStepApprovalWithConsultationAny";
  public static final String  SINGLE_STEP_APPROVAL_CONSULTATION_ALL       =  "SingleStepApprovalWithConsultationAll";

	/**
	 * Blank WorkpointProcessDefinition constructor
	 */

	public WorkpointProcessDefinition(IWFSession session)  throws WorkflowException {
		super(session);

		try {
			// A blank definition needs the session's client context, and a failure to create it is
			// wrapped in WorkflowException.
			m_processDef = new ProcessDefinition(m_session.m_clientContext);
		} catch (Exception e) {
			throw new WorkflowException(e);
		}
	}

	public WorkpointProcessDefinition(IWFSession session, ProcessDefinition     prcDef)  throws WorkflowException {
		super(session);

		m_processDef = prcDef;
	}

	@Override
	public IWFObjectId getId() throws WorkflowException {
		// The id has the process-definition type and the default iteration.
		return new WorkpointObjectId(m_processDef.getProcessID(), getType());
	}

	@Override
	public int getType() throws WorkflowException {
		return IWorkflowConstants.WF_OBJECT_TYPE_PROCESS_DEF;
	}

	@Override
	public String getName() throws WorkflowException {
		return m_processDef.getName();
	}

	@Override
	public String getDescription() throws WorkflowException
    {
		return m_processDef.getDescription();
    }

	public String getProcessRef() throws WorkflowException
  {
      return m_processDef.getProcessReference();
  }

	@Override
	public String getOwner() throws WorkflowException
    {
		// No owner is reported, so callers always get null.
		return null;
    }

	@Override
	public void delete() throws WorkflowException {
		try {
			m_processDef.delete();
		} catch (Exception e) {
			// Failures from the Workpoint delete are wrapped in WorkflowException.
			throw new WorkflowException(e);
		}
	}

	@Override
	public List<IWFObjectId> getProcessNodeList() throws WorkflowException {

	    List<ProcessNodeData> nodeList = m_processDef.getNodeList();

	    // create result list
	    ArrayList<IWFObjectId> result = new ArrayList<IWFObjectId>(nodeList.size());

	    // for each process node, get the child (process or activity) and add to result.
	    for (ProcessNodeData pnd : nodeList)
	    {
	        short nodeType = pnd.getNodeTypeID();
	        // Type 2 nodes give their activity id, and type 3 nodes give their child process id.
	        // Nodes of any other type are skipped, so the result can be shorter than the node
	        // list.
	        if (nodeType == 2)
	        {
	            TableID tableID = pnd.getActivityID();
	            // This builds the same id that WorkpointProcessActivity.getId returns for that
	            // activity.
	            result.add(new WorkpointObjectId(tableID, IWorkflowConstants.WF_OBJECT_TYPE_ACTIVITY));
	        }
	        else if (nodeType == 3)
	        {
	            TableID tableID = pnd.getChildProcessID();
	            // A type 3 node without a child process id adds nothing.
	            if (tableID != null) {
	                result.add(new WorkpointObjectId(tableID, IWorkflowConstants.WF_OBJECT_TYPE_PROCESS_DEF));
	            }
	        }
	    }

	     return result;
	}

	@Override
	public IProcessActivity getActivity(IWFObjectId activityId) throws WorkflowException
	{
	    // A null id returns null rather than throwing.
	    if (activityId == null) {
	        return null;
	    }
	    
	   try {
        // Any failure in converting the id to a TableID or in looking up the activity surfaces as
        // WorkflowException.
        TableID actTableId = WorkpointUtil.getTableID(activityId);
	    
	    	ActivityData wpActivity = m_processDef.getActivityByID(actTableId);
	    return new WorkpointProcessActivity(m_session, wpActivity);
	   } catch (Exception e) {
          throw new WorkflowException(e);
      	}
	}

    @Override
    public IProcessActivity getActivity(String activityId) throws WorkflowException
    {
        // The string is converted to an id by the session's service. If that conversion yields
        // null, the overload above returns null.
        return getActivity(m_session.m_service.stringToId(activityId));
    }

    @Override
    public boolean isTaskLevel() throws WorkflowException
    {
        String taskLevel = m_processDef.getUserDataString(TASK_LEVEL);
        // Any non-empty TASK_LEVEL value counts, even "false" or "0". Only a missing or empty
        // value gives false.
        return (taskLevel != null && taskLevel.length() > 0);
    }

    @Override
    public String getDataField(String name) throws WorkflowException
    {
        ProcessUserDataTable pud = m_processDef.getUserData(name);
	    return pud.getVariableValue();
    }

    @Override
    public void setDataField(String name, String value) throws WorkflowException
    {
        // Process data cannot be written through this wrapper.
        throw new UnsupportedOperationException();
    }


   @Override
    public void setBulkDataField(String name, String value)
            throws WorkflowException {
        throw new UnsupportedOperationException();

    }


    @Override
    public Map<String,String> getDataFields() throws WorkflowException
    {
       List<ProcessUserDataTable> wpList= m_processDef.getUserDataList();
       HashMap<String,String> dataMap = new HashMap<String,String>();
       for(Iterator<ProcessUserDataTable> it=wpList.iterator();it.hasNext();) {
           ProcessUserDataTable wpUserData= it.next();
           // If a variable name repeats, the later value is kept.
           dataMap.put(wpUserData.getVariableName(), wpUserData.getVariableValue());
       }
       return dataMap;
    }

    @Override
    public Set<ParticipantRequest> getParticipantRequests() throws WorkflowException {

        Set<ParticipantRequest> resultSet = new HashSet<ParticipantRequest>();

        // Only nodes with an activity are considered. Of those, only activities carrying
        // PARTICIPANT_ID produce a request, keyed by that value.
        for (ProcessNodeData node : m_processDef.getNodeList()) {
            ActivityData activity = node.getActivity();
            if (activity != null) {
                if (activity.doesUserDataExist("PARTICIPANT_ID")) {
                    ParticipantRequest req = new ParticipantRequest(
                            activity.getUserDataString("PARTICIPANT_ID"));
                    // The name comes from PARTICIPANT_NAME if present, then from the activity name
                    // if it is not empty, and last from the request key.
                    if (activity.doesUserDataExist("PARTICIPANT_NAME")) {
                        req.setRequestName(activity.getUserDataString("PARTICIPANT_NAME"));
                    }
                    else if (!UtilMethods.empty(activity.getName())) {
                        req.setRequestName(activity.getName());
                    }
                    else {
                        req.setRequestName(req.getRequestKey());
                    }
                    // Without PARTICIPANT_TIMEOUT, the request keeps timeout -1 and is marked as
                    // not requiring a timeout.
                    int timeout = -1;
                    boolean supportTimeout = false;
                    if (activity.doesUserDataExist("PARTICIPANT_TIMEOUT")) {
                        String delayStr = activity.getUserDataString("PARTICIPANT_TIMEOUT");
                        timeout = IWorkflowConstants.USERDATA_PARTICIPANT_TIMEOUT_DEFAULT;   // default to 60 if the UserData value is empty or not a number
                        if (!UtilMethods.empty(delayStr)) {
                            try {
                                // Example: "30" gives 30, while "abc" or an empty value keep the
                                // default. Whenever the entry exists, the timeout is marked as
                                // required.
                                timeout = Integer.parseInt(delayStr);
                            }
                            catch (NumberFormatException nfe) {
                            }
                        }
                        supportTimeout = true;
                    }
                    req.setRequestTimeout(timeout);
                    req.setTimeoutRequired(supportTimeout);
                    // The description comes from PARTICIPANT_DESCRIPTION if present, else from a
                    // non-empty activity description. Otherwise none is set.
                    if (activity.doesUserDataExist("PARTICIPANT_DESCRIPTION")) {
                        req.setRequestDescription(
                                activity.getUserDataString("PARTICIPANT_DESCRIPTION"));
                    }
                    else if (!UtilMethods.empty(activity.getDescription())){
                        req.setRequestDescription(activity.getDescription());
                    }
                    // Requests are collected in a HashSet, so requests equal under
                    // ParticipantRequest.equals appear only once.
                    resultSet.add(req);
                }
            }
        }

        return resultSet;
    }
}
