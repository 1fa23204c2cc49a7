// Stand-in for the workflow engine's client library (com.workpoint.common.data.JobTranData): a
// transition of a job, from the node it leaves to the node it enters.
package com.workpoint.common.data;

import com.workpoint.common.util.TableID;

public class JobTranData
{
    private final TableID m_source;
    private final TableID m_destination;

    public JobTranData(TableID sourceJobNodeID, TableID destinationJobNodeID)
    {
        m_source = sourceJobNodeID;
        m_destination = destinationJobNodeID;
    }

    public TableID getSourceJobNodeID()
    {
        return m_source;
    }

    public TableID getDestinationJobNodeID()
    {
        return m_destination;
    }
}
