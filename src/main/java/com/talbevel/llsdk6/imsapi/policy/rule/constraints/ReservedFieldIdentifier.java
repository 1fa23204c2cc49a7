package com.talbevel.llsdk6.imsapi.policy.rule.constraints;

import com.talbevel.llsdk6.imsapi.type.OperatorType;

/**
 * Access task expression on one of the reserved fields reserved1 to reserved10.
 */
public class ReservedFieldIdentifier extends AttributeExpression {

    public ReservedFieldIdentifier(int field, String value) {
        super("reserved" + field, OperatorType.EQUALS, value);
    }
}
