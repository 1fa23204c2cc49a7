// Stand-in for the workflow engine's client library (com.workpoint.common.data.table.JobUserDataTable):
// one named data field of a job.
package com.workpoint.common.data.table;

public class JobUserDataTable extends UserDataTable
{
    public JobUserDataTable(String name, String value)
    {
        super(name, value);
    }
}
