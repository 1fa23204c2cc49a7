/*
 * Declares the password policy operations that sit on top of the generic managed object provider
 * for PasswordPolicy: a check that policies are supported, creation from a name, description and
 * enabled flag, lookup by name or by unique name, and a listing of every policy as a typed Vector.
 */
package com.talbevel.llsdk6.imsapi.provider;

import com.talbevel.llsdk6.imsapi.managedobject.PasswordPolicy;
import com.talbevel.sdk.apiutil.SmApiException;
import java.util.Vector;

/**
 * Creates and finds the password policies of an environment.
 */
public interface PasswordPolicyProvider extends ManagedObjectProvider<PasswordPolicy> {

    public boolean passwordPoliciesSupported() throws SmApiException;

    public PasswordPolicy createPasswordPolicy(String name, String description, boolean enabled) throws SmApiException;

    public PasswordPolicy findPasswordPolicy(String name) throws SmApiException;

    public PasswordPolicy getPasswordPolicy(String uniqueName) throws SmApiException;

    public Vector<PasswordPolicy> getPasswordPolicies() throws SmApiException;
}
