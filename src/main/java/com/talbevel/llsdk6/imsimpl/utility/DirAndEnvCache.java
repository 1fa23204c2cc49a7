package com.talbevel.llsdk6.imsimpl.utility;

import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsimpl.ImsApiFactory;
import com.talbevel.llsdk6.imsimpl.jdbcmanagedobject.JDBCManagedObjectProvider;
import com.talbevel.sdk.apiutil.SmApiException;
import com.talbevel.sdk.apiutil.SmApiSession;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * The environments this server has loaded, by unique name (without case), and the notifiers
 * that relay invalidations to the other servers.
 */
public class DirAndEnvCache {

    private static final Logger logger = Logger.getLogger(DirAndEnvCache.class);

    private static final Map<String, ImsEnvironment> environments = new ConcurrentHashMap<String, ImsEnvironment>();
    private static final List<DirAndEnvCacheNotifier> notifiers = new CopyOnWriteArrayList<DirAndEnvCacheNotifier>();

    private DirAndEnvCache() {
    }

    public static void addNotifier(DirAndEnvCacheNotifier notifier) {
        if (notifier != null && !notifiers.contains(notifier))
            notifiers.add(notifier);
    }

    public static List<DirAndEnvCacheNotifier> getNotifiers() {
        return notifiers;
    }

    public static void cacheEnvironment(ImsEnvironment env) {
        if (env != null && env.getUniqueName() != null)
            environments.put(env.getUniqueName().toLowerCase(), env);
    }

    /** The cached environment; null when it is not cached. */
    public static ImsEnvironment getCachedEnvironment(String envOid) {
        return envOid == null ? null : environments.get(envOid.toLowerCase());
    }

    /** The cached environment, else the one the policy server session reads (which is then cached). */
    public static ImsEnvironment fetchEnvironment(SmApiSession session, String envOid) throws SmApiException {
        ImsEnvironment env = getCachedEnvironment(envOid);
        if (env == null && envOid != null) {
            env = ImsApiFactory.getImsApi(session).getImsEnvironment(envOid);
            cacheEnvironment(env);
        }
        return env;
    }

    /** Drops the environment and the cached objects of its providers, so they are read again. */
    public static void invalidateEnvironment(String envOid) throws SmApiException {
        if (envOid == null)
            return;
        environments.remove(envOid.toLowerCase());
        JDBCManagedObjectProvider.clearCaches(envOid);
    }

    /** Drops the cached copies of the object (told by another server). */
    public static void invalidateObject(ObjectType type, String uniqueName) throws SmApiException {
        logger.debug("invalidate " + type + " " + uniqueName);
        JDBCManagedObjectProvider.clearCaches(type, uniqueName);
    }

    /**
     * Drops the cached screens of the environment and tells the other notifiers (not the source,
     * which reported it).
     */
    public static void invalidateScreen(String envOid, String tag, DirAndEnvCacheNotifier source) {
        try {
            invalidateEnvironment(envOid);
        } catch (SmApiException e) {
            logger.error("Unable to invalidate screen " + tag + " of " + envOid, e);
        }
        for (DirAndEnvCacheNotifier n : notifiers)
            if (n != source)
                n.invalidateScreen(envOid, tag);
    }

    /** Tells the other servers that the object changed. */
    public static void notifyInvalidateObject(ObjectType type, String uniqueName) {
        for (DirAndEnvCacheNotifier n : notifiers)
            n.notifyInvalidateObject(type, uniqueName);
    }
}
