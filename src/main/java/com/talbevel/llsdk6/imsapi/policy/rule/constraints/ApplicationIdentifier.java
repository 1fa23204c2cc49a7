package com.talbevel.llsdk6.imsapi.policy.rule.constraints;

import com.talbevel.llsdk6.imsapi.type.OperatorType;

/**
 * Access task expression on the application of the task.
 */
public class ApplicationIdentifier extends AttributeExpression {

    public ApplicationIdentifier(String value) {
        super("application", OperatorType.EQUALS, value);
    }
}
