package com.talbevel.llsdk6.imsimpl.managedobject;

import com.ca.iam.model.IAMException;
import com.ca.iam.model.IAMHandle;
import com.ca.iam.model.IAMObject;
import com.ca.iam.model.IAMRole;
import com.ca.iam.model.IAMSession;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.managedobject.ProvisioningRole;
import com.talbevel.llsdk6.imsapi.policy.ProvisioningPolicy;
import com.talbevel.llsdk6.imsapi.provider.ManagedObjectProvider;
import com.talbevel.llsdk6.imsapi.provider.ProvisioningRoleProvider;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsimpl.environment.StoredObjectImpl;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * A provisioning role: its provisioning policies (account templates, kept by unique name in
 * "provisioningpolicies") and its nested roles (by unique name in "nestedroles"). The nested
 * roles to add or remove are set before the role is stored.
 */
public class ProvisioningRoleImpl extends RoleImpl implements ProvisioningRole {

    private static final long serialVersionUID = 1L;

    public static final String ATTR_COMMENTS = "comments";
    public static final String ATTR_DEPARTMENT = "department";
    public static final String ATTR_POLICIES = "provisioningpolicies";
    public static final String ATTR_NESTED_ROLES = "nestedroles";
    public static final String ATTR_ACCOUNT_SYNCH = "accountsynchronization";

    public ProvisioningRoleImpl(ImsEnvironment env, ManagedObjectProvider provider, String uniqueName, Map props) {
        super(ObjectType.PROVISIONING_ROLE, env, provider, uniqueName, props);
    }

    protected StoredObjectImpl newInstance(Map props) throws SmApiException {
        return new ProvisioningRoleImpl(_env, getProvider(), null, props);
    }

    public String getRoleComments() throws SmApiException {
        return str(ATTR_COMMENTS);
    }

    public String getRoleDepartment() throws SmApiException {
        return str(ATTR_DEPARTMENT);
    }

    /** The role of the same name on the provisioning server, null when it has none. */
    public IAMRole getIAMRole(IAMSession session) throws SmApiException, IAMException {
        IAMObject o = session.getObject(new IAMHandle("Role", null, getFriendlyName(), session.getRootDomain().getHandle()));
        return o instanceof IAMRole ? (IAMRole) o : null;
    }

    public void modifyPolicyStoreRoleObject() throws SmApiException {
        modifyObject();
    }

    // ---- provisioning policies

    public Vector getProvisioningPolicies() throws SmApiException {
        return getProvisioningPolicies(null);
    }

    public Vector<ProvisioningPolicy> getProvisioningPolicies(AttributeRightsCollection requestedAttrs) throws SmApiException {
        Vector<ProvisioningPolicy> ret = new Vector<ProvisioningPolicy>();
        ManagedObjectProvider p = _env == null ? null : _env.getManagedObjectProvider(ObjectType.fromString("ACCOUNT TEMPLATE"));
        if (p == null)
            return ret;
        for (Object name : getAttributeMultiValue(ATTR_POLICIES)) {
            try {
                ret.add((ProvisioningPolicy) p.getManagedObject((String) name, requestedAttrs));
            } catch (SmApiException e) {
                logger.warn("Provisioning policy " + name + " of role " + getFriendlyName() + " not found");
            }
        }
        return ret;
    }

    /** Adds the policies to the role and stores it. @return the status messages (none) */
    public Vector addProvisioningPolicies(ProvisioningPolicy[] policies, String operationId) throws SmApiException {
        Vector names = getAttributeMultiValue(ATTR_POLICIES);
        for (ProvisioningPolicy p : policies)
            if (!names.contains(p.getUniqueName()))
                names.add(p.getUniqueName());
        setAttributeMultiValue(ATTR_POLICIES, names);
        modifyObject();
        return new Vector();
    }

    /** Stores the role with the extra properties; no status messages. */
    public void modifyObject(Hashtable extraProps, String operationId, Vector messages) throws SmApiException {
        if (extraProps != null)
            for (Object key : extraProps.keySet())
                setAttribute((String) key, extraProps.get(key));
        modifyObject();
    }

    /** Adds the assigned and removes the unassigned policies, then stores the role. @return the status messages (none) */
    public Vector modifyObject(ProvisioningPolicy[] assign, ProvisioningPolicy[] unassign, String operationId) throws SmApiException {
        Vector names = getAttributeMultiValue(ATTR_POLICIES);
        if (unassign != null)
            for (ProvisioningPolicy p : unassign)
                names.remove(p.getUniqueName());
        setAttributeMultiValue(ATTR_POLICIES, names);
        return addProvisioningPolicies(assign == null ? new ProvisioningPolicy[0] : assign, operationId);
    }

    // ---- nested roles

    /** Adds the roles to the nested roles (stored with the role). */
    public void setNestedRoles(ProvisioningRole[] roles) throws SmApiException {
        Vector names = getAttributeMultiValue(ATTR_NESTED_ROLES);
        for (ProvisioningRole r : roles)
            if (!names.contains(r.getUniqueName()) && !r.getUniqueName().equals(getUniqueName()))
                names.add(r.getUniqueName());
        setAttributeMultiValue(ATTR_NESTED_ROLES, names);
    }

    /** Removes the roles from the nested roles (stored with the role). */
    public void setNestedRolesToRemove(ProvisioningRole[] roles) throws SmApiException {
        Vector names = getAttributeMultiValue(ATTR_NESTED_ROLES);
        for (ProvisioningRole r : roles)
            names.remove(r.getUniqueName());
        setAttributeMultiValue(ATTR_NESTED_ROLES, names);
    }

    /** The nested roles: directly nested, or (recursive) also those nested in them. */
    public Vector<ProvisioningRole> getNestedRolesRecursive(boolean recursive) throws SmApiException {
        Vector<ProvisioningRole> ret = new Vector<ProvisioningRole>();
        Set<String> seen = new LinkedHashSet<String>();
        seen.add(getUniqueName());
        collect(this, recursive, seen, ret);
        return ret;
    }

    private void collect(ProvisioningRoleImpl role, boolean recursive, Set<String> seen, Vector<ProvisioningRole> ret) throws SmApiException {
        ProvisioningRoleProvider p = _env == null ? null : _env.getProvisioningRoleProvider();
        if (p == null)
            return;
        for (Object name : role.getAttributeMultiValue(ATTR_NESTED_ROLES)) {
            if (!seen.add((String) name))
                continue;
            ProvisioningRole nested = p.getProvisioningRole((String) name);
            if (nested == null)
                continue;
            ret.add(nested);
            if (recursive && nested instanceof ProvisioningRoleImpl)
                collect((ProvisioningRoleImpl) nested, true, seen, ret);
        }
    }

    public void setAccountSynchronization(boolean synchronize) throws SmApiException {
        set(ATTR_ACCOUNT_SYNCH, synchronize);
    }

    // ---- deletion

    public Vector delete(String operationId) throws SmApiException {
        return delete(false, operationId);
    }

    /**
     * Deletes the role from the object store. The role of the provisioning server is not deleted
     * here (no provisioning session is at hand): deleteIAMObject is not handled yet.
     */
    public Vector delete(boolean deleteIAMObject, String operationId) throws SmApiException {
        delete();
        return new Vector();
    }
}
