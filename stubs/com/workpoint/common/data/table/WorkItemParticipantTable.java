// Stand-in for the workflow engine's client library
// (com.workpoint.common.data.table.WorkItemParticipantTable): one resource (participant) of a work
// item. A new row stays marked for insert, and a row marked for delete is dropped, when the job is
// saved.
package com.workpoint.common.data.table;

public class WorkItemParticipantTable
{
    private final String m_resourceID;
    private boolean m_markedForInsert = true;
    private boolean m_markedForDelete = false;

    public WorkItemParticipantTable(String resourceID)
    {
        m_resourceID = resourceID;
    }

    public String getResourceID()
    {
        return m_resourceID;
    }

    public boolean isMarkedForInsert()
    {
        return m_markedForInsert;
    }

    public void markForDelete()
    {
        m_markedForDelete = true;
    }

    public boolean isMarkedForDelete()
    {
        return m_markedForDelete;
    }

    /** Called when the job is saved: the row is then stored. */
    public void saved()
    {
        m_markedForInsert = false;
    }
}
