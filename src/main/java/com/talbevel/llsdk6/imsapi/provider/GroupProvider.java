/*
 * Declares the group operations that sit on top of the generic managed object provider for Group:
 * creating a group under an organization, looking one up by unique name, checking for duplicates,
 * and several searches. Lookups come in two forms. One names the wanted attributes by an
 * Enumeration. The other takes a TSContext and an AttributeRightsCollection of requested
 * attributes. Search results come back either as Vectors, some raw and some typed to Group, or as
 * SearchResults when a PolicyEngineSearchContext drives the search.
 */
package com.talbevel.llsdk6.imsapi.provider;

import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.managedobject.Group;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.GroupFilter;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.OrgMembershipConstraint;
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
 * Creates, finds and searches the groups of a directory.
 */
public interface GroupProvider extends ManagedObjectProvider<Group> {

    /**
     * The new group is created under org, with props holding its initial attribute values and arc
     * the attribute rights that go with them.
     */
    public Group createGroup(Organization org, Map props, AttributeRightsCollection arc) throws SmApiException;

    public Group findGroup(String uniqueName, Enumeration attributeNames) throws SmApiException;

    public Group findGroup(TSContext context, String uniqueName, AttributeRightsCollection requestedAttrs) throws SmApiException;

    public boolean isDuplicateGroup(String groupId, Enumeration attributeNames) throws SmApiException;

    /**
     * Returns a raw Vector, so callers must cast its elements, unlike findGroupsInScope, which
     * types them as Group.
     */
    public Vector findGroups(GroupFilter filter, OrgMembershipConstraint constraint, AttributeRightsCollection requestedAttrs) throws SmApiException;

    public Vector<Group> findGroupsInScope(TSContext context, GroupFilter filter, OrgScopeConstraint constraint,
            AttributeRightsCollection requestedAttrs) throws SmApiException;

    public Vector<Group> getGroupsAdminCanAssign(TSContext context, Organization org, SearchDepthType depth,
            AttributeRightsCollection requestedAttrs) throws SmApiException;

    public Vector getSelfSubscribingGroupsForNewUser(TSContext context, Organization org, AttributeRightsCollection requestedAttrs) throws SmApiException;

    public Vector getGroupsInOrg(Organization org, SearchDepthType depth, Enumeration attributeNames) throws SmApiException;

    public Vector searchOrgForGroups(Organization org, Vector searchAttributes, ConjunctionType conjunction, SearchDepthType depth,
            Enumeration attributeNames) throws SmApiException;

    /**
     * This overload of findGroupsInScope is chosen by its parameter type: the search context
     * replaces the filter, constraint and attribute arguments, and the result is a SearchResults
     * rather than a whole Vector.
     */
    public SearchResults<Group> findGroupsInScope(PolicyEngineSearchContext searchContext) throws SmApiException;
}
