package com.talbevel.llsdk6.imsimpl.provider;

import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.provider.ManagedObjectProvider;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsimpl.environment.StoredObjectImpl;
import com.talbevel.llsdk6.imsimpl.environment.StoredObjectProvider;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Hashtable;
import java.util.Map;

/**
 * The (encrypted) key store password of each environment, kept in the object store under the
 * environment's unique name in the attribute "password".
 */
public class PasswordsProviderImpl extends StoredObjectProvider<ManagedObject> {

    public static final String ATTR_PASSWORD = "password";

    public PasswordsProviderImpl(ImsEnvironment env) {
        super(env, getObjectType(), new String[] { StoredEntry.ATTR_NAME, ATTR_PASSWORD }, null);
    }

    public static ObjectType getObjectType() {
        return ObjectType.fromString("PASSWORDS");
    }

    protected ManagedObject newObject(String uniqueName, Map props, ManagedObject parent) {
        return new StoredEntry(type, env, this, uniqueName, props);
    }

    /** The stored password of the environment, null when it has none. */
    public String getEnvironmentPassword(String envId) throws SmApiException {
        ManagedObject mo = readObject(envId);
        return mo == null ? null : mo.getAttribute(ATTR_PASSWORD);
    }

    public void insertEnvironmentPassword(String envId, String encryptedPassword) throws SmApiException {
        Hashtable props = new Hashtable();
        props.put(StoredEntry.ATTR_NAME, envId);
        props.put(ATTR_PASSWORD, encryptedPassword);
        StoredEntry e = new StoredEntry(type, env, this, null, props);
        e.setUniqueName(envId);
        e.modifyObject();
    }

    /** Replaces the environment's password (storing it when it has none). */
    public void updateEnvironmentPassword(String envId, String encryptedPassword) throws SmApiException {
        ManagedObject mo = readObject(envId);
        if (mo == null) {
            insertEnvironmentPassword(envId, encryptedPassword);
            return;
        }
        mo.setAttribute(ATTR_PASSWORD, encryptedPassword);
        mo.modifyObject();
    }

    /** A stored entry of a type that has no object class of its own. */
    public static class StoredEntry extends StoredObjectImpl {

        private static final long serialVersionUID = 1L;

        public StoredEntry(ObjectType type, ImsEnvironment env, ManagedObjectProvider provider, String uniqueName, Map props) {
            super(type, env, provider, uniqueName, props, null);
        }

        /** Sets the unique name the new entry is stored under. */
        void setUniqueName(String uniqueName) {
            _setUniqueName(uniqueName);
        }

        protected StoredObjectImpl newInstance(Map props) throws SmApiException {
            return new StoredEntry(_getObjectType(), _env, getProvider(), null, props);
        }
    }
}
