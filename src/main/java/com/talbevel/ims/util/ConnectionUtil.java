package com.talbevel.ims.util;

import com.talbevel.imapi.ConnectionListener;
import com.talbevel.imapi.impl.ConnectionListenerDefinition;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.utility.AdministratorContext;
import com.talbevel.llsdk6.imsapi.utility.AdministratorContextSettings;
import com.talbevel.llsdk6.imsimpl.ImsApiFactory;
import com.talbevel.llsdk6.imsimpl.connectionmgr.ConnectionManagedObject;
import com.talbevel.llsdk6.imsimpl.connectionmgr.ConnectionManagedObjectProvider;
import com.talbevel.llsdk6.imsimpl.utility.AdministratorContextImpl;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class ConnectionUtil
{
	public final static String SESSION_DEFAULT_CONNECTIONS = ".defaultconnections";
	
	protected static Logger logger = Logger.getLogger("ims.connections");

	/**
	 * Initializes the AdministratorContext object in the request context, if it doesn't
	 *  already exist in the session context.  
	 * @param request
	 * @param env
	 * @param user
	 * @param activeConnectionID String this is the name of the active connection managed object (optional).
	 */
	public static void initAdministratorContext(HttpServletRequest request, 
													ImsEnvironment env, 
													User user, 
													String activeConnectionID)
	{
		HttpSession session = request.getSession(true);

		// retrieve the datastore connections
		ConnectionManagedObjectProvider cmop = getConnectionManagedObjectProvider(request, env);
		ConnectionManagedObject activeConnection = null;

		if ( !StringUtil.isEmpty(activeConnectionID) )
		{
			try {
				activeConnection = cmop.getConnectionManagedObject(activeConnectionID);
			} catch(SmApiException e) {
				logger.error(e.getClass().getName(), e);
			}
		}
		synchronized (session) {
		//check if we already have set a default connection
		Map activeConnections = (Map)session.getAttribute(env.getAlias() + SESSION_DEFAULT_CONNECTIONS);
		if(activeConnections == null)
		{
			activeConnections = new HashMap();
			session.setAttribute(env.getAlias() + SESSION_DEFAULT_CONNECTIONS, activeConnections);
			List defaultConnectionsList = cmop.getDefaultConnectionMOs();
			if ( defaultConnectionsList != null )
			{
				for(int i = 0; i < defaultConnectionsList.size(); i++) {
					ConnectionManagedObject connection = (ConnectionManagedObject) defaultConnectionsList.get(i);
					if (activeConnection != null && activeConnection.getConnectionType().equals(connection.getConnectionType()))
					{
						//we found the connection matching the active connection for the UI
						setConnection(request, env, user, activeConnection);
					}
					else 
					{
						Map currentConnections = (Map)session.getAttribute(env.getAlias() + SESSION_DEFAULT_CONNECTIONS);
						if (currentConnections.get(connection.getConnectionType()) == null)
							setConnection(request, env, user, connection);
					}
				}
			}
			//if we still haven't found the active connection, set it
			if ((activeConnection != null) && ((activeConnections.get(activeConnection.getConnectionType()) == null)))
			{
				setConnection(request, env, user, activeConnection);
			}
		
			//if no connection of the primary connection type was set, clear that type
			//and drop the connections stored in the session.
			String primaryConnectionType = null;
			try 
			{
				primaryConnectionType = env.getEnvironmentSettingsProvider().getUserConsoleDefinition().getPrimaryConnectionType();
			} catch(SmApiException e) {
				logger.error(e.getClass().getName(), e);
			}
			activeConnections = (Map)session.getAttribute(env.getAlias() + SESSION_DEFAULT_CONNECTIONS);
			if (primaryConnectionType != null) 
			{
				if ((activeConnections != null) && (activeConnections.get(primaryConnectionType)) == null)
				{
					clearConnection(request, env, user, primaryConnectionType);
					session.removeAttribute(env.getAlias() + SESSION_DEFAULT_CONNECTIONS);
				}
			} 
		}
		else //set the administratorcontext on each thread, since we already have in the session
		{
			if ( activeConnection != null )
			{
				setConnection(request, env, user, activeConnection);
			}
			Iterator iter = activeConnections.values().iterator();
			while (iter.hasNext())
			{
				ConnectionManagedObject connection = (ConnectionManagedObject) iter.next();
				if ((activeConnection != null) && (activeConnection.getConnectionName().equals(connection.getConnectionName())))
					continue;
				AdministratorContext ac = new AdministratorContextImpl(connection, user);
				AdministratorContextSettings.set(ac);
			}
		}
		}
	}
	
	/**
	 * Sets the AdministratorContext in our request context, and in the session.
	 * @param request
	 * @param env
	 * @param context
	 */
	public static void setAdministratorContext(HttpServletRequest request, ImsEnvironment env, AdministratorContext context)
	{
		setAdministratorContext(request, env, context.getUser(), context.getConnectionObject().getConnectionType(), context);
	}

	/**
	 * Removes the AdministratorContext associated with a specific connection, from our
	 *  request context, and from the session.
	 * @param request
	 * @param env
	 * @param user
	 * @param connectionType
	 */
	public static void clearAdministratorContext(HttpServletRequest request, ImsEnvironment env, User user, String connectionType)
	{
		setAdministratorContext(request, env, user, connectionType, null);
	}

	/**
	 * Sets or replaces the specified connection in the the request context and in the session.
	 * This method is used to set the active administrator context for the application.
	 * @param request
	 * @param env
	 * @param user
	 * @param connection 
	 */
	public static void setConnection(HttpServletRequest request, ImsEnvironment env, User user, ConnectionManagedObject connection)
	{
		AdministratorContext context = new AdministratorContextImpl(connection, user);
		setAdministratorContext(request, env, context);
	}

	/**
	 * Removes a connection from the request context and from the session.  This method may be
	 *  used to remove a specified connection.
	 * @param request
	 * @param env
	 * @param user
	 * @param connectionType
	 */
	public static void clearConnection(HttpServletRequest request, ImsEnvironment env, User user, String connectionType)
	{
		setAdministratorContext(request, env, user, connectionType, null);
	}

	/**
	 * @param request
	 * @param env
	 * @return ConnectionManagedObjectProvider
	 */
	public static ConnectionManagedObjectProvider getConnectionManagedObjectProvider(HttpServletRequest request, ImsEnvironment env)
	{
		ObjectType objType = ConnectionManagedObjectProvider.getObjectType();
		ConnectionManagedObjectProvider connProvider = null;
		try {
			connProvider = (ConnectionManagedObjectProvider)
				env.getManagedObjectProvider(objType);
		} catch(SmApiException e) {
			logger.error(e.getClass().getName(), e);
		}
		return connProvider;
	}


	private static void setAdministratorContext(HttpServletRequest request, ImsEnvironment env, User user, String connectionType, AdministratorContext context)
	{
		HttpSession session = request.getSession(true);
		Map activeConnections = (Map)session.getAttribute(env.getAlias() + SESSION_DEFAULT_CONNECTIONS);
		ConnectionManagedObject connection = null;
		synchronized (session) {
		if (context != null) 
		{
			connection = context.getConnectionObject();
			activeConnections.put(connectionType, connection);
			
			AdministratorContextSettings.set(context);
			logger.debug("ConnectionUtil: setting active connection="+
					connection.getConnectionName()+" ("+connection.getConnectionType());

		}
		else if (connectionType != null)
		{
			activeConnections.remove(connectionType);
			AdministratorContextSettings.clear(connectionType);
			logger.debug("ConnectionUtil: removing active connection type = "+
					connectionType);
		}
		}
		//fire the connection listener
		List listeners = ImsApiFactory.getPluginManager().getPlugins("ConnectionListenerDefinition");
		Iterator iter = listeners.iterator();
		while (iter.hasNext())
		{
			ConnectionListenerDefinition connectionListenerDefinition = (ConnectionListenerDefinition)iter.next();
			ConnectionListener connectionListener;
			try
			{
				connectionListener = (ConnectionListener)connectionListenerDefinition.getConnectionListenerClass().newInstance();
				connectionListener.connectionChanged(connectionType, connection, user);
			} 
			catch (Exception e)
			{
				logger.error("ConnectionUtil: exception instantiating connection listener", e);
			}
		}
	}
}
