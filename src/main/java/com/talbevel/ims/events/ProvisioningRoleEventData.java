/*
 * Base event that carries the policy and nested-role changes of a provisioning role so audit data
 * can be built from them. The added and removed provisioning policy and nested role vectors start
 * empty, while the current and the owner, admin and membership vectors start null until a setter
 * or setCurrentPolicies fills them. Setters keep the caller's Vector reference, so later changes
 * the caller makes show through the getters. Audit extraction treats the primary managed object as
 * a Role.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.EnhancedAuditData;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.audit.RoleAuditAdapter;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.ProvisioningRole;
import com.talbevel.llsdk6.imsapi.managedobject.Role;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Vector;

public class ProvisioningRoleEventData
        extends IMSEvent {

    private static final long serialVersionUID = 7863218878244754546L;

    /**
     * Created empty in the constructor; a setter may still replace them with null.
     */
    protected Vector _addedProvisioningPolicies = null;
    protected Vector _removedProvisioningPolicies = null;
    protected Vector _currentProvisioningPolicies = null;

    /**
     * The non-current membership, admin and owner vectors are filled only through their setters;
     * setCurrentPolicies does not touch them.
     */
    protected Vector _memberPolicies = null;
    protected Vector _currentMemberPolicies = null;

    protected Vector _adminPolicies = null;
    protected Vector _currentAdminPolicies = null;

    protected Vector _ownerPolicies = null;
    protected Vector _currentOwnerPolicies = null;

    /**
     * Also created empty in the constructor, like the added and removed policy vectors.
     */
    protected Vector _addedNestedRoles = null;
    protected Vector _removedNestedRoles = null;

    public ProvisioningRoleEventData(TaskSession taskSession, String name)
            throws Exception {
        super(taskSession, name);
        _addedProvisioningPolicies = new Vector();
        _removedProvisioningPolicies = new Vector();
        _addedNestedRoles = new Vector();
        _removedNestedRoles = new Vector();
        setAllMembersBasedObject(false);
    }

    public void setAddedProvisioningPolicies(Vector ProvisioningPolicies) {
        _addedProvisioningPolicies = ProvisioningPolicies;
    }

    public Vector getAddedProvisioningPolicies() {
        return (_addedProvisioningPolicies);
    }

    public void setRemovedProvisioningPolicies(Vector ProvisioningPolicies) {
        _removedProvisioningPolicies = ProvisioningPolicies;
    }

    public Vector getRemovedProvisioningPolicies() {
        return (_removedProvisioningPolicies);
    }

    public void setCurrentProvisioningPolicies(Vector ProvisioningPolicies) {
        _currentProvisioningPolicies = ProvisioningPolicies;
    }

    public Vector getCurrentProvisioningPolicies() {
        return (_currentProvisioningPolicies);
    }

    public void setOwnerPolicies(Vector policies) {

        _ownerPolicies = policies;
    }

    public Vector getOwnerPolicies() {

        return (_ownerPolicies);
    }

    public void setCurrentOwnerPolicies(Vector policies) {

        _currentOwnerPolicies = policies;
    }

    public Vector getCurrentOwnerPolicies() {

        return (_currentOwnerPolicies);
    }

    public void setAdminPolicies(Vector policies) {

        _adminPolicies = policies;
    }

    public Vector getAdminPolicies() {

        return (_adminPolicies);
    }

    public void setCurrentAdminPolicies(Vector policies) {

        _currentAdminPolicies = policies;
    }

    public Vector getCurrentAdminPolicies() {

        return (_currentAdminPolicies);
    }

    public void setMembershipPolicies(Vector policies) {

        _memberPolicies = policies;
    }

    public Vector getMembershipPolicies() {

        return (_memberPolicies);
    }

    public void setCurrentMembershipPolicies(Vector policies) {

        _currentMemberPolicies = policies;
    }

    public Vector getCurrentMembershipPolicies() {

        return (_currentMemberPolicies);
    }

    /**
     * Overwrites only the current admin, owner and membership vectors from the role's present
     * policies; the current provisioning policies are left as they were, and exceptions from the
     * role propagate as SmApiException.
     */
    protected void setCurrentPolicies(ProvisioningRole role)
            throws SmApiException {

        // set all the current policies unconditionally
        _currentAdminPolicies = role.getAdminPolicies();
        _currentOwnerPolicies = role.getOwnerPolicies();
        _currentMemberPolicies = role.getMembershipPolicies();
    }

    /**
     * @param data EnhancedAuditData we want to extract from this event
     * @throws Exception
     */
    @Override
    public void extractAuditData(EnhancedAuditData data)
            throws Exception {

        // The cast throws ClassCastException if a subclass's primary managed object is not a Role;
        // the audit adapter is given both this event and the role.
        Role role = (Role) this.getPrimaryManagedObject();
        data.addObject(role.getFriendlyName(), role.getObjectType(), new RoleAuditAdapter(this, role));
    }
}
