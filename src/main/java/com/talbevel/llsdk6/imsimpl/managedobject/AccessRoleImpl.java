/*
 * Represents an access role by handing the access role object type to the shared role code, and
 * builds fresh instances of the same kind when the stored-object code asks for one.
 */
package com.talbevel.llsdk6.imsimpl.managedobject;

import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.managedobject.AccessRole;
import com.talbevel.llsdk6.imsapi.provider.ManagedObjectProvider;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsimpl.environment.StoredObjectImpl;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Map;

/**
 * An access role of the environment, kept in the object store.
 */
public class AccessRoleImpl extends RoleImpl implements AccessRole {

    private static final long serialVersionUID = 1L;

    public AccessRoleImpl(ImsEnvironment env, ManagedObjectProvider provider, String uniqueName, Map props) {
        super(ObjectType.ACCESS_ROLE, env, provider, uniqueName, props);
    }

    /**
     * The new instance keeps this role's environment and provider but gets no unique name, only
     * the given properties.
     */
    protected StoredObjectImpl newInstance(Map props) throws SmApiException {
        return new AccessRoleImpl(_env, getProvider(), null, props);
    }
}
