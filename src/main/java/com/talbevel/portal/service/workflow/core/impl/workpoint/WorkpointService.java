/*
 * Holds the configuration for the Workpoint workflow backend and creates sessions from it.
 * initialize must run first: it stores the Properties and parses the database, cache, query-limit
 * and deadlock-retry settings, which each new WorkpointSession reads through the getters.
 * stringToId turns the space-separated text form of an id into a WorkpointObjectId. getWFSession
 * checks availability before creating a session.
 */
package com.talbevel.portal.service.workflow.core.impl.workpoint;

import com.talbevel.portal.service.workflow.IWorkflowConstants;
import com.talbevel.portal.service.workflow.core.IWFObjectId;
import com.talbevel.portal.service.workflow.core.IWFSession;
import com.talbevel.portal.service.workflow.core.WorkflowException;
import com.talbevel.portal.service.workflow.core.impl.WorkflowService;
import com.talbevel.rtl.util.StringTools;

import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * IWorkflowService implementation for Workpoint
 */
public class WorkpointService extends WorkflowService
{

	public static final String XPATH_DEFAULT_DB = "DefaultDB";
	public static final String XPATH_EJBCLIENT_CACHE = "EJBClientCache";
	public static final String TEST_USER = "Administrator";

	public final static String KEY_DEFAULT_DB = "workflow.service.defaultDB";
	public final static String KEY_EJB_CLIENT_CACHE ="workflow.service.ejbClientCache";

	protected String m_defaultDb = null;
	/**
	 * Defaults to true, and initialize keeps it true unless the property says "false".
	 */
	protected boolean m_ejbClientCache = true; // enable/disable EJB context cache
	/**
	 * Starts true; checkServer refuses new sessions whenever it is false.
	 */
	protected boolean m_serverAvailable = true;
	protected Properties properties = null;
	protected int sqlQueryLimit = 0;
	protected int maxDeadLockRetries = 0;

	/**
	 * Initialize the service with the specified properties.
	 */
	@Override
	public void initialize(Properties props)
	{
		properties = props;
		m_defaultDb = props.getProperty(KEY_DEFAULT_DB);
		// Any value other than "false" (case ignored), including a missing one, turns caching on.
		m_ejbClientCache = !"false".equalsIgnoreCase(props.getProperty(KEY_EJB_CLIENT_CACHE));
		// parseInt throws on a missing or non-numeric value, so both of these properties must be
		// present.
		sqlQueryLimit = Integer.parseInt(props.getProperty("SQLQueryLimit"));
		maxDeadLockRetries = Integer.parseInt(props.getProperty("MaxDeadlockRetries"));
	}

/**
 * Returned as the raw Hashtable; WorkpointSession iterates it and masks some keys when logging.
 */
public Hashtable getProperties()
{
 return properties;
}

 public int getSQLQueryLimit()
 {
 	return sqlQueryLimit;
 }

 public int getMaxDeadLockRetries() {
	return maxDeadLockRetries;
}

/**
	 *
	 * @param s Format: iteration type workpointId | type workpointId | workpointId
	 * @return WorkpointObjectId
	 * @throws WorkflowException
	 */

	@Override
	public IWFObjectId stringToId(String s) throws WorkflowException
	{
		if (StringTools.isEmpty(s))
		{
			return null;
		}

		try
		{
			// The token count selects the form. For example, "3 1 ABC" gives iteration 3, type 1
			// and id ABC; "1 ABC" gives type 1; "ABC" gives an invalid type.
			StringTokenizer tok = new StringTokenizer(s, " "); //$NON-NLS-1$
			int size = tok.countTokens();
			if (size == 3)
			{
				short iteration = Short.parseShort((String)tok.nextElement());
				int type = Integer.parseInt((String)tok.nextElement());
				String wpID = (String)tok.nextElement();
				return new WorkpointObjectId(wpID, iteration, type);
			}
			else if (size == 2)
			{
				int type = Integer.parseInt((String)tok.nextElement());
				String wpID = (String)tok.nextElement();
				return new WorkpointObjectId(wpID, type);
			}
			else if (size == 1)
			{
				String wpID = (String)tok.nextElement();
				return new WorkpointObjectId(wpID, IWorkflowConstants.WF_OBJECT_TYPE_INVALID);
			}
			else
			{
				// Zero or more than three tokens reach this point, and any number parse failure
				// ends the same way, as err_invalid_id.
				throw new Exception();
			}
		}
		catch (Exception e)
		{
			throw WorkflowException.construct("err_invalid_id");
		}
	}

	@Override
	public IWFSession getWFSession() throws WorkflowException
	{
		// Availability is checked before any client context is created.
		checkServer();
		return new WorkpointSession(this);
	}

	@Override
	public String getDefaultDB()
	{
		return m_defaultDb;
	}

	/**
	 * Indicate whether or not EJB context caching should be enabled.
	 * @return true if enabled.
	 */
	public boolean isEJBClientCacheEnabled()
	{
		return m_ejbClientCache;
	}

	/**
	 * Is server available?
	 */
	@Override
	public boolean isAvailable()
	{
		return m_serverAvailable;
	}

	@Override
	public boolean supportsCustomActions()
	{
		return true;
	}

	protected void checkServer() throws WorkflowException
	{
		if (!m_serverAvailable)
		{
			throw WorkflowException.construct("err_service_not_available");
		}
	}

}
