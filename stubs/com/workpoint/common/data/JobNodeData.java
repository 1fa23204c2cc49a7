// Stand-in for the workflow engine's client library (com.workpoint.common.data.JobNodeData): one
// node of a job; type 2 holds an activity instance. A node also keeps bulk data fields.
package com.workpoint.common.data;

import com.workpoint.common.data.table.UserDataTable;
import com.workpoint.common.util.TableID;

/**
 * Every node reports type 2 and no child job, whatever it holds; getActivityInstID needs a node
 * built with an activity.
 */
public class JobNodeData
{
    private final TableID m_jobNodeID;
    private final ActivityInstData m_activity;
    private final TableDataList<UserDataTable> m_bulkUserData = new TableDataList<UserDataTable>();

    public JobNodeData(TableID jobNodeID, ActivityInstData activity)
    {
        m_jobNodeID = jobNodeID;
        m_activity = activity;
    }

    public TableID getJobNodeID()
    {
        return m_jobNodeID;
    }

    public short getNodeTypeID()
    {
        return ProcessNodeData.ACTIVITY_NODE;
    }

    public ActivityInstData getActivity()
    {
        return m_activity;
    }

    public TableID getActivityInstID()
    {
        return m_activity.getActivityInstID();
    }

    public TableID getChildJobID()
    {
        return null;
    }

    public TableDataList<UserDataTable> getBulkUserDataList()
    {
        return m_bulkUserData;
    }

    public UserDataTable getBulkUserData(String name)
    {
        return UserDataTable.find(m_bulkUserData, name);
    }

    public String getBulkUserDataString(String name)
    {
        return UserDataTable.valueOf(m_bulkUserData, name);
    }

    public void setBulkUserData(String name, String value)
    {
        JobData.set(m_bulkUserData, name, value);
    }
}
