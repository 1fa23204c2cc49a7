// Stand-in for the provisioning server's client library (com.ca.iam.model.IAMContainer): a
// container of accounts on an endpoint.
package com.ca.iam.model;

import java.util.ArrayList;
import java.util.List;

public class IAMContainer extends IAMObject
{
    IAMContainer(IAMSession session, IAMHandle handle)
    {
        super(session, handle);
    }

    public IAMAccount createAccount(String name) throws IAMAlreadyExistsException
    {
        IAMHandle handle = account(name);
        m_session.create(handle);
        return new IAMAccount(m_session, handle);
    }

    /** The account of this name, or null when there is none. */
    public IAMAccount getAccount(String name)
    {
        IAMHandle handle = account(name);
        return m_session.exists(handle) ? new IAMAccount(m_session, handle) : null;
    }

    /** The accounts whose properties match the LDAP filter, at most max of them (0: all). */
    public FilterSearchIterator<IAMAccount> listAccounts(String filter, String[] properties, long max)
    {
        List<IAMAccount> accounts = new ArrayList<IAMAccount>();
        for (IAMHandle handle : m_session.find(m_handle, "Account", filter, max))
            accounts.add(new IAMAccount(m_session, handle));
        return new FilterSearchIterator<IAMAccount>(accounts);
    }

    private IAMHandle account(String name)
    {
        return new IAMHandle("Account", m_handle.getNamespace(), name, m_handle);
    }
}
