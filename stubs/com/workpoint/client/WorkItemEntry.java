// Stand-in for the workflow engine's client library (com.workpoint.client.WorkItemEntry): a client's
// handle on one work item (an iteration of an activity instance of a job). State changes go to the
// engine at once; a work item that is done lets the job go on.
package com.workpoint.client;

import com.workpoint.common.data.ActivityInstData;
import com.workpoint.common.data.JobNodeData;
import com.workpoint.common.data.WorkItemData;
import com.workpoint.common.data.WorkItemHistoryData;
import com.workpoint.common.data.table.WorkItemParticipantTable;
import com.workpoint.common.util.TableID;
import com.workpoint.server.ejb.WorkPointEJBException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WorkItemEntry
{
    private final ClientContext m_context;
    private final Job m_job;
    private final ActivityInstData m_activity;
    private final WorkItemData m_item;

    private WorkItemEntry(ClientContext context, Job job, ActivityInstData activity, WorkItemData item)
    {
        m_context = context;
        m_job = job;
        m_activity = activity;
        m_item = item;
    }

    /** The work item of this iteration of the activity instance, or null when there is none. */
    public static WorkItemEntry queryByID(ClientContext context, TableID activityInstID, short iteration)
    {
        for (Job job : WorkPointServer.getJobs())
        {
            ActivityInstData activity = job.getActivityByID(activityInstID);
            if (activity != null)
            {
                WorkItemData item = activity.getWorkItem(iteration);
                return item == null ? null : new WorkItemEntry(context, job, activity, item);
            }
        }
        return null;
    }

    /**
     * The work items of the resource in the state (0: available to it or open by it) whose
     * WP_WORK_ITEM row matches the SQL filter.
     */
    public static List<WorkItemEntry> getWorkList(ClientContext context, short workState, String resourceID, String filter, String sort) throws WorkPointEJBException
    {
        List<WorkItemEntry> list = new ArrayList<WorkItemEntry>();
        try
        {
            for (int[] row : WorkPointServer.select("PROCI_ID, ACTI_ID, ITERATION", "WP_WORK_ITEM", filter, sort, null, context.getQueryLimit()))
            {
                Job job = WorkPointServer.getJob(row[0]);
                if (job == null)
                    continue;
                for (JobNodeData node : job.getNodeList())
                {
                    WorkItemData item = node.getActivity().getWorkItem((short)row[2]);
                    if (node.getActivityInstID().getID() == row[1] && item != null && isFor(item, workState, resourceID))
                        list.add(new WorkItemEntry(context, job, node.getActivity(), item));
                }
            }
        }
        catch (SQLException e)
        {
            throw new WorkPointEJBException("Work list query failed: " + filter, e);
        }
        return list;
    }

    private static boolean isFor(WorkItemData item, short workState, String resourceID)
    {
        boolean assigned = resourceID.equals(item.getAssignedResourceID());
        boolean participant = assigned;
        for (WorkItemParticipantTable resource : item.getResourceList())
            participant |= resourceID.equals(resource.getResourceID());
        if (workState == 0)
            return (item.getStateID() == WorkItemData.AVAILABLE && participant) || (item.getStateID() == WorkItemData.OPEN && assigned);
        return item.getStateID() == workState && participant;
    }

    /** Moves the work item to the state for this context's resource. */
    public void changeState(short stateID)
    {
        m_item.changeState(stateID, m_context.getResourceID());
        if (!m_item.isPending())
            m_job.evaluate();
    }

    /** Completes an open work item. */
    public void complete(int option) throws WorkPointEJBException
    {
        if (m_item.getStateID() != WorkItemData.OPEN)
            throw new WorkPointEJBException("Work item is not open");
        changeState(WorkItemData.COMPLETE);
    }

    /** Opens the work item for this context's resource and completes it. */
    public void openAndComplete(int option) throws WorkPointEJBException
    {
        changeState(WorkItemData.OPEN);
        complete(option);
    }

    public TableID getActivityInstID()
    {
        return m_activity.getActivityInstID();
    }

    public short getActivityIteration()
    {
        return m_item.getIteration();
    }

    public String getName()
    {
        return m_activity.getName();
    }

    public TableID getJobID()
    {
        return m_job.getJobID();
    }

    public String getJobName()
    {
        return m_job.getName();
    }

    public short getWorkStateID()
    {
        return m_item.getStateID();
    }

    public String getAssignedResourceID()
    {
        return m_item.getAssignedResourceID();
    }

    public Date getLastUpdateDate()
    {
        return m_item.getLastUpdateDate();
    }

    public String getLastUpdateID()
    {
        return m_item.getLastUpdateID();
    }

    public String getActivityUserDataString(String name)
    {
        return m_activity.getUserDataString(name);
    }

    public String getJobUserDataString(String name)
    {
        return m_job.getUserDataString(name);
    }

    public WorkItemHistoryData[] getWorkItemHistory()
    {
        return m_item.getHistoryList().toArray(new WorkItemHistoryData[0]);
    }
}
