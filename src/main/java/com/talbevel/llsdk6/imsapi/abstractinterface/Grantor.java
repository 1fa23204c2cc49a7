/*
 * Declares the role-grant calls as two inverse pairs, each of which may throw SmApiException. One
 * pair binds and unbinds the right to grant a Role. The other adds this object to, or removes it
 * from, the administration of a ProvisioningRole.
 */
package com.talbevel.llsdk6.imsapi.abstractinterface;

import com.talbevel.llsdk6.imsapi.managedobject.ProvisioningRole;
import com.talbevel.llsdk6.imsapi.managedobject.Role;
import com.talbevel.sdk.apiutil.SmApiException;

/**
 * An object that can be given the right to grant roles.
 */
public interface Grantor {

    public void bindRoleGrantRights(Role role) throws SmApiException;

    public void unbindRoleGrantRights(Role role) throws SmApiException;

    public void makeRoleAdministrator(ProvisioningRole role) throws SmApiException;

    public void removeFromRoleAdministration(ProvisioningRole role) throws SmApiException;
}
