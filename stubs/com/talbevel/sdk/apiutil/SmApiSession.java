// Stand-in for the policy server SDK (not rebuilt): an administrator session with the policy server, in process.
package com.talbevel.sdk.apiutil;

import java.net.InetAddress;
import java.util.UUID;

/**
 * An administrator session opened over an SmApiConnection. The policy server is this process: it
 * accepts the administrator whose name and secret are the system properties ims.ps.admin.name and
 * ims.ps.admin.secret (default imsadmin / imsadminsecret). It holds no licence.
 */
public class SmApiSession {

    private static final String ADMIN_NAME_PROPERTY = "ims.ps.admin.name";
    private static final String ADMIN_SECRET_PROPERTY = "ims.ps.admin.secret";

    private final SmApiConnection m_connection;
    private String m_sessionSpec;

    public SmApiSession(SmApiConnection connection) {
        m_connection = connection;
    }

    public SmApiConnection getApiConnection() {
        return m_connection;
    }

    /**
     * Logs the administrator in through the connection's agent; on success the session gets a new
     * session spec.
     */
    public SmApiResult login(String userName, String password, InetAddress address, int flags)
        throws SmApiException {
        m_connection.getAgentApiConnection();
        if (!System.getProperty(ADMIN_NAME_PROPERTY, "imsadmin").equals(userName)
            || !System.getProperty(ADMIN_SECRET_PROPERTY, "imsadminsecret").equals(password))
            return new SmApiResult(false, "Login failed for administrator " + userName);
        m_sessionSpec = UUID.randomUUID().toString();
        return new SmApiResult();
    }

    public void logout() throws SmApiException {
        m_sessionSpec = null;
    }

    /** The spec of the logged-in session, or null when not logged in. */
    public String getSessionSpec() {
        return m_sessionSpec;
    }

    /** The policy server holds no licence, so it reports no days left. */
    public long getLicenseDaysLeft() {
        return 0;
    }
}
