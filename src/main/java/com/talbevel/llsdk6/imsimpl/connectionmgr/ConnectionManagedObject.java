/*
 * Represents one stored connection as a JDBC managed object whose attributes are its name, type,
 * host, port, database, user, driver, protocol and flags. The typed getters and setters go through
 * two private helpers that read and write attributes by name and turn SmApiException into
 * IllegalStateException. checkForSingletonObject asks the provider for other connections of the
 * same type. duplicate and createCopyAsNew build new instances from the original values,
 * permissions and provider.
 */
package com.talbevel.llsdk6.imsimpl.connectionmgr;

import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsimpl.jdbcmanagedobject.JDBCManagedObject;
import com.talbevel.llsdk6.imsimpl.jdbcmanagedobject.JDBCManagedObjectProvider;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Map;

/**
 * A connection to an outside server or database that administrators can make active (a JDBC
 * data source, an ELM server, ...). Its name is unique; a singleton connection type has at most one
 * connection in an environment.
 */
public class ConnectionManagedObject extends JDBCManagedObject {

    private static final long serialVersionUID = 1L;

    /**
     * Resolved from the string CONNECTION once, when the class loads; the provider reports it as
     * its object type.
     */
    public static final ObjectType CONNECTION_OBJECT_TYPE = ObjectType.fromString("CONNECTION");

    /**
     * Attribute names under which each connection's values are stored; the accessors below read
     * and write them as strings, the port included.
     */
    public static final String CONNECTION_NAME = "CONNECTION_NAME";
    public static final String CONNECTION_TYPE = "CONNECTION_TYPE";
    public static final String CONNECTION_DESCRIPTION = "CONNECTION_DESCRIPTION";
    public static final String HOST_NAME = "HOST_NAME";
    public static final String PORT = "PORT";
    public static final String DATABASE_NAME = "DATABASE_NAME";
    public static final String USER_ID = "USER_ID";
    public static final String PASSWORD = "PASSWORD";
    public static final String DATABASE_DRIVER = "DATABASE_DRIVER";
    public static final String DATABASE_TYPE = "DATABASE_TYPE";
    public static final String PROTOCOL = "PROTOCOL";
    /** "true" for a connection made active by default */
    public static final String IS_DEFAULT = "IS_DEFAULT";
    /** "true" for a connection whose type has at most one connection */
    public static final String IS_SINGLETON = "IS_SINGLETON";

    public ConnectionManagedObject(ObjectType type, String envOid, String dirOid, Map properties,
            AttributeRightsCollection permissions, JDBCManagedObjectProvider provider) {
        super(type, envOid, dirOid, properties, permissions, provider);
    }

    public ConnectionManagedObject(ManagedObject parent, ObjectType type, String envOid, String dirOid, Map properties,
            AttributeRightsCollection permissions, JDBCManagedObjectProvider provider) {
        super(parent, type, envOid, dirOid, properties, permissions, provider);
    }

    public ConnectionManagedObject(ObjectType type, String envOid, String dirOid, String uniqueName, Map properties,
            AttributeRightsCollection permissions, JDBCManagedObjectProvider provider) {
        super(type, envOid, dirOid, uniqueName, properties, permissions, provider);
    }

    /**
     * Makes the connection name the attribute that gives the object its friendly name.
     */
    protected String getFriendlyNameAttribute() {
        return CONNECTION_NAME;
    }

    /**
     * Reads an attribute by name; a failure is logged and rethrown as IllegalStateException, so
     * the getters declare no checked exception but callers must expect this unchecked one.
     */
    private String get(String name) {
        try {
            return getAttribute(name);
        } catch (SmApiException e) {
            logger.error("Unable to read " + name + " of connection " + getUniqueName(), e);
            throw new IllegalStateException("Unable to read " + name, e);
        }
    }

    /**
     * Writes work the same way: an SmApiException from setAttribute is logged and rethrown
     * unchecked.
     */
    private void set(String name, String value) {
        try {
            setAttribute(name, value);
        } catch (SmApiException e) {
            logger.error("Unable to set " + name + " of connection " + getUniqueName(), e);
            throw new IllegalStateException("Unable to set " + name, e);
        }
    }

    public String getConnectionName() {
        return get(CONNECTION_NAME);
    }

    public void setConnectionName(String name) {
        set(CONNECTION_NAME, name);
    }

