/*
 * Represents one environment stored as an ENVIRONMENT object in the environment-level store (id
 * ""), with each setting kept as a single-valued attribute. The objects the environment owns live
 * in a separate store keyed by its unique name. The static create, load and loadAll build
 * instances from the store. Setters change only the in-memory settings until modifyObject writes
 * them and flushes cached authorizations. Linked data sections load lazily into a map and are
 * written by modifyObject or storeLinkedData. Providers are made lazily per key, either an
 * ObjectType or a string name, by newProvider, and cached per instance.
 */
package com.talbevel.llsdk6.imsimpl.environment;

import com.talbevel.llsdk6.imsapi.ImsApi;
import com.talbevel.llsdk6.imsapi.ImsDirectory;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.OfflineEndpointTask;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.managedobject.QuestionAndAnswerConfiguration;
import com.talbevel.llsdk6.imsapi.managedobject.SmsConfiguration;
import com.talbevel.llsdk6.imsapi.managedobject.TaskResubmissionPolicy;
import com.talbevel.llsdk6.imsapi.managedobject.TrustConfiguration;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.metadata.ImsManagedObjectDefinition;
import com.talbevel.llsdk6.imsapi.plugin.PluginManager;
import com.talbevel.llsdk6.imsapi.policy.ApprovalPolicy;
import com.talbevel.llsdk6.imsapi.provider.AccessRoleProvider;
import com.talbevel.llsdk6.imsapi.provider.AccessTaskProvider;
import com.talbevel.llsdk6.imsapi.provider.AdminRoleProvider;
import com.talbevel.llsdk6.imsapi.provider.AdminTaskProvider;
import com.talbevel.llsdk6.imsapi.provider.ApprovalPolicyProvider;
import com.talbevel.llsdk6.imsapi.provider.BusinessPolicySetProvider;
import com.talbevel.llsdk6.imsapi.provider.CertificationPolicyProvider;
import com.talbevel.llsdk6.imsapi.provider.EnvironmentSettingsProvider;
import com.talbevel.llsdk6.imsapi.provider.ExtendedAttributeProvider;
import com.talbevel.llsdk6.imsapi.provider.ManagedObjectProvider;
import com.talbevel.llsdk6.imsapi.provider.PasswordPolicyProvider;
import com.talbevel.llsdk6.imsapi.provider.ProvisioningRoleProvider;
import com.talbevel.llsdk6.imsapi.provider.ScreenDefinitionProvider;
import com.talbevel.llsdk6.imsapi.provider.ScreenProvider;
import com.talbevel.llsdk6.imsapi.provider.SecurityProvider;
import com.talbevel.llsdk6.imsapi.provider.SynchronizationProvider;
import com.talbevel.llsdk6.imsapi.provider.TabDefinitionProvider;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.utility.VersionInfo;
import com.talbevel.llsdk6.imsimpl.ImsApiFactory;
import com.talbevel.llsdk6.imsimpl.collections.PropertyDictImpl;
import com.talbevel.llsdk6.imsimpl.directory.ImsDirectoryImpl;
import com.talbevel.llsdk6.imsimpl.jdbcmanagedobject.JDBCManagedObjectProvider;
import com.talbevel.llsdk6.imsimpl.provider.AccessRoleProviderImpl;
import com.talbevel.llsdk6.imsimpl.provider.AccessTaskProviderImpl;
import com.talbevel.llsdk6.imsimpl.provider.AdminRoleProviderImpl;
import com.talbevel.llsdk6.imsimpl.provider.AdminTaskProviderImpl;
import com.talbevel.llsdk6.imsimpl.provider.ApprovalPolicyProviderImpl;
import com.talbevel.llsdk6.imsimpl.provider.BusinessPolicyProviderImpl;
import com.talbevel.llsdk6.imsimpl.provider.DynamicKeysProviderImpl;
import com.talbevel.llsdk6.imsimpl.provider.EnvironmentSettingsProviderImpl;
import com.talbevel.llsdk6.imsimpl.provider.GroupProviderImpl;
import com.talbevel.llsdk6.imsimpl.provider.OfflineEndpointTaskProviderImpl;
import com.talbevel.llsdk6.imsimpl.provider.ProvisioningObjectProviderImpl;
import com.talbevel.llsdk6.imsimpl.provider.OrganizationProviderImpl;
import com.talbevel.llsdk6.imsimpl.provider.PasswordPolicyProviderImpl;
import com.talbevel.llsdk6.imsimpl.provider.PasswordsProviderImpl;
import com.talbevel.llsdk6.imsimpl.provider.ProvisioningRoleProviderImpl;
import com.talbevel.llsdk6.imsimpl.provider.QuestionAndAnswerConfigurationProviderImpl;
import com.talbevel.llsdk6.imsimpl.provider.ScreenProviderImpl;
import com.talbevel.llsdk6.imsimpl.provider.SecurityProviderImpl;
import com.talbevel.llsdk6.imsimpl.provider.SmsConfigurationTaskProviderImpl;
import com.talbevel.llsdk6.imsimpl.provider.SynchronizationProviderImpl;
import com.talbevel.llsdk6.imsimpl.provider.TaskResubmissionPolicyProviderImpl;
import com.talbevel.llsdk6.imsimpl.provider.TrustConfigurationProviderImpl;
import com.talbevel.llsdk6.imsimpl.provider.UserProviderImpl;
import com.talbevel.llsdk6.imsimpl.securityengine.AuthorizationCacheManager;
import com.talbevel.sdk.apiutil.SmApiException;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * An environment kept in the object store (type ENVIRONMENT): its settings (name, alias,
 * publicalias, baseurl, version, directory, provisioningdirectory, publicuser, jobtimeout, as the
 * environment file gives them), its linked data and the settings definitions, and the providers
 * of its objects.
 */
