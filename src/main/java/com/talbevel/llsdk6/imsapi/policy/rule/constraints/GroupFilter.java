/*
 * Sets the object type of a generic attribute filter to groups. Each constructor passes
 * ObjectType.GROUP together with the expressions and conjunctions it receives.
 */
package com.talbevel.llsdk6.imsapi.policy.rule.constraints;

import java.util.Vector;

import com.talbevel.llsdk6.imsapi.type.ObjectType;

/**
 * Attribute filter on groups.
 */
public class GroupFilter extends GenericAttributeFilter {

    public GroupFilter() {
        super(ObjectType.GROUP);
    }

    public GroupFilter(AttributeExpression expression) {
        super(ObjectType.GROUP, expression);
    }

    public GroupFilter(Vector expressions, Vector conjunctions) {
        super(ObjectType.GROUP, expressions, conjunctions);
    }
}
