/*
 * Creates and finds the environment's password policies, which are kept by the stored object base.
 * newObject builds a PasswordPolicyImpl for each policy. Finding by name or unique name and
 * listing all policies are left to the base.
 */
package com.talbevel.llsdk6.imsimpl.provider;

import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.PasswordPolicy;
import com.talbevel.llsdk6.imsapi.provider.PasswordPolicyProvider;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsimpl.environment.StoredObjectProvider;
import com.talbevel.llsdk6.imsimpl.policy.PasswordPolicyImpl;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * The environment's password policies, kept in the object store.
 */
public class PasswordPolicyProviderImpl extends StoredObjectProvider<PasswordPolicy> implements PasswordPolicyProvider {

    public PasswordPolicyProviderImpl(ImsEnvironment env) {
        super(env, ObjectType.PASSWORD_POLICY, PasswordPolicyImpl.ATTRIBUTES, new String[] { PasswordPolicyImpl.ATTR_REGEX });
    }

    protected PasswordPolicy newObject(String uniqueName, Map props, ManagedObject parent) {
        // The provider passes itself to each policy it builds, along with the environment; parent
        // is not used.
        return new PasswordPolicyImpl(env, this, uniqueName, props);
    }

    /** True when the users of the environment's directory keep password data. */
    public boolean passwordPoliciesSupported() throws SmApiException {
        // A policy with no unique name and empty properties is built only to ask
        // isPropertyPasswordDataMapped.
        return new PasswordPolicyImpl(env, this, null, new Hashtable()).isPropertyPasswordDataMapped();
    }

    /** A new policy, stored by its modifyObject; an existing policy of the same name is an error. */
    public PasswordPolicy createPasswordPolicy(String name, String description, boolean enabled) throws SmApiException {
        // The duplicate check is by name, so a second policy named like an existing one is
        // rejected before anything is built.
        if (findByName(name) != null)
            throw new SmApiException("Password policy " + name + " already exists");
        Hashtable props = new Hashtable();
        props.put(PasswordPolicyImpl.ATTR_NAME, name);
        // A null description becomes an empty string, because Hashtable.put throws
        // NullPointerException on a null value.
        props.put("passwordPolicyDescription", description == null ? "" : description);
        props.put(PasswordPolicyImpl.ATTR_ENABLED, String.valueOf(enabled));
        // The policy is only built here, with a null unique name; per the method's comment,
        // storing it is left to its modifyObject.
        return newObject(null, props, null);
    }

    public PasswordPolicy findPasswordPolicy(String name) throws SmApiException {
        return findByName(name);
    }

    public PasswordPolicy getPasswordPolicy(String uniqueName) throws SmApiException {
        return findManagedObject(uniqueName, null);
    }

    public Vector<PasswordPolicy> getPasswordPolicies() throws SmApiException {
        return getAll();
    }
}
