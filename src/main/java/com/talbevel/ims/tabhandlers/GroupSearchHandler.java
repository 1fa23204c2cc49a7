/*
 * Searches for groups on behalf of task tabs and returns either plain result lists or assignment
 * candidates. search() first handles a task that creates a blank group or that already carries a
 * group subject, returning that group or a copy seeded with the members and administrators the
 * administrator may manage. Otherwise it checks that the filter data builds a GroupFilter and
 * branches on the security object held in _securityPolicy, which setScopeSecurityType or
 * setSecurity fills in. Primary searches get raw Vectors or paged SearchResults, while
 * relationship-tab searches get an AssignmentCollection that leaves out groups the current tab
 * handler already holds. The copy helpers switch the TS context subject to the source group and
 * switch it back when they finish.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.businessprocess.TaskService;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.ims.paging.StandardPagingCallback;
import com.talbevel.llsdk6.imsapi.ImsDirectory;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.exception.AttributeNotPresentException;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.Group;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.metadata.AttributeRight;
import com.talbevel.llsdk6.imsapi.metadata.ImsManagedObjectDefinition;
import com.talbevel.llsdk6.imsapi.policy.rule.ScopeRule;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.GenericAttributeFilter;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.GroupFilter;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.OrgScopeConstraint;
import com.talbevel.llsdk6.imsapi.provider.GroupProvider;
import com.talbevel.llsdk6.imsapi.provider.OrganizationProvider;
import com.talbevel.llsdk6.imsapi.provider.SecurityProvider;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.GroupMembershipType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.PermissionType;
import com.talbevel.llsdk6.imsapi.type.ScopePurpose;
import com.talbevel.llsdk6.imsapi.type.ScopeSecurityType;
import com.talbevel.llsdk6.imsapi.type.SearchDepthType;
import com.talbevel.llsdk6.imsimpl.paging.PagingCallbackImpl;
import com.talbevel.llsdk6.imsimpl.paging.SearchResults;
import com.talbevel.llsdk6.imsimpl.securityengine.PolicyEngineSearchContext;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Group search handler whose answer depends on two inputs: the security object, which picks the
 * provider query, and isPrimarySearch, which picks the result shape. It also serves as the
 * SpecificSearchFilter that supplies the default group filter.
 */
public class GroupSearchHandler extends SearchHandlerBase implements SpecificSearchFilter
{

    private static final long serialVersionUID = 7484041806990385024L;

    //SecurityPolicies
    public static final SecurityObject USERGROUPS = new SecurityObject("UserGroups", false);

    /**
     * Set by setScopeSecurityType for GROUPS_ADMIN_OF. It limits results to groups the
     * administrator can manage.
     */
    public static final SecurityObject GROUPSADMINCANMANAGE = new SecurityObject("GroupsAdminCanManage", false);

    //Group Membership
    public static final SecurityObject GROUPMEMBERS = new SecurityObject("GroupMembers", true);

    /**
     * Screen name used to fetch the attribute list for member groups when a copied group's group
     * members are read.
     */
    public static final String GROUP_LIST_SCREEN = "GroupListScreen";
    /**
     * Screen name used to fetch list-screen attributes for user members and for user-groups tabs,
     * so the results carry the columns that screen shows.
     */
    public static final String USER_LIST_SCREEN = "ListScreen";

    /**
     * Takes the base org search handler and sets GROUPSEARCH security on it before returning it,
     * so any org picked for a group search is scoped for groups.
     */
    public SearchHandler getOrgSearchHandler() {
        SearchHandler searchHandler = super.getOrgSearchHandler();
        searchHandler.setSecurity(OrgSearchHandler.GROUPSEARCH);
        return searchHandler;
    }

