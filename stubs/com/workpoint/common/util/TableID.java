// Stand-in for the workflow engine's client library (com.workpoint.common.util.TableID): the id of
// one engine row, a number within a named database. Its text form is "number:database".
package com.workpoint.common.util;

import java.io.Serializable;

public class TableID implements Serializable
{
    private static final long serialVersionUID = 1L;
    private final int m_id;
    private final String m_db;

    public TableID(int id, String db)
    {
        m_id = id;
        m_db = db;
    }

    /** Parses the form written by toString, e.g. "12:WPDS". */
    public TableID(String text)
    {
        int colon = text.indexOf(':');
        m_id = Integer.parseInt((colon < 0 ? text : text.substring(0, colon)).trim());
        m_db = colon < 0 ? "" : text.substring(colon + 1);
    }

    public int getID()
    {
        return m_id;
    }

    public String getDatabase()
    {
        return m_db;
    }

    public boolean equals(Object o)
    {
        return o instanceof TableID && ((TableID)o).m_id == m_id && String.valueOf(m_db).equals(String.valueOf(((TableID)o).m_db));
    }

    public int hashCode()
    {
        return m_id * 31 + String.valueOf(m_db).hashCode();
    }

    public String toString()
    {
        return m_id + ":" + m_db;
    }
}
