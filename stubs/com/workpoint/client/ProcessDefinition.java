// Stand-in for the workflow engine's client library (com.workpoint.client.ProcessDefinition): a
// process definition of the in-process engine: its data fields and its activity nodes, in order.
// Definitions come in through com.workpoint.archive.Import.
package com.workpoint.client;

import com.workpoint.common.data.ActivityData;
import com.workpoint.common.data.ProcessNodeData;
import com.workpoint.common.data.TableDataList;
import com.workpoint.common.data.UserDataHolder;
import com.workpoint.common.data.table.ProcessUserDataTable;
import com.workpoint.common.util.TableID;
import com.workpoint.server.ejb.WorkPointEJBException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ProcessDefinition extends UserDataHolder<ProcessUserDataTable>
{
    private final TableID m_processID;
    private final String m_processReference;
    private final String m_name;
    private final String m_description;
    private final TableDataList<ProcessNodeData> m_nodes = new TableDataList<ProcessNodeData>();

    /** A new, empty definition in the context's database. */
    public ProcessDefinition(ClientContext context)
    {
        this(WorkPointServer.newID(context.getDatabase()), null, null, null);
    }

    public ProcessDefinition(TableID processID, String processReference, String name, String description)
    {
        m_processID = processID;
        m_processReference = processReference;
        m_name = name;
        m_description = description;
    }

    /** The definition with this id, or null when there is none. */
    public static ProcessDefinition queryByID(ClientContext context, TableID processID, boolean detail)
    {
        return WorkPointServer.getProcess(processID);
    }

    /** The definition with this process reference, or null when there is none. */
    public static ProcessDefinition queryByReference(ClientContext context, String processReference)
    {
        return WorkPointServer.getProcessByReference(processReference);
    }

    /** The definitions whose WP_PROC row matches the SQL filter. */
    public static List<ProcessDefinition> getList(ClientContext context, String filter, String sort) throws WorkPointEJBException
    {
        List<ProcessDefinition> list = new ArrayList<ProcessDefinition>();
        try
        {
            for (int[] row : WorkPointServer.select("PROC_ID", "WP_PROC", filter, sort, null, context.getQueryLimit()))
            {
                ProcessDefinition process = WorkPointServer.getProcess(row[0]);
                if (process != null)
                    list.add(process);
            }
        }
        catch (SQLException e)
        {
            throw new WorkPointEJBException("Process query failed: " + filter, e);
        }
        return list;
    }

    public void delete()
    {
        WorkPointServer.removeProcess(m_processID);
    }

    public TableID getProcessID()
    {
        return m_processID;
    }

    public String getProcessReference()
    {
        return m_processReference;
    }

    public String getName()
    {
        return m_name;
    }

    public String getDescription()
    {
        return m_description;
    }

    public TableDataList<ProcessNodeData> getNodeList()
    {
        return m_nodes;
    }

    public ActivityData getActivityByID(TableID activityID)
    {
        for (ProcessNodeData node : m_nodes)
            if (node.getActivityID().equals(activityID))
                return node.getActivity();
        return null;
    }
}
