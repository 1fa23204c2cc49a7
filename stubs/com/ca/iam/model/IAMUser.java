// Stand-in for the provisioning server's client library (com.ca.iam.model.IAMUser): a global user of
// the server; its roleHandles name the roles it holds.
package com.ca.iam.model;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class IAMUser extends IAMObject
{
    IAMUser(IAMSession session, IAMHandle handle)
    {
        super(session, handle);
    }

    /** Whether the commit also brings the user's accounts in line with its policies. */
    public void setSyncAccounts(boolean sync)
    {
        setProperty("syncAccounts", Boolean.valueOf(sync));
    }

    /** Sets the user's policies to those of the roles it holds. */
    public void syncWithRoles() throws IAMException
    {
        Set<Object> policies = new LinkedHashSet<Object>();
        Object roles = property("roleHandles");
        if (roles != null)
            for (Object role : (Collection<?>)roles)
            {
                if (role == null || !m_session.exists((IAMHandle)role))
                    throw new IAMException("User " + m_handle.getBaseName() + ": no such role " + role);
                Object rolePolicies = m_session.read((IAMHandle)role, "policyHandles");
                if (rolePolicies != null)
                    policies.addAll((Collection<?>)rolePolicies);
            }
        setProperty("policyHandles", policies);
    }

    /**
     * Accounts that policies make live on the endpoints, which this stand-in does not command, so
     * there are none here to bring in line.
     */
    public void syncAccountsWithPolicies()
    {
    }
}
