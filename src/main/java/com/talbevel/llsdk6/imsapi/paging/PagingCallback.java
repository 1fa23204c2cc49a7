package com.talbevel.llsdk6.imsapi.paging;

import com.talbevel.llsdk6.imsimpl.paging.SearchContext;
import com.talbevel.llsdk6.imsimpl.paging.SearchResults;
import com.talbevel.sdk.apiutil.SmApiException;
import java.util.List;

/**
 * Fetches and prepares the pages of search results.
 */
public interface PagingCallback<T> {

    /**
     * @return the results of the search the context describes
     */
    public SearchResults<T> callback(SearchContext searchContext) throws SmApiException;

    /**
     * Prepares the objects of a page before they are handed out; the list may be changed in place.
     */
    public void preparePage(List<T> data, SearchContext searchContext) throws SmApiException;
}
