/*
 * Caches one PersistenceProvider per environment id, with separate maps for runtime and archive
 * providers, and creates a provider on first request. The first lookup that misses registers a
 * listener with the environment service. When an environment stops, that listener drops its
 * entries from both maps, so the next request builds fresh providers.
 */
package com.talbevel.ims.persistence;

import com.talbevel.ims.businessprocess.EnvironmentListener;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;

import java.util.Hashtable;
import java.util.Map;

import javax.sql.DataSource;

public class PersistenceProviderFactory
{

	private static Map<String,PersistenceProvider> runtimeProviders = new Hashtable<String,PersistenceProvider>();
	private static Map<String,PersistenceProvider> archiveProviders = new Hashtable<String,PersistenceProvider>();
	
	private static Listener listener = null;
	private static class Listener implements EnvironmentListener
	{
		public void startEnvironment(ImsEnvironment env)
		{
		}

		public void stopEnvironment(ImsEnvironment env)
		{
			runtimeProviders.remove(env.getUniqueName());	
			archiveProviders.remove(env.getUniqueName());	
		}
	}

	/**
	 * Returns the runtime persistence provider for the given environment.
	 */
	public static PersistenceProvider getPersistenceProvider(String envOID) throws Exception 
	{
		return getPersistenceProvider(envOID,true);
	}

	public static PersistenceProvider getPersistenceProvider(ImsEnvironment env) throws Exception 
	{
		return getPersistenceProvider(env.getUniqueName(),true);
	}

	public static PersistenceProvider getArchivePersistenceProvider(String envOID) throws Exception 
	{
		return getPersistenceProvider(envOID,false);
	}

	private static PersistenceProvider getPersistenceProvider(String envOID, boolean runtime) throws Exception 
	{
		Map<String,PersistenceProvider> providers = null;

		if (runtime)
			providers = runtimeProviders;
		else
			providers = archiveProviders;

		// Fast path without the class lock; Hashtable makes this single get thread-safe.
		PersistenceProvider provider = providers.get(envOID);

		if (provider != null)
			return provider;

		//drop cached providers when their environment stops
		if (listener == null)
		{
			listener = new Listener();
			InternalServiceAccessor.getEnvironmentService().addListener(listener);
		}

		// Re-check under the class lock so that two threads that both missed create and store only
		// one provider per id and kind.
		synchronized (PersistenceProviderFactory.class)
		{
			provider = providers.get(envOID);

			if (provider == null)
			{
				// true builds a runtime provider and false an archive one, matching the map chosen
				// above.
				provider = new PersistenceProvider(runtime);
				provider.setEnvironmentId(envOID);
				providers.put(envOID,provider);
			}
		}

		return provider;
	}

	/**
	 * Returns a new uncached provider bound to the given DataSource; neither map nor the listener
	 * is involved.
	 */
	public static PersistenceProvider getR125MigrationProvider(DataSource ds) 
	{
		return new PersistenceProvider(ds);
	}
}
