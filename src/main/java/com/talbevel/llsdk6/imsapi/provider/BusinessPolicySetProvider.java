/*
 * Declares the policy-set operations a provider offers on top of ManagedObjectProvider. These
 * cover creation from a name, description and category; lookup by name or unique name; listing all
 * sets or only those in one category; searching by name; and listing categories. Every method can
 * throw SmApiException, and the list methods return raw Vectors.
 */
package com.talbevel.llsdk6.imsapi.provider;

import com.talbevel.llsdk6.imsapi.managedobject.BusinessPolicySet;
import com.talbevel.sdk.apiutil.SmApiException;
import java.util.Vector;

/**
 * Creates, finds and searches the business (identity) policy sets of an environment.
 */
public interface BusinessPolicySetProvider extends ManagedObjectProvider<BusinessPolicySet> {

    public BusinessPolicySet createIdentityPolicySet(String name, String description, String category) throws SmApiException;

    public BusinessPolicySet findBusinessPolicySet(String name) throws SmApiException;

    public BusinessPolicySet getBusinessPolicySet(String uniqueName) throws SmApiException;

    public Vector getBusinessPolicySets() throws SmApiException;

    public Vector getBusinessPolicySetsByCategory(String category) throws SmApiException;

    public Vector searchBusinessPolicySets(String name) throws SmApiException;

    public Vector getIdentityPolicySetCategories() throws SmApiException;
}
