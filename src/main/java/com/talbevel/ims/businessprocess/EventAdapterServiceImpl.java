/*
 * Serves event adapter lookups by passing each query straight to the adapters configuration
 * service. startUp fetches that service once and keeps it in a field, and every lookup method
 * reads the field, so startUp has to run before any lookup.
 */
package com.talbevel.ims.businessprocess;

import com.talbevel.ims.TheContainer;
import com.talbevel.ims.bootstrap.AdaptersConfigService;

import java.util.Hashtable;
import java.util.Vector;

/*
 * An internal service that implements the event adapter service
 * interface to get event adapters.
 */
public class EventAdapterServiceImpl extends EventAdapterService {
    /**
     * Null until startUp assigns it, so a lookup called before startUp throws
     * NullPointerException.
     */
    private AdaptersConfigService adaptersConfig;

    public EventAdapterServiceImpl() throws Exception {
    }

    public void startUp() throws Exception {
        TheContainer.logInfoMessage("Start "+getName()+" service");
		adaptersConfig = InternalServiceAccessor.getAdaptersConfigService();
		TheContainer.logInfoMessage("Service "+getName()+" has started");
    }

    public void shutdown() throws Exception {
        TheContainer.logInfoMessage("Internal service "+getName()+" shuts down");
    }

    /**
     * Returns whatever Vector the configuration service returns for this environment and task
     * name; this class adds no filtering or caching.
     */
    public Vector getSpecificEventAdapters(String envOid, String taskName) {
        return adaptersConfig.getSpecificEventAdapters(envOid, taskName);
    }

    public Vector getAnyEventAdapters(String envOid) {
        return adaptersConfig.getAnyEventAdapters(envOid);
    }

    /**
     * The Hashtable comes unchanged from the configuration service, keyed the way that service
     * builds it.
     */
    public Hashtable getAllSpecificEventAdapters(String envOid) {
        return adaptersConfig.getAllSpecificEventAdapters(envOid);
    }
}