    /**
     * Checks are made in order: first a create request, then a subject already present in the
     * filter data, then the policy dispatch. Each branch returns, so only one of them runs per
     * call.
     */
    public Object search(HashMap filterData) throws Exception {
        Vector groups = new Vector();
        GroupProvider gp = InternalServiceAccessor.getGroupProvider(_taskSession.getIMSEnvironment());
        // Only CREATE tasks can ask for a blank group, and only when CreateNew is "1" or any
        // casing of "true". Any other value falls through to the subject and search paths below.
        if (_taskSession.getTask().getActionType() == ActionType.CREATE) {
            String createNew = (String) filterData.get("CreateNew");
            if ("1".equals(createNew) || "true".equalsIgnoreCase(createNew)) {
                AttributeRightsCollection attributeCollection = new AttributeRightsCollection();
                Hashtable attributeNames = new Hashtable();
                // The new group has no name and empty attribute maps. It is returned on its own,
                // without the logical attribute conversion used elsewhere.
                groups.add(gp.createGroup(null, attributeNames, attributeCollection));
                return groups;
            }
        }
        // A subject key in the filter data means the task already targets a group, so no directory
        // search runs on this path.
        if (TabHandlerHelper.containsSubjectKey(filterData)) {
            TheContainer.logDebugMessage("UserSearchHandler: Action is not create, but subject is set returning task");
            Group group = getGroupFromSubject(filterData);
            String createCopy = (String) filterData.get("CreateCopy");
            // CreateCopy follows the same "1" or case-insensitive "true" rule as CreateNew. A copy
            // replaces the task subject, while the source group is used only to seed the
            // membership and admin tabs.
            if ("1".equals(createCopy) || "true".equalsIgnoreCase(createCopy)) {
                Group newGroup = (Group) group.createCopyAsNew();
                // Logs each attribute of the copy next to the source group's value. The results
                // are used only for debug output.
                Vector attributes = newGroup.enumerateAttributes();
                for (int i = 0; i < attributes.size(); i++) {
                    String attrName = (String) attributes.elementAt(i);
                    TheContainer.logDebugMessage("Attribute " + attrName + " has valule " + newGroup.getAttribute(attrName) + " original group had value "+ group.getAttribute(attrName));
                } 
                // The copy must be the subject before the helpers run. Each helper saves the TS
                // context subject, switches it to the source group for its permission checks, then
                // puts the saved subject back.
                _taskSession.setSubject(newGroup);
                //Setup membership tabhandlers from the copied group
                Vector groupMembershipTabHandlers = _taskSession.getTabHandlerCollection().getGroupMemberTabHandlers();
                // Only the first group-membership tab handler is seeded. User members are seeded
                // first, then group members, each into that handler's collection for the matching
                // object type.
                if (groupMembershipTabHandlers.size() > 0) {
                    GroupMembershipTabHandler groupMemberTabHandler = (GroupMembershipTabHandler) groupMembershipTabHandlers.elementAt(0);
                    AssignmentCollection assignmentUserMember = (AssignmentCollection) groupMemberTabHandler.getCurrentValues(ObjectType.USER);
                    updatePotentialUserMemberValues(group, assignmentUserMember, groupMemberTabHandler);
                    
                    AssignmentCollection assignmentGroupMember = (AssignmentCollection) groupMemberTabHandler.getCurrentValues(ObjectType.GROUP);
                    updatePotentialUserMemberValuesGroups(group, assignmentGroupMember, groupMemberTabHandler);
                }
                //setup admin tabhandlers
                Vector groupAdminTabHandlers = _taskSession.getTabHandlerCollection().getGroupAdministratorTabHandlers();
                // Seeds only the first administrators tab, with the source group's admins that the
                // administrator may act on.
                if (groupAdminTabHandlers.size() > 0) {
                    GroupAdministratorsTabHandler groupAdminsTabHandler = (GroupAdministratorsTabHandler) groupAdminTabHandlers.elementAt(0);
                    AssignmentCollection assignmentUserAdmin = (AssignmentCollection) groupAdminsTabHandler.getCurrentValues();
                    updatePotentialUserAdminValues(group, assignmentUserAdmin, groupAdminsTabHandler);
                }
                TaskService taskService = InternalServiceAccessor.getTaskService();
                ImsEnvironment env = taskService.getImsEnvironmentObject(_taskSession.getIMSEnvironment());
                ImsDirectory dir = env.getImsDirectory();
                // The group definition is looked up so the two special attributes below are
                // cleared only when the directory defines them.
                ImsManagedObjectDefinition groupDef = dir.findManagedObjectDefinition(ObjectType.GROUP);
                try {
                    // findAttributeDefinition throws NoSuchObjectException when the attribute is
                    // undefined, which skips the set. Otherwise the copy's membership attribute is
                    // set to an empty string, because membership now comes from the tab
                    // collections seeded above.
                    groupDef.findAttributeDefinition("%GROUP_MEMBERSHIP%");
                    newGroup.setAttribute("%GROUP_MEMBERSHIP%", new String());
                } catch (NoSuchObjectException e) {
                }
                try {
                    // Same pattern for the admin attribute: it is emptied only if defined, and an
                    // undefined attribute is ignored.
                    groupDef.findAttributeDefinition("%GROUP_ADMIN%");
                    newGroup.setAttribute("%GROUP_ADMIN%", new String());
                } catch (NoSuchObjectException e) {
                }
                groups.add(newGroup);
            } else {
                // Without a copy, a subject on a CREATE task's primary search is rejected. An
                // IMSException carries user message "5100" with the task's friendly name as its
                // only parameter.
                if (isPrimarySearch()) {
                    if (_taskSession.getTask().getActionType() == ActionType.CREATE) {
                        TheContainer.logErrorMessage("Subject is set on a create without a copy");
                        IMSException imsEx = new IMSException();
                        Object params[] = new Object[1];
                        params[0] = _taskSession.getTask().getFriendlyName();
                        imsEx.addUserMessage("5100", params);
                        throw imsEx;
                    }
                }
                groups.add(group);
            }
            // Both the copy and the plain subject go through physical-to-logical conversion, so
            // the caller sees logical attribute names.
            InternalServiceAccessor.getLogicalAttributeService().convertPhysicalToLogical(groups, _taskSession);
            return groups;
        }
        // The filter is built here only as a check. Any exception returns an empty Vector whatever
        // the policy, and each branch below builds its own filter again from the same data.
        RawDataCollection rawFilterData = TabHandlerHelper.buildRawDataCollection(filterData);
        try {
            buildAttributeFilter(rawFilterData, new GroupFilter());
        } catch (Exception e) {
            TheContainer.logDebugMessage("GroupSearchHandler:buildGroupFilter threw an exception-returning empty vector");
            return new Vector();            
        }

        // A null policy and any policy not listed below both fall back to findGroupsInScope.
        if (_securityPolicy == null) {
            // default
            return findGroupsInScope(filterData);
        } else if (_securityPolicy == USERGROUPS) {
            return searchForUserGroups(filterData);
        } else if (_securityPolicy == GROUPMEMBERS) {
            return searchForGroupMembers(filterData);
        } else if (_securityPolicy == GROUPSADMINCANMANAGE) {
            // Primary searches return the admin groups as a list. Tab searches wrap them in an
            // AssignmentCollection that skips groups the tab already holds.
            if (isPrimarySearch()) {
                return findAdminGroupsInScope(filterData);
            } else
                return findAdminGroupsInScopeCollection(filterData);
        } else if (_securityPolicy == SecurityObject.NONE) {
            // NONE skips scope checks and uses only the attribute filter, the default filter and
            // the org membership constraint.
            return findAllGroups(filterData);
        } else if (_securityPolicy == SecurityObject.INSCOPE) {
            // INSCOPE returns paged SearchResults for primary searches and an AssignmentCollection
            // otherwise.
            if (isPrimarySearch())
                return findGroupsInScope(filterData);
            else
                return findGroupsInScopeCollection(filterData);
        } else {
            //just return all groups in scope
            return findGroupsInScope(filterData);
        }

    }