public class ImsEnvironmentImpl implements ImsEnvironment, Serializable {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = Logger.getLogger(ImsEnvironmentImpl.class);

    /**
     * load compares stored types to this value by identity.
     */
    public static final ObjectType ENVIRONMENT = ObjectType.fromString("ENVIRONMENT");

    /**
     * Transient fields do not survive serialization. provider() and linkedData() rebuild their
     * maps when they find them null.
     */
    private final transient ImsApi api;
    private final String uniqueName;
    private final Properties settings;
    private transient Map<String, PropertyDict> linkedData;
    /**
     * Keys are ObjectTypes or the strings "approval", "synchronization", "settings", "security"
     * and "screens". The getters for screens, screen definitions and tab definitions share the one
     * "screens" entry.
     */
    private transient Map<Object, Object> providers = new HashMap<Object, Object>();
    /** The server's plug-ins and the environment's own, made on first use. */
    private transient PluginManager pluginManager;

    private ImsEnvironmentImpl(ImsApi api, String uniqueName, Properties settings) {
        this.api = api;
        this.uniqueName = uniqueName;
        this.settings = settings;
    }

    /**
     * A fresh store each call; it holds only its id, and "" is the id under which environments are
     * kept.
     */
    private static EnvironmentStore envStore() {
        return new EnvironmentStore("");
    }

    /**
     * Creates the environment from its settings and stores it; an environment with the same name
     * is replaced (its unique name and objects are kept).
     */
    public static ImsEnvironmentImpl create(ImsApi api, String friendlyName, Properties settings) throws SmApiException {
        // Copies the settings so the caller's Properties is not altered, and forces "name" to the
        // friendly name.
        Properties props = new Properties();
        props.putAll(settings);
        props.setProperty("name", friendlyName);
        // The lookup ignores case. An existing environment keeps its unique name, and modify
        // replaces only the attributes in the new settings, so stored settings missing from them
        // stay stored. A new one gets "env-" plus a random UUID and no parent. Linked data is not
        // written here.
        String uniqueName = envStore().findByName(ENVIRONMENT, friendlyName);
        boolean exists = uniqueName != null;
        if (!exists)
            uniqueName = "env-" + UUID.randomUUID();
        ImsEnvironmentImpl env = new ImsEnvironmentImpl(api, uniqueName, props);
        if (exists)
            envStore().modify(uniqueName, friendlyName, env.values());
        else
            envStore().create(uniqueName, ENVIRONMENT, friendlyName, null, env.values());
        return env;
    }

