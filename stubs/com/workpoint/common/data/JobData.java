// Stand-in for the workflow engine's client library (com.workpoint.common.data.JobData): the data
// of one job (process instance): its data fields, bulk data fields and nodes. States: 1 planned,
// 2 active, 3 error, 4 cancelled, 5 complete, 6 suspended, 7 created.
package com.workpoint.common.data;

import com.workpoint.common.data.table.JobUserDataTable;
import com.workpoint.common.data.table.UserDataTable;
import com.workpoint.common.util.TableID;

import java.util.Date;

/**
 * Keeps a job's ids, name, state and two lists held in memory: its bulk data fields and its nodes.
 * setBulkUserData updates the field with that name or appends a new one. Node and activity lookups
 * scan the nodes in order and return the first match or null, skipping nodes without an activity.
 * The state starts at 7 and nothing here changes it; markForUpdate does nothing, and the split
 * methods give fixed -1 and null.
 */
public class JobData extends UserDataHolder<JobUserDataTable>
{
    protected final TableID m_jobID;
    protected final TableID m_jobParentID;
    protected final String m_processReference;
    protected final String m_description;
    protected final String m_initiatorID;
    protected final Date m_initiationDate = new Date();
    protected final Date m_startDate;
    protected String m_name;
    protected short m_stateID = 7;
    protected Date m_lastUpdateDate = m_initiationDate;
    protected String m_lastUpdateID;
    protected final TableDataList<UserDataTable> m_bulkUserData = new TableDataList<UserDataTable>();
    protected final TableDataList<JobNodeData> m_nodes = new TableDataList<JobNodeData>();

    public JobData(TableID jobID, TableID jobParentID, String processReference, String name, String description, String initiatorID, Date startDate)
    {
        m_jobID = jobID;
        m_jobParentID = jobParentID;
        m_processReference = processReference;
        m_name = name;
        m_description = description;
        m_initiatorID = initiatorID;
        m_lastUpdateID = initiatorID;
        m_startDate = startDate;
    }

    public TableID getJobID()
    {
        return m_jobID;
    }

    public TableID getJobParentID()
    {
        return m_jobParentID;
    }

    public String getProcessReference()
    {
        return m_processReference;
    }

    public String getName()
    {
        return m_name;
    }

    public void setName(String name)
    {
        m_name = name;
    }

    public String getDescription()
    {
        return m_description;
    }

    public String getInitiatorID()
    {
        return m_initiatorID;
    }

    public Date getInitiationDate()
    {
        return m_initiationDate;
    }

    public short getStateID()
    {
        return m_stateID;
    }

    public Date getLastUpdateDate()
    {
        return m_lastUpdateDate;
    }

    public String getLastUpdateID()
    {
        return m_lastUpdateID;
    }

    /** -1: jobs of this engine are not created by a split. */
    public int getSplitID()
    {
        return -1;
    }

    /** The parent's split node that created this job; null, as no job here comes from a split. */
    public JobNodeData getSplitTable()
    {
        return null;
    }

    public TableDataList<UserDataTable> getBulkUserDataList()
    {
        return m_bulkUserData;
    }

    public String getBulkUserDataString(String name)
    {
        return UserDataTable.valueOf(m_bulkUserData, name);
    }

    public void setBulkUserData(String name, String value)
    {
        set(m_bulkUserData, name, value);
    }

    /** Changes of this live object are kept as they are made; save stores them. */
    public void markForUpdate()
    {
    }

    public TableDataList<JobNodeData> getNodeList()
    {
        return m_nodes;
    }

    public JobNodeData getNodeByID(TableID jobNodeID)
    {
        for (JobNodeData node : m_nodes)
            if (node.getJobNodeID().equals(jobNodeID))
                return node;
        return null;
    }

    public JobNodeData getNodeByActivityID(TableID activityInstID)
    {
        for (JobNodeData node : m_nodes)
            if (node.getActivity() != null && node.getActivityInstID().equals(activityInstID))
                return node;
        return null;
    }

    public ActivityInstData getActivityByID(TableID activityInstID)
    {
        JobNodeData node = getNodeByActivityID(activityInstID);
        return node == null ? null : node.getActivity();
    }

    public ActivityInstData getActivityByName(String name)
    {
        for (JobNodeData node : m_nodes)
            if (node.getActivity() != null && name.equals(node.getActivity().getName()))
                return node.getActivity();
        return null;
    }

    static void set(TableDataList<UserDataTable> list, String name, String value)
    {
        UserDataTable row = UserDataTable.find(list, name);
        if (row == null)
            list.add(new UserDataTable(name, value));
        else
            row.setVariableValue(value);
    }
}
