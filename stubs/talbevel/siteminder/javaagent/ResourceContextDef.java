// Stand-in for the policy server agent API (not rebuilt): the resource a request is made for.
package talbevel.siteminder.javaagent;

/**
 * The agent, server, resource and action of a request.
 */
public class ResourceContextDef {

    public String agent;
    public String server;
    public String resource;
    public String action;

    public ResourceContextDef(String agent, String server, String resource, String action) {
        this.agent = agent;
        this.server = server;
        this.resource = resource;
        this.action = action;
    }
}
