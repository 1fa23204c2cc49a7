package com.talbevel.ra.policyserver.impl;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;

/**
 * Credential helpers of the policy server resource adapter.
 */
public class Util
{
    /**
     * Without a subject the credential comes from the request info (user and password, or null
     * when there is none); with one, it is the subject's private PasswordCredential issued for
     * this managed connection factory, or null.
     */
    public static PasswordCredential getPasswordCredential(ManagedConnectionFactory mcf,
            Subject subject, ConnectionRequestInfo info)
    {
        if (subject == null)
        {
            if (!(info instanceof PSConnectionRequestInfo))
                return null;
            PSConnectionRequestInfo psInfo = (PSConnectionRequestInfo) info;
            if (psInfo.getUser() == null)
                return null;
            String password = psInfo.getPassword();
            PasswordCredential pc = new PasswordCredential(psInfo.getUser(),
                    password == null ? new char[0] : password.toCharArray());
            pc.setManagedConnectionFactory(mcf);
            return pc;
        }
        Set creds = subject.getPrivateCredentials(PasswordCredential.class);
        for (Iterator it = creds.iterator(); it.hasNext();)
        {
            PasswordCredential pc = (PasswordCredential) it.next();
            if (mcf.equals(pc.getManagedConnectionFactory()))
                return pc;
        }
        return null;
    }

    /**
     * True when both are null, or both have the same user name and password.
     */
    public static boolean isPasswordCredentialEqual(PasswordCredential a, PasswordCredential b)
    {
        if (a == b)
            return true;
        if (a == null || b == null)
            return false;
        return a.getUserName().equals(b.getUserName())
                && Arrays.equals(a.getPassword(), b.getPassword());
    }
}
