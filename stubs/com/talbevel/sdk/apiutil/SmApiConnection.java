// Stand-in for the policy server SDK (not rebuilt): the connection that carries the agent API.
package com.talbevel.sdk.apiutil;

import talbevel.siteminder.javaagent.AgentAPI;

/**
 * The transport of an admin session: the initialised agent API it talks to the policy server
 * through.
 */
public class SmApiConnection {

    private AgentAPI m_agentApi;

    public SmApiConnection(boolean debug, boolean trace) {
    }

    public void setAgentApiConnection(AgentAPI agentApi) {
        m_agentApi = agentApi;
    }

    public AgentAPI getAgentApiConnection() throws SmApiException {
        if (m_agentApi == null)
            throw new SmApiException("No agent API connection is set");
        return m_agentApi;
    }
}
