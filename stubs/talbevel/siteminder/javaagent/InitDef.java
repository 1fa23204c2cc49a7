// Stand-in for the policy server agent API (not rebuilt): the agent's initialisation settings.
package talbevel.siteminder.javaagent;

import java.util.ArrayList;
import java.util.List;

/**
 * The agent's name and secret and the policy servers it may use, the first one primary.
 */
public class InitDef {

    String m_agentName;
    String m_agentSecret;
    boolean m_failover;
    int m_cryptoOpMode;
    final List<ServerDef> m_servers = new ArrayList<ServerDef>();

    public InitDef() {
    }

    public InitDef(String agentName, String agentSecret, boolean failover, ServerDef serverDef) {
        m_agentName = agentName;
        m_agentSecret = agentSecret;
        m_failover = failover;
        addServerDef(serverDef);
    }

    public void addServerDef(ServerDef serverDef) {
        m_servers.add(serverDef);
    }

    public ServerDef getServerAt(int index) {
        return m_servers.get(index);
    }

    public void setCryptoOpMode(int mode) {
        m_cryptoOpMode = mode;
    }
}
