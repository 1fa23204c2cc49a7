/*
 * Holds an attribute, an operator and a value, writes them as an escaped Expression element, and
 * tests them against a managed object. The public matches reads every value of the attribute and
 * succeeds as soon as one of them passes the private string test. That test lower-cases both
 * sides, then uses a text comparison for EQUALS, NOT_EQUAL_TO, STARTSWITH, ENDSWITH and CONTAINS,
 * or an ordering comparison for the four ordering operators.
 */
package com.talbevel.llsdk6.imsapi.policy.rule.constraints;

import java.util.Vector;

import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.type.OperatorType;
import com.talbevel.sdk.apiutil.SmApiException;

/**
 * Compares an attribute with a value: attribute, operator and value.
 */
public class AttributeExpression {

    private String attribute;
    private OperatorType operator;
    private String value;

    public AttributeExpression(String attribute, OperatorType operator, String value) {
        this.attribute = attribute;
        this.operator = operator;
        this.value = value;
    }

    public String getAttribute() {
        return attribute;
    }

    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }

    public OperatorType getOperator() {
        return operator;
    }

    public String getValue() {
        return value;
    }

    public String marshall() {
        return "<Expression attribute=\"" + ScopeMatchConstraint.xml(attribute) + "\" operator=\""
                + ScopeMatchConstraint.xml(operator == null ? null : operator.getDisplayName()) + "\" value=\""
                + ScopeMatchConstraint.xml(value) + "\"/>";
    }

    /**
     * True when one value of the attribute on the object satisfies the expression. Text is
     * compared ignoring case; ordering operators compare numbers numerically when both sides are
     * numbers.
     */
    public boolean matches(ManagedObject mo) throws SmApiException {
        Vector values = mo.getAttributeMultiValue(attribute);
        if (values == null || values.isEmpty()) {
            // With no values, only NOT_EQUAL_TO with a non-empty value matches. Every other
            // operator returns false.
            return operator == OperatorType.NOT_EQUAL_TO && value != null && value.length() > 0;
        }
        for (Object v : values) {
            // A null entry is tested as the empty string.
            if (matches(v == null ? "" : v.toString())) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(String actual) {
        String a = actual.toLowerCase();
        String b = value == null ? "" : value.toLowerCase();
        if (operator == OperatorType.EQUALS) {
            return a.equals(b);
        } else if (operator == OperatorType.NOT_EQUAL_TO) {
            return !a.equals(b);
        } else if (operator == OperatorType.STARTSWITH) {
            return a.startsWith(b);
        } else if (operator == OperatorType.ENDSWITH) {
            return a.endsWith(b);
        } else if (operator == OperatorType.CONTAINS) {
            return a.contains(b);
        }
        // Only the ordering operators reach this point, and any operator not listed ends in false.
        // For example, "10" against "9" parses to 10.0 and 9.0, so GREATER_THAN holds. As text,
        // "10" sorts before "9". If either side fails to parse, the comparison falls back to
        // comparing the lower-cased strings.
        int cmp;
        try {
            cmp = Double.compare(Double.parseDouble(a.trim()), Double.parseDouble(b.trim()));
        } catch (NumberFormatException e) {
            cmp = a.compareTo(b);
        }
        if (operator == OperatorType.GREATER_THAN) {
            return cmp > 0;
        } else if (operator == OperatorType.GREATER_THAN_OR_EQUAL) {
            return cmp >= 0;
        } else if (operator == OperatorType.LESS_THAN) {
            return cmp < 0;
        } else if (operator == OperatorType.LESS_THAN_OR_EQUAL) {
            return cmp <= 0;
        }
        return false;
    }
}