    /** The stored environment, null when there is none with the unique name. */
    public static ImsEnvironmentImpl load(ImsApi api, String uniqueName) throws SmApiException {
        EnvironmentStore.Entry e = envStore().read(uniqueName);
        // Returns null both for a missing row and for a row of another type.
        if (e == null || e.type != ENVIRONMENT)
            return null;
        Properties props = new Properties();
        // Only the first value of each attribute is kept; attributes with no value are skipped.
        for (Map.Entry<String, Vector<String>> v : e.values.entrySet())
            if (!v.getValue().isEmpty())
                props.setProperty(v.getKey(), v.getValue().get(0));
        return new ImsEnvironmentImpl(api, uniqueName, props);
    }

    /** Every stored environment. */
    public static Vector<ImsEnvironment> loadAll(ImsApi api) throws SmApiException {
        Vector<ImsEnvironment> ret = new Vector<ImsEnvironment>();
        for (String name : envStore().list(ENVIRONMENT, null))
            ret.add(load(api, name));
        return ret;
    }

    /** Deletes the environment and all its objects; its cached authorizations are flushed on every server. */
    public void delete() throws SmApiException {
        // Deletes every object in the environment's own store; each delete also removes that
        // object's children. Then the environment's row, attributes and linked data go from the
        // environment store, and last the authorization caches are flushed.
        EnvironmentStore own = new EnvironmentStore(uniqueName);
        for (String name : own.list(null, null))
            own.delete(name);
        envStore().delete(uniqueName);
        AuthorizationCacheManager.flushAll(this, true);
    }

    /**
     * Each setting becomes a one-element vector. stringPropertyNames also includes keys from the
     * Properties defaults, if any.
     */
    private Map<String, Vector<String>> values() {
        Map<String, Vector<String>> values = new LinkedHashMap<String, Vector<String>>();
        for (String key : settings.stringPropertyNames()) {
            Vector<String> v = new Vector<String>();
            v.add(settings.getProperty(key));
            values.put(key, v);
        }
        return values;
    }

    public ImsApi getImsApi() {
        return api;
    }

