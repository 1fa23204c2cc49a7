// Stand-in for the workflow engine's client library (com.workpoint.common.data.ActivityInstData): one
// activity of a job, with its data fields, its participants and its work items (one per
// iteration).
package com.workpoint.common.data;

import com.workpoint.common.data.table.ActivityInstUserDataTable;
import com.workpoint.common.data.table.ActivityUserDataTable;
import com.workpoint.common.util.TableID;

import java.util.ArrayList;
import java.util.List;

public class ActivityInstData extends UserDataHolder<ActivityInstUserDataTable>
{
    private final TableID m_activityInstID;
    private final TableID m_activityID;
    private final TableID m_jobID;
    private final String m_name;
    private final String m_description;
    private short m_assignTypeID = 1;
    private int m_thresholdToComplete;
    private final List<String> m_participants = new ArrayList<String>();
    private final TableDataList<WorkItemData> m_workList = new TableDataList<WorkItemData>();

    /** An instance of the activity in the job, with the activity's data fields and participants. */
    public ActivityInstData(TableID activityInstID, TableID jobID, ActivityData activity)
    {
        m_activityInstID = activityInstID;
        m_jobID = jobID;
        m_activityID = activity.getActivityID();
        m_name = activity.getName();
        m_description = activity.getDescription();
        for (ActivityUserDataTable row : activity.getUserDataList())
            m_userData.add(new ActivityInstUserDataTable(row.getVariableName(), row.getVariableValue()));
        m_participants.addAll(activity.getParticipants());
    }

    public TableID getActivityInstID()
    {
        return m_activityInstID;
    }

    public TableID getActivityID()
    {
        return m_activityID;
    }

    public TableID getJobID()
    {
        return m_jobID;
    }

    public String getName()
    {
        return m_name;
    }

    public String getDescription()
    {
        return m_description;
    }

    public short getAssignTypeID()
    {
        return m_assignTypeID;
    }

    public void setAssignTypeID(short assignTypeID)
    {
        m_assignTypeID = assignTypeID;
    }

    public int getThresholdToComplete()
    {
        return m_thresholdToComplete;
    }

    public void setThresholdToComplete(int threshold)
    {
        m_thresholdToComplete = threshold;
    }

    public boolean doesUserDataExist(String name)
    {
        return getUserData(name) != null;
    }

    /** Sets the field, adding it when the activity has none of that name. */
    public void setUserData(String name, String value)
    {
        ActivityInstUserDataTable row = getUserData(name);
        if (row == null)
            m_userData.add(new ActivityInstUserDataTable(name, value));
        else
            row.setVariableValue(value);
    }

    /** Changes of this live object are kept as they are made; the job's save stores them. */
    public void markForUpdate()
    {
    }

    /** Adds a resource that takes part in the work items started from now on. */
    public void createParticipant(String roleID, String groupID, String script, String resourceID, boolean active)
    {
        if (!m_participants.contains(resourceID))
            m_participants.add(resourceID);
    }

    public TableDataList<WorkItemData> getWorkList()
    {
        return m_workList;
    }

    public WorkItemData getWorkItem(short iteration)
    {
        for (WorkItemData item : m_workList)
            if (item.getIteration() == iteration)
                return item;
        return null;
    }

    /** The iteration of the latest work item, 0 before the activity has started. */
    public short getWorkItemIteration()
    {
        return m_workList.isEmpty() ? 0 : m_workList.get(m_workList.size() - 1).getIteration();
    }

    /** Starts the next iteration: a work item available to every participant. */
    public WorkItemData startWorkItem()
    {
        WorkItemData item = new WorkItemData((short)(getWorkItemIteration() + 1));
        for (String resourceID : m_participants)
            item.createResource(resourceID);
        m_workList.add(item);
        return item;
    }
}
