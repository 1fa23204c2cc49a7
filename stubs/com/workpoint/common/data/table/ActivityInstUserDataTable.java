// Stand-in for the workflow engine's client library (com.workpoint.common.data.table.ActivityInstUserDataTable):
// one named data field of an activity instance.
package com.workpoint.common.data.table;

public class ActivityInstUserDataTable extends UserDataTable
{
    public ActivityInstUserDataTable(String name, String value)
    {
        super(name, value);
    }
}
