// Stand-in for the workflow engine's client library (com.workpoint.common.data.ProcessNodeData):
// one node of a process definition. Type 2 holds an activity; type 3 would hold a child process,
// which this stand-in's definitions do not have.
package com.workpoint.common.data;

import com.workpoint.common.util.TableID;

public class ProcessNodeData
{
    public static final short ACTIVITY_NODE = 2;

    private final ActivityData m_activity;

    public ProcessNodeData(ActivityData activity)
    {
        m_activity = activity;
    }

    public short getNodeTypeID()
    {
        return ACTIVITY_NODE;
    }

    public ActivityData getActivity()
    {
        return m_activity;
    }

    public TableID getActivityID()
    {
        return m_activity.getActivityID();
    }

    public TableID getChildProcessID()
    {
        return null;
    }
}
