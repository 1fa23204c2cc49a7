/*
 * A thin service that passes adapter queries for an environment to the AdaptersConfigService,
 * which it fetches once at startUp.
 */
package com.talbevel.ims.businessprocess;

import com.talbevel.ims.TheContainer;
import com.talbevel.ims.bootstrap.AdaptersConfigService;

import java.util.Hashtable;
import java.util.Vector;

/**
 * <p>Title: .. BLTHService Implementation. The IMS side interface to TMT </p>
 */
public class BLTHServiceImpl extends BLTHService{


	/**
	 * Only startUp sets this, and both query methods read it, so startUp must run before either of
	 * them is called.
	 */
	private  AdaptersConfigService adaptersConfig;
	
    /**
	 * Constructor
	 * @throws Exception
	 */
	public BLTHServiceImpl() throws Exception {
	}

	/**
	 * startUp the service
	 * @see com.talbevel.ims.businessprocess.BLTHService#startUp()
	 */
	public void startUp() throws Exception {
		TheContainer.logInfoMessage("Internal service " + getName() + " Attempt to Start ...");
    
        adaptersConfig = InternalServiceAccessor.getAdaptersConfigService();
        
		TheContainer.logInfoMessage("Service " + getName() + " has started");
    
	}
	/**
	 * Shutdown the service
	 * @see com.talbevel.ims.businessprocess.BLTHService#shutdown()
	 */
	public void  shutdown() throws Exception {
		TheContainer.logInfoMessage("Internal service " + getName() + " shuts down");
  	}

	public Vector getBLTHByEnvironment(String environmentOID){
		return adaptersConfig.getBLTHAdapters(environmentOID);
    }


    /**
     * The arguments pass through unchanged and in the same order: environment id, class name and
     * property table.
     */
    public Object createTaskBlthInstance(String envOid, String className, Hashtable userProps) throws Exception {
		return adaptersConfig.createTaskBlthInstance(envOid, className, userProps);
    }

}
