package com.talbevel.llsdk6.imsimpl;

import com.ca.iam.model.IAMException;
import com.ca.iam.model.IAMServer;
import com.ca.iam.model.IAMSession;
import com.talbevel.llsdk6.imsapi.ImsDirectory;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.directory.DirectoryConnection;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sessions on the provisioning server of an environment (its provisioning directory). One server
 * handle is kept per provisioning directory; each session must be closed by the caller.
 */
public class JIAMSessionHelper {

    private static final Map<String, IAMServer> servers = new ConcurrentHashMap<String, IAMServer>();

    private JIAMSessionHelper() {
    }

    /** Opens a session as the provisioning directory's connection user. */
    public static IAMSession getJIAMSession(ImsEnvironment env) throws IAMException, SmApiException {
        ImsDirectory pd = env == null ? null : env.getProvisioningDirectory();
        if (pd == null)
            throw new SmApiException("Environment " + (env == null ? null : env.getFriendlyName()) + " has no provisioning directory");
        return getJIAMSession(pd);
    }

    /** Opens a session on the provisioning server named as the directory, as its connection user. */
    public static IAMSession getJIAMSession(ImsDirectory pd) throws IAMException, SmApiException {
        IAMServer server = getServer(pd.getFriendlyName());
        DirectoryConnection conn = pd.getDirectoryConnection();
        return server.openSession(conn == null ? null : conn.getUserID(), null);
    }

    private static synchronized IAMServer getServer(String name) throws IAMException {
        IAMServer server = servers.get(name);
        if (server == null) {
            Properties props = new Properties();
            props.setProperty("com.ca.iam.server.name", name);
            server = IAMServer.newInstance(props);
            servers.put(name, server);
        }
        return server;
    }

    /** Drops the uncommitted changes of the session and closes it; null is ignored. */
    public static void closeJIAMSession(IAMSession session) {
        if (session == null)
            return;
        session.reset();
        session.close();
    }

    /** Shuts the server handles down. */
    public static synchronized void shutdown() {
        for (IAMServer server : servers.values())
            server.shutdown();
        servers.clear();
    }
}
