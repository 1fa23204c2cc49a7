package com.talbevel.llsdk6.imsimpl.provider;

import com.talbevel.llsdk6.imsapi.ImsDirectory;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsimpl.directory.ProvisioningDirectoryImpl;
import com.talbevel.llsdk6.imsimpl.environment.StoredObjectProvider;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Map;
import java.util.Vector;

/**
 * The accounts (ObjectType ACCOUNT) or the endpoints (ENDPOINT) of the provisioning server whose
 * user store is the environment's directory, read through its sessions; none when the directory
 * is not a provisioning directory. They are found by unique name (their handle) or friendly name
 * and searched like the environment's own objects; the server alone makes them.
 */
public class ProvisioningObjectProviderImpl extends StoredObjectProvider<ManagedObject> {

    public ProvisioningObjectProviderImpl(ImsEnvironment env, ObjectType type) {
        super(env, type, type == ObjectType.ACCOUNT
            ? new String[] { "name", "endPointName", "%ENDPOINT_TYPE%", "%USER_FRIENDLY_NAME%", "suspended" }
            : new String[] { "name", "%ENDPOINT_TYPE%" }, null);
    }

    protected ManagedObject newObject(String uniqueName, Map props, ManagedObject parent) throws SmApiException {
        throw new SmApiException("The provisioning server makes its " + type.getDisplayName() + " objects");
    }

    public Vector<ManagedObject> getAll() throws SmApiException {
        ImsDirectory dir = env.getImsDirectory();
        return dir instanceof ProvisioningDirectoryImpl ? ((ProvisioningDirectoryImpl) dir).getEndPoints(env, type == ObjectType.ACCOUNT)
            : new Vector<ManagedObject>();
    }

    protected ManagedObject readObject(String uniqueName) throws SmApiException {
        for (ManagedObject mo : getAll())
            if (mo.getUniqueName().equals(uniqueName))
                return mo;
        return null;
    }

    public ManagedObject findByName(String name) throws SmApiException {
        for (ManagedObject mo : getAll())
            if (mo.getFriendlyName().equalsIgnoreCase(name))
                return mo;
        return null;
    }
}
