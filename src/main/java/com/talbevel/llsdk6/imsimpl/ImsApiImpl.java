/*
 * Implements the core API on top of the object store. Directories are rows of a custom DIRECTORY
 * type, and each maps to one cached ImsDirectory per unique name, which is provisioning or plain
 * depending on its "provisioning" setting. Environments are loaded through ImsEnvironmentImpl and
 * looked up first in DirAndEnvCache. Providers are shared by all sessions in a static map keyed by
 * marshalling code, and the directory provider sits in the same map under -2.
 */
package com.talbevel.llsdk6.imsimpl;

import com.talbevel.llsdk6.imsapi.ImsApi;
import com.talbevel.llsdk6.imsapi.ImsDirectory;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.provider.AccessControlProvider;
import com.talbevel.llsdk6.imsapi.search.ImsEnvironmentObjectQuery;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsimpl.directory.ImsDirectoryImpl;
import com.talbevel.llsdk6.imsimpl.directory.ProvisioningDirectoryImpl;
import com.talbevel.llsdk6.imsimpl.environment.ImsEnvironmentImpl;
import com.talbevel.llsdk6.imsimpl.jdbcmanagedobject.JDBCManagedObject;
import com.talbevel.llsdk6.imsimpl.jdbcmanagedobject.JDBCManagedObjectProvider;
import com.talbevel.llsdk6.imsimpl.utility.DirAndEnvCache;
import com.talbevel.sdk.apiutil.SmApiException;
import com.talbevel.sdk.apiutil.SmApiSession;

import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * The core API of a policy server session: the directories and environments deployed on this
 * server, kept in the object store. Directories are objects of IM_DIRECTORY (their name, and their
 * settings as the linked data section "Settings"); environments are kept by ImsEnvironmentImpl.
 */
public class ImsApiImpl implements ImsApi {

    private static final String SETTINGS = "Settings";
    private static final String NAME = "name";

    /**
     * Guarded by the class lock, because both static synchronized methods that read and fill it
     * lock ImsApiImpl.class.
     */
    private static final Map<Integer, JDBCManagedObjectProvider<?>> globalProviders = new HashMap<Integer, JDBCManagedObjectProvider<?>>();
    /** unique name to directory, so that each directory is one instance */
    private static final Map<String, ImsDirectory> directories = new HashMap<String, ImsDirectory>();
    /**
     * A single instance with the interface's default behaviour, shared by every ImsApiImpl.
     */
    private static final AccessControlProvider accessControlProvider = new AccessControlProvider() {
    };

    /**
     * May be null: EnvironmentProvider builds an instance without a session just to load
     * environments.
     */
    private final SmApiSession session;

    public ImsApiImpl(SmApiSession session) {
        this.session = session;
    }

    public SmApiSession getSession() {
        return session;
    }

    /**
     * The provider of the objects of the type in all environments. For the environments (20220)
     * it lists the environments of the object store.
     */
    public static synchronized JDBCManagedObjectProvider<?> getJDBCManagedObjectProvider(int marshallingCode) {
        JDBCManagedObjectProvider<?> p = globalProviders.get(marshallingCode);
        if (p == null) {
            ObjectType type = ObjectType.unmarshall(marshallingCode);
            // An unknown code returns null and caches nothing, so a later call tries again.
            if (type == null)
                return null;
            p = type == ImsEnvironmentImpl.ENVIRONMENT ? new EnvironmentProvider(type)
                    : new JDBCManagedObjectProvider<ManagedObject>(type, null, null, null);
            globalProviders.put(marshallingCode, p);
        }
        return p;
    }

    /** Lists the environments and drops them from the cache. */
    private static class EnvironmentProvider extends JDBCManagedObjectProvider<ManagedObject> {

        EnvironmentProvider(ObjectType type) {
            super(type, null, null, null);
        }

        @SuppressWarnings("unchecked")
        public Collection<ManagedObject> findAll(AttributeRightsCollection requestedAttrs) throws SmApiException {
            // requestedAttrs is ignored and every environment is loaded in full.
            return (Collection) ImsEnvironmentImpl.loadAll(new ImsApiImpl(null));
        }

        public void clearCache(String uniqueName) {
            try {
                // A failure here is logged rather than thrown, so the caller's cache clearing goes
                // on.
                DirAndEnvCache.invalidateEnvironment(uniqueName);
            } catch (SmApiException e) {
                logger.error("Unable to drop environment " + uniqueName, e);
            }
        }
    }

    // ---- directories

    private static JDBCManagedObjectProvider<ManagedObject> directoryStore() {
        // The unchecked cast holds because getDirectoryProvider only ever stores a ManagedObject
        // provider under -2.
        return (JDBCManagedObjectProvider<ManagedObject>) getDirectoryProvider();
    }

    private static synchronized JDBCManagedObjectProvider<?> getDirectoryProvider() {
        JDBCManagedObjectProvider<?> p = globalProviders.get(Integer.valueOf(-2));
        if (p == null) {
            p = new JDBCManagedObjectProvider<ManagedObject>(ObjectType.CUSTOM, "DIRECTORY", null, null, null) {
            };
            globalProviders.put(Integer.valueOf(-2), p);
        }
        return p;
    }

