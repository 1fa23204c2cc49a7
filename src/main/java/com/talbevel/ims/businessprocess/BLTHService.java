package com.talbevel.ims.businessprocess;

import com.talbevel.ims.bootstrap.Service;

import java.util.Hashtable;
import java.util.Vector;

/**
 * <p>Title: .. BLTHService. The service interface to TMT</p>
 */
public abstract class  BLTHService extends Service {
	/**
	 * Constructor
	 * @throws Exception
	 */
	public BLTHService() throws Exception {
		// Every subclass registers under this single service name.
		super("BLTHService");
	}
	/**
	 * Startup of the service
	 * @see com.talbevel.ims.bootstrap.Service#startUp()
	 */
	public abstract  void startUp() throws Exception;


	/**
	 * Shutdown the service
	 * @see com.talbevel.ims.bootstrap.Service#shutdown()
	 */
	public abstract void shutdown() throws Exception;

	public abstract Vector getBLTHByEnvironment(String environmentOID);

	/**
	 * BLTHServiceImpl treats the second argument as a class name and passes all three through to
	 * AdaptersConfigService.
	 */
	public abstract Object createTaskBlthInstance(String adapterID, String taskInstanceID,
												  Hashtable environment) throws Exception;
}
