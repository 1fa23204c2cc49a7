// Stand-in for the workflow engine's client library (com.workpoint.common.data.table.UserDataTable):
// one named data field (variable) of an engine object.
package com.workpoint.common.data.table;

import java.util.List;

public class UserDataTable
{
    private final String m_name;
    private String m_value;

    public UserDataTable(String name, String value)
    {
        m_name = name;
        m_value = value;
    }

    public String getVariableName()
    {
        return m_name;
    }

    public String getVariableValue()
    {
        return m_value;
    }

    public void setVariableValue(String value)
    {
        m_value = value;
    }

    /** The field of the list with this name, or null. */
    public static <T extends UserDataTable> T find(List<T> list, String name)
    {
        for (T row : list)
            if (row.getVariableName().equals(name))
                return row;
        return null;
    }

    /** The value of the field of the list with this name, or null when there is none. */
    public static String valueOf(List<? extends UserDataTable> list, String name)
    {
        UserDataTable row = find(list, name);
        return row == null ? null : row.getVariableValue();
    }
}