    /**
     * Passes null as the entered filter, so the result is the default group filter alone, as
     * applyDefaultDOFilter returns it for GroupFilter.
     */
    public GenericAttributeFilter getSearchSpecificFilter() throws Exception {
        return (GroupFilter) applyDefaultDOFilter(null, GroupFilter.class);
    }

    /**
     * Unscoped search: the entered filter is combined with the default filter, and the org
     * membership constraint from the raw data narrows results by org. Results are converted to
     * logical attributes before they are returned.
     */
    private Vector findAllGroups(HashMap filterData) throws Exception {
        RawDataCollection rawFilterData = TabHandlerHelper.buildRawDataCollection(filterData);
        GroupFilter filter = buildAttributeFilter(rawFilterData, new GroupFilter());
        filter = (GroupFilter) applyDefaultDOFilter(filter, GroupFilter.class);
        GroupProvider gp = InternalServiceAccessor.getGroupProvider(_taskSession.getIMSEnvironment());
        Vector groupsMatchingFilter = gp.findGroups(filter, getOrgMembershipConstraint(rawFilterData), getAttributeRightsCollection());
        InternalServiceAccessor.getLogicalAttributeService().convertPhysicalToLogical(groupsMatchingFilter, _taskSession);
        return groupsMatchingFilter;
    }

    /**
     * Walks the paged results with next(), once for each counted entry. It adds each group the
     * relationship tab does not already hold as a member candidate.
     */
    private AssignmentCollection findGroupsInScopeCollection(HashMap filterData) throws Exception {
        SearchResults<Group> groupsInScope = findGroupsInScope(filterData);
        AssignmentCollection searchResultsCollection = new AssignmentCollection();
        AssignmentCollection currentRoleCollection = (AssignmentCollection) ((RelationshipTabHandler) _tabHandler).getCurrentValues(ObjectType.GROUP);
        for (int i = 0; i < groupsInScope.size(); i++) {
            ManagedObject obj = (ManagedObject) groupsInScope.next();
            if (!currentRoleCollection.containsObject(obj))
                searchResultsCollection.updateAddToSearchMember(obj);
        }
        return searchResultsCollection;
    }

    /**
     * Scoped, paged search through the policy engine. Both the entered filter and the default
     * filter are applied under the same org constraint, and either may be null, as the logging
     * shows.
     */
    private SearchResults<Group> findGroupsInScope(HashMap filterData) throws Exception {

        RawDataCollection rawFilterData = TabHandlerHelper.buildRawDataCollection(filterData);
        // The entered filter and the default filter stay separate objects here, because each
        // becomes its own scope rule below.
        GroupFilter filter = buildAttributeFilter(rawFilterData, new GroupFilter());
        OrgScopeConstraint orgConstraint = getOrgFilter(rawFilterData);
        if (filter == null)
            TheContainer.logDebugMessage("findGroupsInScope:There was no org filter specified - using null");
        else
            TheContainer.logDebugMessage("findGroupsInScope:The org filter created is " + filter.toString());
        GroupFilter filterDefault = (GroupFilter) applyDefaultDOFilter(filter, GroupFilter.class);

        if (filterDefault == null)
            TheContainer.logDebugMessage("findGroupsInScope: The filter is still null after applyDefaultDOFilter");
        else
            TheContainer.logDebugMessage("findGroupsInScope: The org filter after apply default filtering is " + filterDefault.toString());

        if (orgConstraint == null)
            TheContainer.logDebugMessage("findGroupsInScope: OrgConstraint is null - no filter was specified for org - using null");
        else
            TheContainer.logDebugMessage("findGroupsInScope:The org constraint created is " + orgConstraint.toString());
        GroupProvider gp = InternalServiceAccessor.getGroupProvider(_taskSession.getIMSEnvironment());
        //
        // Search through a PolicyEngineSearchContext that intersects the entered
        // filter and the default filter with the org constraint
        //
        PolicyEngineSearchContext searchContext = new PolicyEngineSearchContext();
        searchContext.setEnvironment(getContext().getImsEnvironment());
        searchContext.setObjecType(ObjectType.GROUP);
        searchContext.setScopePurpose(ScopePurpose.ALL);
        // The two rules are set as an intersection, so a group must satisfy both. For example, an
        // entered name filter and a default filter on another attribute both have to match, and
        // both within orgConstraint.
        Vector<ScopeRule> adhocIntersectionScopeRules = new Vector<ScopeRule>();
        adhocIntersectionScopeRules.add(new ScopeRule(filter, orgConstraint, ObjectType.GROUP));
        adhocIntersectionScopeRules.add(new ScopeRule(filterDefault, orgConstraint, ObjectType.GROUP));
        searchContext.setTsCtx(_taskSession.getTSContext());
        searchContext.setIntersection(adhocIntersectionScopeRules);
        searchContext.setRequestedAttrs(getAttributeRightsCollection());
        // The paging context comes from the filter data, so the provider returns one page and a
        // total count rather than every match.
        searchContext.setPagingContext(getPagingContext(filterData));
        SearchResults<Group> groupsFound = gp.findGroupsInScope(searchContext);
        // Wraps the provider's paging callback in a StandardPagingCallback tied to the task
        // session, so later page fetches go through the session.
        groupsFound.setCallback(new StandardPagingCallback<Group>((PagingCallbackImpl) groupsFound.getCallback(), getTaskSession()));

        TheContainer.logDebugMessage("GroupSearchHandler: FindUsersInScope - number of users returned is " + groupsFound.getTotalCount());
        return groupsFound;

    }

