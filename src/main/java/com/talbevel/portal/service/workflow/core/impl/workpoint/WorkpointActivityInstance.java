/*
 * Wraps one Workpoint activity instance and the Job passed in with it, exposing its ids, names and
 * user data through IActivityInstance. Reads come from the ActivityInstData held in memory.
 * setDataField and setBulkDataField change user data and then save the stored Job. getApproverMode
 * and isPrimaryActivity combine process-level data with activity data. The primary activity of a
 * split job takes its approval mode from the process instance's APPROVAL_MODE field instead of its
 * own assign type.
 */
package com.talbevel.portal.service.workflow.core.impl.workpoint;

import com.talbevel.ims.util.UtilMethods;
import com.talbevel.portal.service.workflow.IWorkflowConstants;
import com.talbevel.portal.service.workflow.core.IActivityInstance;
import com.talbevel.portal.service.workflow.core.IProcessInstance;
import com.talbevel.portal.service.workflow.core.IWFObjectId;
import com.talbevel.portal.service.workflow.core.WorkflowException;
import com.workpoint.client.ClientContext;
import com.workpoint.client.Job;
import com.workpoint.common.data.ActivityInstData;
import com.workpoint.common.data.WorkItemData;
import com.workpoint.common.data.table.ActivityInstUserDataTable;
import com.workpoint.common.data.table.UserDataTable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WorkpointActivityInstance extends BaseWorkpointObject implements IActivityInstance
{

    /**
     * All getters and the plain setters act directly on this object.
     */
    ActivityInstData    m_activityInst = null;
    /**
     * The data setters save this Job, and getProcessInstance builds its wrapper from it. It is
     * never queried again here.
     */
    Job                 m_job = null;

    public WorkpointActivityInstance(WorkpointSession session, ActivityInstData activityInst, Job job)
    {
        super(session);
        m_activityInst = activityInst;
        m_job = job;
    }

    @Override
    public IWFObjectId getId() throws WorkflowException
    {
        // The id combines the activity instance's TableID with the activity-instance type and the
        // default iteration of -1, so it equals only ids built the same way.
        return new WorkpointObjectId(m_activityInst.getActivityInstID(), getType());
    }

    @Override
    public int getType() throws WorkflowException
    {

        return IWorkflowConstants.WF_OBJECT_TYPE_ACTIVITY_INST;
    }
    
    @Override
    public IWFObjectId getProcessInstanceId() throws WorkflowException
    {
        // The job id serves as the process instance id.
        return new WorkpointObjectId(m_activityInst.getJobID(), IWorkflowConstants.WF_OBJECT_TYPE_PROCESS_INST);
    }


    @Override
    public IProcessInstance getProcessInstance() throws WorkflowException
    {
        // A new wrapper is built on each call, so no state is shared between calls.
        return new WorkpointProcessInstance(m_session,getJob());
    }
    
    @Override
    public IWFObjectId getProcessActivityId() throws WorkflowException
    {
        return new WorkpointObjectId(m_activityInst.getActivityID(), IWorkflowConstants.WF_OBJECT_TYPE_ACTIVITY);
    }


    @Override
    public String getName() throws WorkflowException
    {
        return m_activityInst.getName();
    }

    @Override
    public String getDescription() throws WorkflowException
    {

        return m_activityInst.getDescription();
    }


    @Override
    public String getDataField(String name) throws WorkflowException
    {
        ActivityInstUserDataTable wpUserData=m_activityInst.getUserData(name);
        return wpUserData.getVariableValue(); 
    }

    @Override
    public Map getDataFields() throws WorkflowException
    {
       List wpList= m_activityInst.getUserDataList();
       HashMap dataMap=new HashMap();
       Iterator it=wpList.iterator();
      while(it.hasNext())
       {
          ActivityInstUserDataTable wpUserData= (ActivityInstUserDataTable)it.next();
          // Variable names become the keys. If the list held the same name twice, the later value
          // wins.
          dataMap.put(wpUserData.getVariableName(), wpUserData.getVariableValue());
       }
       return dataMap;
    }

    @Override
    public void setDataField(String name, String value) throws WorkflowException
    {
       ActivityInstUserDataTable wpUserData=m_activityInst.getUserData(name);
       // The value is first set on the in-memory entry. The job.save below writes it out, and any
       // save failure surfaces as WorkflowException.
       wpUserData.setVariableValue(value);
       //commit changes to database
       Job job = getJob();
       try
       {
         job.save();
       }
       catch(Exception e)
       {
           throw new WorkflowException(e);
       }
    }

    private Job getJob() throws WorkflowException
    {
       return m_job;

    }

    public WorkItemData getWorkItemData(short iteration)
    {
        return m_activityInst.getWorkItem(iteration);
    }

    public short getApproverMode() throws WorkflowException
    {
         // -1 is only a starting value, because both branches overwrite it.
         short approvalMode=-1;
         WorkpointProcessInstance processInstance=(WorkpointProcessInstance)getProcessInstance();

         //Check if task is split, split overrides the approver mode
         if(processInstance.isSplitJob() && isPrimaryActivity())
          {
            // Example: APPROVAL_MODE "2" gives 2. A non-numeric value makes Short.parseShort throw
            // NumberFormatException.
            approvalMode= Short.parseShort( processInstance.getDataField("APPROVAL_MODE"));
          }
          else
          {
             // Otherwise the approver mode is the activity's own assign type ID.
             approvalMode=m_activityInst.getAssignTypeID();
          }
          return approvalMode;

    }


    public void setAssignOption(short newVal) throws WorkflowException
    {        
       // This changes only the in-memory activity data. Unlike setDataField, no save happens here.
       m_activityInst.setAssignTypeID(newVal);
    }


    public void setThresholdToComplete(int newVal) throws WorkflowException
    {
       // As with setAssignOption, nothing is saved by this call.
       m_activityInst.setThresholdToComplete(newVal);
    }
 
    public int getThresholdToComplete() throws WorkflowException
    {
        return m_activityInst.getThresholdToComplete();
    }

    public List<WorkItemData>getWorklist() throws WorkflowException
    {
        return m_activityInst.getWorkList();
    }
    
    /**
     * Reads the PRIMARY_ACTIVITY flag, falling back to the bulk user data of a split job.
     *
     * @return true if the flag is set to true, false otherwise or on any error
     */
    public boolean isPrimaryActivity() {
        try {
            String ret = getDataField("PRIMARY_ACTIVITY");
            // An empty value means PRIMARY_ACTIVITY is blank on the activity itself, so the job is
            // checked next.
            if (UtilMethods.empty(ret)) {
                ClientContext cc = ((WorkpointSession)getSession()).getClientContext();
                // The job is queried fresh by job id through the session's client context, rather
                // than taken from m_job.
                Job job = Job.queryByID(cc, m_activityInst.getJobID(), true);
                // The bulk user data is read only when the job's split ID is not -1. Otherwise the
                // empty value stands.
                if (job.getSplitID() != -1) {
                    ret = job.getBulkUserDataString("PRIMARY_ACTIVITY");
                }
            }
            if (UtilMethods.empty(ret))
                return false;
            else {
                // Boolean.parseBoolean gives true only for "true", in any letter case. Values such
                // as "yes" or "1" give false.
                return Boolean.parseBoolean(ret);
            }
        }
        catch (Exception e) {
            // Any failure, such as a missing entry or a query error, reads as not primary.
            return false;
        }
    }

    @Override
    public void setBulkDataField(String name, String value)
            throws WorkflowException {
       Job job = getJob();
       // This finds the job node for this activity instance and edits its bulk user data rather
       // than the activity's own user data. The whole job is then saved.
       UserDataTable wpUserData=job.getNodeByActivityID(m_activityInst.getActivityInstID()).getBulkUserData(name);
       wpUserData.setVariableValue(value);      
       try
       {
         job.save();
       }
       catch(Exception e)
       {
           throw new WorkflowException(e);
       }        
    }
}
