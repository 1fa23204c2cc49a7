package com.talbevel.ims.db;

import java.sql.Connection;

/**
 *
 * Defines common methods for managing database connections
 * 
 *
 */

public interface IAbstractConnectionManager {
	
	/**
	 * May return null on failure; getLastError then gives the reason.
	 */
	public Connection acquireConnection();

	/**
	 * Meant for connections that acquireConnection returned.
	 */
	public void releaseConnection(Connection dbConn);
	
	public String getLastError();
	public boolean isNoError();
	
}
