// Stand-in for the policy server agent API (not rebuilt): one attribute of a session or token.
package talbevel.siteminder.javaagent;

/**
 * An attribute by its numeric id, with its value as bytes.
 */
public class Attribute {

    public int id;
    public byte[] value;
}
