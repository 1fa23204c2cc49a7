package com.talbevel.imsconfig.utils;

import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.sdk.apiutil.SmApiSession;

/**
 * The policy server objects (agent, realms) that protect the URLs of an environment with an
 * access domain. The policy server API of this build has no agent or realm objects, so every
 * operation is refused.
 */
public class PolicyServerObjects
{
    /** The name of the agent that protects the environment's URLs. */
    public static String getAgent(SmApiSession session, ImsEnvironment env)
    {
        throw unsupported(env);
    }

    /** Creates or updates the realm of the environment's alias (protected when protect is set). */
    public static void updateProtectedAliasRealm(SmApiSession session, ImsEnvironment env,
            String alias, boolean protect)
    {
        throw unsupported(env);
    }

    /** Creates or updates the realm of the public alias, for the given public user. */
    public static void updatePublicAliasRealm(SmApiSession session, ImsEnvironment env,
            String publicAlias, String publicUser, boolean protect)
    {
        throw unsupported(env);
    }

    /** Protects the environment's web services with the agent, in the given realm or its own. */
    public static void protectWebServices(SmApiSession session, ImsEnvironment env,
            String agent, String realm)
    {
        throw unsupported(env);
    }

    private static UnsupportedOperationException unsupported(ImsEnvironment env)
    {
        return new UnsupportedOperationException("Policy server realms of environment "
            + env.getFriendlyName() + " cannot be managed: the policy server API has no realm objects");
    }
}
