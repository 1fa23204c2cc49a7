/*
 * Extends the generic search context with the provider that runs the search and with an
 * extended-search flag, which starts false and changes only through its setter.
 */
package com.talbevel.llsdk6.imsapi.provider;

import com.talbevel.llsdk6.imsimpl.paging.SearchContext;

/**
 * A search through one managed object provider.
 */
public class ManagedObjectProviderSearchContext extends SearchContext {

    /**
     * Declared with the raw provider type, so the object type isn't checked at compile time; it is
     * set only in the constructor, and no setter replaces it.
     */
    private ManagedObjectProvider managedObjectProvider;

    private boolean extendedSearch = false;

    public ManagedObjectProviderSearchContext(ManagedObjectProvider managedObjectProvider) {
        this.managedObjectProvider = managedObjectProvider;
    }

    public ManagedObjectProvider getManagedObjectProvider() {
        return managedObjectProvider;
    }

    public boolean isExtendedSearch() {
        return extendedSearch;
    }

    public void setExtendedSearch(boolean extendedSearch) {
        this.extendedSearch = extendedSearch;
    }
}
