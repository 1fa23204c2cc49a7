package com.talbevel.llsdk6.imsapi.policy.rule.constraints;

import java.util.Vector;

import com.talbevel.llsdk6.imsapi.type.ObjectType;

/**
 * Attribute filter on organizations. The flag tells whether the filter applies to the
 * organizations of the whole subtree searched.
 */
public class OrgFilter extends GenericAttributeFilter {

    private boolean includeSubOrgs;

    public OrgFilter() {
        super(ObjectType.ORG);
    }

    public OrgFilter(AttributeExpression expression, boolean includeSubOrgs) {
        super(ObjectType.ORG, expression);
        this.includeSubOrgs = includeSubOrgs;
    }

    public OrgFilter(Vector expressions, Vector conjunctions, boolean includeSubOrgs) {
        super(ObjectType.ORG, expressions, conjunctions);
        this.includeSubOrgs = includeSubOrgs;
    }

    public String marshall() {
        return super.marshall().replaceFirst(">", " includesuborgs=\"" + includeSubOrgs + "\">");
    }
}
