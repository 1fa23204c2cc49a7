/*
 * Holds one attribute comparison. Its attribute and operator are fixed at construction, while the
 * filter value can be replaced. It is Serializable with a fixed serialVersionUID.
 */
package com.talbevel.llsdk6.imsapi.search;

import java.io.Serializable;

import com.talbevel.llsdk6.imsapi.type.OperatorType;

/**
 * One search condition: an attribute, an operator and the value (filter) it is compared with.
 */
public class SearchExpression implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String _attribute;
    private final OperatorType _operator;
    /**
     * Not final, unlike the other two fields, because setSearchFilter replaces it.
     */
    private String _searchFilter;

    public SearchExpression(String attribute, OperatorType operator, String searchFilter) {
        _attribute = attribute;
        _operator = operator;
        _searchFilter = searchFilter;
    }

    public String getAttribute() {
        return _attribute;
    }

    public OperatorType getOperator() {
        return _operator;
    }

    public String getSearchFilter() {
        return _searchFilter;
    }

    public void setSearchFilter(String searchFilter) {
        _searchFilter = searchFilter;
    }

    /**
     * Joins the three parts with single spaces, so attribute "cn" and filter "j*" give "cn " +
     * operator + " j*", with the operator in its own toString form; a null part prints as "null".
     */
    public String toString() {
        return _attribute + " " + _operator + " " + _searchFilter;
    }
}
