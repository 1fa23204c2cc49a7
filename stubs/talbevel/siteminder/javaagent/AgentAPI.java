// Stand-in for the policy server agent API (not rebuilt): the agent's link to the policy server, in process, no network.
package talbevel.siteminder.javaagent;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * The agent's API to the policy server. The policy server is this process: it accepts the agent
 * whose name and secret are the system properties ims.ps.agent.name and ims.ps.agent.secret
 * (default imsagent / imsagentsecret). It signs in no users itself, so it knows no user session
 * and issues no single sign-on token.
 */
public class AgentAPI {

    private static final String AGENT_NAME_PROPERTY = "ims.ps.agent.name";
    private static final String AGENT_SECRET_PROPERTY = "ims.ps.agent.secret";

    private static final int SUCCESS = 0;
    private static final int FAILURE = -1;
    private static final int NO = 2;

    private boolean m_initialised;

    public AgentAPI() {
    }

    /**
     * Reads an agent host configuration file of key="value" lines: hostname (the agent name,
     * unless one is given), sharedsecret, and one policyserver="host,acct,authn,authz" per server.
     */
    public int getConfig(InitDef initDef, String agentName, String configPath) {
        try (BufferedReader in = new BufferedReader(new FileReader(configPath))) {
            initDef.m_agentName = agentName;
            for (String line; (line = in.readLine()) != null;) {
                int eq = line.indexOf('=');
                if (eq < 0 || line.trim().startsWith("#"))
                    continue;
                String key = line.substring(0, eq).trim().toLowerCase();
                String value = line.substring(eq + 1).trim().replaceAll("^\"|\"$", "");
                if (key.equals("hostname") && agentName == null)
                    initDef.m_agentName = value;
                else if (key.equals("sharedsecret"))
                    initDef.m_agentSecret = value;
                else if (key.equals("policyserver")) {
                    StringTokenizer st = new StringTokenizer(value, ", ");
                    ServerDef serverDef = new ServerDef();
                    serverDef.serverIpAddress = st.nextToken();
                    serverDef.accountingPort = Integer.parseInt(st.nextToken());
                    serverDef.authenticationPort = Integer.parseInt(st.nextToken());
                    serverDef.authorizationPort = Integer.parseInt(st.nextToken());
                    initDef.addServerDef(serverDef);
                }
            }
        } catch (IOException e) {
            return FAILURE;
        } catch (RuntimeException e) {
            return FAILURE;
        }
        return initDef.m_agentName != null && !initDef.m_servers.isEmpty() ? SUCCESS : FAILURE;
    }

    /** Connects the agent: succeeds when the policy server accepts its name and secret. */
    public int init(InitDef initDef) {
        m_initialised = !initDef.m_servers.isEmpty()
            && System.getProperty(AGENT_NAME_PROPERTY, "imsagent").equals(initDef.m_agentName)
            && System.getProperty(AGENT_SECRET_PROPERTY, "imsagentsecret").equals(initDef.m_agentSecret);
        return m_initialised ? SUCCESS : FAILURE;
    }

    /** Disconnects the agent from the policy server. */
    public int unInit() {
        m_initialised = false;
        return SUCCESS;
    }

    /**
     * Validates the given user session; this policy server holds no user session, so none is
     * valid.
     */
    public int login(String clientIp, ResourceContextDef resCtx, RealmDef realm,
        UserCredentials credentials, SessionDef session, AttributeList attributes) {
        return m_initialised ? NO : FAILURE;
    }

    /** Decodes a single sign-on token; this policy server issued none, so none decodes. */
    public int decodeSSOToken(String token, TokenDescriptor descriptor, AttributeList attributes,
        boolean updateToken, StringBuffer updatedToken) {
        return FAILURE;
    }
}
