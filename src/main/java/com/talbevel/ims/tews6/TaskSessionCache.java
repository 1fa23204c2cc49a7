/*
 * Caches TaskSession objects for each ImsEnvironment, keyed by the session's transaction ID,
 * alongside a list ordered from least to most recently used. getInstance lazily creates one cache
 * per environment, reading its expiry window from user-defined properties. getTaskSession moves a
 * hit to the list tail and refreshes its timestamp. saveTaskSession replaces any entry with the
 * same ID and then calls cleanCache, which evicts at most the head entry if it is older than the
 * window. Expired entries therefore leave only on saves, one per save.
 */
package com.talbevel.ims.tews6;

import com.talbevel.ims.TheContainer;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class TaskSessionCache {
	private static final String TEWS_SESSION_CACHE_MINUTES = "TewsSessionCacheExpireMinutes";
	private static final int DEFAULT_CACHE_EXPIRE_MINUTES = 30;
	
	/**
	 * Holds one cache per environment, shared across all callers for the life of the class.
	 */
	static private ConcurrentHashMap<ImsEnvironment, TaskSessionCache> allTaskSessionCaches = new ConcurrentHashMap<ImsEnvironment, TaskSessionCache>();

	/**
	 * The head of this list is the least recently used entry, and the tail is the most recent.
	 */
	private CopyOnWriteArrayList<CacheEntry> lruList = new CopyOnWriteArrayList<CacheEntry>();
	private ConcurrentHashMap<String, CacheEntry> taskSessionCache = new ConcurrentHashMap<String, CacheEntry>();
	/**
	 * Replaced in the constructor when the environment defines the user property.
	 */
	private int cacheExpireMinutes = DEFAULT_CACHE_EXPIRE_MINUTES;
	
	static public TaskSessionCache getInstance(ImsEnvironment env) {
		TaskSessionCache cache = allTaskSessionCaches.get(env);
		if (cache != null) {
			return cache;
		}
		cache = new TaskSessionCache(env);
		// Two threads may each build a cache, but putIfAbsent keeps only the first, and both
		// return that one.
		TaskSessionCache existing = allTaskSessionCaches.putIfAbsent(env, cache);
		return existing != null ? existing : cache;
	}
	
	private TaskSessionCache(ImsEnvironment env) {
		try {
			Hashtable<String, String> props =
			    env.getEnvironmentSettingsProvider().getEnvironmentUserDefinedPropertiesDefinition().getUserProperties();
    		String minutesStr = props.get(TEWS_SESSION_CACHE_MINUTES);
    		if (minutesStr != null) {
    			// A non-numeric value throws here; the catch logs it and the 30-minute default
    			// stays.
    			cacheExpireMinutes = Integer.parseInt(minutesStr);
    		}
		} catch (Exception e) {
			TheContainer.logErrorThrowable(e);
		}
	}
	
	public TaskSession getTaskSession(String transactionID) {
		if (taskSessionCache == null) {
			return null;
		}
		CacheEntry cacheEntry = taskSessionCache.get(transactionID);
		if (cacheEntry == null) {
			return null;
		}
		// Removing and then re-adding moves the entry to the tail, so cleanCache considers it
		// last.
		lruList.remove(cacheEntry);	//atomic operation
		lruList.add(cacheEntry);
		cacheEntry.updateLastUsedTime();
		return cacheEntry.getTaskSession();
	}	
	
	public void removeTaskSession(String transactionID) {
		if (taskSessionCache == null) {
			return;
		}
		CacheEntry cacheEntry = taskSessionCache.get(transactionID);
		if (cacheEntry != null) {
			taskSessionCache.remove(transactionID); //atomic operation
			lruList.remove(cacheEntry);	//atomic operation
		}
	}
	
	public void saveTaskSession(TaskSession taskSession) throws Exception {
		String transactionID = taskSession.getTaskSessionId();
		CacheEntry cacheEntry = new CacheEntry(transactionID, taskSession);
		CacheEntry oldEntry = taskSessionCache.put(transactionID, cacheEntry);	//atomic operation
		if (oldEntry != null) {
			// Drops the replaced entry so the list holds only the current entry for this ID.
			lruList.remove(oldEntry);	//atomic operation
		}
		lruList.add(cacheEntry);							//atomic operation
		cleanCache();
	}
	
	// Checks only the least recently used entry and evicts it if it has expired
	private void cleanCache() {
		Calendar expireCal = Calendar.getInstance();
		// With the default 30 minutes, a call at 10:00 gives a cutoff of 09:30, so a head entry
		// last used at 09:20 is evicted.
		expireCal.add(Calendar.MINUTE, -cacheExpireMinutes)	;
		Date expireTime = expireCal.getTime();
		Iterator iterator = lruList.iterator();
		// Only the first entry is checked; an empty list leaves nothing to do.
		if (iterator.hasNext()) {
			CacheEntry cacheEntry = (CacheEntry) iterator.next();
			Date lastUsedTime = cacheEntry.getLastUsedTime();
			if (lastUsedTime.before(expireTime)) {
				lruList.remove(cacheEntry);							//atomic operation
				taskSessionCache.remove(cacheEntry.getTransactionID());	//atomic operation
			}
		}
	}
	
	private static class CacheEntry {
		private String transactionID;
		private TaskSession taskSession;
		private Date lastUsedTime;

		public CacheEntry(String transactionID, TaskSession taskSession) {
			this.transactionID = transactionID;
			this.taskSession = taskSession;
			updateLastUsedTime();
		}
		
		public void updateLastUsedTime() {
			lastUsedTime = new Date();
		}
		
		public Date getLastUsedTime() {
			return lastUsedTime;
		}
		
		public String getTransactionID() {
			return transactionID;
		}
		
		public TaskSession getTaskSession() {
			return taskSession;
		}
	}
}
