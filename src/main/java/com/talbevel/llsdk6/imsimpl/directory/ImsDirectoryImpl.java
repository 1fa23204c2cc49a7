package com.talbevel.llsdk6.imsimpl.directory;

import com.talbevel.llsdk6.imsapi.ImsDirectory;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.directory.DirectoryConnection;
import com.talbevel.llsdk6.imsapi.directory.DirectoryProvider;
import com.talbevel.llsdk6.imsapi.exception.AttributeNotPresentException;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.metadata.ImsManagedObjectDefinition;
import com.talbevel.llsdk6.imsapi.provider.GroupProvider;
import com.talbevel.llsdk6.imsapi.provider.OrganizationProvider;
import com.talbevel.llsdk6.imsapi.provider.UserProvider;
import com.talbevel.llsdk6.imsapi.type.AdminGroupType;
import com.talbevel.llsdk6.imsapi.type.GroupType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.utility.VersionInfo;
import com.talbevel.llsdk6.imsimpl.managedobject.UserImpl;
import com.talbevel.llsdk6.imsimpl.provider.GroupProviderImpl;
import com.talbevel.llsdk6.imsimpl.provider.OrganizationProviderImpl;
import com.talbevel.llsdk6.imsimpl.provider.UserProviderImpl;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Properties;

/**
 * A user directory kept in a relational database (see DirectoryStore), described by the
 * settings of its &lt;ImsDirectory&gt; file flattened to properties: name, description, version,
 * organizations, groups, grouptype, admingrouptype, rootorg (the unique name of the root
 * organization, "o=root" by default), Connection.datasource (JNDI name of the data source,
 * jdbc/userstore by default), Connection.userid, and the object types "User.", "Group." and
 * "Organization." (see DirectoryObjectDefinition).
 */
