// Stand-in for the workflow engine's client library (com.workpoint.common.data.WorkItemData): one
// iteration of an activity instance handed to its resources. States: 1 planned, 2 pending,
// 3 available, 4 open (reserved by the assigned resource), 5 complete, 6 cancelled.
package com.workpoint.common.data;

import com.workpoint.common.data.table.WorkItemParticipantTable;

import java.util.Date;

public class WorkItemData
{
    public static final short AVAILABLE = 3;
    public static final short OPEN = 4;
    public static final short COMPLETE = 5;
    public static final short CANCELLED = 6;

    private final short m_iteration;
    private short m_stateID = AVAILABLE;
    private String m_assignedResourceID;
    private Date m_lastUpdateDate = new Date();
    private String m_lastUpdateID;
    private final TableDataList<WorkItemParticipantTable> m_resources = new TableDataList<WorkItemParticipantTable>();
    private final TableDataList<WorkItemHistoryData> m_history = new TableDataList<WorkItemHistoryData>();

    public WorkItemData(short iteration)
    {
        m_iteration = iteration;
    }

    public short getIteration()
    {
        return m_iteration;
    }

    public TableDataList<WorkItemParticipantTable> getResourceList()
    {
        return m_resources;
    }

    public WorkItemParticipantTable createResource(String resourceID)
    {
        WorkItemParticipantTable row = new WorkItemParticipantTable(resourceID);
        m_resources.add(row);
        return row;
    }

    public WorkItemHistoryData createHistory(String text)
    {
        WorkItemHistoryData row = new WorkItemHistoryData(m_stateID, text);
        m_history.add(row);
        return row;
    }

    public TableDataList<WorkItemHistoryData> getHistoryList()
    {
        return m_history;
    }

    public short getStateID()
    {
        return m_stateID;
    }

    public String getAssignedResourceID()
    {
        return m_assignedResourceID;
    }

    public Date getLastUpdateDate()
    {
        return m_lastUpdateDate;
    }

    public String getLastUpdateID()
    {
        return m_lastUpdateID;
    }

    /** True while the item waits for its resources (available or open). */
    public boolean isPending()
    {
        return m_stateID != COMPLETE && m_stateID != CANCELLED;
    }

    /**
     * Moves the item to a state on behalf of a resource: opening assigns it to that resource,
     * making it available again releases it.
     */
    public void changeState(short stateID, String resourceID)
    {
        if (stateID == OPEN)
            m_assignedResourceID = resourceID;
        else if (stateID == AVAILABLE)
            m_assignedResourceID = null;
        m_stateID = stateID;
        m_lastUpdateDate = new Date();
        m_lastUpdateID = resourceID;
    }

    /** Drops the resources marked for delete and keeps the new ones, as a job save does. */
    public void save()
    {
        for (int i = m_resources.size() - 1; i >= 0; i--)
        {
            if (m_resources.get(i).isMarkedForDelete())
                m_resources.remove(i);
            else
                m_resources.get(i).saved();
        }
    }
}
