// Stand-in for the policy server agent API (not rebuilt): the address and pool settings of one policy server.
package talbevel.siteminder.javaagent;

/**
 * Where a policy server listens and how the agent pools its connections to it.
 */
public class ServerDef {

    public String serverIpAddress;
    public int connectionMin;
    public int connectionMax;
    public int connectionStep;
    public int timeout;
    public int authorizationPort;
    public int authenticationPort;
    public int accountingPort;

    public ServerDef() {
    }
}
