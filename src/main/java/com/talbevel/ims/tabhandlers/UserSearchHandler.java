package com.talbevel.ims.tabhandlers;

import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.businessprocess.LogicalAttributeService;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.ims.paging.StandardPagingCallback;
import com.talbevel.ims.task.TSContextImpl;
import com.talbevel.llsdk6.imsapi.ImsDirectory;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.managedobject.AccessRole;
import com.talbevel.llsdk6.imsapi.managedobject.AdminRole;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.managedobject.Group;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.ProvisioningRole;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.metadata.ImsManagedObjectDefinition;
import com.talbevel.llsdk6.imsapi.metadata.RdbManagedObjectDefinition;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.OrgMembershipConstraint;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.OrgScopeConstraint;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.UserFilter;
import com.talbevel.llsdk6.imsapi.provider.AccessRoleProvider;
import com.talbevel.llsdk6.imsapi.provider.AdminRoleProvider;
import com.talbevel.llsdk6.imsapi.provider.AdminTaskProvider;
import com.talbevel.llsdk6.imsapi.provider.GroupProvider;
import com.talbevel.llsdk6.imsapi.provider.ProvisioningRoleProvider;
import com.talbevel.llsdk6.imsapi.provider.SecurityProvider;
import com.talbevel.llsdk6.imsapi.provider.UserProvider;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.ScopeSecurityType;
import com.talbevel.llsdk6.imsapi.type.SearchDepthType;
import com.talbevel.llsdk6.imsapi.utility.TSContext;
import com.talbevel.llsdk6.imsimpl.paging.PagingCallbackImpl;
import com.talbevel.llsdk6.imsimpl.paging.SearchResults;
import com.talbevel.llsdk6.imsimpl.provider.UserSearchContext;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class UserSearchHandler extends StandardSearchHandler implements SpecificSearchFilter {
    private static final long serialVersionUID = 1914445606176450822L;
    /**
     * The branch in search compares against these constants with ==, so a handler must be given
     * these exact instances. A new SecurityObject with the same name and flag would not match any
     * branch and would fall through to the default in-scope search.
     */
    public static final SecurityObject ACCESSROLEMEMBERS_TABHANDLER = new SecurityObject("AccessRoleMembers", true);
    public static final SecurityObject ACCESSROLEADMINS_TABHANDLER = new SecurityObject("AccessRoleAdmins", true);
    public static final SecurityObject ADMINROLEMEMBERS_TABHANDLER = new SecurityObject("AdminRoleMembers", true);
    public static final SecurityObject ADMINROLEADMINS_TABHANDLER = new SecurityObject("AdminRoleAdmins", true);
    public static final SecurityObject PROVISIONINGROLEMEMBERS_TABHANDLER = new SecurityObject("ProvisioningRoleMembers", true);
    public static final SecurityObject PROVISIONINGROLEADMINS_TABHANDLER = new SecurityObject("ProvisioningRoleAdmins", true);
    public static final SecurityObject GROUPMEMBERS_TABHANDLER = new SecurityObject("GroupMembers", true);
    public static final SecurityObject GROUPADMINS_TABHANDLER = new SecurityObject("GroupAdmins", true);
    public static final SecurityObject DELEGATES_TABHANDLER = new SecurityObject("Delegates", true);
    public static final SecurityObject ASSIGNEES_TABHANDLER = new SecurityObject("Assignees", true);
    public static final SecurityObject ADMINISTERABLEMEMBERS_TABHANDLER = new SecurityObject("AdministerableMembers", true);

    /**
     *
     * @return SearchHandler
     */
    @Override
    public SearchHandler getOrgSearchHandler() {
        SearchHandler searchHandler = super.getOrgSearchHandler();
        // The org search handler gets the user-search security object instead of the one it
        // inherits.
        searchHandler.setSecurity(OrgSearchHandler.USERSEARCH);
        return searchHandler;
    }

    /**
     * Searches for users according to the
     * provided filter.
     *
     * @param filterData name-value pairs from user filter.
     */
    @Override
    public Object search(HashMap filterData) throws Exception {
        Vector users = new Vector();
        String envOid = _taskSession.getIMSEnvironment();
        ImsEnvironment env = InternalServiceAccessor.getImsEnvironment(envOid);
        ImsDirectory dir = env.getImsDirectory();
        UserProvider up = dir.getUserProvider();
        
        // This only runs for CREATE tasks. CreateNew matches "1" or "true" in any case, so "TRUE"
        // matches while "yes", "0" or a missing key do not. A null value is handled because the
        // literals are on the left. The user returned is new, unsaved and has no attributes.
        if (_taskSession.getTask().getActionType() == ActionType.CREATE) {
            String createNew = (String) filterData.get("CreateNew");
            if ("1".equals(createNew) || "true".equalsIgnoreCase(createNew)) {
                AttributeRightsCollection attributeCollection = new AttributeRightsCollection();
                Hashtable attributeNames = new Hashtable();
                users.add(up.createUser(null,attributeNames,attributeCollection));
                InternalServiceAccessor.getLogicalAttributeService().convertPhysicalToLogical(users, _taskSession);
                return new SearchResults(users);
            }
        }

        // When a subject key is present, the search filter is never applied. The result is always
        // the subject itself or a copy of it, and it is wrapped as a one-element result.
        if (TabHandlerHelper.containsSubjectKey(filterData)) {
            TheContainer.logDebugMessage("UserSearchHandler: Action is not create, but subject is set returning task");
  
            User user = getUserFromSubject(filterData, env);
            String createCopy = (String) filterData.get("CreateCopy");
            // are we returning a copy of the Subject, 
            if ("1".equals(createCopy) || "true".equalsIgnoreCase(createCopy)) {
 
                // The session subject becomes the copy, and createFromCopy marks the session. The
                // original user stays the source for the role and group memberships copied below.
                User newUser = (User) user.createCopyAsNew();
                _taskSession.setSubject(newUser);
                _taskSession.setAttribute("createFromCopy", "1");
                InternalServiceAccessor.getTaskService();
                // need to remove the unique identifier attributes from the copy
                ImsManagedObjectDefinition objectDef = dir.findManagedObjectDefinition(ObjectType.USER);
                // Unique identifier attributes are removed only for relational definitions. For
                // any other definition type the copy keeps every attribute of the original.
                if (objectDef instanceof RdbManagedObjectDefinition) {
                    Vector uniqueAttrs = ((RdbManagedObjectDefinition) objectDef).getUniqueIdentifier();
                    newUser.removeAttributes(uniqueAttrs);
                }
                // update admin roles user can grant
                Vector adminRolesTabHandler = _taskSession.getTabHandlerCollection().getUserAdminRolesRelationshipTabHandlers();
                if (adminRolesTabHandler.size() > 0) {
                    UserAdminRolesRelationshipTabHandler userAdminRole = (UserAdminRolesRelationshipTabHandler) adminRolesTabHandler.elementAt(0);
                    AssignmentCollection userAdminRoles = (AssignmentCollection) userAdminRole.getCurrentValues();
                    // The memberships are read from the original user, not the copy, and are
                    // written into the first tab handler's current values. When the tab is absent,
                    // this step is skipped.
                    updatePotentialUserAdminRolesValues(user, userAdminRoles);
                }
                // access roles
                Vector accessRolesTabHandler = _taskSession.getTabHandlerCollection().getUserAccessRolesRelationshipTabHandlers();
                if (accessRolesTabHandler.size() > 0) {
                    UserAccessRolesRelationshipTabHandler userAccessRoles = (UserAccessRolesRelationshipTabHandler) accessRolesTabHandler.elementAt(0);
                    AssignmentCollection userAccessRole = (AssignmentCollection) userAccessRoles.getCurrentValues();
                    updatePotentialUserAccessRolesValues(user, userAccessRole);
                }
                // for provisioning roles
                boolean provisioningEnabled = env.getEnvironmentSettingsProvider().getProvisioningDefinition().isEnabled();
                if (provisioningEnabled) {
                    // The provisioning roles tab is looked up among the cooperating tabs, which
                    // can return null. That is why this check tests for null as well as for an
                    // empty vector.
                    Vector provisioningRolesTabHandler = _taskSession.getCooperatingTabs("UserMemberProvisioningRoles");
                    if (provisioningRolesTabHandler != null && provisioningRolesTabHandler.size() > 0) {
                        RelationshipTabHandler userProvisioningRoles = (RelationshipTabHandler) provisioningRolesTabHandler.elementAt(0);
                        AssignmentCollection userProvisioningRole = (AssignmentCollection) userProvisioningRoles.getCurrentValues();
                        updatePotentialUserProvisioningRolesValues(user, userProvisioningRole);
                    }
                }

                // groups
                Vector usersGroupsTabHandler = _taskSession.getTabHandlerCollection().getUserGroupsTabHandlers();
                if (usersGroupsTabHandler.size() > 0) {
                    UserGroupsTabHandler userGroupsTab = (UserGroupsTabHandler) usersGroupsTabHandler.elementAt(0);
                    AssignmentCollection userGroup = (AssignmentCollection) userGroupsTab.getCurrentValues();
                    updatePotentialUserGroupsValues(user, userGroup,userGroupsTab);
                }

                users.add(newUser);
            } else {
                // A subject on a CREATE task is only accepted when a copy is requested. Otherwise
                // this raises user message 5100, with the task's friendly name as its single
                // parameter.
                if (_taskSession.getTask().getActionType() == ActionType.CREATE) {
                    TheContainer.logErrorMessage("Subject is set on a create without a copy");
                    IMSException imsEx = new IMSException();
                    Object[] params = new Object[1];
                    params[0] = _taskSession.getTask().getFriendlyName();
                    imsEx.addUserMessage("5100", params);
                    throw imsEx;
                }
                users.add(user);
                
            }
            // Both the copy and the original subject pass through this one logical conversion
            // before being returned.
            InternalServiceAccessor.getLogicalAttributeService().convertPhysicalToLogical(users, _taskSession);
            return new SearchResults(users);
        }

        // build filter from cooperating tabs.
        // filterData for standard searches should work fine.
        RawDataCollection rawFilterData = TabHandlerHelper.buildRawDataCollection(filterData);
        // The filter built here is only a check and is thrown away. Each finder below builds its
        // own filter from filterData. If building fails, the search returns an empty result
        // instead of propagating the exception.
        try {
            buildUserFilter(rawFilterData);
        } catch (Exception e) {
            TheContainer.logDebugMessage("UserSearchHandler:buildUserFilter threw an exception-returning an empty vector");
            return new SearchResults(new Vector());

        }

        // start branch for tabs
        if (_securityPolicy != null && (_securityPolicy == ACCESSROLEADMINS_TABHANDLER || _securityPolicy == ADMINROLEADMINS_TABHANDLER || _securityPolicy == PROVISIONINGROLEADMINS_TABHANDLER)) {
            return findUsersAdminCanGrantAdminInScope(filterData);
        }
        if (_securityPolicy != null && (_securityPolicy == ACCESSROLEMEMBERS_TABHANDLER || _securityPolicy == ADMINROLEMEMBERS_TABHANDLER || _securityPolicy == PROVISIONINGROLEMEMBERS_TABHANDLER)) {
            return findUsersAdminCanAssignInScope(filterData);
        }
        if (_securityPolicy != null && (_securityPolicy == GROUPMEMBERS_TABHANDLER || _securityPolicy == GROUPADMINS_TABHANDLER)) {
            return findUsersInGroupScope(filterData);
        }
        if (_securityPolicy != null && _securityPolicy == DELEGATES_TABHANDLER) {
            return findDelegatableUsersInScope(filterData);
        }
        if (_securityPolicy != null && _securityPolicy == ASSIGNEES_TABHANDLER) {
            return findAssigneeUsersInScope(filterData);
        }
        // start branch for regular action pages
        if (_securityPolicy != null && _securityPolicy == SecurityObject.INSCOPE) {
            // A primary search returns plain search results. A secondary search returns an
            // AssignmentCollection with the current tab values removed.
            if (isPrimarySearch()) {
                return findUsersInScope(filterData);
            } else {
                return findUsersInScopeCollection(filterData);
            }
        } else {
            if (_securityPolicy != null && _securityPolicy == SecurityObject.NONE) {
                return findAllUsers(filterData);
            } else if (_securityPolicy != null && _securityPolicy == ADMINISTERABLEMEMBERS_TABHANDLER) {
                return findUserListAdminCanAssignInScope(filterData);
            }
        }
        
        // default fall through - not secured 
        return findUsersInScope(filterData);
    }

     /**
     * This method finds users which the administrator (from the TS Context)
     * can add to the current role. The users returned must not be current
     * members of the role, and should be users the administrator can make
     * member of the role.
     *
     * @param filterData name-value pairs from user filter.
     * @return AssignmentCollection containing the search results.
     */
    private AssignmentCollection findUsersAdminCanAssignInScope(HashMap filterData) throws Exception {
        AssignmentCollection searchResultsCollection = new AssignmentCollection();
        // The cast requires the current tab handler to be a RelationshipTabHandler. Any other
        // handler type fails with ClassCastException.
        AssignmentCollection currentRoleCollection = (AssignmentCollection) ((RelationshipTabHandler) this._tabHandler).getCurrentValues();
        SecurityProvider sp = InternalServiceAccessor.getSecurityProvider(_taskSession.getIMSEnvironment());
        // build users
        RawDataCollection rawFilterData = TabHandlerHelper.buildRawDataCollection(filterData);
        UserFilter filter = buildUserFilter(rawFilterData);
        // The default filter is merged into the user filter before the security provider applies
        // its own role-membership rules.
        filter = (UserFilter) applyDefaultDOFilter(filter, UserFilter.class);
        // build orgs
        OrgScopeConstraint orgConstraint = getOrgFilter(rawFilterData);
        Vector usersFound = sp.findUsersAdminCanMakeRoleMembers(_taskSession.getTSContext(), filter, orgConstraint, getAttributeRightsCollection());

        // convertPhysicalToLogical on the users found
        LogicalAttributeService laSvc = InternalServiceAccessor.getLogicalAttributeService();
        // Conversion to logical attributes happens before the membership check, so the exclusion
        // test and the tab both see the converted users.
        laSvc.convertPhysicalToLogical(usersFound, _taskSession);

        // build collection
        // check against role members and prospective members
        for (int i = 0; i < usersFound.size(); i++) {
            User user = (User) usersFound.elementAt(i);
            // Users already in the tab's current values are left out. Every user that remains is
            // marked as a prospective member.
            if (!currentRoleCollection.containsObject(user)) {
                searchResultsCollection.updateAddToSearchMember(user);
            }
        }

        return searchResultsCollection;
    } 

    /**
     * This method finds users which the administrator (from the TS Context)
     * can add to the current role as an administrator. The users returned must 
     * not be members or current administrators of the role, and should be 
     * users the administrator can make administrator of the role.
     *
     * @param filterData name-value pairs from user filter.
     * @return AssignmentCollection containing the search results.
     */
    private AssignmentCollection findUsersAdminCanGrantAdminInScope(HashMap filterData) throws Exception {
        AssignmentCollection searchResultsCollection = new AssignmentCollection();
        AssignmentCollection currentRoleCollection = (AssignmentCollection) ((RelationshipTabHandler) this._tabHandler).getCurrentValues();
        SecurityProvider sp = InternalServiceAccessor.getSecurityProvider(_taskSession.getIMSEnvironment());
        // build users
        RawDataCollection rawFilterData = TabHandlerHelper.buildRawDataCollection(filterData);
        UserFilter filter = buildUserFilter(rawFilterData);
        filter = (UserFilter) applyDefaultDOFilter(filter, UserFilter.class);
        // build orgs
        OrgScopeConstraint orgConstraint = getOrgFilter(rawFilterData);
        Vector usersFound = sp.findUsersAdminCanMakeRoleAdministrators(_taskSession.getTSContext(), filter, orgConstraint, getAttributeRightsCollection());
        // convertPhysicalToLogical on the users found
        LogicalAttributeService laSvc = InternalServiceAccessor.getLogicalAttributeService();
        laSvc.convertPhysicalToLogical(usersFound, _taskSession);

        // build collection
        // check against role admins and prospective admins
        for (int i = 0; i < usersFound.size(); i++) {
            User user = (User) usersFound.elementAt(i);
            if (!currentRoleCollection.containsObject(user)) {
                // Unlike the member variant, users that remain are marked as prospective
                // administrators.
                searchResultsCollection.updateAddToSearchAdmin(user);
            }
        }

        return searchResultsCollection;
    }

    /**
     *
     * @param filterData HashMap
     * @return SearchResults
     * @throws Exception
     */
    private SearchResults<User> findAllUsers(HashMap filterData) throws Exception {
        TheContainer.logDebugMessage("findAllUsers - looking for users ....");
        Vector<User> usersFound = null;

        // build users
        RawDataCollection rawFilterData = TabHandlerHelper.buildRawDataCollection(filterData);
        UserFilter filter = buildUserFilter(rawFilterData);

        // get org constraint
        OrgMembershipConstraint orgConstraint = getOrgMembershipConstraint(rawFilterData);
        filter = (UserFilter) applyDefaultDOFilter(filter, UserFilter.class);

        UserProvider up = InternalServiceAccessor.getUserProvider(_taskSession.getIMSEnvironment());
        usersFound = up.findUsers(filter, orgConstraint, getAttributeRightsCollection());
        TheContainer.logDebugMessage("UserSearchHandler: FindUsersInScope - number of users returned is " + usersFound.size());
        // convertPhysicalToLogical on the users found
        LogicalAttributeService laSvc = InternalServiceAccessor.getLogicalAttributeService();
        laSvc.convertPhysicalToLogical(usersFound, _taskSession);
        return new SearchResults(usersFound);
    }

    /**
     * 
     * @param filterData
     * @return AssignmentCollection
     * @throws Exception
     */
    protected Object findUsersInScopeCollection(HashMap filterData) throws Exception {
        SearchResults<User> usersInScope = findUsersInScope(filterData);
        AssignmentCollection searchResultsCollection = new AssignmentCollection();
        AssignmentCollection currentRoleCollection = (AssignmentCollection) ((RelationshipTabHandler) this._tabHandler).getCurrentValues();
        
        while (usersInScope.hasNext()) {
            User user = usersInScope.next();
            if (!currentRoleCollection.containsObject(user)) {
                // The handler type is checked in this order, so a handler matching more than one
                // type is classified by the first match. Any unknown handler type adds users as
                // administrators.
                if (_tabHandler instanceof RolesRelationshipTabHandlerBase) {
                    if (((RolesRelationshipTabHandlerBase) _tabHandler)._membersTab) {
                        searchResultsCollection.updateAddToSearchMember(user);
                    } else {
                        searchResultsCollection.updateAddToSearchAdmin(user);
                    }
                } else if (_tabHandler instanceof GroupMembershipTabHandler) {
                    searchResultsCollection.updateAddToSearchMember(user);
                } else if (_tabHandler instanceof RelationshipTabHandlerBase) {
                    if (((RelationshipTabHandlerBase) _tabHandler)._manageMembers) {
                        searchResultsCollection.updateAddToSearchMember(user);
                    } else {
                        searchResultsCollection.updateAddToSearchAdmin(user);
                    }
                } else {
                    searchResultsCollection.updateAddToSearchAdmin(user);
                }
            }
        }
        // Messages from the underlying search are carried over, because the returned collection
        // replaces the search results object.
        searchResultsCollection.addMessages(usersInScope.getMessages());
        
        return searchResultsCollection;
    }
    
    /**
     * Asks the Organization object
     * in the same environment as the current key
     * to find USER objects, using a UserFilter
     *
     * @param filterData name-value pairs from the user filter.
     */
    protected SearchResults<User> findUsersInScope(HashMap filterData) throws Exception {
        return findUsersInScope(filterData, getTaskSession().getTSContext(), getTaskSession().getIMSEnvironment());
    }

    /**
     * 
     * @param filterData
     * @param tsContext
     * @param envOid
     * @return SearchResults
     * @throws Exception
     */
    private SearchResults<User> findUsersInScope(HashMap filterData, TSContext tsContext, String envOid) throws Exception {
        TheContainer.logDebugMessage("FindUsersInScope - looking for users ....");
        SearchResults<User> usersFound = null;
        // get appropriate group, if it exists.
        // In the case where user wants to select users using "Search" on a Members tab
        // while in group membership/admin.  We need to obtain the _current_ group object
        // for which the specified user would maybe join/administer.
        Group group = getSearchGroup(filterData);

        // if the group exists
        if (group != null) {
            Vector<User> members = group.getMembers(tsContext, ObjectType.USER, getAttributeRightsCollection());

            // convertPhysicalToLogical on the users found
            LogicalAttributeService laSvc = InternalServiceAccessor.getLogicalAttributeService();
            laSvc.convertPhysicalToLogical(members, getTaskSession());
            usersFound = new SearchResults(members);
        } else {
            // build user filter components
            RawDataCollection rawFilterData = TabHandlerHelper.buildRawDataCollection(filterData);
            UserFilter filter = buildUserFilter(rawFilterData);
            // get org filter - may be null
            // get the org constraint if it exists
            OrgScopeConstraint orgConstraint = getOrgFilter(rawFilterData);
            // Here the default filter is built on its own and added as a second filter. The other
            // finders instead merge it into the attribute filter through applyDefaultDOFilter.
            UserFilter filterDefault = (UserFilter) applyDefaultDOFilter(null, UserFilter.class);
            if (orgConstraint == null) {
                TheContainer.logDebugMessage("findUsersInScope: OrgConstraint is null - no filter was specified for org - using null");
            } else {
                TheContainer.logDebugMessage("findUsersInScope:The org constraint created is " + orgConstraint.toString());
            }
                       
            UserProvider up = InternalServiceAccessor.getUserProvider(envOid);
            TheContainer.logDebugMessage("UserSearchHandler:findUsersInScope - Admin is " + tsContext.getAdministrator().getUniqueName());
            TheContainer.logDebugMessage("UserSearchHandler:findUsersInScope - task is " + tsContext.getTask().getFriendlyName());

            UserSearchContext searchContext = new UserSearchContext();
            searchContext.setTsCtx(tsContext);
            searchContext.addUserFilter(filter);
            searchContext.addUserFilter(filterDefault);
            searchContext.setOrgs(orgConstraint);
            searchContext.setRequestedAttrs(getAttributeRightsCollection());
            searchContext.setPagingContext(getPagingContext(filterData));

            usersFound = up.findUsersInScope(searchContext);
            // The double cast goes through the raw type so the user results can be passed where
            // ManagedObject results are expected. This compiles only because of generic erasure,
            // and the list itself is not converted.
            skipAssignedObjects((SearchResults<ManagedObject>) (SearchResults) usersFound, searchContext.getRequestedAttrs());
            // The provider's paging callback is wrapped so later pages go through the task
            // session. This cast requires the callback to be a PagingCallbackImpl, otherwise it
            // throws ClassCastException.
            usersFound.setCallback(new StandardPagingCallback<>((PagingCallbackImpl) usersFound.getCallback(), getTaskSession()));
            // This logs the total count across all pages, not the size of the current page.
            TheContainer.logDebugMessage("UserSearchHandler: FindUsersInScope - number of users returned is " + usersFound.getTotalCount());
        }
        return usersFound;
    }
    
    /**
     * Returns the default user filter for this search.
     * @return the filter
     */
    @Override
    public UserFilter getSearchSpecificFilter() throws Exception {
        return (UserFilter) applyDefaultDOFilter(null, UserFilter.class);
    }
    
    
    /**
     * This method finds users which the administrator (from the TS Context)
     * can add to the current group. The users returned must not be current
     * members of the group, and should be users the administrator can make
     * member of the group.
     */
    private AssignmentCollection findUsersInGroupScope(HashMap filterData) throws Exception {
        TheContainer.logDebugMessage("FindUsersInGroupScope - looking for users ....");
        SearchResults<User> usersFound = findUsersInScope(filterData);

        // filter current members out of list of found users
        AssignmentCollection searchResultsCollection = new AssignmentCollection();
        // Only current assignments of type USER are used for the exclusion check.
        AssignmentCollection currentGroupAssignments = (AssignmentCollection) ((RelationshipTabHandler)this._tabHandler).getCurrentValues(ObjectType.USER);

        while (usersFound.hasNext()) {
            User user = usersFound.next();
            if (!currentGroupAssignments.containsObject(user)) {
                // These two checks are independent of each other. A handler that is neither type
                // adds no users, so the result then holds only the messages.
                if (_tabHandler instanceof GroupMembershipTabHandler) {
                    searchResultsCollection.updateAddToSearchMember(user);
                }

                if (_tabHandler instanceof GroupAdministratorsTabHandler) {
                    searchResultsCollection.updateAddToSearchAdmin(user);
                }
            }
        }
        searchResultsCollection.addMessages(usersFound.getMessages());

        return searchResultsCollection;
    }

    /**
     * This method finds users which the administrator (from the TS Context)
     * can add to the delegate list. The users returned must not be already
     * on the delegate list, and should be users the administrator can make
     * delegate of the current delegate tab.
     */
    private AssignmentCollection findDelegatableUsersInScope(HashMap filterData) throws Exception {
        TheContainer.logDebugMessage("FindDelegatableUsersInScope - looking for users ....");
        SearchResults<User> usersFound = findUsersInScope(filterData);
        AssignmentCollection searchResultsCollection = new AssignmentCollection();
        // The cast requires the tab handler to be a DelegationTabHandler.
        DelegationTabHandler delegationTabHandler = (DelegationTabHandler) _tabHandler;
        DelegateList currentDelegates = delegationTabHandler.getDelegateList();
        String delegateFromDN = currentDelegates.getDelegateFromDN();

        // Ensure that results does not already exist in the delegate list and it is
        // not the same as the delegateFromDN.
        while (usersFound.hasNext()) {
            User user = usersFound.next();
            // The delegator is compared by unique name against delegateFromDN. If delegateFromDN
            // is null, equals is false and no one is left out on that ground. For example, with
            // delegateFromDN "uid=a", the user "uid=a" is skipped even when not on the list.
            if (!currentDelegates.containsObject(user) && !user.getUniqueName().equals(delegateFromDN)) {
                searchResultsCollection.updateAddToSearchMember(user);
            }
        }
        searchResultsCollection.addMessages(usersFound.getMessages());

        return searchResultsCollection;
    }    

    /**
     * This method finds users which the administrator (from the TS Context)
     * can add to the assignee list. The users returned must not be already
     * on the assignee list, and should be users the administrator can make
     * assignees of the current assignee tab.
     */
    private SearchResults<User> findAssigneeUsersInScope(HashMap filterData) throws Exception {
        TheContainer.logDebugMessage("FindAssigneeUsersInScope - looking for users ....");

        SearchResults<User> usersFound;
        
        // For admin task search, a TSContext is built for the worklist task
        // identified by the session's task tag.
        boolean adminSession = this._taskSession.getAttribute("workflow.adminTaskSession") != null;
        String envOid = this._taskSession.getIMSEnvironment();
        if(adminSession) {
            String taskTag = this._taskSession.getAttribute("workflow.worklist.task.tag");
            // A missing or blank tag does not raise an error. It yields an empty result, so no
            // assignee can be picked.
            if (taskTag == null || taskTag.trim().length() == 0) {
                TheContainer.logWarningMessage("Task session lacked a worklist task tag when it should have had one. consequently, no users fall into scope for assignee search.");
                usersFound = new SearchResults<User>(new Vector<User>());
            } else  {
                AdminTaskProvider atr = InternalServiceAccessor.getAdminTaskProvider(envOid);
                AdminTask task = atr.findByTag(taskTag);
                // Scope is evaluated against the worklist task named by the tag rather than the
                // session's own task. The session administrator is kept.
                TSContext tsContext = new TSContextImpl(task, this._taskSession.getAdministrator(), envOid);
                usersFound = findUsersInScope(filterData, tsContext, envOid);
            }
        } else {
            usersFound = findUsersInScope(filterData);
        }

        List<User> currentAssignees = ((AssigneesTabHandler)_tabHandler).getCurrentAssignees();
        // Current assignees are skipped within the paged results rather than copied into an
        // AssignmentCollection, so the paging state is kept.
        usersFound.skipAll(currentAssignees);

        return usersFound;
    }    

    /**
     * Find the users that the administrator can make role members.
     * This method will look in scope for these users
     *
     * @param filterData name-value pairs from user filter.
     * @return Vector containing the SearchResults.
     */
    private Vector findUserListAdminCanAssignInScope(HashMap filterData) throws Exception {

        SecurityProvider sp = InternalServiceAccessor.getSecurityProvider(_taskSession.getIMSEnvironment());

        // build users
        RawDataCollection rawFilterData = TabHandlerHelper.buildRawDataCollection(filterData);
        UserFilter filter = buildUserFilter(rawFilterData);
        filter = (UserFilter) applyDefaultDOFilter(filter, UserFilter.class);

        // build orgs
        OrgScopeConstraint orgConstraint = getOrgFilter(rawFilterData);

        // This uses the same provider call as findUsersAdminCanAssignInScope but does not exclude
        // current members. It returns the plain vector.
        Vector usersFound = sp.findUsersAdminCanMakeRoleMembers(_taskSession.getTSContext(), filter, orgConstraint, getAttributeRightsCollection());

        // convertPhysicalToLogical on the users found
        LogicalAttributeService laSvc = InternalServiceAccessor.getLogicalAttributeService();
        laSvc.convertPhysicalToLogical(usersFound, _taskSession);

        return usersFound;
    }
    
    /*
     * Get the user object given the subject specified in the filter data
     */
    private User getUserFromSubject(HashMap filterData, ImsEnvironment env) throws Exception {
        User user = null;

        ManagedObject mo = getManagedObjectFromSubject(filterData, env);
        // A subject that is not a User yields null.
        if (mo instanceof User) {
            user = (User) mo;
        }

        return user;
    }

    /**
     * Build a UserFilter from the raw filter data.
     */
    protected UserFilter buildUserFilter(RawDataCollection rawFilterData) throws Exception {
        UserFilter filter = new UserFilter();
        // buildAttributeFilter fills the given filter, and the cast assumes it hands back that
        // same UserFilter type.
        return buildAttributeFilter(rawFilterData, filter);
    }

    /**
     * Update the values in the user admin roles tab collection with the
     * values copied from the user being copied.
     */
    private void updatePotentialUserAdminRolesValues(User userToCopy, AssignmentCollection userAdminRoles) throws Exception {
        Vector<AdminRole> adminRoles = userToCopy.getAdminRolesMember();
        AdminRoleProvider ap = InternalServiceAccessor.getAdminRoleProvider(_taskSession.getIMSEnvironment());
        Vector adminRolesAdminCanMakeMember = ap.getAdminRolesAdminCanManageMembers(_taskSession.getTSContext());
        
        // Only roles the current administrator can manage members of are carried over. Any other
        // role held by the copied user is dropped without a message.
        for (AdminRole role : adminRoles) {
            if (adminRolesAdminCanMakeMember.contains(role)) {
                userAdminRoles.addInitialMembership(role);
                userAdminRoles.updateCanBeMember(role);
            }
        }

        // loop through roles copy is an admin in
        adminRoles = userToCopy.getAdminRolesAdministrator();
        Vector adminRolesAdminCanMakeAdmin = ap.getAdminRolesAdminCanManageAdmin(_taskSession.getTSContext());
        for (int i = 0; i < adminRoles.size(); i++) {
            
            AdminRole role = adminRoles.elementAt(i);
            // The same rule applies to administrator rights: only roles where the current
            // administrator can manage admins are kept.
            if (adminRolesAdminCanMakeAdmin.contains(role)) {
                userAdminRoles.addInitialAdmin(role);
                userAdminRoles.updateCanBeAdmin(role);
            }
        }
    }

    /**
     * Copy user access roles that can be copied.
     */
    private void updatePotentialUserAccessRolesValues(User userToCopy, AssignmentCollection userAccessRoles) throws Exception {
        Vector  accessRoles = userToCopy.getAccessRolesMember();
        AccessRoleProvider ap = InternalServiceAccessor.getAccessRoleProvider(_taskSession.getIMSEnvironment());
        Vector accessRolesAdminCanMakeMember = ap.getAccessRolesAdminCanManageMembers(_taskSession.getTSContext());

        for (int i = 0; i < accessRoles.size(); i++) {
            AccessRole role = (AccessRole) accessRoles.elementAt(i);
            // Access role memberships follow the rule used for admin roles: a membership is copied
            // only if the current administrator could grant it.
            if (accessRolesAdminCanMakeMember.contains(role)) {
                userAccessRoles.addInitialMembership(role);
                userAccessRoles.updateCanBeMember(role);
            }
        }

        // loop through roles copy is an admin in
        accessRoles = userToCopy.getAccessRolesAdministator();
        Vector accessRolesAdminCanMakeAdmin = ap.getAccessRolesAdminCanManageAdmin(_taskSession.getTSContext());
        for (int i = 0; i < accessRoles.size(); i++) {
            AccessRole role = (AccessRole) accessRoles.elementAt(i);
            if (accessRolesAdminCanMakeAdmin.contains(role)) {
                userAccessRoles.addInitialAdmin(role);
                userAccessRoles.updateCanBeAdmin(role);
            }
        }
    }

    /**
     * Update the values in the user provisioning roles tab collection with the
     * values copied from the user being copied.
     */
    private void updatePotentialUserProvisioningRolesValues(User userToCopy, AssignmentCollection userProvisioningRoles) throws Exception {
        Vector provisioningRoles = userToCopy.getProvisioningRolesMember();
        ProvisioningRoleProvider ap = InternalServiceAccessor.getProvisioningRoleProvider(_taskSession.getIMSEnvironment());
        Vector provisioningRolesAdminCanMakeMember = ap.getProvisioningRolesAdminCanManageMembers(_taskSession.getTSContext());
        for (int i = 0; i < provisioningRoles.size(); i++) {
            
            ProvisioningRole role = (ProvisioningRole) provisioningRoles.elementAt(i);
            // Provisioning role memberships follow the same rule. This method is reached only when
            // provisioning is enabled.
            if (provisioningRolesAdminCanMakeMember.contains(role)) {
                userProvisioningRoles.addInitialMembership(role);
                userProvisioningRoles.updateCanBeMember(role);
            }
        }

        // loop through roles copy is an admin in
        provisioningRoles = userToCopy.getProvisioningRolesAdministrator();
        Vector provisioningRolesAdminCanMakeAdmin = ap.getProvisioningRolesAdminCanManageAdmin(_taskSession.getTSContext());
        for (int i = 0; i < provisioningRoles.size(); i++) {
            ProvisioningRole role = (ProvisioningRole) provisioningRoles.elementAt(i);
            if (provisioningRolesAdminCanMakeAdmin.contains(role)) {
                userProvisioningRoles.addInitialAdmin(role);
                userProvisioningRoles.updateCanBeAdmin(role);
            }
        }
    }

    /**
     * Update the values in the user groups tab collection with the
     * values copied from the user being copied.
     */
    private void updatePotentialUserGroupsValues(User user, AssignmentCollection userGroup,
                                                 UserGroupsTabHandler userGroupsTab) throws Exception {
        GroupProvider gp = InternalServiceAccessor.getGroupProvider(_taskSession.getIMSEnvironment());

        // These are the groups the current administrator can assign, searched from the root
        // organization at depth N. Each copied group is checked against this vector.
        Vector groups = gp.getGroupsAdminCanAssign(
                _taskSession.getTSContext(),
                InternalServiceAccessor.getImsEnvironment(_taskSession.getIMSEnvironment()).getRootOrganization(),
                SearchDepthType.N, userGroupsTab.getScreenHandler().getAttributeRightsCollection());

        // loop through groups
        Vector groupMembers = user.getGroups(userGroupsTab.getScreenHandler().getAttributes());
        for (int i = 0; i < groupMembers.size(); i++) {
            Group group = (Group) groupMembers.elementAt(i);
            if (groups.contains(group)) {
                userGroup.addInitialMembership(group);
                // For a copied group membership, both the member and the admin flags are updated,
                // not just membership.
                userGroup.updateCanBeAdmin(group);
                userGroup.updateCanBeMember(group);
            }
        }

        // groups user can administer
        SecurityProvider sp = InternalServiceAccessor.getSecurityProvider(_taskSession.getIMSEnvironment());
        // These are the groups the copied user administers, also searched from the root
        // organization. They are kept only where the current administrator can assign the group.
        Vector groupsUserCanAssign = sp.getGroupsUserCanAdminister(user, InternalServiceAccessor.getImsEnvironment(_taskSession.getIMSEnvironment()).getRootOrganization(),
                SearchDepthType.N, userGroupsTab.getScreenHandler().getAttributes());
        for (int i = 0; i < groupsUserCanAssign.size(); i++) {
            Group group = (Group) groupsUserCanAssign.elementAt(i);
            if (groups.contains(group)) {
                userGroup.addInitialAdmin(group);
                userGroup.updateCanBeAdmin(group);
                userGroup.updateCanBeMember(group);
            }
        }
    }
    
    /**
     * Implemented by search handlers for secure objects that may be placed in scopes or removed from scopes
     * @param scopeSecurityType the scope security type
     */   
    @Override
    public void setScopeSecurityType(ScopeSecurityType scopeSecurityType) {
        // Any other scope type leaves the current security policy unchanged.
        if (scopeSecurityType == ScopeSecurityType.ALL_OBJECTS_INSCOPE) {
            setSecurity(SecurityObject.INSCOPE);
        } else if (scopeSecurityType == ScopeSecurityType.ALL_OBJECTS) {
            setSecurity(SecurityObject.NONE);
        }
    }   
}
