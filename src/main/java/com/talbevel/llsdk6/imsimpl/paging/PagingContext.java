package com.talbevel.llsdk6.imsimpl.paging;

import java.util.List;

/**
 * How the results of a search are paged: the page size, the most rows read, the sort order and
 * the marker (the object the first page starts at).
 */
public interface PagingContext {

    /** Objects per page; 0 for a single page. */
    public int getPageSize();

    /** The most objects the search returns; 0 for no limit. */
    public int getMaxRows();

    public List<SortRule> getSortRule();

    public void setSortRule(List<SortRule> sortRules);

    public Object getMarker();

    public void setMarker(Object marker);

    public int getTotalCount();

    public void setTotalCount(int totalCount);
}
