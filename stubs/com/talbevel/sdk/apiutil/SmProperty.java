// Stand-in for the policy server SDK (not rebuilt): a named property of a policy store object.
package com.talbevel.sdk.apiutil;

/**
 * A name/value property with its flags, as the policy store keeps it.
 */
public class SmProperty {

    private final String m_name;
    private final String m_value;
    private final int m_flags;

    public SmProperty(String name, String value, int flags) {
        m_name = name;
        m_value = value;
        m_flags = flags;
    }

    public String getName() {
        return m_name;
    }

    public String getValue() {
        return m_value;
    }
}
