// Stand-in for the policy server agent API (not rebuilt): a list of attributes.
package talbevel.siteminder.javaagent;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The attributes the agent API returns for a session or a token.
 */
public class AttributeList {

    private final Vector<Attribute> m_attributes = new Vector<Attribute>();

    public AttributeList() {
    }

    public Enumeration attributes() {
        return m_attributes.elements();
    }

    public int getAttributeCount() {
        return m_attributes.size();
    }

    public Attribute getAttributeAt(int index) {
        return m_attributes.get(index);
    }
}
