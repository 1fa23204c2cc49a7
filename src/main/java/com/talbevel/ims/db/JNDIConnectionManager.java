package com.talbevel.ims.db;

import com.talbevel.ims.j2ee.ServiceLocator;
import com.talbevel.ims.util.I18N;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Class JNDIConnectionManager is a layer responsible for communication between the JNDI datasource and the local IMS 
 * JDBC layer.
 * 
 * 
 */
public class JNDIConnectionManager implements IDataSrcConnectionManager {
	public String m_lastErrorStr;
	public String m_dataSrcName = null;
	private DataSource m_dataSrcObj = null;
    
 	public JNDIConnectionManager() {
		m_lastErrorStr = null;
 	}

 	
     public void init(String dbDataSrcName)
 	{
 		clearLastError();
		m_dataSrcName = dbDataSrcName;
		try
		{
			// If the lookup fails, the data source is not replaced and the error is kept for
			// getLastError.
			m_dataSrcObj = (DataSource) ServiceLocator.getInstance().lookup(m_dataSrcName);
		}
		catch(NamingException nme)
		{
			m_lastErrorStr = I18N.lookup("Db.ErrorLoadingDriver", m_dataSrcName, nme.getMessage());
		}
		catch(Exception e)
		{
			m_lastErrorStr = I18N.lookup("Db.ErrorLoadingDriver", m_dataSrcName, e.getMessage());
		}		
 		
 	}

 	/**
 	  *Returns a boolean indication if their were any
 	  * errors performed on the database object
	  */
 	public boolean isNoError()
 	{
 		boolean retVal = false;
 		if(getLastError() == null)
 			retVal = true;
 		return retVal;
 	}
 	
 	/**
 	 * acquires a connection from the datasource
 	 * 
 	 * @return Connection or null if error.
 	 * Check for any error in getLastError.
 	 */
    public Connection acquireConnection()
	{
		Connection retVal = null;
		// Without a data source, null is returned and the error left by init stays in place.
		if(m_dataSrcObj != null)
		{
			clearLastError();
			try
			{
				retVal = m_dataSrcObj.getConnection();
			}
			catch(SQLException sqle)
			{
				m_lastErrorStr = I18N.lookup("Db.ErrorGettingConnection", m_dataSrcName, sqle.getMessage());
			}
		}
		return retVal;
	}

	/**
	 * releases a connection by closing it
	 * Check for any error in getLastError.
	 */
	public void releaseConnection(Connection dbConn)
	{
		// Only SQLException is caught here, so dbConn must not be null. Without a data source the
		// connection is not closed.
		if(m_dataSrcObj != null)
		{
			clearLastError();
			try
			{
				dbConn.close();
			}
			catch(SQLException sqle)
			{
				m_lastErrorStr = I18N.lookup("Db.ErrorClosingConnection", m_dataSrcName, sqle.getMessage());
			}
		}
	}

 	/**
 	 * Sets the last error to null
 	 */
 	private void clearLastError()
 	{
 		m_lastErrorStr = null;
 	}
 	
 	/**
 	 * Returns the lastError that occurred.
	 */
 	public String getLastError()
 	{
 		return m_lastErrorStr;
 	}
 	
}
