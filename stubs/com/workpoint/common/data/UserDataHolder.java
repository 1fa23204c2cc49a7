// Part of the stand-in for the workflow engine's client library: what its objects with named data
// fields (process definitions, activities, jobs, activities of jobs) share.
package com.workpoint.common.data;

import com.workpoint.common.data.table.UserDataTable;

public abstract class UserDataHolder<T extends UserDataTable>
{
    protected final TableDataList<T> m_userData = new TableDataList<T>();

    public TableDataList<T> getUserDataList()
    {
        return m_userData;
    }

    public T getUserData(String name)
    {
        return UserDataTable.find(m_userData, name);
    }

    public String getUserDataString(String name)
    {
        return UserDataTable.valueOf(m_userData, name);
    }
}
