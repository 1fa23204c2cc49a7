package com.talbevel.ims.db;

/**
 *
 *  Defines methods to be implemented by JDBC Connection Managers
 * 
 *
 */

public interface IConnectionManager extends IAbstractConnectionManager {

	/**
	 * A false return signals that setup failed.
	 */
	boolean init(int nPoolSize, String sDbDriver, String sDbUrl, String sDbUser, String sDbPwd);
	boolean createConnections();
	void closeConnections();
	
}
