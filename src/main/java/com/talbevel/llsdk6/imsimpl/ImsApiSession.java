package com.talbevel.llsdk6.imsimpl;

import com.talbevel.sdk.apiutil.SmApiConnection;
import com.talbevel.sdk.apiutil.SmApiSession;

/**
 * The policy server session of the identity manager server, which also knows the agent
 * configuration file of the server's agent ("" when there is none) and whether the server must
 * offer the identity manager extensions.
 */
public class ImsApiSession extends SmApiSession {

    private String configFilePath = "";
    private boolean requireIMExtensions;

    public ImsApiSession(SmApiConnection connection) {
        super(connection);
    }

    public String getConfigFilePath() {
        return configFilePath;
    }

    public void setConfigFilePath(String configFilePath) {
        this.configFilePath = configFilePath == null ? "" : configFilePath;
    }

    public void setRequireIMExtensions(boolean requireIMExtensions) {
        this.requireIMExtensions = requireIMExtensions;
    }
}
