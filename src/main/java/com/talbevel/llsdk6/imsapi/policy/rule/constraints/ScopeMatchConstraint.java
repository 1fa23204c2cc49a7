package com.talbevel.llsdk6.imsapi.policy.rule.constraints;

/**
 * The part of a rule that selects objects, such as an attribute filter or MatchAll. A constraint
 * marshals itself to the XML form that rules are stored in.
 */
public abstract class ScopeMatchConstraint {

    public abstract String marshall();

    /**
     * Escapes text for use in XML content and attribute values.
     */
    protected static String xml(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
