package com.talbevel.llsdk6.imsimpl.securityengine;

import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.type.AuthorizationType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsimpl.utility.DirAndEnvCache;
import com.talbevel.llsdk6.imsimpl.utility.DirAndEnvCacheNotifier;

import java.util.Hashtable;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Caches, per environment and user, the unique names of the roles (of each authorization type and
 * object type) that the policy engine found the user to be a member, administrator or owner of.
 * Entries are dropped when users, roles or policies change (see the flush methods).
 */
public class AuthorizationCacheManager {

    private static final Logger logger = Logger.getLogger(AuthorizationCacheManager.class);

    /** env unique name -> user unique name -> "AZTYPE/OBJTYPE" -> cached value */
    private static final Map<String, Map<String, Map<String, Object>>> cache = new Hashtable<String, Map<String, Map<String, Object>>>();

    static Object get(String envId, String user, AuthorizationType az, ObjectType type) {
        Map<String, Map<String, Object>> users = cache.get(envId);
        Map<String, Object> entries = users == null ? null : users.get(user.toLowerCase());
        return entries == null ? null : entries.get(key(az, type));
    }

    /** How many flushes there were: a value read before a flush is not cached after it. */
    private static long flushes;

    static synchronized long flushes() {
        return flushes;
    }

    /** Caches the value read when there had been readAt flushes, unless a flush came since. */
    static synchronized void put(String envId, String user, AuthorizationType az, ObjectType type, Object value, long readAt) {
        if (readAt != flushes)
            return;
        Map<String, Map<String, Object>> users = cache.get(envId);
        if (users == null)
            cache.put(envId, users = new Hashtable<String, Map<String, Object>>());
        Map<String, Object> entries = users.get(user.toLowerCase());
        if (entries == null)
            users.put(user.toLowerCase(), entries = new Hashtable<String, Object>());
        entries.put(key(az, type), value);
    }

    /** Drops every cached authorization of the environment; with notify the other servers drop theirs too. */
    public static void flushAll(ImsEnvironment env, boolean notify) {
        synchronized (AuthorizationCacheManager.class) {
            flushes++;
            logger.debug("flushAll " + env.getUniqueName());
            cache.remove(env.getUniqueName());
        }
        if (notify)
            for (DirAndEnvCacheNotifier n : DirAndEnvCache.getNotifiers())
                n.notifyFlushAll(env);
    }

    /** Drops the cached authorizations of one user. */
    public static synchronized void flushUser(String envUniqueName, String userUniqueName) {
        flushes++;
        Map<String, Map<String, Object>> users = cache.get(envUniqueName);
        if (users != null && userUniqueName != null)
            users.remove(userUniqueName.toLowerCase());
    }

    /** Drops the cached authorizations of one kind on one object type, for every user; with notify on the other servers too. */
    public static void flushType(ImsEnvironment env, AuthorizationType az, ObjectType type, boolean notify) {
        synchronized (AuthorizationCacheManager.class) {
            flushes++;
            Map<String, Map<String, Object>> users = cache.get(env.getUniqueName());
            if (users != null)
                for (Map<String, Object> entries : users.values())
                    entries.remove(key(az, type));
        }
        if (notify)
            for (DirAndEnvCacheNotifier n : DirAndEnvCache.getNotifiers())
                n.notifyFlushAzType(env, az, type);
    }

    private static String key(AuthorizationType az, ObjectType type) {
        return az + "/" + type;
    }
}