    /**
     * Asks the security provider for groups the administrator can manage, searching from the
     * environment's root organization at depth N. The org constraint from the filter data narrows
     * the results further.
     */
    private Vector findAdminGroupsInScope(HashMap filterData) throws Exception {
        TheContainer.logDebugMessage("GroupSearchHandler:findAdminGroupsInScope");
        SecurityProvider sp = InternalServiceAccessor.getSecurityProvider(_taskSession.getIMSEnvironment());
        RawDataCollection rawFilterData = TabHandlerHelper.buildRawDataCollection(filterData);
        GroupFilter filter = buildAttributeFilter(rawFilterData, new GroupFilter());
        OrgScopeConstraint orgConstraint = getOrgFilter(rawFilterData);
        Vector groupsAdminCanAssignInScope = sp.findGroupsAdminCanManageInScope(_taskSession.getTSContext(), filter, InternalServiceAccessor.getImsEnvironment(_taskSession.getIMSEnvironment()).getRootOrganization(), orgConstraint, SearchDepthType.N, getAttributeRightsCollection());
        TheContainer.logDebugMessage("GroupSearchHandler:findAdminGroupsInScope groupsAdminCanManage returned " + groupsAdminCanAssignInScope.size() + " groups");
        InternalServiceAccessor.getLogicalAttributeService().convertPhysicalToLogical(groupsAdminCanAssignInScope, _taskSession);
        return groupsAdminCanAssignInScope;
    }

    /**
     * Same exclusion rule as findGroupsInScopeCollection, but over a Vector read by index. Each
     * admin-manageable group not already on the tab becomes a member candidate.
     */
    private AssignmentCollection findAdminGroupsInScopeCollection(HashMap filterData) throws Exception {
        Vector adminGroups = findAdminGroupsInScope(filterData);
        AssignmentCollection searchResultsCollection = new AssignmentCollection();
        AssignmentCollection currentGroupCollection = (AssignmentCollection) ((RelationshipTabHandler) _tabHandler).getCurrentValues(ObjectType.GROUP);
        for (int i = 0; i < adminGroups.size(); i++) {
            ManagedObject obj = (ManagedObject) adminGroups.elementAt(i);
            if (!currentGroupCollection.containsObject(obj))
                searchResultsCollection.updateAddToSearchMember(obj);
        }
        return searchResultsCollection;
    }

    /**
     * Sets the self-subscribing flags from a UserGroupsTabHandler's own settings. Self-service
     * tasks (SELFCREATE, SELFMODIFY) take the self-subscribing path. Any other tab type searches
     * only non-self-subscribing groups.
     */
    private Object searchForUserGroups(HashMap filterData) throws Exception {
        AssignmentCollection searchResultsCollection = new AssignmentCollection();
        boolean includeSelfSubscribing = false;
        boolean includeNonSelfSubscribing = false;
        if (_tabHandler instanceof UserGroupsTabHandler) {
            if (((UserGroupsTabHandler) _tabHandler).determineSelfSubscribing()){
                includeSelfSubscribing = true;
            }
            if (((UserGroupsTabHandler) _tabHandler).determineNonSelfSubscribing()){
                includeNonSelfSubscribing = true;
            }

            if ((_taskSession.getTask().getActionType() == ActionType.SELFCREATE) || (_taskSession.getTask().getActionType() == ActionType.SELFMODIFY)) {
                searchForUsersGroupsSelfSubscribing(searchResultsCollection, filterData);
            } else {
                searchForUsersGroups(searchResultsCollection, filterData, includeSelfSubscribing,includeNonSelfSubscribing);
            }
        }
        else{
            includeSelfSubscribing = false;
            includeNonSelfSubscribing = true;
            searchForUsersGroups(searchResultsCollection, filterData, includeSelfSubscribing,includeNonSelfSubscribing);
        }
        return searchResultsCollection;
    }

