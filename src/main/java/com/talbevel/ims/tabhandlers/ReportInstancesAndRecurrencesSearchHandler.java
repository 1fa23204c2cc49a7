package com.talbevel.ims.tabhandlers;

import com.talbevel.llsdk6.imsapi.provider.ManagedObjectProvider;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.HashMap;

/**
 * Searches exactly as ReportsRecurrencesSearchHandler does, with the search mode still choosing
 * instances or recurrences. The provider and object type both come from the current screen's
 * associated object type.
 */
public class ReportInstancesAndRecurrencesSearchHandler
    extends ReportsRecurrencesSearchHandler
{
    // ------------------------------------------------------------------------
    // Methods overridden from ReportsRecurrencesSearchHandler

    public Object search(HashMap filterData)
        throws Exception
    {
        return super.search(filterData);
    }

    // ------------------------------------------------------------------------
    // Methods

    /**
     * Get the managed object provider for the object type of this search.
     * 
     * @return The ManagedObjectProvider associated to this type of search.
     */
    public ManagedObjectProvider getManagedObjectProvider()
        throws SmApiException
    {
        return getContext().getImsEnvironment().getManagedObjectProvider(getObjectType());
    }

    /**
     * Get the object type for this search.
     * 
     * @return The object type associated with the current screen.
     */
    public ObjectType getObjectType()
        throws SmApiException
    {
        return getContext().getScreen().getAssociatedObjectType();
    }
}
