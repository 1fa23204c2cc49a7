/*
 * Serves access roles by forwarding each public method to the generic role provider base
 * (createRole, findByName, readObject, getAll, search, containing, manageable), with the
 * access-role type fixed in the constructor. The base calls newObject back to build each role. All
 * the administrator queries go through manageable and differ only in the role list and the two
 * flags they pass.
 */
package com.talbevel.llsdk6.imsimpl.provider;

import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.managedobject.AccessRole;
import com.talbevel.llsdk6.imsapi.managedobject.AccessTask;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.Role;
import com.talbevel.llsdk6.imsapi.provider.AccessRoleProvider;
import com.talbevel.llsdk6.imsapi.search.RoleObjectQuery;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.utility.TSContext;
import com.talbevel.llsdk6.imsimpl.managedobject.AccessRoleImpl;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Map;
import java.util.Vector;

/**
 * The environment's access roles, kept in the object store.
 */
public class AccessRoleProviderImpl extends RoleProviderBase<AccessRole> implements AccessRoleProvider {

    public AccessRoleProviderImpl(ImsEnvironment env) {
        // Binds this provider to ObjectType.ACCESS_ROLE and to the ATTRIBUTES and MULTI_VALUED
        // lists in scope here, so the base handles access roles with those attributes.
        super(env, ObjectType.ACCESS_ROLE, ATTRIBUTES, MULTI_VALUED);
    }

    protected AccessRole newObject(String uniqueName, Map props, ManagedObject parent) {
        // The parent argument is not used; each role is built from the environment, this provider,
        // and the unique name and props passed in.
        return new AccessRoleImpl(env, this, uniqueName, props);
    }

    public AccessRole createAccessRole(String name, String description, boolean enabled, boolean assignable, boolean adminAssignable)
            throws SmApiException {
        return createRole(name, description, enabled, assignable, adminAssignable);
    }

    public AccessRole findAccessRole(String name) throws SmApiException {
        return findByName(name);
    }

    public AccessRole getAccessRole(String uniqueName) throws SmApiException {
        return readObject(uniqueName);
    }

    public Vector getAccessRoles() throws SmApiException {
        return getAll();
    }

    public Vector searchAccessRoles(RoleObjectQuery query) throws SmApiException {
        return search(query);
    }

    public Vector getAccessRolesContainingTask(AccessTask task) throws SmApiException {
        return containing(task);
    }

    public Vector<Role> getAccessRolesAdminCanAssign(TSContext context) throws SmApiException {
        // Flag pairs passed to manageable are (true, true) here, (false, true) for grant admin,
        // (true, false) for manage members and (false, false) for manage admin.
        return manageable(context, null, true, true);
    }

    public Vector<Role> getAccessRolesAdminCanGrantAdmin(TSContext context) throws SmApiException {
        return manageable(context, null, false, true);
    }

    public Vector getAccessRolesAdminCanGrantAdmin(TSContext context, Vector roles) throws SmApiException {
        // Same flags as the one-argument grant-admin query, but the caller's roles are passed
        // instead of null.
        return manageable(context, roles, false, true);
    }

    public Vector<Role> getAccessRolesAdminCanManageMembers(TSContext context) throws SmApiException {
        return manageable(context, null, true, false);
    }

    public Vector getAccessRolesAdminCanManageMembers(TSContext context, Vector roles) throws SmApiException {
        // Same flags as the one-argument manage-members query, with the caller's roles passed
        // instead of null.
        return manageable(context, roles, true, false);
    }

    public Vector<Role> getAccessRolesAdminCanManageAdmin(TSContext context) throws SmApiException {
        return manageable(context, null, false, false);
    }
}
