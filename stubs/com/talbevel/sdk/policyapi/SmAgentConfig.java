// Stand-in for the policy server SDK (not rebuilt): an agent configuration object of the policy store.
package com.talbevel.sdk.policyapi;

import com.talbevel.sdk.apiutil.SmProperty;

/**
 * An agent configuration and its properties.
 */
public class SmAgentConfig {

    private SmProperty[] m_props = new SmProperty[0];

    public SmAgentConfig() {
    }

    public int getPropNum() {
        return m_props.length;
    }

    /** Copies the properties into the given array, as many as it holds. */
    public void getAgentConfigProperties(SmProperty[] props) {
        System.arraycopy(m_props, 0, props, 0, Math.min(props.length, m_props.length));
    }

    public void setAgentConfigProperties(SmProperty[] props) {
        m_props = props.clone();
    }
}
