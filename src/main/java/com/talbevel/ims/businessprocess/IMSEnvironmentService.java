/*
 * Abstract contract for the service that manages IMS environments and directories. It covers
 * lookup by id, name, alias or public alias, deployment, starting, stopping and restarting,
 * listener registration and a notification switch. The constructor passes the fixed name
 * "EnvironmentService" to the Service base constructor, and concrete subclasses supply every
 * operation.
 */
package com.talbevel.ims.businessprocess;

import com.talbevel.ims.bootstrap.Service;
import com.talbevel.llsdk6.imsapi.ImsDirectory;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Hashtable;

public abstract class IMSEnvironmentService
extends Service
{
	public IMSEnvironmentService()
	throws Exception
	{
		super ("EnvironmentService");
	}

	public abstract void startUp()
	throws Exception;

	public abstract void shutdown()
	throws Exception;

	public abstract Hashtable getIMSEnvironments();

	public abstract ImsEnvironment getIMSEnvironmentObject(String envOid);

	public abstract ImsEnvironment getEnvironmentByName(String envName);

	public abstract ImsEnvironment getEnvironmentByAlias(String envAlias);

	public abstract ImsEnvironment getEnvironmentByPublicAlias(String envPublicAlias);

	/**
	 * doesListenerExist lets callers check whether a listener is registered before adding or
	 * removing it.
	 */
	public abstract void addListener(EnvironmentListener listener);

	public abstract boolean doesListenerExist(EnvironmentListener listener);

	public abstract void removeListener(EnvironmentListener listener);

	public abstract boolean doesDirectoryExist(String dirName);

	public abstract ImsDirectory findDirectory(String dirName);

	public abstract boolean doesEnvironmentExist(String envName);

	public abstract ImsEnvironment findEnvironment(String envName);

	/**
	 * The deploy, check, start, stop and restart operations report their outcome as a boolean.
	 */
	public abstract boolean deployDirectory(String name,
							Hashtable initParams);

	public abstract boolean deployDirectory(String realm,
							Hashtable initParams,
							ImsDirectory dir);

	public abstract boolean deployEnvironment(String appName,
							Hashtable initParams);

	public abstract boolean deployEnvironment(String name,
							Hashtable initParams,
							ImsEnvironment env);

	public abstract boolean checkDeployment(String realm);

	public abstract boolean startEnvironment(ImsEnvironment env);

	public abstract boolean stopEnvironment(ImsEnvironment env);

	public abstract boolean restartEnvironment(ImsEnvironment env);

	public abstract void setNotification(boolean enable);

	/**
	 * Unlike the other boolean operations, this one can also report failure by throwing
	 * SmApiException.
	 */
	public abstract boolean migrateADAuthenticationSettings() throws SmApiException;
}
