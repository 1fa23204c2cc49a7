package com.talbevel.llsdk6.imsapi.managedobject;

import com.ca.iam.model.IAMException;
import com.ca.iam.model.IAMRole;
import com.ca.iam.model.IAMSession;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.policy.ProvisioningPolicy;
import com.talbevel.sdk.apiutil.SmApiException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A role whose membership creates accounts through its provisioning policies.
 */
public interface ProvisioningRole extends Role {

    public String getRoleComments() throws SmApiException;

    public String getRoleDepartment() throws SmApiException;

    public IAMRole getIAMRole(IAMSession session) throws SmApiException, IAMException;

    public void modifyPolicyStoreRoleObject() throws SmApiException;

    public Vector getProvisioningPolicies() throws SmApiException;

    public Vector<ProvisioningPolicy> getProvisioningPolicies(AttributeRightsCollection requestedAttrs) throws SmApiException;

    public Vector addProvisioningPolicies(ProvisioningPolicy[] policies, String operationId) throws SmApiException;

    public Vector<ProvisioningRole> getNestedRolesRecursive(boolean recursive) throws SmApiException;

    /**
     * Stores the role with the extra properties; status messages of the operation are added to
     * messages.
     */
    public void modifyObject(Hashtable extraProps, String operationId, Vector messages) throws SmApiException;

    /**
     * Assigns and unassigns provisioning policies and stores the role.
     *
     * @return the status messages of the operation
     */
    public Vector modifyObject(ProvisioningPolicy[] assign, ProvisioningPolicy[] unassign, String operationId) throws SmApiException;

    public void setAccountSynchronization(boolean synchronize) throws SmApiException;

    /**
     * Deletes the role from the policy store and its provisioning object.
     *
     * @return the status messages of the operation
     */
    public Vector delete(String operationId) throws SmApiException;

    public Vector delete(boolean deleteIAMObject, String operationId) throws SmApiException;
}
