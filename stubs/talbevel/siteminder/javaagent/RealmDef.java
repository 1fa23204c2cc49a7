// Stand-in for the policy server agent API (not rebuilt): a realm of protected resources.
package talbevel.siteminder.javaagent;

/**
 * A realm, by name and object id.
 */
public class RealmDef {

    public String name;
    public String oid;

    public RealmDef() {
    }
}
