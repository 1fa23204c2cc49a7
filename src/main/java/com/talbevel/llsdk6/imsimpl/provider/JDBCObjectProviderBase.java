package com.talbevel.llsdk6.imsimpl.provider;

import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsimpl.jdbcmanagedobject.JDBCManagedObject;
import com.talbevel.llsdk6.imsimpl.jdbcmanagedobject.JDBCManagedObjectProvider;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Map;

/**
 * Base of the providers of the environment's configuration objects kept in the object store by
 * the JDBC managed object classes: every object the provider makes is of its own object class.
 */
public abstract class JDBCObjectProviderBase<T extends ManagedObject> extends JDBCManagedObjectProvider<T> {

    protected JDBCObjectProviderBase(ObjectType type, ImsEnvironment env) {
        super(type, env, null, null);
    }

    /** Makes an object of the provider's class (its Impl); uniqueName null for a new one. */
    protected abstract T newObject(String envOid, String uniqueName, Map props, AttributeRightsCollection arc);

    public T createManagedObject(Map props, String envOID, String uniqueName, AttributeRightsCollection arc) throws SmApiException {
        return newObject(envOID, uniqueName, props, arc);
    }

    protected T createManagedObject(ManagedObject parent, ObjectType type, String env_oid, String dir_oid, Map props,
            AttributeRightsCollection arc) throws SmApiException {
        return newObject(env_oid, null, props, arc);
    }

    protected T getManagedObjectImpl(ObjectType type, String env_oid, String dir_oid, String uniqueName, Map props,
            AttributeRightsCollection arc) throws SmApiException {
        return newObject(env_oid, uniqueName, props, arc);
    }

    /** The object with the unique name, else the one whose "name" is the name; NoSuchObjectException when neither. */
    public T findManagedObject(String name) throws SmApiException {
        T mo = getManagedObject(name, null);
        if (mo == null)
            mo = findManagedObjectByUniqueAttribute(JDBCObject.ATTR_NAME, name, null);
        if (mo == null)
            throw new NoSuchObjectException("No " + type.getDisplayName() + " " + name);
        return mo;
    }

    /** Deletes the object with the unique name; NoSuchObjectException when there is none. */
    public void deleteManagedObject(String uniqueName) throws SmApiException {
        T mo = getManagedObject(uniqueName, null);
        if (mo == null)
            throw new NoSuchObjectException("No " + type.getDisplayName() + " " + uniqueName);
        mo.delete();
    }

    /** A configuration object: a JDBC managed object with typed attribute reads. */
    public static class JDBCObject extends JDBCManagedObject {

        private static final long serialVersionUID = 1L;

        public static final String ATTR_NAME = "name";

        public JDBCObject(ObjectType type, String envOid, String uniqueName, Map props, AttributeRightsCollection arc,
                JDBCManagedObjectProvider provider) {
            super(type, envOid, null, uniqueName, props, arc, provider);
        }

        protected String getFriendlyNameAttribute() {
            return ATTR_NAME;
        }

        protected String str(String name) throws SmApiException {
            return getAttribute(name);
        }

        protected boolean bool(String name) throws SmApiException {
            return Boolean.parseBoolean(getAttribute(name));
        }

        protected int num(String name) throws SmApiException {
            String v = getAttribute(name);
            try {
                return v == null ? 0 : Integer.parseInt(v.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }
}
