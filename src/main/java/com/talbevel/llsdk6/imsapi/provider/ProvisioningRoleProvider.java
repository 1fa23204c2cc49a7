package com.talbevel.llsdk6.imsapi.provider;

import com.talbevel.llsdk6.imsapi.exception.AccumulatedProvisioningRoleException;
import com.talbevel.llsdk6.imsapi.managedobject.ProvisioningRole;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.type.ProvisioningRoleActionType;
import com.talbevel.llsdk6.imsapi.utility.TSContext;
import com.talbevel.sdk.apiutil.SmApiException;
import java.util.Vector;

/**
 * Finds the provisioning roles of an environment and assigns them.
 */
public interface ProvisioningRoleProvider extends ManagedObjectProvider<ProvisioningRole> {

    public ProvisioningRole findProvisioningRole(String name) throws SmApiException;

    public ProvisioningRole getProvisioningRole(String uniqueName) throws SmApiException;

    public Vector getProvisioningRolesAdminCanManageMembers(TSContext context) throws SmApiException;

    public Vector getProvisioningRolesAdminCanManageAdmin(TSContext context) throws SmApiException;

    /**
     * Adds the user to, or removes the user from, each of the roles.
     *
     * @return the status messages of the operation
     * @throws AccumulatedProvisioningRoleException listing the roles that failed
     */
    public Vector addOrRemoveProvisioningRole(Vector<ProvisioningRole> roles, ProvisioningRoleActionType action, User member,
            boolean accounts, String operationId) throws SmApiException, AccumulatedProvisioningRoleException;
}
