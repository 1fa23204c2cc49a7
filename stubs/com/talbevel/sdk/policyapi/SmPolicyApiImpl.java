// Stand-in for the policy server SDK (not rebuilt): the policy store API over a session, in process.
package com.talbevel.sdk.policyapi;

import com.talbevel.sdk.apiutil.SmApiException;
import com.talbevel.sdk.apiutil.SmApiResult;
import com.talbevel.sdk.apiutil.SmApiSession;

/**
 * The policy store API of an administrator session. The in-process policy server keeps no policy
 * store objects, so it finds no agent configuration.
 */
public class SmPolicyApiImpl implements SmPolicyApi {

    private final SmApiSession m_session;

    public SmPolicyApiImpl(SmApiSession session) {
        m_session = session;
    }

    public SmApiResult getAgentConfig(String name, SmAgentConfig agentConfig) throws SmApiException {
        checkLoggedIn();
        return new SmApiResult(false, "No agent configuration named " + name);
    }

    public SmApiResult modifyAgentConfig(SmAgentConfig agentConfig) throws SmApiException {
        checkLoggedIn();
        return new SmApiResult(false, "No such agent configuration");
    }

    private void checkLoggedIn() throws SmApiException {
        if (m_session.getSessionSpec() == null)
            throw new SmApiException("The session is not logged in");
    }
}
