/*
 * Declares the organization operations that sit on top of the generic managed object provider for
 * Organization: creating a child organization, looking one up by unique name, checking for
 * duplicates, and searching below an organization or within an administrator's scope. The
 * older-style methods name attributes by an Enumeration and return raw Vectors. The paged search
 * takes a PolicyEngineSearchContext and returns SearchResults typed to Organization.
 */
package com.talbevel.llsdk6.imsapi.provider;

import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.OrgFilter;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.OrgScopeConstraint;
import com.talbevel.llsdk6.imsapi.type.ConjunctionType;
import com.talbevel.llsdk6.imsapi.type.SearchDepthType;
import com.talbevel.llsdk6.imsapi.utility.TSContext;
import com.talbevel.llsdk6.imsimpl.paging.SearchResults;
import com.talbevel.llsdk6.imsimpl.securityengine.PolicyEngineSearchContext;
import com.talbevel.sdk.apiutil.SmApiException;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

/**
 * Creates, finds and searches the organizations of a directory.
 */
public interface OrganizationProvider extends ManagedObjectProvider<Organization> {

    public Organization createOrg(Organization parent, Map props, AttributeRightsCollection arc) throws SmApiException;

    public Organization findOrg(String uniqueName, Enumeration attributeNames) throws SmApiException;

    public boolean isDuplicateOrg(String orgId, Enumeration attributeNames) throws SmApiException;

    /**
     * Takes two arguments of the same OrgScopeConstraint type, so swapping orgConstraint and
     * scopeConstraint still compiles; the result is a raw Vector, so callers must cast its
     * elements.
     */
    public Vector findOrgs(TSContext context, OrgFilter filter, OrgScopeConstraint orgConstraint, OrgScopeConstraint scopeConstraint,
            AttributeRightsCollection requestedAttrs) throws SmApiException;

    public Vector getOrgsInOrg(Organization org, SearchDepthType depth, Enumeration attributeNames) throws SmApiException;

    public Vector searchOrgForOrgs(Organization org, Vector searchAttributes, ConjunctionType conjunction, SearchDepthType depth,
            Enumeration attributeNames) throws SmApiException;

    public SearchResults<Organization> findOrgsInScope(PolicyEngineSearchContext searchContext) throws SmApiException;
}
