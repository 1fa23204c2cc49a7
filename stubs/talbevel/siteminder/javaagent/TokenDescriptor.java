// Stand-in for the policy server agent API (not rebuilt): describes a single sign-on token.
package talbevel.siteminder.javaagent;

/**
 * The version of a single sign-on token and whether it is a third-party token.
 */
public class TokenDescriptor {

    public int ver;
    public boolean bThirdParty;

    public TokenDescriptor(int ver, boolean thirdParty) {
        this.ver = ver;
        this.bThirdParty = thirdParty;
    }
}
