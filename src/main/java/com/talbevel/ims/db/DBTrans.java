package com.talbevel.ims.db;

import com.talbevel.ims.util.I18N;

import java.sql.Connection;
import java.sql.SQLException;

/**
  * DBTrans is a concrete representation of an ITransaction interface used to encapsulate transactions.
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

public class DBTrans implements ITransaction {

	/**
	 * The connection belongs to the caller; this class never closes it.
	 */
	private Connection m_natConn = null;
	private String m_lastErrorStr;

	/**
	 * Category for audit log
	 */
	public final static String LOG_CATEGORY = "audit";

	/**
	  *DBTrans constructor; wraps the given database connection
	  *	@param dbConn 
	  */
	public DBTrans(Connection dbConn) {
		m_natConn = dbConn;
		m_lastErrorStr = null;
	}
	
	/**
	  *Returns a bolean indication if their were any errors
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
	  *Start a transaction on the wrapped connection by turning off auto-commit.
	  */
	
	public void start() {
			
		Connection conn = null;
		clearLastError();
		try
		{
			conn = getNative();
			// With a null connection, start, commit and rollback do nothing and report no error.
			if(conn != null) 
			{
				// With auto-commit off, statements on this connection stay open until commit or
				// rollback.
				conn.setAutoCommit(false);
			}
		}
		catch(SQLException sqle)
		{
			setLastError(I18N.lookup("Db.ErrorBeginingTransaction", sqle.getMessage()));
		}
		catch(Exception e)
		{
			setLastError(I18N.lookup("Db.ErrorBeginingTransaction", e.getMessage()));
		}
	}

	/**
	  * commits a transaction.
	  */
	public void commit() {
		clearLastError();
		Connection conn = null;
		try
		{
			conn = getNative();
			if(conn != null) 
			{
				conn.commit();
				// Auto-commit is restored only after a successful commit. If commit throws,
				// auto-commit stays off.
				conn.setAutoCommit(true);
			}
		}
		catch(SQLException sqle)
		{
			setLastError(I18N.lookup("Db.ErrorCommittingTransaction", sqle.getMessage()));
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
		Connection conn = null;
		try
		{
			conn = getNative();
			if(conn != null) 
			{
				conn.rollback();
				// As in commit, auto-commit is turned back on only if the rollback succeeds.
				conn.setAutoCommit(true);
			}
		}
		catch (Exception sqle)
		{
			setLastError("Error in rolling back transaction.: "+sqle.getMessage());
		}
	}

	/**
	  * returns a connection based on this transaction's native datastore connection object
	  */
	
	public DBConn getConnection() {
		// Each call wraps the same connection in a new DBConn.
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
