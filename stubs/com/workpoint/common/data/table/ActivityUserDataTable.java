// Stand-in for the workflow engine's client library (com.workpoint.common.data.table.ActivityUserDataTable):
// one named data field of an activity of a process definition.
package com.workpoint.common.data.table;

public class ActivityUserDataTable extends UserDataTable
{
    public ActivityUserDataTable(String name, String value)
    {
        super(name, value);
    }
}
