package com.talbevel.ims.db;

/**
 *
 * Defines methods for managing database connections via a Jndi Datasource
 * 
 *
 */

public interface IDataSrcConnectionManager extends IAbstractConnectionManager {

	/**
	 * Takes the JNDI name of the data source.
	 */
	public void init(String dbDataSrcName);
	
}