public class ImsDirectoryImpl implements ImsDirectory, DirectoryProvider, DirectoryConnection, java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private final String uniqueName;
    private final String friendlyName;
    private final Properties settings;
    private final DirectoryStore store;
    private final DirectoryObjectDefinition userDef;
    private final DirectoryObjectDefinition groupDef;
    private final DirectoryObjectDefinition orgDef;
    private final transient ImsEnvironment env;
    private transient UserProviderImpl userProvider;
    private transient GroupProviderImpl groupProvider;
    private transient OrganizationProviderImpl orgProvider;

    /**
     * @param uniqueName   the directory's object id in the object store
     * @param friendlyName its name
     * @param settings     its settings (DirectoryObjectModel.toProperties())
     */
    public ImsDirectoryImpl(String uniqueName, String friendlyName, Properties settings) {
        this.uniqueName = uniqueName;
        this.friendlyName = friendlyName;
        this.settings = settings == null ? new Properties() : settings;
        store = new DirectoryStore(uniqueName, this.settings.getProperty("Connection.datasource", "jdbc/userstore"));
        userDef = new DirectoryObjectDefinition(ObjectType.USER, this.settings, "User.");
        groupDef = new DirectoryObjectDefinition(ObjectType.GROUP, this.settings, "Group.");
        orgDef = new DirectoryObjectDefinition(ObjectType.ORG, this.settings, "Organization.");
        env = null;
    }

    protected ImsDirectoryImpl(ImsDirectoryImpl dir, ImsEnvironment env) {
        uniqueName = dir.uniqueName;
        friendlyName = dir.friendlyName;
        settings = dir.settings;
        store = dir.store;
        userDef = dir.userDef;
        groupDef = dir.groupDef;
        orgDef = dir.orgDef;
        this.env = env;
    }

    /**
     * The directory as the environment sees it: the same entries, but the users, groups and
     * organizations it hands out belong to the environment (its roles and policies apply to them).
     */
    public ImsDirectoryImpl forEnvironment(ImsEnvironment env) {
        return new ImsDirectoryImpl(this, env);
    }

    /** The settings the directory was created with. */
    public Properties getSettings() {
        return settings;
    }

    public DirectoryStore getStore() {
        return store;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public VersionInfo getVersion() {
        String v = settings.getProperty("version");
        return v == null ? null : new VersionInfo(v);
    }

    public boolean doesSupportOrganizations() {
        return Boolean.parseBoolean(settings.getProperty("organizations", "true"));
    }

    public boolean doesSupportGroups() {
        return Boolean.parseBoolean(settings.getProperty("groups", "true"));
    }

    public GroupType getGroupType() {
        String t = settings.getProperty("grouptype");
        return t == null ? (doesSupportGroups() ? GroupType.NESTED : GroupType.NONE) : GroupType.valueOf(t.trim().toUpperCase());
    }

    public AdminGroupType getAdminGroupType() {
        String t = settings.getProperty("admingrouptype");
        return t == null ? AdminGroupType.ALL : AdminGroupType.valueOf(t.trim().toUpperCase());
    }

    public DirectoryConnection getDirectoryConnection() {
        return this;
    }

    public String getUserID() {
        return settings.getProperty("Connection.userid");
    }

    public DirectoryProvider getDirectoryProvider() throws SmApiException {
        return this;
    }

    public synchronized UserProvider getUserProvider() {
        if (userProvider == null)
            userProvider = new UserProviderImpl(this, env);
        return userProvider;
    }

    public synchronized GroupProvider getGroupProvider() {
        if (groupProvider == null)
            groupProvider = new GroupProviderImpl(this, env);
        return groupProvider;
    }

    public synchronized OrganizationProvider getOrganizationProvider() {
        if (orgProvider == null)
            orgProvider = new OrganizationProviderImpl(this, env);
        return orgProvider;
    }

    /** The unique name of the root organization. */
    public String getRootOrgDN() {
        return settings.getProperty("rootorg", "o=root");
    }

    /** The root organization; it is created in the store the first time it is asked for. */
    public Organization getRootOrganization() throws SmApiException {
        return ((OrganizationProviderImpl) getOrganizationProvider()).getRootOrg();
    }

    public ImsManagedObjectDefinition findManagedObjectDefinition(ObjectType type) throws SmApiException {
        DirectoryObjectDefinition def = getDefinition(type);
        if (def == null)
            throw new NoSuchObjectException("The directory " + friendlyName + " has no objects of type " + type);
        return def;
    }

    /** The definition of the type, null for a type the directory does not hold. */
    public DirectoryObjectDefinition getDefinition(ObjectType type) {
        return type == ObjectType.USER ? userDef : type == ObjectType.GROUP ? groupDef : type == ObjectType.ORG ? orgDef : null;
    }

    /** @throws AttributeNotPresentException when the object has no such binary attribute */
    public byte[] getBinaryAttribute(String uniqueName, String attributeName) throws SmApiException {
        byte[] content = store.getBinary(uniqueName, attributeName);
        if (content == null)
            throw new AttributeNotPresentException(attributeName);
        return content;
    }

    public void setBinaryAttribute(String uniqueName, String attributeName, byte[] content) throws SmApiException {
        store.setBinary(uniqueName, attributeName, content);
    }

    // ---- DirectoryProvider

    public ManagedObject getObject(ObjectType type, String uniqueName, AttributeRightsCollection attributes) throws SmApiException {
        if (type == ObjectType.USER)
            return ((UserProviderImpl) getUserProvider()).getManagedObject(uniqueName, attributes);
        if (type == ObjectType.GROUP)
            return ((GroupProviderImpl) getGroupProvider()).getManagedObject(uniqueName, attributes);
        if (type == ObjectType.ORG)
            return ((OrganizationProviderImpl) getOrganizationProvider()).getManagedObject(uniqueName, attributes);
        throw new NoSuchObjectException("The directory " + friendlyName + " has no objects of type " + type);
    }

    public boolean authenticate(User user, String password) throws SmApiException {
        return ((UserImpl) user).checkPassword(password);
    }

    public String toString() {
        return friendlyName;
    }
}
