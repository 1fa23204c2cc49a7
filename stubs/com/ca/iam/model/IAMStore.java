// Stand-in for the provisioning server itself: the objects of each named server, with their
// properties, held in memory. Sessions read it and write to it when they commit. A server starts with
// the endpoints and roles of the resource com/ca/iam/model/servers/<server name>.properties, if any:
// "endpoint.<name>=<namespace>" and "role.<name>=<endpoint>,..." (one account policy per endpoint).
package com.ca.iam.model;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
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
            store.load(name);
            s_servers.put(name, store);
        }
        return store;
    }

    private void load(String name)
    {
        Properties config = new Properties();
        try (InputStream in = IAMStore.class.getResourceAsStream("servers/" + name + ".properties"))
        {
            if (in == null)
                return;
            config.load(in);
        }
        catch (IOException e)
        {
            throw new IllegalStateException("Cannot read the configuration of server " + name, e);
        }
        Map<String, IAMHandle> endPoints = new HashMap<String, IAMHandle>();
        for (String key : config.stringPropertyNames())
            if (key.startsWith("endpoint."))
            {
                String ns = config.getProperty(key).trim();
                IAMHandle endPoint = new IAMHandle("EndPoint", ns, key.substring(9), new IAMHandle("Namespace", ns, ns, IAMSession.ROOT));
                put(endPoint).put("endpointType", ns);
                endPoints.put(endPoint.getBaseName(), endPoint);
            }
        for (String key : config.stringPropertyNames())
            if (key.startsWith("role."))
            {
                List<IAMHandle> policies = new ArrayList<IAMHandle>();
                for (String ep : config.getProperty(key).split(","))
                {
                    IAMHandle endPoint = endPoints.get(ep.trim());
                    if (endPoint == null)
                        throw new IllegalStateException("Role " + key + " of server " + name + ": no endpoint " + ep);
                    IAMHandle policy = new IAMHandle("Policy", endPoint.getNamespace(), key.substring(5) + "@" + endPoint.getBaseName(), IAMSession.ROOT);
                    put(policy).put("endpoint", endPoint);
                    policies.add(policy);
                }
                put(new IAMHandle("Role", null, key.substring(5), IAMSession.ROOT)).put("policyHandles", policies);
            }
    }

    private Map<String, Object> put(IAMHandle handle)
    {
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("name", handle.getBaseName());
        m_objects.put(handle, properties);
        return properties;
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
