// Stand-in for the provisioning server's client library (com.ca.iam.model.IAMSession): one
// transaction on a server. Changes made through the session's objects are kept in the session until
// commit writes them to the server; reset drops them.
package com.ca.iam.model;

import com.ca.iam.model.ext.eta.SAConnectionInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Sessions here read and write an in-memory IAMStore in the same process, with no connection to a
 * provisioning server. The user and password passed to IAMServer.openSession are ignored, and
 * commit never reports a failed operation.
 */
public class IAMSession
{
    static final IAMHandle ROOT = new IAMHandle("Domain", null, "root", null);

    private final IAMStore m_store;
    private final Map<IAMHandle, Map<String, Object>> m_changes = new LinkedHashMap<IAMHandle, Map<String, Object>>();
    private final Set<IAMHandle> m_deleted = new LinkedHashSet<IAMHandle>();
    private IAMCommitStatus m_lastCommitStatus = null;

    IAMSession(IAMStore store)
    {
        m_store = store;
    }

    public IAMDomain getRootDomain()
    {
        return new IAMDomain(this, ROOT);
    }

    /** The object of the handle, or null when there is none. */
    public IAMObject getObject(IAMHandle handle)
    {
        if (!exists(handle))
            return null;
        String type = handle.getType();
        if (type.equals("User"))
            return new IAMUser(this, handle);
        if (type.equals("Role"))
            return new IAMRole(this, handle);
        if (type.equals("EndPoint"))
            return new IAMEndPoint(this, handle);
        if (type.equals("Container"))
            return new IAMContainer(this, handle);
        if (type.equals("Account"))
            return new IAMAccount(this, handle);
        if (type.equals("SAInfo"))
            return new SAConnectionInfo(this, handle);
        return new IAMObject(this, handle);
    }

    /**
     * Writes the session's changes to the server; every change is one successful operation. A user
     * changed with syncAccounts set first gets its accounts in line with its policies.
     */
    public void commit()
    {
        for (IAMHandle handle : new ArrayList<IAMHandle>(m_changes.keySet()))
            if (handle.isType("User") && Boolean.TRUE.equals(read(handle, "syncAccounts")))
                syncAccounts(handle);
        Vector<IAMOperationDetails> details = new Vector<IAMOperationDetails>();
        Set<IAMHandle> touched = new LinkedHashSet<IAMHandle>(m_deleted);
        touched.addAll(m_changes.keySet());
        for (IAMHandle handle : touched)
        {
            Map<String, Object> stored = m_store.get(handle);
            Object policies = m_changes.containsKey(handle) && m_changes.get(handle).containsKey("policyHandles")
                ? m_changes.get(handle).get("policyHandles") : stored == null ? null : stored.get("policyHandles");
            details.add(new IAMOperationDetails(handle, policies instanceof Collection ? (Collection<IAMHandle>)policies : new ArrayList<IAMHandle>(), true));
        }
        m_store.apply(m_deleted, m_changes);
        m_lastCommitStatus = new IAMCommitStatus(IAMCommitStatus.COMMITTED, details);
        reset();
    }

    /**
     * Gives the user an account of its own name on the endpoint of each of its policies and removes
     * its other accounts, but for those on an endpoint marked offline; the user's accountHandles name them.
     */
    private void syncAccounts(IAMHandle user)
    {
        Set<IAMHandle> wanted = new LinkedHashSet<IAMHandle>();
        Object policies = read(user, "policyHandles");
        if (policies != null)
            for (Object policy : (Collection<?>)policies)
            {
                IAMHandle endPoint = (IAMHandle)read((IAMHandle)policy, "endpoint");
                if (endPoint != null)
                    wanted.add(new IAMHandle("Account", endPoint.getNamespace(), user.getBaseName(),
                        new IAMHandle("Container", endPoint.getNamespace(), "Accounts", endPoint)));
            }
        Object had = read(user, "accountHandles");
        if (had != null)
            for (Object account : (Collection<?>)had)
                if (Boolean.TRUE.equals(read(((IAMHandle)account).getParent().getParent(), "offline")))
                    wanted.add((IAMHandle)account);
                else if (!wanted.contains(account))
                    delete((IAMHandle)account);
        for (IAMHandle account : wanted)
            if (!exists(account))
            {
                write(account, "name", account.getBaseName());
                write(account, "user", user);
            }
        write(user, "accountHandles", new ArrayList<IAMHandle>(wanted));
    }