    /**
     * Builds the groups a user may join on a self-service task. These are the self-subscribing
     * groups for a new user in the subject's org, filtered, plus the groups the administrator
     * administers when the subject is that administrator. Groups already on the tab are left out.
     */
    private void searchForUsersGroupsSelfSubscribing(AssignmentCollection searchResultsCollection, HashMap filterData) throws Exception {
        RawDataCollection rawFilterData = TabHandlerHelper.buildRawDataCollection(filterData);
        GroupFilter filter = buildAttributeFilter(rawFilterData, new GroupFilter());
        filter = (GroupFilter) applyDefaultDOFilter(filter, GroupFilter.class);
        Vector selfGroupsFitered = new Vector();
        GroupProvider gp = InternalServiceAccessor.getGroupProvider(_taskSession.getIMSEnvironment());
        AssignmentCollection currentGroupCollection = (AssignmentCollection) ((RelationshipTabHandler) _tabHandler).getCurrentValues();
        // Starts as the empty string, so a subject without %ORG_MEMBERSHIP% leaves org null
        // instead of failing.
        String orgAttr = "";
        try {
            orgAttr = _taskSession.getSubject().getAttribute("%ORG_MEMBERSHIP%");
        } catch (AttributeNotPresentException e) {
            //ignore
        }
        Organization org = null;
        Vector empty = new Vector();
        if (!orgAttr.equals("")) {
            OrganizationProvider orgProvider = InternalServiceAccessor.getOrgProvider(_taskSession.getIMSEnvironment());
            // The org is looked up with an empty attribute list, because only its identity is
            // needed for the provider calls.
            org = orgProvider.findOrg(orgAttr, empty.elements());           	
        }
        try {
            // NoSuchObjectException from these calls means the org could not be resolved. It is
            // caught below and logged, and the collection is left without additions.
            Vector selfGroups = gp.getSelfSubscribingGroupsForNewUser(_taskSession.getTSContext(), org, getAttributeRightsCollection());

            SecurityProvider sp = InternalServiceAccessor.getSecurityProvider(_taskSession.getIMSEnvironment());
            // Filtering runs only on a non-empty list. Otherwise selfGroupsFitered stays the empty
            // Vector created above.
            if ((selfGroups != null) && (!selfGroups.isEmpty())) {
                selfGroupsFitered = sp.findFilteredSelfSubscribedGroupsForUser(_taskSession.getTSContext(), filter, selfGroups);
            }
            ManagedObject subject = _taskSession.getSubject();
            User taskAdmin = _taskSession.getTSContext().getAdministrator();

            // if the subject on the task is the logged in administrator
            //  then add any groups that the administrator can administer
            if ((subject != null) && (subject instanceof User) && ((taskAdmin.getUniqueName()).equalsIgnoreCase(((User) subject).getUniqueName()))) {

                getOrgFilter(rawFilterData);

                SearchDepthType depth = getSearchDepthType(rawFilterData);
                AttributeRightsCollection currentAttributeRightsCollection = getAttributeRightsCollection();
                // Adds the first user-groups tab's list-screen attributes to the requested
                // attributes, so administered groups carry the columns that screen displays.
                Vector userGroupsTabHandlers = _taskSession.getTabHandlerCollection().getUserGroupsTabHandlers();
                if (userGroupsTabHandlers.size() > 0) {
                    UserGroupsTabHandler userGroupsTabHandler = (UserGroupsTabHandler) userGroupsTabHandlers.elementAt(0);
                    ListScreenHandlerBase listHandler = (ListScreenHandlerBase) userGroupsTabHandler.getScreenHandler(GroupSearchHandler.USER_LIST_SCREEN);
                    AttributeRightsCollection listScreenAttributeRightsCollection = listHandler.getAttributeRightsCollection();
                    currentAttributeRightsCollection.addAll(listScreenAttributeRightsCollection);
                }
                // Administered groups are fetched under the same org and search depth, then passed
                // through the same entered filter as the self-subscribing groups.
                Vector otherGroups = sp.getGroupsUserCanAdminister(taskAdmin, org, depth,currentAttributeRightsCollection.getAttributes());
                otherGroups = sp.findFilteredSelfSubscribedGroupsForUser(_taskSession.getTSContext(), filter, otherGroups);
                if (otherGroups != null)
                    selfGroupsFitered.addAll(otherGroups);
            }

            InternalServiceAccessor.getLogicalAttributeService().convertPhysicalToLogical(selfGroupsFitered, _taskSession);
            // Only groups missing from the tab's current values become member candidates. None is
            // offered as an admin candidate on this path.
            for (int i = 0; i < selfGroupsFitered.size(); i++) {
                Group group = (Group) selfGroupsFitered.elementAt(i);
                if (!currentGroupCollection.containsObject(group)) {
                    searchResultsCollection.updateAddToSearchMember(group);
                }
            }

        } catch (NoSuchObjectException ex) {
            TheContainer.logErrorMessage("Can not search for self subscribing groups till an org is selected");
        }
    }

