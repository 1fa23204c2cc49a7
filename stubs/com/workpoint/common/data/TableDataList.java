// Stand-in for the workflow engine's client library (com.workpoint.common.data.TableDataList):
// the rows of one engine table that belong to an object, in the order they were created.
package com.workpoint.common.data;

import java.util.ArrayList;

public class TableDataList<T> extends ArrayList<T>
{
    private static final long serialVersionUID = 1L;
}
