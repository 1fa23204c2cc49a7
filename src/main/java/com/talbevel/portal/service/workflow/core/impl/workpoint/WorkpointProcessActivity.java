/*
 * Read-only wrapper that exposes a Workpoint ActivityData's id, name, description and user data as
 * IProcessActivity. Both setters throw UnsupportedOperationException, so activity data cannot be
 * changed through this type.
 */
package com.talbevel.portal.service.workflow.core.impl.workpoint;

import com.talbevel.portal.service.workflow.IWorkflowConstants;
import com.talbevel.portal.service.workflow.core.IProcessActivity;
import com.talbevel.portal.service.workflow.core.IWFObjectId;
import com.talbevel.portal.service.workflow.core.WorkflowException;
import com.workpoint.common.data.ActivityData;
import com.workpoint.common.data.table.ActivityUserDataTable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WorkpointProcessActivity extends BaseWorkpointObject implements IProcessActivity
{

    protected ActivityData m_activityData = null;

    public WorkpointProcessActivity(WorkpointSession  session
                                , ActivityData aData) {
        super(session);

        m_activityData = aData;
    }

    @Override
    public String getDescription() throws WorkflowException
    {
        return m_activityData.getDescription();
    }

    @Override
    public IWFObjectId getId() throws WorkflowException
    {
    	// The id has the activity type and the default iteration. It therefore equals the ids that
    	// WorkpointProcessDefinition.getProcessNodeList builds for activity nodes with the same
    	// TableID.
    	return new WorkpointObjectId(m_activityData.getActivityID(), getType());
    }

    @Override
    public int getType() throws WorkflowException
    {
    	return IWorkflowConstants.WF_OBJECT_TYPE_ACTIVITY;
    }

    @Override
    public String getName() throws WorkflowException
    {
    	return m_activityData.getName();
    }

    @Override
    public String getDataField(String name) throws WorkflowException
    {
        ActivityUserDataTable pud = m_activityData.getUserData(name);
  	    return pud.getVariableValue(); 
    }

    @Override
    public void setDataField(String name, String value) throws WorkflowException
    {
        // A write attempt throws rather than being silently ignored.
        throw new UnsupportedOperationException();
    }

    @Override
    public Map getDataFields() throws WorkflowException
    {
       List wpList= m_activityData.getUserDataList();
       HashMap dataMap=new HashMap();
       Iterator it=wpList.iterator();
      while(it.hasNext())
       {
          ActivityUserDataTable wpUserData= (ActivityUserDataTable)it.next();
          // If a variable name repeats, the later value is kept.
          dataMap.put(wpUserData.getVariableName(), wpUserData.getVariableValue());
       }
       return dataMap;
    }

    @Override
    public void setBulkDataField(String name, String value)
            throws WorkflowException {
        // Bulk data cannot be written either.
        throw new UnsupportedOperationException();
        
    }


}
