// Stand-in for the workflow engine's client library (com.workpoint.common.data.WorkItemHistoryData):
// one history entry of a work item: the work item's state when it was written, and its text.
package com.workpoint.common.data;

import java.util.Date;

public class WorkItemHistoryData
{
    private final short m_stateID;
    private final String m_text;
    private final Date m_date = new Date();

    public WorkItemHistoryData(short stateID, String text)
    {
        m_stateID = stateID;
        m_text = text;
    }

    public short getStateID()
    {
        return m_stateID;
    }

    public String getText()
    {
        return m_text;
    }

    public Date getDate()
    {
        return m_date;
    }
}
