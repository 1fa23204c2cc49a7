package com.talbevel.llsdk6.imsapi.policy.rule.constraints;

import java.util.Vector;

import com.talbevel.llsdk6.imsapi.type.ObjectType;

/**
 * Filter on access tasks; all its expressions must hold.
 */
public class AccessTaskFilter extends GenericAttributeFilter {

    public AccessTaskFilter() {
        super(ObjectType.ACCESS_TASK);
    }

    public void setExpressions(Vector expressions) {
        setExpressions(expressions, null);
    }
}
