/*
 * Abstract contract that loads event listener adapters per environment and returns them for one
 * named event, for any event, or as whole tables.
 */
package com.talbevel.ims.bootstrap;

import java.util.Hashtable;
import java.util.Vector;

public abstract class EventAdapterConfigService extends Service {

    public EventAdapterConfigService() throws Exception {
        super(EventAdapterConfigService.class.getSimpleName());
    }

    public abstract void loadAdapters(Hashtable imsEnv) throws Exception;

    public abstract Vector getSpecificEventAdapters(String envId, String eventName);

    public abstract Vector getAnyEventAdapters(String envId);

    public abstract Hashtable getAllSpecificEventAdapters(String envId);

    /**
     * Without an id, returns the tables for every environment.
     */
    public abstract Hashtable getAllSpecificEventAdapters();

    public abstract Hashtable getAllAnyEventAdapters();
}
