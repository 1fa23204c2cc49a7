/*
 * Holds the audit database settings (user, password, URL, driver, data source) as strings in a
 * per-instance hashtable keyed by localized parameter names. When the class loads, a shared
 * AbstractParameterConfig registers those five names as valid and binds each to an integer
 * dispatch index. setParameter checks a name against that table, fetches its index and switches to
 * the matching typed setter, which stores the value; the typed getters read it back from the same
 * hashtable. The main method is a test driver that feeds entries from a local resource bundle
 * through setParameter and logs the results.
 */
package com.talbevel.ims.dbaudit;

import com.talbevel.ims.util.AbstractParameterConfig;
import com.talbevel.ims.util.GParams;
import com.talbevel.ims.util.I18N;
import com.talbevel.ims.util.InvalidValueException;
import com.talbevel.ims.util.ParameterInvalidException;
import com.talbevel.llsdk6.imsimpl.utility.log.Log;
import com.talbevel.llsdk6.imsimpl.utility.log.LogFactory;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ListResourceBundle;
import java.util.ResourceBundle;

/**
 *
 * Class will encapsulate the operations necessary to load an audit database
 * configuration.
 *
 */
public class AuditDBConfig
{

	/**
	 * These localized names from I18N.lookup are both the names setParameter accepts and the keys
	 * of m_parameterList, so callers must pass exactly these strings.
	 */
	public static final String USER_PARAMETER
			= I18N.lookup("ImsAudit.DBConfig.username");

	public static final String PASSWORD_PARAMETER
			= I18N.lookup("ImsAudit.DBConfig.password");

	public static final String URL_PARAMETER
			= I18N.lookup("ImsAudit.DBConfig.url");

	public static final String DRIVER_PARAMETER
			= I18N.lookup("ImsAudit.DBConfig.driver");

	public static final String DATASOURCE_PARAMETER
			= I18N.lookup("ImsAudit.DBConfig.datasource");


	//
	// Hash table of configuration parameters
	//
	public final Hashtable m_parameterList = new Hashtable();


	//
	// methods exposed for dispatch table creation
	//
	private static final int METHOD_SET_DB_USER			= 0;
	private static final int METHOD_SET_DB_PASSWORD		= 1;
	private static final int METHOD_SET_DB_URL			= 2;
	private static final int METHOD_SET_DB_DRIVER		= 3;
	/**
	 * Each index must be distinct and match a case label in setParameter; an index with no
	 * matching case reaches the default branch and the value is dropped.
	 */
	private static final int METHOD_SET_DB_DATASOURCE	= 4;


	//
	// static parameter dispatch table creation
	//
	private static AbstractParameterConfig Apc = new AbstractParameterConfig();
	/**
	 * Java runs static initializers in textual order, so the name constants above are already set
	 * when this block runs; each name is registered as valid first and then bound to its setter
	 * index.
	 */
	static
	{
		Apc._addToParameterTable(USER_PARAMETER);
		Apc._addToParameterTable(PASSWORD_PARAMETER);
		Apc._addToParameterTable(URL_PARAMETER);
		Apc._addToParameterTable(DRIVER_PARAMETER);
		Apc._addToParameterTable(DATASOURCE_PARAMETER);

		Apc._addToParameterDispatchTable(USER_PARAMETER,
				METHOD_SET_DB_USER);
		Apc._addToParameterDispatchTable(PASSWORD_PARAMETER,
				METHOD_SET_DB_PASSWORD);
		Apc._addToParameterDispatchTable(URL_PARAMETER,
				METHOD_SET_DB_URL);
		Apc._addToParameterDispatchTable(DRIVER_PARAMETER,
				METHOD_SET_DB_DRIVER);
		Apc._addToParameterDispatchTable(DATASOURCE_PARAMETER,
				METHOD_SET_DB_DATASOURCE);
	}


	/**
	 *
	 * Load an audit db config parameter.
	 *
	 * @param	paramName	The parameter to be loaded.  Must be a valid
	 * 						AuditDBConfig parameter.
	 * @param	paramValue	The value to attach to the parameter.
	 *
	 */
	public void setParameter(String paramName, String paramValue)
			throws InvalidValueException, ParameterInvalidException
	{
		int	method		= 0;

		// nothing to do without both a name and a value
		if ((paramName == null) || (paramValue == null))
			return;

		// reject parameters that are not audit db config parameters
		if (!Apc._isValidParameter(paramName))
			throw new ParameterInvalidException(paramName);

		// The index comes from the shared static table; for example URL_PARAMETER maps to 2, so
		// the switch calls setDbUrl.
		method = Apc._getDispatchMethod(paramName);

		switch (method)
		{
			case METHOD_SET_DB_USER:
			{
				setDbUser(paramValue);
				break;
			}
			case METHOD_SET_DB_PASSWORD:
			{
				setDbPassword(paramValue);
				break;
			}
			case METHOD_SET_DB_URL:
			{
				setDbUrl(paramValue);
				break;
			}
			case METHOD_SET_DB_DRIVER:
			{
				setDbDriver(paramValue);
				break;
			}
			case METHOD_SET_DB_DATASOURCE:
			{
				setDbDataSource(paramValue);
				break;
			}
			// An index with no case is ignored without an exception.
			default:
				break;
		}
	}