    /**
     * Builds candidates for a non-self-service user-groups search. It starts from the groups the
     * administrator can manage, adds self-subscribing groups when the administrator edits
     * themselves, and then assigns member or admin roles by each group's self-subscribing flag and
     * the tab type.
     */
    private void searchForUsersGroups(AssignmentCollection searchResultsCollection, HashMap filterData, boolean includeSelfSubscribing, boolean includeNonSelfSubscribing) throws Exception {
        RawDataCollection rawFilterData = TabHandlerHelper.buildRawDataCollection(filterData);
        Organization org = getSearchOrganization(rawFilterData);
        SearchDepthType depth = getSearchDepthType(rawFilterData);
        GroupFilter filter = buildAttributeFilter(rawFilterData, new GroupFilter());	
        filter = (GroupFilter) applyDefaultDOFilter(filter, GroupFilter.class);
        OrgScopeConstraint orgConstraint = getOrgFilter(rawFilterData);

        SecurityProvider sp = InternalServiceAccessor.getSecurityProvider(_taskSession.getIMSEnvironment());
        AssignmentCollection currentGroupCollection = (AssignmentCollection) ((RelationshipTabHandler) _tabHandler).getCurrentValues();

        AttributeRightsCollection currentAttributeRightsCollection = getAttributeRightsCollection();
        Vector<UserGroupsTabHandler> userGroupsTabHandlers = _taskSession.getTabHandlerCollection().getUserGroupsTabHandlers();
        // Merges the first user-groups tab's list-screen attributes into the requested set, as in
        // the self-subscribing path.
        if (userGroupsTabHandlers.size() > 0) {
            UserGroupsTabHandler userGroupsTabHandler =  userGroupsTabHandlers.elementAt(0);
            ListScreenHandlerBase listHandler = (ListScreenHandlerBase)userGroupsTabHandler.getScreenHandler(GroupSearchHandler.USER_LIST_SCREEN);
            AttributeRightsCollection listScreenAttributeRightsCollection = listHandler.getAttributeRightsCollection();
            currentAttributeRightsCollection.addAll(listScreenAttributeRightsCollection);
        }
       	
        // The classification loop reads %SELF_SUBSCRIBING% from every group, so the attribute is
        // requested read-only when absent. The same entry is added if the lookup throws.
        try{
            if (getAttributeRightsCollection().getEntry("%SELF_SUBSCRIBING%") == null){
                AttributeRight right = new AttributeRight("%SELF_SUBSCRIBING%",PermissionType.READONLY);
                currentAttributeRightsCollection.addEntry(right);
            }
        }catch(Exception ex){
            AttributeRight right = new AttributeRight("%SELF_SUBSCRIBING%",PermissionType.READONLY);
            currentAttributeRightsCollection.addEntry(right);
        }
        // Base candidates are groups the administrator can manage under the chosen org at the
        // chosen depth, filtered by the entered and default filters.
        Vector finalGroups = sp.findGroupsAdminCanManageInScope(_taskSession.getTSContext(), filter, org, orgConstraint, depth,  currentAttributeRightsCollection);
        User taskAdmin = _taskSession.getTSContext().getAdministrator();
        boolean isOnSelf = false;
        // Only MODIFY tasks on the administrator's own user add self-subscribing groups. isOnSelf
        // records that they were added, which later restricts admin candidates.
        if (includeSelfSubscribing && (_taskSession.getTask().getActionType() == ActionType.MODIFY)) {
            ManagedObject subject = _taskSession.getSubject();
            if ((subject != null) && (subject instanceof User) && ((taskAdmin.getUniqueName()).equalsIgnoreCase(((User) subject).getUniqueName()))) {
                GroupProvider gp = InternalServiceAccessor.getGroupProvider(_taskSession.getIMSEnvironment());
                Vector selfGroups = gp.getSelfSubscribingGroupsForNewUser(_taskSession.getTSContext(), org, getAttributeRightsCollection());
                if ((selfGroups != null) && (!selfGroups.isEmpty())) {
                    isOnSelf = true;
                    finalGroups.addAll(sp.findFilteredSelfSubscribedGroupsForUser(_taskSession.getTSContext(), filter, selfGroups));
                }
            }
        }
        InternalServiceAccessor.getLogicalAttributeService().convertPhysicalToLogical(finalGroups, _taskSession);
        // Each group not already on the tab is classified by its self-subscribing value. For
        // example, a "1" group on a tab managing both roles with isOnSelf true becomes a member
        // candidate, and an admin candidate only if canUserAdministerGroup confirms it.
        for (int i = 0; i < finalGroups.size(); i++) {
            Group group = (Group) finalGroups.elementAt(i);
            if (!currentGroupCollection.containsObject(group)) {
                try {
                    // Only "true" or "1", in any casing, counts as self-subscribing, and every
                    // other value is treated as not. A group lacking the attribute throws
                    // AttributeNotPresentException and is skipped.
                    if (group.getAttribute("%SELF_SUBSCRIBING%").equalsIgnoreCase("True") || group.getAttribute("%SELF_SUBSCRIBING%").equalsIgnoreCase("1")) {
                        if (includeSelfSubscribing) {
                            if (((RelationshipTabHandlerBase) _tabHandler)._manageMembers)
                                searchResultsCollection.updateAddToSearchMember(group);
                            if (((RelationshipTabHandlerBase) _tabHandler)._manageAdmins) {
                                // With isOnSelf false every self-subscribing group may be an admin
                                // candidate. With isOnSelf true the administrator must be able to
                                // administer the group.
                                if (!isOnSelf || (isOnSelf && sp.canUserAdministerGroup(taskAdmin, group)))
                                    searchResultsCollection.updateAddToSearchAdmin(group);
                            }
                        }
                        else {
                            TheContainer.logDebugMessage("Not adding group" + group.getUniqueName() + "group is self subscribing and task is not configured for self subscribing ");
                        }
                    } else {
                        // Non-self-subscribing groups get their role from the tab type. Membership
                        // and group-groups tabs get members, the administrators tab gets admins,
                        // and user-groups tabs follow their _manageMembers and _manageAdmins
                        // flags.
                        if (includeNonSelfSubscribing) {
                            if ((_tabHandler instanceof GroupMembershipTabHandler) || (_tabHandler instanceof GroupGroupsTabHandler))
                                searchResultsCollection.updateAddToSearchMember(group);
                            if (_tabHandler instanceof GroupAdministratorsTabHandler)
                                searchResultsCollection.updateAddToSearchAdmin(group);
                            if (_tabHandler instanceof UserGroupsTabHandler) {
                                if (((RelationshipTabHandlerBase) _tabHandler)._manageMembers)
                                    searchResultsCollection.updateAddToSearchMember(group);
                                if (((RelationshipTabHandlerBase) _tabHandler)._manageAdmins)
                                    searchResultsCollection.updateAddToSearchAdmin(group);
                            }
                        }

                    }
                } catch (AttributeNotPresentException e) {
                    //groups without the SELF_SUBSCRIBING attribute are skipped
                }
            }
        }
    }

