package com.talbevel.imapi;

/**
 * Marker class for providers that can maintain state associated with objects
 * that they process and which remains throughout service and system startup/shutdown
 */
public interface IMPersistentContext extends IMContext
{
    /**
     * Retrieve persistent data
     * 
     * @param name the key for the data
     * @return the data object associated with this key, or <B>null</B> if none exists
     */
    public Object getPersistentData(String name);

    
    
    /**
     * Persist data so that it is available across starts and stops of the service
     * 
     * @param name Key for the data
     * @param data Data associated with this key
     */
    public void setPersistentData(String name, Object data);
}
