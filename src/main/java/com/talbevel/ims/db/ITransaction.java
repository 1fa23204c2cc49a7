package com.talbevel.ims.db;

import java.sql.Connection;

/** ITransaction defines an interface for transactions.
 *
 *<p>
 *	<strong>Developers</strong> creating a transaction-class should use
 *			this interface.
 *</p>
 *
 *@see DBTrans
 *@see DBConn
 *@see DBQuery
 */

public interface ITransaction {
	
	/**
	  * start begins a transaction.
	  * 
	  * <p>
	  * This <strong>assumes</strong> that you will end the transaction 
	  * using a matching 'commit' or 'rollback' method.
	  * <p>
	  */	
	void start();

	/**
	  * commits a transaction.
	  */
	void commit();

	/**
	  * rollsback a transaction.
	  */
	void rollback();

	/**
	  * returns a DBConnection based on this transaction's native datastore connection object.
	  */
	
	DBConn getConnection();

	/**
	  * 
	  * @return connection the current instance of this transaction's
	  * associated JDBC connection
	  */
	Connection getJDBCConnection();

	
	
	/**
	  * Checks to see if the connection working with is in error
	  * @return boolean if successful
	  */
	
	boolean isNoError();

	
	
	/**
	  * returns the last error on this object
	  * Must be called to determine the error
	  * @return String error
	  */
	
	String getLastError();

}