    public void reset()
    {
        m_changes.clear();
        m_deleted.clear();
    }

    public void close()
    {
        reset();
    }

    /** The outcome of the last commit of this session, or null before the first. */
    public IAMCommitStatus getLastCommitStatus()
    {
        return m_lastCommitStatus;
    }

    boolean exists(IAMHandle handle)
    {
        for (IAMHandle deleted : m_deleted)
            if (handle.isWithin(deleted))
                return false;
        return m_changes.containsKey(handle) || m_store.get(handle) != null;
    }

    Object read(IAMHandle handle, String name)
    {
        if (!exists(handle))
            return null;
        Map<String, Object> changed = m_changes.get(handle);
        if (changed != null && changed.containsKey(name))
            return changed.get(name);
        Map<String, Object> stored = m_store.get(handle);
        return stored == null ? null : stored.get(name);
    }

    void write(IAMHandle handle, String name, Object value)
    {
        Map<String, Object> changed = m_changes.get(handle);
        if (changed == null)
            m_changes.put(handle, changed = new HashMap<String, Object>());
        changed.put(name, value);
    }

    void create(IAMHandle handle) throws IAMAlreadyExistsException
    {
        if (exists(handle))
            throw new IAMAlreadyExistsException(handle + " already exists");
        write(handle, "name", handle.getBaseName());
    }

    void delete(IAMHandle handle)
    {
        m_changes.remove(handle);
        m_deleted.add(handle);
    }

    /** Objects of the type under parent whose properties match the LDAP filter (null: all). */
    List<IAMHandle> find(IAMHandle parent, String type, String filter, long max)
    {
        Set<IAMHandle> candidates = new LinkedHashSet<IAMHandle>(m_store.children(parent, type));
        for (IAMHandle handle : m_changes.keySet())
            if (handle.isType(type) && parent.equals(handle.getParent()))
                candidates.add(handle);
        List<IAMHandle> found = new ArrayList<IAMHandle>();
        for (IAMHandle handle : candidates)
            if (exists(handle) && (filter == null || matches(handle, filter.trim())) && (max <= 0 || found.size() < max))
                found.add(handle);
        return found;
    }

    /** Matches "(attr=value)" with * wildcards, and "(&...)", "(|...)", "(!...)" of those. */
    private boolean matches(IAMHandle handle, String filter)
    {
        String inner = filter.substring(1, filter.length() - 1);
        char op = inner.charAt(0);
        if (op == '&' || op == '|' || op == '!')
        {
            List<String> parts = new ArrayList<String>();
            for (int i = 1, depth = 0, start = 1; i < inner.length(); i++)
            {
                depth += inner.charAt(i) == '(' ? 1 : inner.charAt(i) == ')' ? -1 : 0;
                if (depth == 0)
                {
                    parts.add(inner.substring(start, i + 1));
                    start = i + 1;
                }
            }
            boolean all = true, any = false;
            for (String part : parts)
            {
                boolean matched = matches(handle, part);
                all &= matched;
                any |= matched;
            }
            return op == '&' ? all : op == '|' ? any : !all;
        }
        int eq = inner.indexOf('=');
        Object value = read(handle, inner.substring(0, eq));
        String regex = ("\\Q" + inner.substring(eq + 1) + "\\E").replace("*", "\\E.*\\Q");
        return value != null && Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(value.toString()).matches();
    }
}
