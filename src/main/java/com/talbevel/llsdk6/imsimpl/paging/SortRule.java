/*
 * Holds one sort key of a search: an attribute name and a direction, both set only by the
 * constructor; a null direction becomes Ascending, so getSortOrder never returns null.
 */
package com.talbevel.llsdk6.imsimpl.paging;

import java.io.Serializable;

/**
 * Sorts search results by one attribute.
 */
public class SortRule implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum SortOrder { Ascending, Descending }

    private String attributeName;
    private SortOrder sortOrder;

    public SortRule(String attributeName, SortOrder sortOrder) {
        this.attributeName = attributeName;
        this.sortOrder = sortOrder == null ? SortOrder.Ascending : sortOrder;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public SortOrder getSortOrder() {
        return sortOrder;
    }
}
