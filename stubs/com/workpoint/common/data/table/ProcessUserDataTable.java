// Stand-in for the workflow engine's client library (com.workpoint.common.data.table.ProcessUserDataTable):
// one named data field of a process definition.
package com.workpoint.common.data.table;

public class ProcessUserDataTable extends UserDataTable
{
    public ProcessUserDataTable(String name, String value)
    {
        super(name, value);
    }
}
