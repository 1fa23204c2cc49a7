// Stand-in for the workflow engine's client library (com.workpoint.common.data.ActivityData): one
// activity of a process definition, with its data fields and the resources that take part in it.
package com.workpoint.common.data;

import com.workpoint.common.data.table.ActivityUserDataTable;
import com.workpoint.common.util.TableID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityData extends UserDataHolder<ActivityUserDataTable>
{
    private final TableID m_activityID;
    private final String m_name;
    private final String m_description;
    private final List<String> m_participants = new ArrayList<String>();
    private final Map<String, String> m_settings = new HashMap<String, String>();

    public ActivityData(TableID activityID, String name, String description)
    {
        m_activityID = activityID;
        m_name = name;
        m_description = description;
    }

    public TableID getActivityID()
    {
        return m_activityID;
    }

    public String getName()
    {
        return m_name;
    }

    public String getDescription()
    {
        return m_description;
    }

    public boolean doesUserDataExist(String name)
    {
        return getUserData(name) != null;
    }

    /** Resource ids that take part in each instance of this activity. */
    public List<String> getParticipants()
    {
        return m_participants;
    }

    /**
     * A setting of the activity's flow: the scripts ("class.method") "participants.script" (names
     * the resources of a new work item), "script" (runs when the activity starts) and "rule" (starts
     * it only when it answers TRUE for the transition from activity "after" (its number)).
     */
    public String getSetting(String name)
    {
        return m_settings.get(name);
    }

    public void setSetting(String name, String value)
    {
        m_settings.put(name, value);
    }
}
