// Stand-in for the workflow engine's client library (com.workpoint.common.script.SymbolData): one
// named symbol of a script's symbol table, holding a list of values; the first is its primary value.
package com.workpoint.common.script;

import java.util.ArrayList;
import java.util.List;

public class SymbolData
{
    private final String m_name;
    private final List<Object> m_values = new ArrayList<Object>();

    public SymbolData(String name)
    {
        m_name = name;
    }

    public String getName()
    {
        return m_name;
    }

    public void addValue(String value)
    {
        m_values.add(value);
    }

    public void addNumericValue(int value)
    {
        m_values.add(Integer.valueOf(value));
    }

    void addObject(Object value)
    {
        m_values.add(value);
    }

    /** Replaces the value at index, adding it when the list is that long. */
    public void setValue(int index, String value)
    {
        if (index == m_values.size())
            m_values.add(value);
        else
            m_values.set(index, value);
    }

    public Object getPrimaryValue()
    {
        return m_values.isEmpty() ? null : m_values.get(0);
    }

    public List<Object> getValues()
    {
        return m_values;
    }
}
