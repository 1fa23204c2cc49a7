/*
 * Declares the access-role operations a provider offers on top of ManagedObjectProvider. These
 * cover creation from a name, a description and three flags; lookup by name or by unique name;
 * listing all roles; and searching with a RoleObjectQuery. Further lookups take an AccessTask or a
 * TSContext. Every method can throw SmApiException. The two-argument overloads take a Vector<Role>
 * alongside the context and return a Vector<Role>, while most one-argument lookups return a raw
 * Vector.
 */
package com.talbevel.llsdk6.imsapi.provider;

import com.talbevel.llsdk6.imsapi.managedobject.AccessRole;
import com.talbevel.llsdk6.imsapi.managedobject.AccessTask;
import com.talbevel.llsdk6.imsapi.managedobject.Role;
import com.talbevel.llsdk6.imsapi.search.RoleObjectQuery;
import com.talbevel.llsdk6.imsapi.utility.TSContext;
import com.talbevel.sdk.apiutil.SmApiException;
import java.util.Vector;

/**
 * Creates, finds and searches the access roles of an environment.
 */
public interface AccessRoleProvider extends ManagedObjectProvider<AccessRole> {

    public AccessRole createAccessRole(String name, String description, boolean enabled, boolean assignable, boolean adminAssignable) throws SmApiException;

    public AccessRole findAccessRole(String name) throws SmApiException;

    public AccessRole getAccessRole(String uniqueName) throws SmApiException;

    public Vector getAccessRoles() throws SmApiException;

    /**
     * Unlike the other list methods here, this one returns a typed Vector<Role>.
     */
    public Vector<Role> searchAccessRoles(RoleObjectQuery query) throws SmApiException;

    public Vector getAccessRolesContainingTask(AccessTask task) throws SmApiException;

    public Vector getAccessRolesAdminCanAssign(TSContext context) throws SmApiException;

    public Vector getAccessRolesAdminCanGrantAdmin(TSContext context) throws SmApiException;

    public Vector<Role> getAccessRolesAdminCanGrantAdmin(TSContext context, Vector<Role> roles) throws SmApiException;

    public Vector getAccessRolesAdminCanManageMembers(TSContext context) throws SmApiException;

    public Vector<Role> getAccessRolesAdminCanManageMembers(TSContext context, Vector<Role> roles) throws SmApiException;

    public Vector getAccessRolesAdminCanManageAdmin(TSContext context) throws SmApiException;
}
