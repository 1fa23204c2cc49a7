package com.talbevel.imapi;

import com.talbevel.llsdk6.imsapi.type.ChangeActionSource;

/**
 * Base interface for all IM Events
 */
public interface IMEvent
{
    /**
     * Get the event name.  This can be used to make sure the event implements 
     * what is expected for that type of event.  E.g. a ModifyGroupEvent should
     * implement the GroupEvent interface.
     */
    public String getEventName();
    
    
    /**
     * Get the description.
     */
    public String getDescription();

    /**
     * Determines if the event was triggered by the system
     */
    public boolean isSystemGenerated();
    
    /**
     * Gets the source type (usually that's the client application 
     * type).
     *
     */
    public ChangeActionSource getSourceType(); 
    
    /** 
     * Gets the source ID (may be null).
     * For example, a transactionID or ServerID
     * @return source ID
     */
    public String getSourceID();
    
    /**
     * Gets the source name (may be null). 
     * @return source name
     */
    public String getSourceName();
   
}