    private static ImsDirectory toDirectory(ManagedObject mo) throws SmApiException {
        synchronized (directories) {
            // Returns the cached instance, so settings changed in the store are not seen until the
            // entry is removed, as createImsDirectory does.
            ImsDirectory dir = directories.get(mo.getUniqueName());
            if (dir == null) {
                Properties settings = new Properties();
                PropertyDict dict = ((JDBCManagedObject) mo).getLinkedDataDict(SETTINGS);
                if (dict != null)
                    settings.putAll(dict);
                // Boolean.parseBoolean takes "true" in any case. For "TRUE" this gives a
                // ProvisioningDirectoryImpl; a missing or other value gives an ImsDirectoryImpl.
                dir = Boolean.parseBoolean(settings.getProperty("provisioning"))
                    ? new ProvisioningDirectoryImpl(mo.getUniqueName(), mo.getAttribute(NAME), settings)
                    : new ImsDirectoryImpl(mo.getUniqueName(), mo.getAttribute(NAME), settings);
                directories.put(mo.getUniqueName(), dir);
            }
            return dir;
        }
    }

    public Vector<ImsDirectory> getImsDirectories() throws SmApiException {
        Vector<ImsDirectory> ret = new Vector<ImsDirectory>();
        // Each stored row goes through toDirectory, so repeated calls return the same instances.
        for (ManagedObject mo : directoryStore().findAll(null))
            ret.add(toDirectory(mo));
        return ret;
    }

    /** Creates the directory, or gives the one of that name its new settings. */
    public ImsDirectory createImsDirectory(String friendlyName, Properties settings) throws SmApiException {
        // A directory with this name is reused; otherwise one is created holding only its name.
        JDBCManagedObject mo = (JDBCManagedObject) directoryStore().findManagedObjectByUniqueAttribute(NAME, friendlyName, null);
        if (mo == null) {
            Hashtable<String, String> props = new Hashtable<String, String>();
            props.put(NAME, friendlyName);
            mo = (JDBCManagedObject) directoryStore().createManagedObject(props, null);
        }
        Hashtable<String, String> values = new Hashtable<String, String>();
        // Null settings write an empty table. stringPropertyNames also brings in the defaults of
        // the Properties.
        if (settings != null)
            for (String key : settings.stringPropertyNames())
                values.put(key, settings.getProperty(key));
        mo.setLinkedData(SETTINGS, values);
        // Writes the new linked settings to the store before the cache is touched.
        mo.modifyObject();
        synchronized (directories) {
            // Dropping the cached instance makes toDirectory re-read the new settings and choose
            // the directory kind again. Callers still holding the old instance keep its old
            // settings.
            directories.remove(mo.getUniqueName());
        }
        return toDirectory(mo);
    }

    // ---- environments

    public Vector<ImsEnvironment> getImsEnvironments() throws SmApiException {
        return ImsEnvironmentImpl.loadAll(this);
    }

    public Vector<ImsEnvironment> searchImsEnvironments(ImsEnvironmentObjectQuery query) throws SmApiException {
        Vector<ImsEnvironment> ret = new Vector<ImsEnvironment>();
        for (ImsEnvironment env : getImsEnvironments()) {
            // A null query, or one without a directory, matches every environment.
            ImsDirectory dir = query == null ? null : query.getDirectory();
            // When a directory is given, environments without a directory are left out, and
            // matching is by the directory's unique name.
            if (dir == null || (env.getImsDirectory() != null && dir.getUniqueName().equals(env.getImsDirectory().getUniqueName())))
                ret.add(env);
        }
        return ret;
    }

    /** The environment with the unique name; throws NoSuchObjectException when there is none. */
    public ImsEnvironment getImsEnvironment(String uniqueName) throws SmApiException {
        ImsEnvironment env = DirAndEnvCache.getCachedEnvironment(uniqueName);
        // A cache miss falls back to loading from the store. Only when that also finds nothing is
        // NoSuchObjectException thrown.
        if (env == null)
            env = ImsEnvironmentImpl.load(this, uniqueName);
        if (env == null)
            throw new NoSuchObjectException("Environment " + uniqueName + " not found");
        return env;
    }

    /** The environment with the alias or public alias (without case); null when there is none. */
    public ImsEnvironment getImsEnvironmentByAlias(String alias) throws SmApiException {
        // The first match in load order wins, with each environment's alias checked before its
        // public alias. A null alias still loads all environments and then returns null.
        for (ImsEnvironment env : getImsEnvironments())
            if (alias != null && (alias.equalsIgnoreCase(env.getAlias()) || alias.equalsIgnoreCase(env.getPublicAlias())))
                return env;
        return null;
    }

    /** The environment with the name (without case); null when there is none. */
    public ImsEnvironment findImsEnvironment(String friendlyName) throws SmApiException {
        for (ImsEnvironment env : getImsEnvironments())
            if (friendlyName != null && friendlyName.equalsIgnoreCase(env.getFriendlyName()))
                return env;
        return null;
    }

    public ImsEnvironment createImsEnvironment(String friendlyName, Properties settings) throws SmApiException {
        ImsEnvironment env = ImsEnvironmentImpl.create(this, friendlyName, settings);
        // Drops any cached entry under the new unique name, so getImsEnvironment loads the freshly
        // created environment instead.
        DirAndEnvCache.invalidateEnvironment(env.getUniqueName());
        return env;
    }

    public AccessControlProvider getAccessControlProvider() {
        return accessControlProvider;
    }
}
