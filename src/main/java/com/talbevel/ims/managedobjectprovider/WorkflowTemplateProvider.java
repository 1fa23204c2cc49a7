package com.talbevel.ims.managedobjectprovider;

import com.talbevel.ims.managedobject.WorkflowTemplate;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.provider.ManagedObjectProvider;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Provider for workflow templates of type S. It adds lookups by name and by event to the generic
 * managed object provider. Store failures surface as SmApiException. The event lookup's contract
 * is an empty list when nothing matches.
 */
public interface WorkflowTemplateProvider<S extends WorkflowTemplate> extends ManagedObjectProvider<S> {

    /**
     *  gets all the Workflow objects
     *  
     *  @return A Collection object contatining all the workflow objects.
     */
    Collection<?> getAll(AttributeRightsCollection requestedAttributes) throws SmApiException;

    /**
     * Checks the workflow template name is unique or not.
     *
     * @param name the name to be checked uniqueness
     * @return boolean true if name is unique or false
     */
    public boolean isUniqueName(String name) throws SmApiException;
    
    /**
     * This method returns a sorted list of the names of all workflow templates that contain the specified event.
     * The method queries the store and post-filters the results in memory before returning.
     * 
     * **Note**
     * Templates that contain the specified event only as a substring of another event name are not returned.
     * 
     * @param   eventTypeOID the event name
     * @return  the names of the workflow templates that contain this event or an empty list
     * @throws SmApiException
     */
    public ArrayList<String> getWorkflowTemplatesContainsEvent(String eventTypeOID) throws SmApiException;
}