   /**
    * Finds in-scope groups that match the entered and default filters under the org constraint,
    * then offers those not on the tab. User-groups tabs receive each such group as both a member
    * and an admin candidate.
    */
   private Object searchForGroupMembers(HashMap filterData) throws Exception {
        AssignmentCollection searchResultsCollection = new AssignmentCollection();
        AssignmentCollection currentGroupCollection = (AssignmentCollection) ((RelationshipTabHandler) _tabHandler).getCurrentValues(ObjectType.GROUP);
        RawDataCollection rawFilterData = TabHandlerHelper.buildRawDataCollection(filterData);
        GroupFilter filter = buildAttributeFilter(rawFilterData, new GroupFilter());
        OrgScopeConstraint orgConstraint = getOrgFilter(rawFilterData);
        if (filter == null)
            TheContainer.logDebugMessage("searchForGroupMembers:There was no org filter specified - using null");
        else
            TheContainer.logDebugMessage("searchForGroupMembers:The org filter created is " + filter.toString());
        filter = (GroupFilter) applyDefaultDOFilter(filter, GroupFilter.class);

        if (filter == null)
            TheContainer.logDebugMessage("searchForGroupMembers: The filter is still null after applyDefaultDOFilter");
        else
            TheContainer.logDebugMessage("searchForGroupMembers: The org filter after apply default filtering is " + filter.toString());
        if (orgConstraint == null)
            TheContainer.logDebugMessage("searchForGroupMembers: OrgConstraint is null - no filter was specified for org - using null");
        else
            TheContainer.logDebugMessage("searchForGroupMembers:The org constraint created is " + orgConstraint.toString());
        GroupProvider gp = InternalServiceAccessor.getGroupProvider(_taskSession.getIMSEnvironment());
        // Uses the TS-context form of findGroupsInScope, which takes no paging context, so all
        // matches return as one Vector.
        Vector<Group> groupsMatchingFilter = gp.findGroupsInScope(_taskSession.getTSContext(), filter, orgConstraint, getAttributeRightsCollection());
        InternalServiceAccessor.getLogicalAttributeService().convertPhysicalToLogical(groupsMatchingFilter, _taskSession);
        for (int i = 0; i < groupsMatchingFilter.size(); i++) {
            Group group = groupsMatchingFilter.elementAt(i);
            if (!currentGroupCollection.containsObject(group)) {
                if ((_tabHandler instanceof GroupMembershipTabHandler) || (_tabHandler instanceof GroupGroupsTabHandler))
                    searchResultsCollection.updateAddToSearchMember(group);
                if (_tabHandler instanceof GroupAdministratorsTabHandler)
                    searchResultsCollection.updateAddToSearchAdmin(group);
                if (_tabHandler instanceof UserGroupsTabHandler) {
                    searchResultsCollection.updateAddToSearchMember(group);
                    searchResultsCollection.updateAddToSearchAdmin(group);
                }
            }
        }

        return searchResultsCollection;
    }

    /**
     * Returns null when the subject object is not a Group.
     */
    private Group getGroupFromSubject(HashMap filterData) throws Exception {
        Group group = null;
        ManagedObject mo = getManagedObjectFromSubject(filterData);
        if (mo instanceof Group) {
            group = (Group) mo;
        }
        return group;
    }

    /**
     * Add the user members of the copied group that the administrator may manage as initial members
     */
    private void updatePotentialUserMemberValues(Group groupToCopy, AssignmentCollection assignmentUserMember, GroupMembershipTabHandler handler) throws Exception {
        // only add user members the administrator has scope over
        // the subject is switched to the copied group while checking
        Group newGroup = (Group) _taskSession.getTSContext().getSubject();
        // Point the TS context at the source group so the permission checks below run against it.
        _taskSession.getTSContext().setSubject(groupToCopy);

        SecurityProvider sp = InternalServiceAccessor.getSecurityProvider(_taskSession.getIMSEnvironment());
        // Reads the source group's direct user members with the attributes of the user list
        // screen.
        Vector members = groupToCopy.getMembers(ObjectType.USER, handler.getScreenHandler(GroupSearchHandler.USER_LIST_SCREEN).getAttributes(), GroupMembershipType.MEMBER_USERS);
        if (members.size() > 0) {
            // The answers Vector is read in parallel with members, and index i gives the verdict
            // for member i. For example, answers "true","false","true" for u1,u2,u3 seed only u1
            // and u3.
            Vector answers = sp.canAdminExecuteTaskOnObjectsDetailed(_taskSession.getTSContext(), members);
            for (int i = 0; i < members.size(); i++) {
                if (answers.elementAt(i).equals("true")) {
                    ManagedObject mo = (ManagedObject) members.elementAt(i);
                    // Each permitted user is recorded as an initial member and as allowed to be a
                    // member.
                    assignmentUserMember.addInitialMembership(mo);
                    assignmentUserMember.updateCanBeMember(mo);
                }
            }
        }
        // Restores the subject saved above. An exception thrown before this line leaves the source
        // group as the TS context subject.
        _taskSession.getTSContext().setSubject(newGroup);
    }

