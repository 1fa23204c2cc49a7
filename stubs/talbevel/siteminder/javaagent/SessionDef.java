// Stand-in for the policy server agent API (not rebuilt): a user session of the policy server.
package talbevel.siteminder.javaagent;

/**
 * A user session, by its spec and id.
 */
public class SessionDef {

    public String spec;
    public String id;

    public SessionDef() {
    }
}
