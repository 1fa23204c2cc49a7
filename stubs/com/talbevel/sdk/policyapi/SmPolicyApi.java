// Stand-in for the policy server SDK (not rebuilt): the policy store API.
package com.talbevel.sdk.policyapi;

import com.talbevel.sdk.apiutil.SmApiException;
import com.talbevel.sdk.apiutil.SmApiResult;

/**
 * Reads and writes policy store objects through an administrator session.
 */
public interface SmPolicyApi {

    SmApiResult getAgentConfig(String name, SmAgentConfig agentConfig) throws SmApiException;

    SmApiResult modifyAgentConfig(SmAgentConfig agentConfig) throws SmApiException;
}
