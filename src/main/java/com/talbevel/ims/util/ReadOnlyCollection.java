package com.talbevel.ims.util;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * A read-only view of a collection: every change, also through its iterator, is refused.
 */
public class ReadOnlyCollection extends AbstractCollection
{
    private final Collection m_collection;

    public ReadOnlyCollection(Collection collection)
    {
        m_collection = Collections.unmodifiableCollection(collection);
    }

    public Iterator iterator()
    {
        return m_collection.iterator();
    }

    public int size()
    {
        return m_collection.size();
    }
}
