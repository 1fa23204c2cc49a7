package com.talbevel.ims.businessprocess;

import com.talbevel.ims.bootstrap.Service;

import java.util.Hashtable;
import java.util.Vector;

/**
 * An API used when broadcasting IMS API events.
 */
public abstract class EventAdapterService extends Service 
{
    /**
     * Creates the service under the name "EventAdapterService".
     */
    public EventAdapterService() throws Exception 
    {
        // The name this service is registered under; implementations return adapters by
        // environment unique name and event name.
        super("EventAdapterService");
    }
    
    /**
     * Returns all adapters that are specific to the passed in IMS 
     * Environment for the named event.
     * @param environmentUniqueName is the unique name of the environment we wish to retrieve the Adapters for.
     * @param eventName is the event name of the event we  wish to retrieve the Adapters for.
     * @return Vector of all Adapters that are specific to the named Environment for the supplie Event name.
     */
    public abstract Vector getSpecificEventAdapters(String environmentUniqueName, String eventName);
    
    
    /**
     * Returns all adapters that are specific for all IMS Environments for the named event.
     * @param eventName is the event name of the event we  wish to retrieve the Adapters for.
     * @return Hashtable of all Adapters that for all IME and the supplied Event name.
     */
    public abstract Hashtable getAllSpecificEventAdapters(String eventName);
    
        
    /**
     * Returns all adapters for the passed in event name that are configured for owning any IMS 
     * Environment's.
     * @param eventName is the event name of the event we  wish to retrieve the Adapters for.
     * @return Vector of all Adapters that will be invoked when system wide events are broadcast. 
     */
    public abstract Vector getAnyEventAdapters(String eventName);
    
}
