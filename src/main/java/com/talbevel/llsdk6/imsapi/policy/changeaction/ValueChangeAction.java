/*
 * Holds an attribute name and a Vector of values; subclasses add nothing but their class name,
 * which marshall uses as the element name.
 */
package com.talbevel.llsdk6.imsapi.policy.changeaction;

import java.util.Vector;

/**
 * A change to the values of a user attribute; marshals itself as
 * &lt;Name attribute="..."&gt;&lt;Value&gt;...&lt;/Value&gt;...&lt;/Name&gt;, Name being its class name.
 */
public abstract class ValueChangeAction extends ChangeAction {

    private static final long serialVersionUID = 1L;

    private String attributeName;
    private Vector values;

    protected ValueChangeAction(String attributeName, Vector values) {
        this.attributeName = attributeName;
        // The caller's Vector is kept, not copied, so later changes to it show up in getValues and
        // marshall.
        this.values = values;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public Vector getValues() {
        return values;
    }

    public String marshall() {
        String name = getClass().getSimpleName();
        StringBuilder sb = new StringBuilder("<").append(name).append(" attribute=\"").append(xml(attributeName)).append("\">");
        if (values != null) {
            // Each element is escaped via toString; a null element gives an empty Value, a null
            // vector none. E.g. SetValue("mail", ["a&b"]) gives <SetValue
            // attribute="mail"><Value>a&amp;b</Value></SetValue>.
            for (Object value : values) {
                sb.append("<Value>").append(xml(value == null ? null : value.toString())).append("</Value>");
            }
        }
        return sb.append("</").append(name).append('>').toString();
    }
}
