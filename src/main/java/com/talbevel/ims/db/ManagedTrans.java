package com.talbevel.ims.db;

import com.talbevel.ims.util.I18N;

import java.sql.Connection;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.UserTransaction;

/**
  * ManagedTrans is a concrete representation of an ITransaction interface used to encapsulate transactions.
  *
  *<p>
  *<strong>IMPORTANT NOTE</strong>
  *<br/>
  * If you are managing your own transactions, ONLY use DBTrans and no other transaction management class.
  * DBTrans should <strong>not</strong> be used in conjunction with a J2EE application 
  * server and managed transactions.
  *</p>
  *
  * @see DBConn
  * @see DBQuery	
  */

public class ManagedTrans implements ITransaction {
	
	private Connection m_natConn;
	private String m_lastErrorStr;
	private UserTransaction m_txMgr;
	private IDataSrcConnectionManager m_dbMgr;
	
	
	/**
	  *ManagedTrans constructor; connections are taken from the given manager
	  *	@param dbMgr 
	  */
	public ManagedTrans(IDataSrcConnectionManager dbMgr) {
		// Connections come from this manager in start; this class never releases them.
		m_dbMgr = dbMgr;
		try
		{
			// The container's transaction, under its standard name.
			m_txMgr = (UserTransaction) new InitialContext().lookup("java:comp/UserTransaction");
		}
		catch(NamingException e)
		{
			m_txMgr = null;
		}
		m_lastErrorStr = null;
	}
	
	/**
	  *Returns a boolean indication if their were any errors
	  *	performed on the database object
	  */
	public boolean isNoError()
	{
		boolean retVal = false;
		if(getLastError() == null)
			retVal = true;
		return retVal;
	}
	
  /**
	  *Start a transaction and acquire a connection from the connection manager.
	  */
	
	public void start() {
			
		clearLastError();
		try
		{
			// With no UserTransaction, start only acquires a connection, and commit and rollback
			// do nothing.
			if(m_txMgr != null) 
			{
				m_txMgr.begin();
			}
		}
		catch(Exception e)
		{
			setLastError(I18N.lookup("Db.ErrorBeginingTransaction", e.getMessage()));
		}
		// A connection is acquired even when begin failed, and it replaces any earlier one without
		// releasing it.
		m_natConn = m_dbMgr.acquireConnection();
	}

	/**
	  * commits a transaction.
	  */
	public void commit() {
		clearLastError();
		try
		{
			if(m_txMgr != null) 
			{
				m_txMgr.commit();
			}
		}
		catch(Exception e)
		{
			setLastError(I18N.lookup("Db.ErrorCommittingTransaction", e.getMessage()));
		}
		
	}


	/**
	  * rollsback a transaction.
	  */
	public void rollback() {
		clearLastError();
		try
		{
			if(m_txMgr != null) 
			{
				m_txMgr.rollback();
			}
		}
		catch (Exception e)
		{
			setLastError(I18N.lookup("Db.ErrorRollingbackTransaction", e.getMessage()));
		}
	}

	/**
	  * returns a connection based on this transaction's native datastore connection object
	  */
	
	public DBConn getConnection() {
		// Before start the native connection is null, and that null is what gets wrapped.
		return new DBConn(m_natConn);
	}

	/**
	* returns the current instance of this transaction's datastore's connection
	*/
	
	public Connection getJDBCConnection() {
		return getNative();
	}
	
	/**
	  *Returns the last error of this object
	  */
	public String getLastError()
	{
		return m_lastErrorStr;
	}

	/**
	  *returns this transaction's native JDBC connection.
	  *	<p>
	  *	This method should <strong>only</strong> be used by a IConnection 
	  *	implementation (see DBConn).  
	  * To maintain a layer of abstraction, applications should <strong>not</strong> 
	  * depend on or rely on this representation.
	  *	</p>
	  */	
	private Connection getNative() {
		return m_natConn;
	}

	/** 
	  * Clears the last error that was set
	  */
	private void clearLastError()
	{
		m_lastErrorStr = null;
	}

	/** 
	  *	Sets the last error
	  *	@param sError a string 
	  */
	private void setLastError(String sError)
	{
		m_lastErrorStr = sError;		
	}
}
