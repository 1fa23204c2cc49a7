package com.talbevel.imapi;

import java.util.Hashtable;

/**
 * Includes life cycle events for providers.
 */
public interface LifeCycle
{

    /**
     * Startup notification sent by the container. Companion of {@link #shutdown()}.
     * 
     * @throws Exception
     */
    public void startup() throws Exception;

    /**
     * Shutdown notification sent by the container. Companion of {@link #startup()}; allows providers to close
     * resources opened during startup.
     * 
     * @throws Exception
     */
    public void shutdown() throws Exception;

    /**
     * Called once when the object is instantiated, with its configuration.
     * 
     * @param configurationHashtable
     * @throws Exception
     */
    public void init(Hashtable configurationHashtable) throws Exception;
    
    /**
     * This init method also allows access to the ProviderAccessor.  
     */
    public void init(Hashtable configurationHashtable, ProviderAccessor providerAccessor) throws Exception;

    /**
     * Called once when the object is about to be destroyed.
     * 
     * @throws Exception
     */
    public void uninit() throws Exception;

}
