/*
 * Holds the paging settings of a search. The page size and row limit are fixed at construction,
 * while the sort rules, marker and total count can be changed later.
 */
package com.talbevel.llsdk6.imsimpl.paging;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A paging context with a fixed page size and row limit.
 */
public class BasePagingContext implements PagingContext, Serializable {

    private static final long serialVersionUID = 1L;

    private int pageSize;
    private int maxRows;
    /**
     * Stays -1 until setTotalCount is called.
     */
    private int totalCount = -1;
    private Object marker;
    private List<SortRule> sortRules = new ArrayList<SortRule>();

    public BasePagingContext(int pageSize, int maxRows) {
        this.pageSize = pageSize;
        this.maxRows = maxRows;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getMaxRows() {
        return maxRows;
    }

    public List<SortRule> getSortRule() {
        // Returns the live list, so changes to it change this context.
        return sortRules;
    }

    public void setSortRule(List<SortRule> sortRules) {
        // A null list is replaced by a new empty one, so getSortRule never returns null.
        this.sortRules = sortRules == null ? new ArrayList<SortRule>() : sortRules;
    }

    public Object getMarker() {
        return marker;
    }

    public void setMarker(Object marker) {
        this.marker = marker;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}
