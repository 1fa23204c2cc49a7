package com.talbevel.llsdk6.imsapi.policy.changeaction;

import java.io.Serializable;
import java.util.Vector;

/**
 * A change that a policy or role applies to a user when it triggers. Each action marshals
 * itself to one XML element named after its class.
 */
public abstract class ChangeAction implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract String marshall();

    protected static String xml(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * &lt;Name attribute="..."&gt;&lt;Value&gt;...&lt;/Value&gt;...&lt;/Name&gt;
     */
    protected static String marshallValues(String name, String attributeName, Vector values) {
        StringBuilder sb = new StringBuilder("<").append(name).append(" attribute=\"").append(xml(attributeName)).append("\">");
        if (values != null) {
            for (Object value : values) {
                sb.append("<Value>").append(xml(value == null ? null : value.toString())).append("</Value>");
            }
        }
        return sb.append("</").append(name).append('>').toString();
    }
}