    /**
     * Add the group members of the copied group that the administrator may manage as initial members
     */
    private void updatePotentialUserMemberValuesGroups(Group groupToCopy, AssignmentCollection assignmentUserMember, GroupMembershipTabHandler handler) throws Exception {
        // only add group members the administrator has scope over
        // the subject is switched to the copied group while checking
        Group newGroup = (Group) _taskSession.getTSContext().getSubject();
        // Point the TS context at the source group for the group-member checks.
        _taskSession.getTSContext().setSubject(groupToCopy);

        SecurityProvider sp = InternalServiceAccessor.getSecurityProvider(_taskSession.getIMSEnvironment());
        // Reads the source group's member groups with the attributes of the group list screen.
        Vector members = groupToCopy.getMembers(ObjectType.GROUP, handler.getScreenHandler(GroupSearchHandler.GROUP_LIST_SCREEN).getAttributes(), GroupMembershipType.MEMBER_GROUPS);
        if (members.size() > 0) {
            Vector answers = sp.canAdminExecuteTaskOnObjectsDetailed(_taskSession.getTSContext(), members);
            for (int i = 0; i < members.size(); i++) {
                // Verdicts are matched to members by index, as in the user-member helper, and only
                // the string "true" admits a group.
                if (answers.elementAt(i).equals("true")) {
                    ManagedObject mo = (ManagedObject) members.elementAt(i);
                    assignmentUserMember.addInitialMembership(mo);
                    assignmentUserMember.updateCanBeMember(mo);
                }
            }
        }
        // Put back the subject saved at the start, once the checks are done.
        _taskSession.getTSContext().setSubject(newGroup);
    }

    /**
     * Add the administrators of the copied group that the administrator may manage as initial administrators
     */
    private void updatePotentialUserAdminValues(Group groupToCopy, AssignmentCollection assignmentUserAdmin, GroupAdministratorsTabHandler handler) throws Exception {
        // only add administrators the administrator has scope over
        // the subject is switched to the copied group while checking
        Group newGroup = (Group) _taskSession.getTSContext().getSubject();
        // Point the TS context at the source group for the administrator checks.
        _taskSession.getTSContext().setSubject(groupToCopy);

        SecurityProvider sp = InternalServiceAccessor.getSecurityProvider(_taskSession.getIMSEnvironment());
        // Fetches the source group's administrators with the attribute rights of the admin tab's
        // screen.
        Vector users = groupToCopy.getAdmins(_taskSession.getTSContext(), handler.getScreenHandler().getAttributeRightsCollection());
        if (users.size() > 0) {
            Vector answers = sp.canAdminExecuteTaskOnObjectsDetailed(_taskSession.getTSContext(), users);
            for (int i = 0; i < users.size(); i++) {
                // Each user whose verdict at the same index is "true" becomes an initial admin and
                // is marked as allowed to be an admin.
                if (answers.elementAt(i).equals("true")) {
                    User user = (User) users.elementAt(i);
                    assignmentUserAdmin.addInitialAdmin(user);
                    assignmentUserAdmin.updateCanBeAdmin(user);
                }
            }
        }
        // Restore the saved subject.
        _taskSession.getTSContext().setSubject(newGroup);
    }

    /**
     * Maps three scope types to security objects. Any other type, null included, leaves the
     * current security setting unchanged.
     */
    public void setScopeSecurityType(ScopeSecurityType scopeSecurityType) {

        if (scopeSecurityType == ScopeSecurityType.GROUPS_ADMIN_OF) {
            setSecurity(GroupSearchHandler.GROUPSADMINCANMANAGE);
        } else if (scopeSecurityType == ScopeSecurityType.ALL_OBJECTS_INSCOPE) {
            setSecurity(SecurityObject.INSCOPE);
        } else if (scopeSecurityType == ScopeSecurityType.ALL_OBJECTS) {
            setSecurity(SecurityObject.NONE);
        }

    }

    /**
     * Starts from the base class's answer. Under USERGROUPS that answer is replaced by the tab's
     * determineDisplayGroupSearch, and the tab handler must then be a UserGroupsTabHandler for the
     * cast to succeed.
     */
    public boolean isSearchPermitted() {
        TheContainer.logDebugMessage("GroupSearchHandler:isSearchPermitted - check to see if search is allowed");
        boolean displayGroupSearch = super.isSearchPermitted();
        SecurityObject so = getSecurity();
        if (so == null) {
            return displayGroupSearch;
        }
  
        if (so.equals(USERGROUPS)) {
            displayGroupSearch = ((UserGroupsTabHandler) _tabHandler).determineDisplayGroupSearch();
        }
        return displayGroupSearch;
    }

}
