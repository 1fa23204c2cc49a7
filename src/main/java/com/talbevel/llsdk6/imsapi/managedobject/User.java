/*
 * Declares the operations on a directory user: enabled state and its reasons, password checks and
 * temporary passwords, direct attribute edits, certification, group and role membership,
 * administerable and ownable objects, and accounts with their synchronization. It also acts as a
 * Grantor. Methods that change provisioning role membership or synchronize accounts with an
 * operation id return a Vector, the same shape as ProvisioningRole's status-message Vectors; the
 * void synchronization methods take no operation id.
 */
package com.talbevel.llsdk6.imsapi.managedobject;

import com.talbevel.llsdk6.imsapi.abstractinterface.Administerable;
import com.talbevel.llsdk6.imsapi.abstractinterface.Grantor;
import com.talbevel.llsdk6.imsapi.abstractinterface.Ownable;
import com.talbevel.llsdk6.imsapi.passwordservices.PasswordBlob;
import com.talbevel.llsdk6.imsapi.policy.rule.ScopeRule;
import com.talbevel.llsdk6.imsapi.type.CertificationStatusType;
import com.talbevel.llsdk6.imsapi.type.DisabledReasonType;
import com.talbevel.llsdk6.imsapi.type.GroupReturnType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.sdk.apiutil.SmApiException;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

/**
 * A user of a directory, with its roles, groups, accounts and password.
 */
public interface User extends ManagedObject, Grantor {

    /**
     * The one user getter here that declares no SmApiException.
     */
    public String getRDN();

    public boolean isEnabled() throws SmApiException;

    public void enable(boolean enable) throws SmApiException;

    public Vector<DisabledReasonType> getDisabledReasons() throws SmApiException;

    public void forceEnabledStateIntoCurrentAttributeCollection(String enabledState) throws SmApiException;

    public boolean isDeleted() throws SmApiException;

    /**
     * Returns void, so any checked failure reaches the caller only as SmApiException.
     */
    public void validate() throws SmApiException;

    public boolean authenticate(String password) throws SmApiException;

    public String validateNewPassword(String password) throws SmApiException;

    public String generateTemporaryPassword() throws SmApiException;

    public void assignTemporaryPassword(String password) throws SmApiException;

    public PasswordBlob getPasswordBlob() throws SmApiException;

    public void setPasswordBlob(PasswordBlob blob) throws SmApiException;

    public void directAddAttributeValue(String attributeName, String value) throws SmApiException;

    public void directRemoveAttributeValue(String attributeName, String value) throws SmApiException;

    public void setCertificationStatus(CertificationStatusType status) throws SmApiException;

    public void setLastCertifiedDate(String date) throws SmApiException;

    // groups

    public Vector<Group> getGroups(Enumeration attributeNames) throws SmApiException;

    /**
     * Overload that adds a GroupReturnType argument to the attribute-name Enumeration of the
     * overload above.
     */
    public Vector<Group> getGroups(Enumeration attributeNames, GroupReturnType returnType) throws SmApiException;

    public boolean isInGroup(Group group) throws SmApiException;

    public void addToGroup(Group group) throws SmApiException;

    public void removeFromGroup(Group group) throws SmApiException;

    // roles

    public Vector getAdminRolesMember() throws SmApiException;

    public Vector getAdminRolesAdministrator() throws SmApiException;

    public Vector getAdminRolesOwner() throws SmApiException;

    public Vector getAccessRolesMember() throws SmApiException;

    public Vector getAccessRolesAdministator() throws SmApiException;

    public Vector getAccessRolesOwner() throws SmApiException;

    public Vector getProvisioningRolesMember() throws SmApiException;

    public Vector getProvisioningRolesAdministrator() throws SmApiException;

    public Vector getIdentityPolicySetsOwner() throws SmApiException;

    /**
     * Takes any Role, while makeRoleMember and removeFromRoleMembership accept only a
     * ProvisioningRole.
     */
    public boolean isRoleMember(Role role) throws SmApiException;

    public boolean isRoleAdministrator(Role role) throws SmApiException;

    public boolean isRoleOwner(Role role) throws SmApiException;

    public boolean isOwner(BusinessPolicySet policySet) throws SmApiException;

    /**
     * assignRole and removeFromRole return void and take no operation id, unlike the
     * ProvisioningRole membership methods below, which return Vectors.
     */
    public void assignRole(Role role) throws SmApiException;

    public void removeFromRole(Role role) throws SmApiException;

    public Vector makeRoleMember(ProvisioningRole role, boolean addAccounts, String operationId) throws SmApiException;

    /**
     * Counterpart of makeRoleMember, with a deleteAccounts flag in place of addAccounts.
     */
    public Vector removeFromRoleMembership(ProvisioningRole role, boolean deleteAccounts, String operationId) throws SmApiException;

    // objects of any administerable or ownable type

    public List<? extends Ownable> getObjectsOwner(ObjectType type, ScopeRule rule) throws SmApiException;

    /**
     * The ? extends wildcard lets callers read elements as Administerable but not add to the list;
     * the Ownable list of getObjectsOwner works the same way.
     */
    public List<? extends Administerable> getObjectsAdmin(ObjectType type, ScopeRule rule) throws SmApiException;

    /**
     * Unlike getObjectsAdmin, this method and the next take only the object type and no ScopeRule.
     */
    public List<? extends Administerable> getObjectsAdminsWithAsignRights(ObjectType type) throws SmApiException;

    public List<? extends Administerable> getObjectsAdminsWithDelegateRights(ObjectType type) throws SmApiException;

    // accounts

    public Vector getAccounts() throws SmApiException;

    public Vector getAccounts(boolean arg0, boolean arg1) throws SmApiException;

    public void setAddAccountSynched(boolean synched) throws SmApiException;

    public void synchChangesWithAccounts(boolean arg0) throws SmApiException;

    /**
     * Takes a raw Vector, so the compiler does not check the element type of the attribute names.
     */
    public void synchAttributesWithAccounts(Vector attributeNames) throws SmApiException;

    public void synchEnabledStateWithAccounts() throws SmApiException;

    /**
     * Overload of the void form above that takes an operation id and returns a Vector.
     */
    public Vector synchEnabledStateWithAccounts(String operationId) throws SmApiException;

    public Vector synchPasswordWithAccounts(String operationId) throws SmApiException;

    public Vector synchProvisioningRolesAddAccounts(String operationId) throws SmApiException;

    /**
     * Same as the overload above with an added raw Vector of roles.
     */
    public Vector synchProvisioningRolesAddAccounts(String operationId, Vector roles) throws SmApiException;

    public Vector synchProvisioningRolesDeleteAccounts(String operationId) throws SmApiException;
}
