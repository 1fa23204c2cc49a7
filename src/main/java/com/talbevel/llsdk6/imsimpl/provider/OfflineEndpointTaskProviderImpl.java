/*
 * Stores and finds tasks held back for offline endpoints through the JDBC object provider base.
 * newObject builds an Impl for each stored record, and Impl reads each task field as a string
 * attribute of that record, except the id, which is the unique name. findManagedObject matches
 * five columns and returns the first task found, or throws when none match.
 */
package com.talbevel.llsdk6.imsimpl.provider;

import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.managedobject.OfflineEndpointTask;
import com.talbevel.llsdk6.imsimpl.jdbcmanagedobject.SQLStatement;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * The tasks held back because their endpoint was offline, one per task session (its unique name
 * is the task session id). Attributes: name, description, event_id, created_time,
 * last_access_time, state, priority, user_dn, endpoint_name, endpoint_type, is_endpoint_offline
 * ("true"/"false"), object_type and object_name (the object the task changes).
 */
public class OfflineEndpointTaskProviderImpl extends JDBCObjectProviderBase<OfflineEndpointTask> {

    public OfflineEndpointTaskProviderImpl(ImsEnvironment env) {
        // The object type OFFLINE_ENDPOINT_TASK is handed to the base, and Impl uses the same type
        // for each object it builds.
        super(OfflineEndpointTask.OFFLINE_ENDPOINT_TASK, env);
    }

    protected OfflineEndpointTask newObject(String envOid, String uniqueName, Map props, AttributeRightsCollection arc) {
        // this is passed as the provider, so every Impl is tied to the provider that built it.
        return new Impl(envOid, uniqueName, props, arc, this);
    }

    /**
     * The first held task on the endpoint for the object.
     *
     * @throws NoSuchElementException when there is none
     */
    public OfflineEndpointTask findManagedObject(String endpointName, String endpointType, boolean endpointOffline,
            String objectType, String objectName) throws SmApiException {
        // Each where call names a column and the value that column must hold for a stored task to
        // be found.
        SQLStatement sql = createSQLStatement();
        sql.where("endpoint_name", endpointName);
        sql.where("endpoint_type", endpointType);
        // The flag is stored as text, so String.valueOf gives the stored form: true becomes "true"
        // and false becomes "false".
        sql.where("is_endpoint_offline", String.valueOf(endpointOffline));
        sql.where("object_type", objectType);
        sql.where("object_name", objectName);
        // A null attribute-rights collection is passed to find.
        Vector<OfflineEndpointTask> found = find(sql, null);
        // NoSuchElementException is an unchecked java.util exception, unlike the
        // NoSuchObjectException that the base's findManagedObject(String) throws.
        if (found.isEmpty())
            throw new NoSuchElementException("No task held for " + objectType + " " + objectName + " on endpoint " + endpointName);
        // When several tasks match, only the first in find's order is returned.
        return found.get(0);
    }

    /** A stored OfflineEndpointTask. */
    public static class Impl extends JDBCObject implements OfflineEndpointTask {

        private static final long serialVersionUID = 1L;

        public Impl(String envOid, String uniqueName, Map props, AttributeRightsCollection arc, JDBCObjectProviderBase<OfflineEndpointTask> provider) {
            super(OFFLINE_ENDPOINT_TASK, envOid, uniqueName, props, arc, provider);
        }

        /** The task session id. */
        public String getTaskId() throws SmApiException {
            // The id needs no attribute read because the task session id serves as the unique
            // name.
            return getUniqueName();
        }

        public String getEventId() throws SmApiException {
            return str("event_id");
        }

        public String getTaskName() throws SmApiException {
            return str("name");
        }

        public String getTaskDescription() throws SmApiException {
            return str("description");
        }

        public String getCreatedTime() throws SmApiException {
            return str("created_time");
        }

        public String getLastAccessTime() throws SmApiException {
            return str("last_access_time");
        }

        public String getTaskState() throws SmApiException {
            return str("state");
        }

        public String getTaskPriority() throws SmApiException {
            return str("priority");
        }

        public String getUserDN() throws SmApiException {
            return str("user_dn");
        }

        public String getEndpointName() throws SmApiException {
            return str("endpoint_name");
        }

        public String getEndpointType() throws SmApiException {
            return str("endpoint_type");
        }
    }
}
