/*
 * Serves the environment's provisioning roles from the object store, using the machinery shared by
 * every role provider. The constructor adds the provisioning fields to the shared attribute lists,
 * and newObject wraps stored properties in ProvisioningRoleImpl. Lookups and administrator checks
 * hand off to the inherited findByName, readObject and manageable. Membership changes run role by
 * role through the member's own add or remove calls. Failures are collected instead of stopping
 * the loop, then raised together.
 */
package com.talbevel.llsdk6.imsimpl.provider;

import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.exception.AccumulatedProvisioningRoleException;
import com.talbevel.llsdk6.imsapi.exception.JIAMOperationException;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.ProvisioningRole;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.provider.ProvisioningRoleProvider;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.ProvisioningRoleActionType;
import com.talbevel.llsdk6.imsapi.utility.TSContext;
import com.talbevel.llsdk6.imsimpl.managedobject.ProvisioningRoleImpl;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Map;
import java.util.Vector;

/**
 * The environment's provisioning roles, kept in the object store.
 */
public class ProvisioningRoleProviderImpl extends RoleProviderBase<ProvisioningRole> implements ProvisioningRoleProvider {

    public ProvisioningRoleProviderImpl(ImsEnvironment env) {
        // The comments, department and account-synch fields join the single-valued attributes, and
        // policies and nested roles join the multi-valued ones. The lists they join are the ones
        // every role type shares, so stored provisioning roles carry them alongside names, flags,
        // custom fields, tasks and policies.
        super(env, ObjectType.PROVISIONING_ROLE,
            AdminTaskProviderImpl.concat(ATTRIBUTES, new String[] { ProvisioningRoleImpl.ATTR_COMMENTS,
                ProvisioningRoleImpl.ATTR_DEPARTMENT, ProvisioningRoleImpl.ATTR_ACCOUNT_SYNCH }),
            AdminTaskProviderImpl.concat(MULTI_VALUED, new String[] { ProvisioningRoleImpl.ATTR_POLICIES,
                ProvisioningRoleImpl.ATTR_NESTED_ROLES }));
    }

    protected ProvisioningRole newObject(String uniqueName, Map props, ManagedObject parent) {
        return new ProvisioningRoleImpl(env, this, uniqueName, props);
    }

    public ProvisioningRole findProvisioningRole(String name) throws SmApiException {
        return findByName(name);
    }

    public ProvisioningRole getProvisioningRole(String uniqueName) throws SmApiException {
        return readObject(uniqueName);
    }

    public Vector getProvisioningRolesAdminCanManageMembers(TSContext context) throws SmApiException {
        // A null role list means every provisioning role is checked. With members true, only
        // assignable roles qualify. With subjectInScope false, the answer rests on
        // PolicyEngine.isAdministrator alone, not on the subject's scope.
        return manageable(context, null, true, false);
    }

    public Vector getProvisioningRolesAdminCanManageAdmin(TSContext context) throws SmApiException {
        // Same walk over every role, but for administration: only admin-assignable roles qualify,
        // and the policy's admin flag is tested instead of the member flag.
        return manageable(context, null, false, false);
    }

    /**
     * Adds the member to (or removes it from) each role in turn; the roles that fail do not stop
     * the others and are reported together at the end.
     */
    public Vector addOrRemoveProvisioningRole(Vector<ProvisioningRole> roles, ProvisioningRoleActionType action, User member,
            boolean accounts, String operationId) throws SmApiException, AccumulatedProvisioningRoleException {
        Vector messages = new Vector();
        StringBuilder failures = new StringBuilder();
        Vector<String> failureDetails = new Vector<String>();
        for (ProvisioningRole role : roles) {
            try {
                // Any action other than REMOVE adds the member; accounts and operationId pass
                // unchanged to the User call.
                Vector m = action == ProvisioningRoleActionType.REMOVE ? member.removeFromRoleMembership(role, accounts, operationId)
                    : member.makeRoleMember(role, accounts, operationId);
                if (m != null)
                    messages.addAll(m);
            } catch (SmApiException e) {
                // Only SmApiException is caught, so any other exception ends the loop at once, and
                // changes already made for earlier roles stay in place.
                logger.error("Cannot " + action.getFriendlyName() + " provisioning role " + role.getFriendlyName() + " for "
                    + member.getUniqueName(), e);
                if (failures.length() > 0)
                    failures.append("; ");
                // When roles R1 and R2 fail, this builds "R1: msg1; R2: msg2"; the separator goes
                // only before the second and later entries.
                failures.append(role.getFriendlyName()).append(": ").append(e.getMessage());
                // Operation details are kept only from a JIAMOperationException that carries them.
                if (e instanceof JIAMOperationException && ((JIAMOperationException) e).getOperationDetails() != null)
                    failureDetails.addAll(((JIAMOperationException) e).getOperationDetails());
            }
        }
        // The exception comes after every role was tried, so successful changes remain applied
        // while their collected messages are not returned. An empty roles vector returns an empty
        // vector.
        if (failures.length() > 0)
            throw new AccumulatedProvisioningRoleException(failures.toString(), failureDetails, new Vector());
        return messages;
    }
}
