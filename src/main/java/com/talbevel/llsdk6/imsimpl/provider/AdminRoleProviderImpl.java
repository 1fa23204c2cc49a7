/*
 * Serves admin roles by forwarding each public method to the generic role provider base, with the
 * admin-role type fixed in the constructor. The base calls newObject back to build each role as an
 * AdminRoleImpl. All the administrator queries go through manageable and differ only in whether
 * they pass a role list and in the two flags.
 */
package com.talbevel.llsdk6.imsimpl.provider;

import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.managedobject.AdminRole;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.Role;
import com.talbevel.llsdk6.imsapi.provider.AdminRoleProvider;
import com.talbevel.llsdk6.imsapi.search.RoleObjectQuery;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.utility.TSContext;
import com.talbevel.llsdk6.imsimpl.managedobject.AdminRoleImpl;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Map;
import java.util.Vector;

/**
 * The environment's admin roles, kept in the object store.
 */
public class AdminRoleProviderImpl extends RoleProviderBase<AdminRole> implements AdminRoleProvider {

    public AdminRoleProviderImpl(ImsEnvironment env) {
        // Binds this provider to ObjectType.ADMIN_ROLE and to the ATTRIBUTES and MULTI_VALUED
        // lists in scope, so the base handles admin roles with those attributes.
        super(env, ObjectType.ADMIN_ROLE, ATTRIBUTES, MULTI_VALUED);
    }

    protected AdminRole newObject(String uniqueName, Map props, ManagedObject parent) {
        // The parent argument is ignored; each role gets the environment and this provider along
        // with its unique name and props.
        return new AdminRoleImpl(env, this, uniqueName, props);
    }

    public AdminRole createAdminRole(String name, String description, boolean enabled, boolean assignable, boolean adminAssignable)
            throws SmApiException {
        return createRole(name, description, enabled, assignable, adminAssignable);
    }

    public AdminRole findAdminRole(String name) throws SmApiException {
        return findByName(name);
    }

    public AdminRole getAdminRole(String uniqueName) throws SmApiException {
        return readObject(uniqueName);
    }

    public Vector getAdminRoles() throws SmApiException {
        return getAll();
    }

    public Vector searchAdminRoles(RoleObjectQuery query) throws SmApiException {
        return search(query);
    }

    public Vector getAdminRolesContainingTask(AdminTask task) throws SmApiException {
        return containing(task);
    }

    public Vector<Role> getAdminRolesAdminCanAssign(TSContext context) throws SmApiException {
        // The first flag is true for assign and manage members, and the second is true for assign
        // and grant admin; manage admin passes both as false.
        return manageable(context, null, true, true);
    }

    public Vector<Role> getAdminRolesAdminCanGrantAdmin(TSContext context) throws SmApiException {
        return manageable(context, null, false, true);
    }

    public Vector getAdminRolesAdminCanGrantAdmin(TSContext context, Vector roles) throws SmApiException {
        // Same flags as the one-argument grant-admin query, with the caller's roles passed instead
        // of null.
        return manageable(context, roles, false, true);
    }

    public Vector<Role> getAdminRolesAdminCanManageMembers(TSContext context) throws SmApiException {
        return manageable(context, null, true, false);
    }

    public Vector getAdminRolesAdminCanManageMembers(TSContext context, Vector roles) throws SmApiException {
        // Same flags as the one-argument manage-members query, with the caller's roles passed
        // instead of null.
        return manageable(context, roles, true, false);
    }

    public Vector<Role> getAdminRolesAdminCanManageAdmin(TSContext context) throws SmApiException {
        return manageable(context, null, false, false);
    }
}
