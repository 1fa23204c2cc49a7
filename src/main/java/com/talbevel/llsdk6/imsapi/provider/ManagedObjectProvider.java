package com.talbevel.llsdk6.imsapi.provider;

import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.metadata.ImsManagedObjectDefinition;
import com.talbevel.llsdk6.imsapi.policy.rule.ScopeRule;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.GenericAttributeFilter;
import com.talbevel.llsdk6.imsapi.type.ScopePurpose;
import com.talbevel.llsdk6.imsapi.utility.TSContext;
import com.talbevel.llsdk6.imsimpl.paging.PagingContext;
import com.talbevel.llsdk6.imsimpl.paging.SearchContext;
import com.talbevel.llsdk6.imsimpl.paging.SearchResults;
import com.talbevel.sdk.apiutil.SmApiException;
import java.util.Map;
import java.util.Vector;

/**
 * Creates, reads and searches the managed objects of one object type.
 */
public interface ManagedObjectProvider<T extends ManagedObject> {

    public ImsManagedObjectDefinition getManagedObjectDefinition() throws SmApiException;

    /**
     * @return the default paging of searches through this provider
     */
    public PagingContext getPagingContext();

    /**
     * Creates a new object that is not persisted yet.
     */
    public T createManagedObject(Map props, AttributeRightsCollection arc) throws SmApiException;

    public T createManagedObject(ManagedObject parent, Map props, AttributeRightsCollection arc) throws SmApiException;

    /**
     * @return the object with the unique name, read without a scope check
     */
    public T getManagedObject(String uniqueName, AttributeRightsCollection requestedAttrs) throws SmApiException;

    public T findManagedObject(String uniqueName, AttributeRightsCollection requestedAttrs) throws SmApiException;

    public Vector<T> findManagedObjects(ScopeRule scope, AttributeRightsCollection requestedAttrs) throws SmApiException;

    public SearchResults<T> findManagedObjects(SearchContext searchContext) throws SmApiException;

    /**
     * @return the objects matching the rule that are in the scope of the context's administrator
     */
    public Vector<T> findManagedObjectsInScope(TSContext context, ScopeRule scope, AttributeRightsCollection requestedAttrs) throws SmApiException;

    public Vector<T> findManagedObjectsInScope(TSContext context, ScopePurpose purpose, GenericAttributeFilter filter,
            AttributeRightsCollection requestedAttrs) throws SmApiException;

    public SearchResults<T> findManagedObjectsInScope(SearchContext searchContext) throws SmApiException;
}
