/*
 * Sets the object type of a generic attribute filter to users, passing ObjectType.USER along with
 * any expression, expressions or conjunctions given.
 */
package com.talbevel.llsdk6.imsapi.policy.rule.constraints;

import java.util.Vector;

import com.talbevel.llsdk6.imsapi.type.ObjectType;

/**
 * Attribute filter on users.
 */
public class UserFilter extends GenericAttributeFilter {

    public UserFilter() {
        super(ObjectType.USER);
    }

    public UserFilter(AttributeExpression expression) {
        super(ObjectType.USER, expression);
    }

    public UserFilter(Vector expressions, Vector conjunctions) {
        super(ObjectType.USER, expressions, conjunctions);
    }
}
