/*
 * Declares the user operations that sit on top of the generic managed object provider for User:
 * creating a user in an organization, looking one up by unique name, disambiguating a login id,
 * checking for duplicates, and searching. Lookups come both in a form with an Enumeration of
 * attribute names and in a TSContext form with requested attribute rights. Two organization
 * searches take an AdminTask and an administrator User besides the criteria. The paged scope
 * search takes a UserSearchContext and returns SearchResults typed to User.
 */
package com.talbevel.llsdk6.imsapi.provider;

import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.OrgMembershipConstraint;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.UserFilter;
import com.talbevel.llsdk6.imsapi.type.ConjunctionType;
import com.talbevel.llsdk6.imsapi.type.SearchDepthType;
import com.talbevel.llsdk6.imsapi.utility.TSContext;
import com.talbevel.llsdk6.imsimpl.paging.SearchResults;
import com.talbevel.llsdk6.imsimpl.provider.UserSearchContext;
import com.talbevel.sdk.apiutil.SmApiException;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

/**
 * Creates, finds and searches the users of a directory.
 */
public interface UserProvider extends ManagedObjectProvider<User> {

    public User createUser(Organization org, Map props, AttributeRightsCollection arc) throws SmApiException;

    public User findUser(String uniqueName, Enumeration attributeNames) throws SmApiException;

    public User findUser(TSContext context, String uniqueName, AttributeRightsCollection requestedAttrs) throws SmApiException;

    /**
     * @return the one user that the login id names
     */
    public User disambiguateUser(String userId, Enumeration attributeNames, boolean arg2) throws SmApiException;

    public boolean isDuplicateUser(String userId) throws SmApiException;

    /**
     * Checks for a duplicate by the value of an authentication attribute rather than by a user id.
     */
    public boolean findUserDuplicateByAuthAttribute(String value) throws SmApiException;

    public Vector<User> findUsers(UserFilter filter, OrgMembershipConstraint constraint, AttributeRightsCollection requestedAttrs) throws SmApiException;

    /**
     * Besides org, depth and attribute names, this takes the task and the administrator, like the
     * first searchOrgForUsers overload.
     */
    public Vector getUsersInOrg(Organization org, SearchDepthType depth, Enumeration attributeNames, AdminTask task, User admin) throws SmApiException;

    public Vector searchOrgForUsers(Organization org, Vector searchAttributes, ConjunctionType conjunction, SearchDepthType depth,
            Enumeration attributeNames, AdminTask task, User admin) throws SmApiException;

    public boolean findUserDuplicate(String userId) throws SmApiException;

    /**
     * This overload of searchOrgForUsers drops the task and administrator arguments.
     */
    public Vector searchOrgForUsers(Organization org, Vector searchAttributes, ConjunctionType conjunction, SearchDepthType depth,
            Enumeration attributeNames) throws SmApiException;

    /**
     * Returns SearchResults typed to User rather than a raw Vector.
     */
    public SearchResults<User> findUsersInScope(UserSearchContext searchContext) throws SmApiException;
}
