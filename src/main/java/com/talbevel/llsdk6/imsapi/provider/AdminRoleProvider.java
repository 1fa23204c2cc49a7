/*
 * Declares the admin-role operations a provider offers on top of ManagedObjectProvider, with the
 * same set of methods as the access-role provider but typed for AdminRole and AdminTask. The
 * generics are the other way round: here the context-only lookups return Vector<Role>, and the
 * two-argument overloads take and return a raw Vector. Every method can throw SmApiException.
 */
package com.talbevel.llsdk6.imsapi.provider;

import com.talbevel.llsdk6.imsapi.managedobject.AdminRole;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.managedobject.Role;
import com.talbevel.llsdk6.imsapi.search.RoleObjectQuery;
import com.talbevel.llsdk6.imsapi.utility.TSContext;
import com.talbevel.sdk.apiutil.SmApiException;
import java.util.Vector;

/**
 * Creates, finds and searches the admin roles of an environment.
 */
public interface AdminRoleProvider extends ManagedObjectProvider<AdminRole> {

    public AdminRole createAdminRole(String name, String description, boolean enabled, boolean assignable, boolean adminAssignable) throws SmApiException;

    public AdminRole findAdminRole(String name) throws SmApiException;

    public AdminRole getAdminRole(String uniqueName) throws SmApiException;

    public Vector getAdminRoles() throws SmApiException;

    public Vector searchAdminRoles(RoleObjectQuery query) throws SmApiException;

    public Vector getAdminRolesContainingTask(AdminTask task) throws SmApiException;

    public Vector<Role> getAdminRolesAdminCanAssign(TSContext context) throws SmApiException;

    public Vector<Role> getAdminRolesAdminCanGrantAdmin(TSContext context) throws SmApiException;

    /**
     * Takes a role list alongside the context. Both the list and the result are raw Vectors.
     */
    public Vector getAdminRolesAdminCanGrantAdmin(TSContext context, Vector roles) throws SmApiException;

    public Vector<Role> getAdminRolesAdminCanManageMembers(TSContext context) throws SmApiException;

    public Vector getAdminRolesAdminCanManageMembers(TSContext context, Vector roles) throws SmApiException;

    public Vector<Role> getAdminRolesAdminCanManageAdmin(TSContext context) throws SmApiException;
}