    public String getConnectionType() {
        return get(CONNECTION_TYPE);
    }

    public void setConnectionType(String type) {
        set(CONNECTION_TYPE, type);
    }

    public String getConnectionDescription() {
        return get(CONNECTION_DESCRIPTION);
    }

    public void setConnectionDescription(String description) {
        set(CONNECTION_DESCRIPTION, description);
    }

    public String getHostName() {
        return get(HOST_NAME);
    }

    public void setHostName(String hostName) {
        set(HOST_NAME, hostName);
    }

    public String getPort() {
        return get(PORT);
    }

    public void setPort(String port) {
        set(PORT, port);
    }

    public String getDatabaseName() {
        return get(DATABASE_NAME);
    }

    public void setDatabaseName(String databaseName) {
        set(DATABASE_NAME, databaseName);
    }

    public String getUserID() {
        return get(USER_ID);
    }

    public void setUserID(String userID) {
        set(USER_ID, userID);
    }

    public String getDatabaseDriver() {
        return get(DATABASE_DRIVER);
    }

    public void setDatabaseDriver(String driver) {
        set(DATABASE_DRIVER, driver);
    }

    public String getDatabaseType() {
        return get(DATABASE_TYPE);
    }

    public void setDatabaseType(String type) {
        set(DATABASE_TYPE, type);
    }

    public String getProtoCol() {
        return get(PROTOCOL);
    }

    public void setProtoCol(String protocol) {
        set(PROTOCOL, protocol);
    }

    /**
     * Case is ignored, so "TRUE" counts; an absent value (null) gives false, since
     * equalsIgnoreCase(null) is false.
     */
    public boolean isSingleton() {
        return "true".equalsIgnoreCase(get(IS_SINGLETON));
    }

    public boolean isDefault() {
        return "true".equalsIgnoreCase(get(IS_DEFAULT));
    }

    /** True when the attribute's value differs from the one read. */
    public boolean isAttributeDirty(String attributeName) throws SmApiException {
        return hasAttributeChanged(attributeName);
    }

    /** The stored connection of this one's type, other than this one; null when there is none. */
    public ConnectionManagedObject checkForSingletonObject() throws SmApiException {
        // The cast expects this object's provider to be a ConnectionManagedObjectProvider; any
        // other provider type raises ClassCastException.
        ConnectionManagedObjectProvider provider = (ConnectionManagedObjectProvider) jdbcProvider();
        // Walks the stored connections whose CONNECTION_TYPE equals this one's and returns the
        // first whose unique name differs, ignoring case. When getUniqueName returns null,
        // String.valueOf makes it "null", so any stored connection of the type is returned. For
        // example, a new second "JDBC" connection finds the existing one.
        for (ConnectionManagedObject c : provider.findByType(getConnectionType()))
            if (!c.getUniqueName().equalsIgnoreCase(String.valueOf(getUniqueName())))
                return c;
        return null;
    }

    public Object duplicate() throws SmApiException {
        // A persisted connection is rebuilt with its unique name and an unpersisted one without
        // it. Both start from the original values (_getOriginalHT), with the same permissions and
        // provider.
        ConnectionManagedObject ret = persisted()
                ? new ConnectionManagedObject(_getObjectType(), _getEnvUniqueName(), _getDirUniqueName(), getUniqueName(),
                        _getOriginalHT(), _collectionFromPerms(), (JDBCManagedObjectProvider) _provider)
                : new ConnectionManagedObject(_getObjectType(), _getEnvUniqueName(), _getDirUniqueName(), _getOriginalHT(),
                        _collectionFromPerms(), (JDBCManagedObjectProvider) _provider);
        // _updateFromOther(this) is applied after construction, on top of the original values.
        ret._updateFromOther(this);
        return ret;
    }

    public Object createCopyAsNew() throws SmApiException {
        // Unlike duplicate, this never passes a unique name, even for a persisted connection, and
        // it finishes with _copyFromSource instead of _updateFromOther.
        ConnectionManagedObject ret = new ConnectionManagedObject(_getObjectType(), _getEnvUniqueName(), _getDirUniqueName(),
                _getOriginalHT(), _collectionFromPerms(), (JDBCManagedObjectProvider) _provider);
        ret._copyFromSource(this);
        return ret;
    }
}
