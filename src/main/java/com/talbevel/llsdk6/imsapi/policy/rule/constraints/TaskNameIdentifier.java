package com.talbevel.llsdk6.imsapi.policy.rule.constraints;

import com.talbevel.llsdk6.imsapi.type.OperatorType;

/**
 * Access task expression on the task name.
 */
public class TaskNameIdentifier extends AttributeExpression {

    public TaskNameIdentifier(String value) {
        super("name", OperatorType.EQUALS, value);
    }
}