	public static boolean isConfigParameter(String parameter)
	{
		return Apc._isValidParameter(parameter);
	}

	public String getDbConfigParameter(String paramName)
	{
		String	retVal	= null;

		// Hashtable rejects null keys, so a null paramName throws NullPointerException; a
		// parameter that was never set returns null.
		retVal = (String)m_parameterList.get(paramName);

		return (retVal);
	}

	public void setDbConfigParameter(String paramName, String value)
	{
		// Hashtable also rejects null keys and values, so direct callers must not pass either as
		// null; setParameter drops null names and values before reaching here. A second put for
		// the same name replaces the earlier value.
		m_parameterList.put(paramName, value);
	}

	public String getDbDataSource()
	{
		return (getDbConfigParameter(DATASOURCE_PARAMETER));
	}

	public void setDbDataSource(String value)
	{
		setDbConfigParameter(DATASOURCE_PARAMETER, value);
	}

	public String getDbDriver()
	{
		return (getDbConfigParameter(DRIVER_PARAMETER));
	}

	public void setDbDriver(String value)
	{
		setDbConfigParameter(DRIVER_PARAMETER, value);
	}

	public String getDbUrl()
	{
		return (getDbConfigParameter(URL_PARAMETER));
	}

	public void setDbUrl(String value)
	{
		setDbConfigParameter(URL_PARAMETER, value);
	}

	public String getDbUser()
	{
		return (getDbConfigParameter(USER_PARAMETER));
	}

	public void setDbUser(String value)
	{
		setDbConfigParameter(USER_PARAMETER, value);
	}

	public String getDbPassword()
	{
		return (getDbConfigParameter(PASSWORD_PARAMETER));
	}

	public void setDbPassword(String value)
	{
		setDbConfigParameter(PASSWORD_PARAMETER, value);
	}

	//
	// Logging
	//
	private static Log _log = null;
	static
	{
		// The logger is created when the class loads; only main writes to it.
		_log = LogFactory.createLog("ims.auditconfig");
	}


	//
	// driver - Testing purposes
	//
	public static void main(String[] args) throws Exception
	{
		// The bundle keys are resource-style names, not config parameter names, so each one must
		// be translated through GParams before it reaches setParameter.
		class TestResource extends ListResourceBundle
		{
			public Object[][] getContents()
			{
				return contents;
			}

			Object[][] contents =
			{
				{"imsaudit.url", "jdbc:microsoft:sqlserver://dbhost.example:1433"},
				{"imsaudit.username", "imsaudituser"},
				{"imsaudit.password", "<PASSWORD>"},
				{"imsaudit.driver", "com.microsoft.jdbc.sqlserver.SQLServerDriver"}
			};
		};

		ResourceBundle	rbTest		= new TestResource();
		AuditDBConfig	dbSettings	= new AuditDBConfig();

		// declare local vars
		String	propertyName	= null;
		String	propertyValue	= null;

		// enumerate and see if we need to set up a database configuration
		for (Enumeration names = rbTest.getKeys(); names.hasMoreElements();)
		{
			// load parameter name
			propertyName = (String)names.nextElement();
			propertyValue = rbTest.getString(propertyName);

			// check for configuration parameter
			if (GParams.isMemberOfParameterGroup(GParams.IMSAUDIT_PARAM_GROUP,
					propertyName))
			{
				// Turns the resource key into the config parameter name; when this returns null
				// the entry is skipped.
				String configParam = GParams.getParameter(
						GParams.IMSAUDIT_PARAM_GROUP, propertyName);
				if (configParam != null)
				{
					try
					{
						// Failures are logged and the loop moves on to the next key, so one bad
						// entry does not stop the rest from loading.
						dbSettings.setParameter(configParam, propertyValue);
					}
					catch (InvalidValueException ivExp)
					{
						_log.logError("Failed to load Audit Config Parameter " +
									  "with error " + ivExp.toString());
					}
					catch (ParameterInvalidException piExp)
					{
						_log.logError("Failed to load Audit Config Parameter " +
									  "with error " + piExp.toString());
					}
				}
			}
		}

		_log.logDebug("DbUser : " + dbSettings.getDbUser());
		_log.logDebug("DbUrl : " + dbSettings.getDbUrl());
		_log.logDebug("DbDriver : " + dbSettings.getDbDriver());
		// the password itself is never written to the log
		_log.logDebug("DbPassword : " + (dbSettings.getDbPassword() != null ? "****" : null));
	}

}
