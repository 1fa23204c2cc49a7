package com.talbevel.llsdk6.imsapi.provider;

import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsimpl.paging.BasePagingContext;
import com.talbevel.llsdk6.imsimpl.paging.PagingContext;
import com.talbevel.llsdk6.imsimpl.paging.SearchContext;
import com.talbevel.llsdk6.imsimpl.paging.SearchResults;
import com.talbevel.sdk.apiutil.SmApiException;

/**
 * Base of providers that search only through scope rules. Searches through a search context
 * run the matching scope rule search and return all its objects as one page.
 */
public abstract class BaseManagedObjectProvider implements ManagedObjectProvider<ManagedObject> {

    /**
     * @return a paging context without a page size or row limit
     */
    public PagingContext getPagingContext() {
        return new BasePagingContext(0, 0);
    }

    public SearchResults<ManagedObject> findManagedObjects(SearchContext searchContext) throws SmApiException {
        return new SearchResults<ManagedObject>(
                findManagedObjects(searchContext.getScopeRule(), searchContext.getRequestedAttrs()));
    }

    public SearchResults<ManagedObject> findManagedObjectsInScope(SearchContext searchContext) throws SmApiException {
        return new SearchResults<ManagedObject>(findManagedObjectsInScope(searchContext.getTsCtx(),
                searchContext.getScopeRule(), searchContext.getRequestedAttrs()));
    }
}
