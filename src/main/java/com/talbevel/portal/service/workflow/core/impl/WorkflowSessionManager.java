package com.talbevel.portal.service.workflow.core.impl;

import com.talbevel.portal.service.workflow.core.IWFSession;
import com.talbevel.portal.service.workflow.core.WorkflowException;
import com.talbevel.portal.system.pool.IObjectPool;
import com.talbevel.portal.system.pool.impl.DefaultPooledObjectManager;
import com.talbevel.portal.system.pool.impl.LightweightObjectPool;
import com.talbevel.rtl.util.Debug;

/**
 *  This class manages the Objects (sessions) pools
 * 
 */
public class WorkflowSessionManager
{
	/**
	 * Static, so every manager in the JVM shares it, with one pool per service, user name and
	 * password. A pool's sessions are all logged in with its password.
	 */
	protected static java.util.HashMap m_poolMap = new java.util.HashMap();
	/** The password each checked-out session was acquired with, so release finds its pool. */
	protected static java.util.Map m_sessionPasswords = java.util.Collections.synchronizedMap(new java.util.IdentityHashMap());
	protected WorkflowService m_workflowService = null;

	/**
	 *  Constructor for the WorkflowSessionManager object
	 *
	 * @param  ws  the owning workflow service
	 */
	protected WorkflowSessionManager(WorkflowService ws)
	{
		m_workflowService = ws;
	}

	/**
	 *  Bring a session out of the pool
	 *
	 * @param  userName  the user name
	 * @param  password  the password
	 * @return           The workflow session
	 * @exception  WorkflowException
	 */
	public IWFSession acquireSession(String userName, String password)
			throws WorkflowException
	{
		// Checked before any pool is looked up, so an unavailable service never creates a pool.
		if (!m_workflowService.isAvailable())
		{
			throw WorkflowException.construct("err_service_not_available");
		}
		IWFSession wfSession = (IWFSession)getPool(userName, password).checkOut();
		// A null here means create() failed to log in; the pool returns it and the error is raised
		// here instead.
		if (wfSession == null)
		{
			throw new WorkflowException("Error creating workflow session");
		}
		m_sessionPasswords.put(wfSession, password);
		return (wfSession);
	}

	/**
	 *  Return a Session to the pool
	 *
	 * @param  wfSession  the session to return
	 */
	public void releaseSession(IWFSession wfSession)
	{
		if (wfSession != null)
		{
			try
			{
				// Returned to the pool of the user name and password it was acquired with.
				getPool(wfSession.getUserName(), (String)m_sessionPasswords.remove(wfSession)).checkIn(wfSession);
			}
			catch ( WorkflowException e )
			{
				// check-in failed, so log the session out
				wfSession.logOut();

			}
		}
	}
	/**
	 *  A Pool Manager specificly for workflow sessions
	 * 
	 */
	protected final class WFSessionPoolManager extends DefaultPooledObjectManager
	{
		protected String m_userName = null;
		protected String m_password = null;

		/**
		 *  Constructor for the WFSessionPoolManager object
		 *
		 * @param  userName  the user name
		 * @param  password  the password
		 */
		public WFSessionPoolManager(String userName, String password)
		{
			m_userName = userName;
			m_password = password;
		}

		/**
		 *  Creates and logs in a new workflow session
		 *
		 * @return  the session, or null if login failed
		 */
		public Object create()
		{
			// Login failures are logged and turned into null, so acquireSession can report them as
			// a WorkflowException.
			try
			{
				IWFSession wfSession = m_workflowService.getWFSession();
				wfSession.logIn(m_workflowService.getDefaultDB(), m_userName, m_password);

				return wfSession;
			}
			catch ( WorkflowException e )
			{
				Debug.warn(e, m_workflowService.getLogCategory());
			}
			return null;
		}

		/**
		 *  Logs the pooled session out
		 *
		 * @param  obj  the pooled session
		 */
		public void destroy(Object obj)
		{
			((IWFSession)obj).logOut();
		}
	}

	/**
	 *  There is only one pool per service, user and password. If no pool exists, one is created.
	 *
	 * @param  userName  the user name
	 * @param  password  the password
	 * @return           The pool value
	 */
	protected synchronized IObjectPool getPool(String userName, String password)
	{
		synchronized (m_poolMap)
		{
		Object poolKey = java.util.Arrays.asList(new Object[] { m_workflowService, userName, password });
		IObjectPool pool = (IObjectPool)m_poolMap.get(poolKey);
		if (pool == null)
		{
			java.util.HashMap poolParams = new java.util.HashMap();
			// With an initial size of 0, no session is logged in until the first checkout.
			poolParams.put("pool.size.init", "0");
			pool = new LightweightObjectPool();
			pool.initialize(new WFSessionPoolManager(userName, password)
					, poolParams);
			m_poolMap.put(poolKey, pool);
		}
		return pool;
		}
	}

}
