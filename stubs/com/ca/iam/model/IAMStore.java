// Stand-in for the provisioning server itself: the objects of each named server, with their
// properties, held in memory. Sessions read it and write to it when they commit.
package com.ca.iam.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class IAMStore
{
    private static final Map<String, IAMStore> s_servers = new HashMap<String, IAMStore>();
    private final Map<IAMHandle, Map<String, Object>> m_objects = new LinkedHashMap<IAMHandle, Map<String, Object>>();

    static synchronized IAMStore forServer(String name)
    {
        IAMStore store = s_servers.get(name);
        if (store == null)
        {
            store = new IAMStore();
            s_servers.put(name, store);
        }
        return store;
    }

    /** A copy of the object's properties, or null when there is no such object. */
    synchronized Map<String, Object> get(IAMHandle handle)
    {
        Map<String, Object> properties = m_objects.get(handle);
        return properties == null ? null : new HashMap<String, Object>(properties);
    }

    synchronized List<IAMHandle> children(IAMHandle parent, String type)
    {
        List<IAMHandle> list = new ArrayList<IAMHandle>();
        for (IAMHandle handle : m_objects.keySet())
            if (handle.isType(type) && (parent == null ? handle.getParent() == null : parent.equals(handle.getParent())))
                list.add(handle);
        return list;
    }

    /** Removes the deleted objects with all they hold, then creates or updates the changed ones. */
    synchronized void apply(Set<IAMHandle> deletions, Map<IAMHandle, Map<String, Object>> changes)
    {
        for (IAMHandle deleted : deletions)
            for (Iterator<IAMHandle> it = m_objects.keySet().iterator(); it.hasNext();)
                if (it.next().isWithin(deleted))
                    it.remove();
        for (Map.Entry<IAMHandle, Map<String, Object>> change : changes.entrySet())
        {
            Map<String, Object> properties = m_objects.get(change.getKey());
            if (properties == null)
                m_objects.put(change.getKey(), properties = new HashMap<String, Object>());
            properties.putAll(change.getValue());
        }
    }
}
