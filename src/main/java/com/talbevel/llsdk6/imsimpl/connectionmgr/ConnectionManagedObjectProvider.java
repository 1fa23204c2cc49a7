/*
 * Creates and finds the connections of an environment on top of the inherited JDBC managed object
 * provider. The factory methods build ConnectionManagedObject instances tied to this provider.
 * getConnectionManagedObject resolves an identifier first by unique name and then by connection
 * name. getDefaultConnectionMOs filters all connections by their IS_DEFAULT flag, and findByType
 * serves the singleton check of ConnectionManagedObject.
 */
package com.talbevel.llsdk6.imsimpl.connectionmgr;

import com.talbevel.llsdk6.imsapi.ImsDirectory;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.metadata.ImsManagedObjectDefinition;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsimpl.jdbcmanagedobject.JDBCManagedObjectProvider;
import com.talbevel.llsdk6.imsimpl.jdbcmanagedobject.SQLStatement;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * The connections of an environment, kept in the object store.
 */
public class ConnectionManagedObjectProvider extends JDBCManagedObjectProvider<ConnectionManagedObject> {

    public ConnectionManagedObjectProvider(ObjectType type, ImsEnvironment env, ImsDirectory dir, ImsManagedObjectDefinition def) {
        super(type, env, dir, def);
    }

    /**
     * Static, so the type is known without an instance.
     */
    public static ObjectType getObjectType() {
        return ConnectionManagedObject.CONNECTION_OBJECT_TYPE;
    }

    /**
     * The parent decides the constructor: with null none is passed, otherwise the parent is handed
     * to the new object.
     */
    protected ConnectionManagedObject createManagedObject(ManagedObject parent, ObjectType type, String env_oid, String dir_oid,
            Map props, AttributeRightsCollection arc) throws SmApiException {
        return parent == null ? new ConnectionManagedObject(type, env_oid, dir_oid, props, arc, this)
                : new ConnectionManagedObject(parent, type, env_oid, dir_oid, props, arc, this);
    }

    public ConnectionManagedObject createManagedObject(Map props, String envOID, String uniqueName, AttributeRightsCollection arc)
            throws SmApiException {
        // Uses this provider's own type and directory (dirOid()), not values from the caller.
        return new ConnectionManagedObject(type, envOID, dirOid(), uniqueName, props, arc, this);
    }

    protected ConnectionManagedObject getManagedObjectImpl(ObjectType type, String env_oid, String dir_oid, String uniqueName,
            Map props, AttributeRightsCollection arc) throws SmApiException {
        return new ConnectionManagedObject(type, env_oid, dir_oid, uniqueName, props, arc, this);
    }

    /** The connection with the unique name, else the one with the name; null when there is none. */
    public ConnectionManagedObject getConnectionManagedObject(String id) throws SmApiException {
        // Tries id as a unique name first; when nothing matches, it is taken as a connection name,
        // so "Finance DB" given instead of the unique name still finds the connection.
        ConnectionManagedObject c = getManagedObject(id, null);
        return c != null ? c : findConnectionManagedObject(id);
    }

    /** The connection with the name; null when there is none. */
    public ConnectionManagedObject findConnectionManagedObject(String connectionName) throws SmApiException {
        return findManagedObjectByUniqueAttribute(ConnectionManagedObject.CONNECTION_NAME, connectionName, null);
    }

    /** The connections made active by default. */
    /** The connections marked default; none when they can't be read. */
    public List<ConnectionManagedObject> getDefaultConnectionMOs() {
        // Reads every connection and keeps those whose IS_DEFAULT is "true" in any case. If
        // findAll fails, the error is logged and an empty list is returned; an
        // IllegalStateException from isDefault passes through.
        List<ConnectionManagedObject> ret = new ArrayList<ConnectionManagedObject>();
        try {
            for (ConnectionManagedObject c : findAll(null))
                if (c.isDefault())
                    ret.add(c);
        } catch (SmApiException e) {
            Logger.getLogger(getClass()).error("Default connections could not be read", e);
        }
        return ret;
    }

    /**
     * Package-private for ConnectionManagedObject.checkForSingletonObject; it selects the
     * connections whose CONNECTION_TYPE equals the given value.
     */
    Vector<ConnectionManagedObject> findByType(String connectionType) throws SmApiException {
        SQLStatement sql = createSQLStatement();
        sql.where(ConnectionManagedObject.CONNECTION_TYPE, connectionType);
        return find(sql, null);
    }
}
