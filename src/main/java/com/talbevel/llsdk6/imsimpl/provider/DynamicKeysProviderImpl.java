/*
 * Stores each environment's encrypted keys as generic stored entries of the "DYNAMIC KEYS" object
 * type, using PasswordsProviderImpl.StoredEntry as the object class. An entry's unique name joins
 * the environment id, time stamp and algorithm letter. updateDynamicKey finds an entry by that
 * name and falls back to inserting when it is missing. getEnvironmentKeys finds entries by
 * environment id and builds DynamicKey values from their attributes.
 */
package com.talbevel.llsdk6.imsimpl.provider;

import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsimpl.DynamicKey;
import com.talbevel.llsdk6.imsimpl.environment.StoredObjectProvider;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeSet;

/**
 * The (encrypted) secret keys of each environment, kept in the object store: one entry per key
 * holding the environment id ("envid"), the key's time stamp ("timestamp"), its algorithm
 * ("algorithm") and the key ("key").
 */
public class DynamicKeysProviderImpl extends StoredObjectProvider<ManagedObject> {

    public DynamicKeysProviderImpl(ImsEnvironment env) {
        super(env, getObjectType(), new String[] { PasswordsProviderImpl.StoredEntry.ATTR_NAME, "envid", "timestamp", "algorithm", "key" },
            null);
    }

    public static ObjectType getObjectType() {
        // The type is looked up from its name on every call, including once in the constructor.
        return ObjectType.fromString("DYNAMIC KEYS");
    }

    protected ManagedObject newObject(String uniqueName, Map props, ManagedObject parent) {
        // Every stored key, read or new, is a StoredEntry of this provider's type; the parent is
        // ignored.
        return new PasswordsProviderImpl.StoredEntry(type, env, this, uniqueName, props);
    }

    private static String uniqueName(String envId, String timeStamp, char algorithm) {
        // For example, environment id "e1", time stamp "20" and algorithm 'A' give "e1-20-A".
        return envId + "-" + timeStamp + "-" + algorithm;
    }

    /** The stored keys of the environment, in time stamp order. */
    public Collection<DynamicKey> getEnvironmentKeys(String envId) throws SmApiException {
        // The TreeSet orders keys by DynamicKey's natural ordering, and keys that compare equal
        // collapse into one. Only the first character of the stored algorithm is used.
        Collection<DynamicKey> keys = new TreeSet<DynamicKey>();
        for (ManagedObject mo : findByValue("envid", envId))
            keys.add(new DynamicKey(mo.getAttribute("timestamp"), mo.getAttribute("algorithm").charAt(0), mo.getAttribute("key")));
        return keys;
    }

    public void insertDynamicKey(String envId, String timeStamp, char algorithm, String encryptedKey) throws SmApiException {
        Hashtable props = new Hashtable();
        props.put(PasswordsProviderImpl.StoredEntry.ATTR_NAME, uniqueName(envId, timeStamp, algorithm));
        props.put("envid", envId);
        props.put("timestamp", timeStamp);
        props.put("algorithm", String.valueOf(algorithm));
        props.put("key", encryptedKey);
        PasswordsProviderImpl.StoredEntry e = new PasswordsProviderImpl.StoredEntry(type, env, this, null, props);
        // The unique name is set before modifyObject stores the entry, so updateDynamicKey can
        // later read it back under the same name.
        e.setUniqueName(uniqueName(envId, timeStamp, algorithm));
        e.modifyObject();
    }

    /** Replaces the stored key (storing it when it is missing). */
    public void updateDynamicKey(String envId, String timeStamp, char algorithm, String encryptedKey) throws SmApiException {
        // The entry is found by its unique name, not by an attribute search.
        ManagedObject mo = readObject(uniqueName(envId, timeStamp, algorithm));
        if (mo == null) {
            insertDynamicKey(envId, timeStamp, algorithm, encryptedKey);
            return;
        }
        // Only the key attribute changes; the environment id, time stamp and algorithm stay as
        // stored.
        mo.setAttribute("key", encryptedKey);
        mo.modifyObject();
    }
}
