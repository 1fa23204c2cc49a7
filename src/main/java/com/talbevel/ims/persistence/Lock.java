package com.talbevel.ims.persistence;

import java.sql.Connection;

import org.apache.log4j.Logger;

public class Lock
{

	protected Connection conn = null;
	private String envOid = null;
	private static Logger logger =
		Logger.getLogger("ims.tmt.persistence");

	/**
	* Instantiates a new object.
	* <p>
	* No action is taken.
	*
	*/
	public Lock()
	{
	}

	/**
	* Instantiates a new object.
	* <p>
	* Store a reference to the connetion for later use.
	*
	*/
	public Lock(Connection conn, String envOid)
	{
		this.conn = conn;
		this.envOid = envOid;
	}

	public void unlock() 
	{
		try
		{
			//commit the conn
			if (conn != null)
			{
				conn.commit();
			}
		}
		catch (Exception e)
		{
			logger.error(
				"com.talbevel.ejb.workflow.dao.db.Lock: Could not unlock.",
				e);
		}
		finally
		{
			try
			{
				//make sure that we get out of manual commit
				if (conn != null)
				{
					conn.setAutoCommit(true);
					
					//only close the connection if no transaction is still in progress
					
					boolean isWithinTransaction = false;
					if (envOid != null)
					{
						isWithinTransaction = 
							((com.talbevel.ims.persistence.PersistenceProviderFactory.getPersistenceProvider(envOid)).isWithinTransaction());
					}
					
					if (!isWithinTransaction)
					{
						DBDAOFactory.closeConnection(conn);
						conn = null;
					}
				}
			}
			catch (Exception e)
			{
				logger.error(
					"com.talbevel.ejb.workflow.dao.db.Lock: Could not set auto commit.",
					e);
				try
				{
					if (conn != null)
					{
						DBDAOFactory.closeConnection(conn);
						conn = null;
					}
				}
				catch (Exception closeEx)
				{
					logger.error(
						"com.talbevel.ejb.workflow.dao.db.Lock: Could not close connection.",
						closeEx);
				}
			}
		}
	}
}