    public Properties getSettings() {
        return settings;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public String getFriendlyName() {
        return settings.getProperty("name");
    }

    public String getAlias() {
        return settings.getProperty("alias");
    }

    public String getPublicAlias() {
        return settings.getProperty("publicalias");
    }

    /** The management domain of the environment's access policies; null when it sets none (a relational directory's). */
    public String getAccessDomain() {
        return settings.getProperty("accessdomain");
    }

    public URL getBaseURL() {
        try {
            String url = settings.getProperty("baseurl");
            // A missing or empty setting gives null. A malformed one is logged and also gives
            // null, so callers cannot tell the two apart.
            return url == null || url.length() == 0 ? null : new URL(url);
        } catch (MalformedURLException e) {
            logger.error("Invalid base URL of environment " + getFriendlyName(), e);
            return null;
        }
    }

    public void setBaseURL(URL baseURL) throws SmApiException {
        // Changes only the in-memory settings; nothing is stored until modifyObject. A null URL is
        // kept as "", which getBaseURL reads back as null.
        settings.setProperty("baseurl", baseURL == null ? "" : baseURL.toString());
    }

    public VersionInfo getVersion() {
        return new VersionInfo(settings.getProperty("version"));
    }

    public void setEnvironmentVersion(String version) throws SmApiException {
        settings.setProperty("version", version == null ? "" : version);
    }

    /** Seconds a job may run; 0 when the environment sets none. */
    public int getJobTimeout() {
        try {
            // Surrounding spaces are trimmed, so " 300 " gives 300; a value that is not a number,
            // such as "abc", gives 0.
            return Integer.parseInt(settings.getProperty("jobtimeout", "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Stores the settings and the linked data; the cached authorizations are flushed on every server. */
    public void modifyObject() throws SmApiException {
        // Passing the friendly name refreshes the stored lower-cased name. Only sections already
        // loaded into linkedData are written; if linked data was never touched, none is written.
        envStore().modify(uniqueName, getFriendlyName(), values());
        if (linkedData != null)
            for (Map.Entry<String, PropertyDict> e : linkedData.entrySet())
                envStore().writeLinkedData(uniqueName, e.getKey(), e.getValue());
        AuthorizationCacheManager.flushAll(this, true);
    }

    /** The named linked data of the environment; empty (stored on the next modify) when it has none. */
    public PropertyDict getLinkedDataDict(String name) throws SmApiException {
        Map<String, PropertyDict> ld = linkedData();
        PropertyDict dict = ld.get(name);
        if (dict == null)
            ld.put(name, dict = new PropertyDictImpl(name, new Hashtable()));
        return dict;
    }

    public void setLinkedDataDict(PropertyDict dict) throws SmApiException {
        // dict must be a PropertyDictImpl; its name becomes the section key. It is stored on the
        // next modifyObject.
        linkedData().put(((PropertyDictImpl) dict).getName(), dict);
    }

    /** Replaces the section and stores it at once. */
    public void storeLinkedData(String name, Map props) throws SmApiException {
        // Copied into a Hashtable, so props must hold no null keys or values. The cache and the
        // store are both updated at once.
        PropertyDict dict = new PropertyDictImpl(name, new Hashtable(props));
        linkedData().put(name, dict);
        envStore().writeLinkedData(uniqueName, name, dict);
    }

    /** The section's properties, null when the environment has none. */
    public Map<String, String> getLinkedData(String name) throws SmApiException {
        return linkedData().get(name);
    }

    /** The names of the environment's linked data sections. */
    public Vector<String> getLinkedDataSectionNames() throws SmApiException {
        return new Vector<String>(linkedData().keySet());
    }

    /**
     * Synchronized so that concurrent first calls load the sections only once; every stored
     * section is wrapped in a PropertyDictImpl under its name.
     */
    private synchronized Map<String, PropertyDict> linkedData() throws SmApiException {
        if (linkedData == null) {
            linkedData = new LinkedHashMap<String, PropertyDict>();
            for (Map.Entry<String, Hashtable<String, String>> e : envStore().readLinkedData(uniqueName).entrySet())
                linkedData.put(e.getKey(), new PropertyDictImpl(e.getKey(), e.getValue()));
        }
        return linkedData;
    }

    // ---- directories

    private ImsDirectory findDirectory(String name) throws SmApiException {
        // A blank name or a missing api gives null, but a name that matches no directory throws. A
        // directory matches by friendly name ignoring case, or by unique name exactly.
        if (name == null || name.length() == 0 || api == null)
            return null;
        for (ImsDirectory dir : api.getImsDirectories())
            if (name.equalsIgnoreCase(dir.getFriendlyName()) || name.equals(dir.getUniqueName()))
                return dir;
        throw new NoSuchObjectException("Directory " + name + " of environment " + getFriendlyName() + " not found");
    }

    /** The user directory, as this environment sees it: the users it hands out belong to the environment. */
    public ImsDirectory getImsDirectory() throws SmApiException {
        ImsDirectory dir = findDirectory(settings.getProperty("directory"));
        // Only an ImsDirectoryImpl gets the environment-bound view; any other directory, or null,
        // is returned as is.
        return dir instanceof ImsDirectoryImpl ? ((ImsDirectoryImpl) dir).forEnvironment(this) : dir;
    }

    public ImsDirectory getProvisioningDirectory() throws SmApiException {
        return findDirectory(settings.getProperty("provisioningdirectory"));
    }

    public Organization getRootOrganization() throws SmApiException {
        ImsDirectory dir = getImsDirectory();
        return dir == null ? null : dir.getRootOrganization();
    }

    /** The user that anonymous (public) tasks run as: the directory's user named by publicuser. */
    public User getPublicUser() throws SmApiException {
        return getPublicUser(null);
    }

    public User getPublicUser(Enumeration attributes) throws SmApiException {
        // Requires both a publicuser setting and a directory; otherwise NoSuchObjectException. The
        // attributes are passed on to findUser; the one-argument form passes null.
        String name = settings.getProperty("publicuser");
        if (name == null || name.length() == 0)
            throw new NoSuchObjectException("Environment " + getFriendlyName() + " has no public user");
        ImsDirectory dir = getImsDirectory();
        if (dir == null)
            throw new NoSuchObjectException("Environment " + getFriendlyName() + " has no directory");
        return dir.getUserProvider().findUser(name, attributes);
    }

    public synchronized PluginManager getPluginManager() {
        // Made on first call under the instance lock and reused afterwards.
        if (pluginManager == null)
            pluginManager = ImsApiFactory.getPluginManager(this);
        return pluginManager;
    }

    /** The approval policies of the event that the environment itself holds. */
    public List<ApprovalPolicy> getEventWorkflowApprovalPolicies(String eventName) throws SmApiException {
        return getApprovalPolicyProvider().getApprovalPolicies(null, eventName);
    }

    public Vector getAttributeDetails(ObjectType type) throws SmApiException {
        ManagedObjectProvider p = getManagedObjectProvider(type);
        // A type with no provider gives an empty vector; otherwise a copy of the provider's
        // attribute definitions.
        return p == null ? new Vector() : new Vector(p.getManagedObjectDefinition().getAttributeDefinitions());
    }

    /** Roles, and the objects of no directory type (generic objects). */
    public boolean isAdministerable(ObjectType type) {
        return type == ObjectType.ADMIN_ROLE || type == ObjectType.ACCESS_ROLE || type == ObjectType.PROVISIONING_ROLE
                || type == ObjectType.NONE;
    }

    public boolean isOwnable(ObjectType type) {
        // Every administerable type, plus identity policy sets.
        return isAdministerable(type) || type == ObjectType.IDENTITY_POLICYSET;
    }

    // ---- providers

    private synchronized Object provider(Object key) throws SmApiException {
        // Field initializers do not run for transient fields on deserialization, so the map is
        // recreated here. Only non-null providers are cached, so an unknown key is looked up again
        // on every call.
        if (providers == null)
            providers = new HashMap<Object, Object>();
        Object p = providers.get(key);
        if (p == null) {
            p = newProvider(key);
            if (p != null)
                providers.put(key, p);
        }
        return p;
    }

    /**
     * ObjectType keys are matched by identity and string keys by equals, in this order. ACCOUNT
     * and ENDPOINT each get their own cached instance, built with their own type.
     */
    private Object newProvider(Object key) throws SmApiException {
        if (key == ObjectType.USER)
            return new UserProviderImpl(this);
        if (key == ObjectType.GROUP)
            return new GroupProviderImpl(this);
        if (key == ObjectType.ORG)
            return new OrganizationProviderImpl(this);
        if (key == ObjectType.ADMIN_TASK)
            return new AdminTaskProviderImpl(this);
        if (key == ObjectType.ACCESS_TASK)
            return new AccessTaskProviderImpl(this);
        if (key == ObjectType.ADMIN_ROLE)
            return new AdminRoleProviderImpl(this);
        if (key == ObjectType.ACCESS_ROLE)
            return new AccessRoleProviderImpl(this);
        if (key == ObjectType.PROVISIONING_ROLE)
            return new ProvisioningRoleProviderImpl(this);
        if (key == ObjectType.PASSWORD_POLICY)
            return new PasswordPolicyProviderImpl(this);
        if (key == ObjectType.IDENTITY_POLICYSET)
            return new BusinessPolicyProviderImpl(this);
        if ("approval".equals(key))
            return new ApprovalPolicyProviderImpl(this);
        if ("synchronization".equals(key))
            return new SynchronizationProviderImpl(this);
        if ("settings".equals(key))
            return new EnvironmentSettingsProviderImpl(this);
        if ("security".equals(key))
            return new SecurityProviderImpl(this);
        if ("screens".equals(key))
            return new ScreenProviderImpl(this);
        if (key == ObjectType.ACCOUNT || key == ObjectType.ENDPOINT)
            return new ProvisioningObjectProviderImpl(this, (ObjectType) key);
        if (key == OfflineEndpointTask.OFFLINE_ENDPOINT_TASK)
            return new OfflineEndpointTaskProviderImpl(this);
        if (key == QuestionAndAnswerConfiguration.QNA_CONFIG_OBJECT_TYPE)
            return new QuestionAndAnswerConfigurationProviderImpl(this);
        if (key == SmsConfiguration.SMS_CONFIGURATION)
            return new SmsConfigurationTaskProviderImpl(this);
        if (key == TaskResubmissionPolicy.TASK_RESUBMISSION_POLICY)
            return new TaskResubmissionPolicyProviderImpl(this);
        if (key == TrustConfiguration.TRUST_CONFIGURATION_OBJECTTYPE)
            return new TrustConfigurationProviderImpl(this);
        if (key == PasswordsProviderImpl.getObjectType())
            return new PasswordsProviderImpl(this);
        if (key == DynamicKeysProviderImpl.getObjectType())
            return new DynamicKeysProviderImpl(this);
        // Objects of no directory type (the blank subject of a task that acts on no object, generic objects that
        // DeleteObject finds) are kept like the JDBC types; a blank subject is stored only when its task stores it.
        if (key == ObjectType.NONE)
            return newJDBCProvider(ObjectType.NONE);
        // Types whose marshalling code is in [20200, 20220) go to the JDBC classes: 20200 and
        // 20219 qualify, 20220 does not.
        if (key instanceof ObjectType && ((ObjectType) key).getMarshallingCode() >= 20200
                && ((ObjectType) key).getMarshallingCode() < 20220)
            return newJDBCProvider((ObjectType) key);
        return null;
    }

    /** The providers of the JDBC types that the server's own classes implement, by type name. */
    private static final Map<String, String> JDBC_PROVIDERS = new HashMap<String, String>();
    static {
        JDBC_PROVIDERS.put("WORKFLOW TEMPLATE", "com.talbevel.ims.managedobjectprovider.impl.WorkflowTemplateProviderImpl");
        JDBC_PROVIDERS.put("CONNECTION", "com.talbevel.llsdk6.imsimpl.connectionmgr.ConnectionManagedObjectProvider");
    }

    /** The provider of a type kept by the JDBC managed object classes: its own class, else the plain one. */
    private Object newJDBCProvider(ObjectType type) throws SmApiException {
        // A directory failure is only logged at debug level, and the provider is built with a null
        // directory.
        ImsDirectory dir = null;
        try {
            dir = getImsDirectory();
        } catch (SmApiException e) {
            logger.debug("No directory for the " + type + " provider of " + getFriendlyName(), e);
        }
        String className = JDBC_PROVIDERS.get(type.getFriendlyName());
        if (className == null)
            return new JDBCManagedObjectProvider(type, this, dir, null);
        try {
            return Class.forName(className).getConstructor(ObjectType.class, ImsEnvironment.class, ImsDirectory.class,
                ImsManagedObjectDefinition.class).newInstance(type, this, dir, null);
        } catch (Exception e) {
            throw EnvironmentStore.error("Cannot create the provider " + className, e);
        }
    }

    /** The provider of the type, null when the environment has none. */
    public ManagedObjectProvider<? extends ManagedObject> getManagedObjectProvider(ObjectType type) throws SmApiException {
        // A null type gives null; otherwise this relies on provider() returning null for keys with
        // no provider.
        return type == null ? null : (ManagedObjectProvider<? extends ManagedObject>) provider(type);
    }

    /** The environment configures no extended attribute providers. */
    public ExtendedAttributeProvider getExtendedAttributeProvider(ObjectType type, String attributeName) throws SmApiException {
        return null;
    }

    public EnvironmentSettingsProvider getEnvironmentSettingsProvider() {
        // These getters go through get(), which logs and returns null on failure; the getters that
        // call provider() directly throw SmApiException instead.
        return (EnvironmentSettingsProvider) get("settings");
    }

    public AccessRoleProvider getAccessRoleProvider() {
        return (AccessRoleProvider) get(ObjectType.ACCESS_ROLE);
    }

    public AccessTaskProvider getAccessTaskProvider() {
        return (AccessTaskProvider) get(ObjectType.ACCESS_TASK);
    }

    public AdminRoleProvider getAdminRoleProvider() {
        return (AdminRoleProvider) get(ObjectType.ADMIN_ROLE);
    }

    public AdminTaskProvider getAdminTaskProvider() {
        return (AdminTaskProvider) get(ObjectType.ADMIN_TASK);
    }

    public ApprovalPolicyProvider getApprovalPolicyProvider() throws SmApiException {
        return (ApprovalPolicyProvider) provider("approval");
    }

    public BusinessPolicySetProvider getBusinessPolicySetProvider() throws SmApiException {
        return (BusinessPolicySetProvider) provider(ObjectType.IDENTITY_POLICYSET);
    }

    /** The environment holds no certification policies. */
    public CertificationPolicyProvider getCertificationPolicyProvider() {
        return null;
    }

    public PasswordPolicyProvider getPasswordPolicyProvider() {
        return (PasswordPolicyProvider) get(ObjectType.PASSWORD_POLICY);
    }

    public ProvisioningRoleProvider getProvisioningRoleProvider() throws SmApiException {
        return (ProvisioningRoleProvider) provider(ObjectType.PROVISIONING_ROLE);
    }

    public ScreenProvider getScreenProvider() throws SmApiException {
        return (ScreenProvider) provider("screens");
    }

    public ScreenDefinitionProvider getScreenDefinitionProvider() throws SmApiException {
        // Casts the shared "screens" instance, so ScreenProviderImpl must also implement
        // ScreenDefinitionProvider, and TabDefinitionProvider below.
        return (ScreenDefinitionProvider) provider("screens");
    }

    public SecurityProvider getSecurityProvider() {
        return (SecurityProvider) get("security");
    }

    public SynchronizationProvider getSynchronizationProvider() throws SmApiException {
        return (SynchronizationProvider) provider("synchronization");
    }

    public TabDefinitionProvider getTabDefinitionProvider() throws SmApiException {
        return (TabDefinitionProvider) provider("screens");
    }

    /**
     * Lets getters that declare no exception use provider(); a failure is logged and gives null.
     */
    private Object get(Object key) {
        try {
            return provider(key);
        } catch (SmApiException e) {
            logger.error("No provider " + key + " for environment " + getFriendlyName(), e);
            return null;
        }
    }

    public boolean equals(Object o) {
        // Equal to any ImsEnvironment with the same unique name, whatever its class; hashCode uses
        // the same field, so the two agree.
        return o instanceof ImsEnvironment && uniqueName.equals(((ImsEnvironment) o).getUniqueName());
    }

    public int hashCode() {
        return uniqueName.hashCode();
    }

    public String toString() {
        return getFriendlyName() + " (" + uniqueName + ")";
    }
}
