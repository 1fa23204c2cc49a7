package com.talbevel.llsdk6.imsapi.policy.rule.constraints;

import java.util.Vector;

import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.type.ConjunctionType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.sdk.apiutil.SmApiException;

/**
 * Filter on the attributes of objects of one type: a list of expressions, where conjunction i
 * joins expression i and expression i + 1. A missing or unknown conjunction means AND, and the
 * expressions are evaluated from left to right.
 */
public class GenericAttributeFilter extends ScopeMatchConstraint {

    private ObjectType objectType;
    private Vector<AttributeExpression> expressions = new Vector<AttributeExpression>();
    private Vector<ConjunctionType> conjunctions = new Vector<ConjunctionType>();

    public GenericAttributeFilter(ObjectType objectType) {
        this.objectType = objectType;
    }

    public GenericAttributeFilter(ObjectType objectType, AttributeExpression expression) {
        this(objectType);
        addExpression(null, expression);
    }

    public GenericAttributeFilter(ObjectType objectType, Vector expressions, Vector conjunctions) {
        this(objectType);
        setExpressions(expressions, conjunctions);
    }

    public ObjectType getObjectType() {
        return objectType;
    }

    /**
     * Adds an expression, joined to the previous one with the conjunction; the conjunction of the
     * first expression is ignored.
     */
    public void addExpression(ConjunctionType conjunction, AttributeExpression expression) {
        if (!expressions.isEmpty()) {
            conjunctions.add(conjunction == null ? ConjunctionType.AND : conjunction);
        }
        expressions.add(expression);
    }

    public Vector<AttributeExpression> getExpressions() {
        return expressions;
    }

    public void setExpressions(Vector expressions, Vector conjunctions) {
        this.expressions = expressions != null ? expressions : new Vector<AttributeExpression>();
        this.conjunctions = conjunctions != null ? conjunctions : new Vector<ConjunctionType>();
    }

    public String marshall() {
        StringBuilder sb = new StringBuilder("<AttributeFilter");
        if (objectType != null) {
            sb.append(" objecttype=\"").append(xml(objectType.getFriendlyName())).append('"');
        }
        sb.append('>');
        for (int i = 0; i < expressions.size(); i++) {
            if (i > 0) {
                sb.append("<Conjunction>").append(conjunction(i - 1)).append("</Conjunction>");
            }
            sb.append(expressions.get(i).marshall());
        }
        return sb.append("</AttributeFilter>").toString();
    }

    /**
     * True when the object satisfies the expressions; a filter without expressions matches all.
     */
    public boolean matches(ManagedObject mo) throws SmApiException {
        if (expressions.isEmpty()) {
            return true;
        }
        boolean result = expressions.get(0).matches(mo);
        for (int i = 1; i < expressions.size(); i++) {
            boolean next = expressions.get(i).matches(mo);
            result = conjunction(i - 1) == ConjunctionType.OR ? result || next : result && next;
        }
        return result;
    }

    private ConjunctionType conjunction(int index) {
        Object c = index < conjunctions.size() ? conjunctions.get(index) : null;
        return c == ConjunctionType.OR ? ConjunctionType.OR : ConjunctionType.AND;
    }
}
