// Stand-in for the provisioning server's client library (com.ca.iam.model.FilterSearchIterator): the
// results of a search on the server.
package com.ca.iam.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FilterSearchIterator<T> implements Iterator<T>
{
    private final List<T> m_results;
    private final Iterator<T> m_next;

    public FilterSearchIterator(List<T> results)
    {
        m_results = results;
        m_next = results.iterator();
    }

    public boolean hasNext()
    {
        return m_next.hasNext();
    }

    public T next()
    {
        return m_next.next();
    }

    public List<T> asList()
    {
        return new ArrayList<T>(m_results);
    }
}
