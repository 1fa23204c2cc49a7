/*
 * Answers access-role searches for a task session and picks its path from the filter data and the
 * handler's security policy. On a create request with CreateNew set, search returns a new blank
 * role. When a subject key is present it returns the subject's role, or a copy of it; the copy
 * becomes the new session subject and the source role's tasks go to the role-tasks tab. Otherwise
 * it builds a RoleObjectQuery from the request's Field entries merged with "Filter.<n>.<action>"
 * entries from the handler config. The policy, which setScopeSecurityType can set, then selects an
 * administrator-scoped list, a member/admin AssignmentCollection or the provider's plain search.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.managedobject.AccessRole;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.Role;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.AttributeExpression;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.GenericAttributeFilter;
import com.talbevel.llsdk6.imsapi.provider.AccessRoleProvider;
import com.talbevel.llsdk6.imsapi.search.RoleObjectQuery;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.ConjunctionType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.OperatorType;
import com.talbevel.llsdk6.imsapi.type.ScopeSecurityType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * The search handler is used to conduct access role searches.
 *
 */
public class AccessRoleSearchHandler extends SearchHandlerBase implements SpecificSearchFilter
{
	private static final long	serialVersionUID			                = 5237167591820476306L;

	/**
	 * search compares _securityPolicy to these constants with ==, so a policy reaches its branch
	 * only when it is this exact instance, not an equal object built elsewhere.
	 */
	public static final SecurityObject USERACCESSROLES = new SecurityObject("UserAccessRoles", true);
    public static final SecurityObject ACCESSROLEOWNERS =  new SecurityObject("AccessRoleOwners", false);
    public static final SecurityObject ACCESSROLEADMINSMEMBERS =  new SecurityObject("AccessRoleAdminsMembers", false); 
    public static final SecurityObject ACCESSROLEADMINS =  new SecurityObject("AccessRoleAdmins", false);
    public static final SecurityObject ACCESSROLEMEMBERS = new SecurityObject("AccessRoleMembers", false);
	

    /** standard AccessRole search implementation. */
	@Override
	public Object search(HashMap filterData)
	throws Exception
	{
		TheContainer.logDebugMessage("Entering search for AccessRoleSearchHandler");

        Vector accessRoles = new Vector();
        AccessRole accessRole = null;
        // The provider is fetched up front because both the create path and the final basic search
        // use it.
        AccessRoleProvider ap =  InternalServiceAccessor.getAccessRoleProvider(_taskSession.getIMSEnvironment());

        // Only a CREATE action whose CreateNew is "1" or "true" in any case takes this path; any
        // other value, including an absent key, falls through to the subject check below.
        if (_taskSession.getTask().getActionType() == ActionType.CREATE) {
            String createNew = (String) filterData.get("CreateNew");
            if ("1".equals(createNew) || "true".equalsIgnoreCase(createNew)) {
                // this is a call for creating
                TheContainer.logDebugMessage("AdminRoleSearchHandler: CREATECOPY is not set - creating one. ");
                accessRole = ap.createAccessRole("", "", false, false, false);

                // create
                accessRoles.add(accessRole);
                // The result is always a Vector, here holding just the new role.
                return accessRoles;
            }
        }

        /* if the key is available then return the access role defined by the subject from the query then return*/
        if (TabHandlerHelper.containsSubjectKey(filterData)) {
            TheContainer.logDebugMessage("AdminTaskSearchHandler: Action is not create, but subject is set returning task");
            accessRole = getAccessRoleFromSubject(filterData);
            // now we have the access role defined by the subject
            String createCopy = (String) filterData.get("CreateCopy");
            // CreateCopy accepts the same values as CreateNew ("1" or case-insensitive "true").
            if ("1".equals(createCopy) || "true".equalsIgnoreCase(createCopy)) {
                AccessRole newAccessRole =  (AccessRole)accessRole.createCopyAsNew();
                // The copy replaces the session subject, so later tab handlers work on the new
                // role instead of the source role.
                _taskSession.setSubject(newAccessRole);

				// used by the addTask when creating a new AccessRole, checks all tasks as added.
				// should not need to check for scope, the subject shouldn't be set unless it is in scope
                Vector tasksInAdminRole = accessRole.getTasks();
                // Only the first role-task tab handler is given the source role's tasks; if none
                // is registered, the copy is returned with no tasks passed on.
                Vector tabs = _taskSession.getTabHandlerCollection().getRoleTaskTabHandler();
                if(!tabs.isEmpty()){
                    RoleTasksTabHandler roleTask = (RoleTasksTabHandler) tabs.elementAt(0);
                    roleTask.addTasks(tasksInAdminRole);
                }
                accessRoles.add(newAccessRole);
            } else {
                // A subject without CreateCopy is rejected only on CREATE, with user message 5100
                // carrying the task's friendly name; for any other action the subject's role is
                // returned unchanged.
                if(_taskSession.getTask().getActionType() == ActionType.CREATE){
                    /* some one is trying to create without a createcopy and passing in the subject
                       this is not allowed */
                    TheContainer.logErrorMessage("Subject is set on a create without a copy");
                    IMSException imsEx = new IMSException();
                    Object [] params={_taskSession.getTask().getFriendlyName()};
                    imsEx.addUserMessage("5100", params);
                    throw imsEx;
                }
                accessRoles.add(accessRole);
            }
            // Both subject branches return a one-element Vector and skip the query-based search
            // entirely.
            return accessRoles;
        }

		TheContainer.logDebugMessage("AccessRoleSearchHandler: The subject is not set ....  will be searching");
        // Only entries whose action is "Field" become filters; the full raw collection is kept
        // because value lookups for each filter read from it.
        RawDataCollection rawFilterData = TabHandlerHelper.buildRawDataCollection(filterData);
        Vector<RawData> filters = rawFilterData.getDataByAction("Field");
        RoleObjectQuery roleQuery = getSearchSpecificFilter(rawFilterData, filters);

        // USERACCESSROLES is tested first and is the only policy that returns an
        // AssignmentCollection rather than a Vector. A null query, which convertToAccessRoleQuery
        // returns when a filter cannot be processed, or one equivalent to search-all uses the
        // no-argument overload.
        if (_securityPolicy != null && _securityPolicy == USERACCESSROLES) {
            if (roleQuery != null && roleQuery.isSameAsSearchAll() == false) {
                TheContainer.logDebugMessage("AccessRoleSearchHandler:processUserAccessRoleSearch: roleQuery [" +
                        roleQuery.getName() + "][" + roleQuery.getRoleEnabledFlag() + "][" + roleQuery.getRoleAssignableFlag() + "]");
                return processUserAccessRoleSearch(roleQuery);
            } else {
                return processUserAccessRoleSearch();
            }
        }

        // These four policies ignore roleQuery and return roles by the administrator's rights
        // alone.
        if (_securityPolicy != null && _securityPolicy == ACCESSROLEADMINSMEMBERS) {
            return processBothAdminRoleAdminMemberSearch();
        } else if (_securityPolicy != null && _securityPolicy == ACCESSROLEADMINS) {
            return processAccessRoleAdminSearch();
        } else if (_securityPolicy != null && _securityPolicy == ACCESSROLEMEMBERS) {
            return processAccessRoleMemberSearch();
        } else if (_securityPolicy != null && _securityPolicy == ACCESSROLEOWNERS) {
            return processAccessRoleOwnerSearch();
        }

        /* basic search */
        return ap.searchAccessRoles(roleQuery);
    }

    /**
     * Builds the filter from config defaults alone: one EQUALS expression per Field entry, joined
     * with AND in index order. For example, Filter.1.Field and Filter.2.Field give the first
     * expression with no conjunction and the second with AND. Returns null when nothing is
     * configured or any entry cannot be processed.
     */
    @Override
    public GenericAttributeFilter getSearchSpecificFilter() throws Exception {
        RawDataCollection defaultFilter = getDefaultSearchFilter();

        // With no configured entries, the method returns null to mean no restriction, rather than
        // an empty filter.
        if (null == defaultFilter || defaultFilter._data.isEmpty()) {
            return null;
        }

        // filter raw data of field type only
        List<RawData> filters = new ArrayList<RawData>();
        // Non-Field entries are left out of the expression list but stay in defaultFilter, which
        // processRawDataFilter receives with each Field entry.
        for (RawData rd: defaultFilter._data) {
            if ("Field".equalsIgnoreCase(rd.getAction())) {
                filters.add(rd);
            }
        }

        // sort on index just to be sure
        Collections.sort(filters, new Comparator<RawData>() {
            @Override
            public int compare(RawData o1, RawData o2) {
                // Sorts ascending by index, so the expression order follows the config numbering
                // and not the hash order of the config keys.
                return (o1.getIndex() - o2.getIndex());
            }
        });

        GenericAttributeFilter filter = new GenericAttributeFilter(ObjectType.ACCESS_ROLE);
        for (int index = 0; index < filters.size(); index++) {
            RawData rawData = filters.get(index);
            Vector<String> rawDataValues = processRawDataFilter(defaultFilter, rawData);
            // One entry that cannot be processed discards the whole filter; it is not just
            // skipped.
            if (rawDataValues == null) {
                return null;
            }

            // processRawDataFilter returns the attribute name at position 0 and the value at
            // position 1.
            String attributeName = rawDataValues.elementAt(0);
            String value = rawDataValues.elementAt(1);

            AttributeExpression	expression = new AttributeExpression(attributeName,
                            OperatorType.EQUALS, value);

            // The first expression gets no conjunction because nothing precedes it.
            if (index == 0) {
                filter.addExpression(null, expression);
            } else {
                filter.addExpression(ConjunctionType.AND, expression);
            }
        }
        return filter;
    }

    /**
     * Merges the request filters with the config defaults, then converts them to a query. Null
     * arguments become empty collections, so a config-only search still works. The passed
     * collections are modified in place, and so are the default RawData indexes.
     */
    public RoleObjectQuery getSearchSpecificFilter(RawDataCollection rawFilterData, Vector<RawData> filters) throws Exception {
        if (rawFilterData == null) {
            rawFilterData = new RawDataCollection();
        }
        if (filters == null) {
            filters = new Vector<RawData>();
        }

        int filtersNum = filters.size();

		// add the default search filter
        RawDataCollection defaultSearchFilter = getDefaultSearchFilter();

        // This is true when any Filter key exists, even one with a non-Field action, and it turns
        // off the searchable-attribute check for every filter, including the request's own.
        boolean hasDefaultFilter = !defaultSearchFilter._data.isEmpty();

        for (RawData rd : defaultSearchFilter._data) {
            // Default indexes are shifted past the request filters. With 2 request filters,
            // Filter.1.Field becomes index 3, so it cannot collide with a request index.
            rd.setIndex(filtersNum + rd.getIndex());
            rawFilterData.add(rd);
            if ("Field".equalsIgnoreCase(rd.getAction())) {
                filters.add(rd);
            }
        }

        return convertToAccessRoleQuery(rawFilterData, filters, hasDefaultFilter);
    }

    /**
     * Parses config keys of the form "Filter.<n>.<action>". The text between the first and last
     * dot is the index, the text after the last dot is the action, and the config value becomes
     * the value. "Filter.2.Field" gives index 2 and action "Field". A key with fewer than two
     * dots, or a non-numeric middle part, makes substring or parseInt throw.
     */
    private RawDataCollection getDefaultSearchFilter() {
        RawDataCollection rawFilterData = new RawDataCollection();
        final String KEY_NAME_PATTERN = "Filter";
        PropertyDict pd = getContext().getConfig();
        Enumeration<String> keys = pd.keys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            // The prefix test is case-sensitive and has no dot, so a key such as "FilterX.1.Field"
            // is parsed too.
            if (key.startsWith(KEY_NAME_PATTERN)) {
                StringBuffer sb = new StringBuffer(key);
                int firstDot = key.indexOf(".") + 1;
                int secondDot = key.lastIndexOf(".");
                String oPerandNum = sb.substring(firstDot, secondDot);
                RawData rd = new RawData();
                rd.setIndex(Integer.parseInt(oPerandNum));
                rd.setParamName("Filter");
                String action = sb.substring(secondDot + 1, key.length());
                rd.setAction(action);
                rd.setValue(pd.getString(key));
                rawFilterData.add(rd);
            }
        }
        return rawFilterData;
    }

    /**
     * Maps each filter to a RoleObjectQuery setter by a case-insensitive attribute name. A later
     * filter on the same attribute overwrites an earlier one. The method returns null as soon as
     * any filter cannot be processed, which discards the filters already applied.
     */
    private RoleObjectQuery convertToAccessRoleQuery(RawDataCollection rawFilterData, Vector<RawData> filters, boolean isDefaultFilterPresent) throws Exception {
        RoleObjectQuery roleQuery = new RoleObjectQuery();
        Set<String> searchAttributes = getSearchAttributes();

        for (RawData filter : filters) {
            String attributeName = null;
            String value = null;

            Vector<String> rawDataValues = processRawDataFilter(rawFilterData, filter);
            if (rawDataValues == null) {
                return null;
            }
            attributeName = rawDataValues.elementAt(0);
            value = rawDataValues.elementAt(1);
            
            // Remove filters that are not on the configurable list of searchable parameters.
            if (!searchAttributes.contains(attributeName) && !isDefaultFilterPresent) {
                continue;
            }
            // Name and friendlyName both set the same name criterion.
            if (attributeName.equalsIgnoreCase("Name") ||
                    attributeName.equalsIgnoreCase("friendlyName")) {
                roleQuery.setName(value);
            } else if (attributeName.equalsIgnoreCase("Enabled")) {
                // "*" leaves the enabled flag unset, so both states match; any other value goes
                // through toBoolean.
                if(!"*".equals(value)){
                    roleQuery.setRoleEnabledFlag(TabHandlerHelper.toBoolean(value));
                }
            } else if (attributeName.equalsIgnoreCase("custom01")) {
                roleQuery.setCustom01(value);
            } else if (attributeName.equalsIgnoreCase("custom02")) {
                roleQuery.setCustom02(value);
            } else if (attributeName.equalsIgnoreCase("custom03")) {
                roleQuery.setCustom03(value);
            } else if (attributeName.equalsIgnoreCase("custom04")) {
                roleQuery.setCustom04(value);
            } else if (attributeName.equalsIgnoreCase("custom05")) {
                roleQuery.setCustom05(value);
            } else if (attributeName.equalsIgnoreCase("custom06")) {
                roleQuery.setCustom06(value);
            } else if (attributeName.equalsIgnoreCase("custom07")) {
                roleQuery.setCustom07(value);
            } else if (attributeName.equalsIgnoreCase("custom08")) {
                roleQuery.setCustom08(value);
            } else if (attributeName.equalsIgnoreCase("custom09")) {
                roleQuery.setCustom09(value);
            } else if (attributeName.equalsIgnoreCase("custom10")) {
                roleQuery.setCustom10(value);
            } else if (attributeName.equalsIgnoreCase("assignable")) {
                if(!"*".equals(value)) {
                    roleQuery.setRoleAssignableFlag(TabHandlerHelper.toBoolean(value));
                }
            } else {
                // An unrecognised attribute is only logged, and the search runs without it.
                TheContainer.logErrorMessage("Did not add filter to task query attribute: " +  attributeName);
            }
        }
        return roleQuery;
    }

	/**
	 * Returns null when the subject's managed object is not an AccessRole.
	 */
	private AccessRole getAccessRoleFromSubject(HashMap filterData)
	throws Exception
	{
		AccessRole accessRole = null;
		ManagedObject mo = getManagedObjectFromSubject(filterData);
		if(mo instanceof AccessRole){
            accessRole = (AccessRole) mo;
		}
        return accessRole;
	}

	/** process the search if a user wants to get both admin and member access roles at the same time */
	private Vector processBothAdminRoleAdminMemberSearch()
	throws Exception
	{
		// Returns the administrator's own list as is; no query or search filter is applied on this
		// path.
		User admin = _taskSession.getTSContext().getAdministrator();
		Vector roles = admin.getAccessRolesAdministator();
		TheContainer.logDebugMessage("AccessRoleSearchHandler : Admin can manage " + roles.size()+ " number of access roles");
		return roles;
	}

    /** process the search if a user wants to get access roles they own */
    private Vector processAccessRoleOwnerSearch()
    throws Exception
    {
        // Returns the roles the administrator owns, with no query applied.
        User admin = _taskSession.getTSContext().getAdministrator();
        return admin.getAccessRolesOwner();
    }

    /** process the search if a user wants to get access roles they are member admin */
    private Vector processAccessRoleMemberSearch()
    throws Exception
    {
		// The provider decides which roles the session's administrator may manage members of; no
		// query is applied.
		AccessRoleProvider ap =  InternalServiceAccessor.getAccessRoleProvider(_taskSession.getIMSEnvironment());
		return ap.getAccessRolesAdminCanManageMembers(_taskSession.getTSContext());
    }

    /** process the search if a user wants to get access roles they are role admin */
    private Vector processAccessRoleAdminSearch()
    throws Exception
    {
		AccessRoleProvider ap =  InternalServiceAccessor.getAccessRoleProvider(_taskSession.getIMSEnvironment());
		return ap.getAccessRolesAdminCanManageAdmin(_taskSession.getTSContext());
    }

    /**
     * Runs the query, then keeps the results the administrator may assign members to or grant
     * admin on. These go into the member and admin sides of the collection. Each side is filled
     * only when the tab handler's _manageMembers or _manageAdmins flag is set. _tabHandler must be
     * a RelationshipTabHandler and a RelationshipTabHandlerBase, or the casts throw
     * ClassCastException.
     */
    private AssignmentCollection processUserAccessRoleSearch(RoleObjectQuery roleQuery)
	throws Exception
	{
		AssignmentCollection searchResultsCollection = new AssignmentCollection();
		// The relationship tab's current values are read first so that roles already assigned are
		// not offered again.
		AssignmentCollection currentRoleCollection = (AssignmentCollection)(((RelationshipTabHandler) _tabHandler).getCurrentValues());
        AccessRoleProvider ap = InternalServiceAccessor.getAccessRoleProvider(_taskSession.getIMSEnvironment());
        Vector<Role> rolesFromSearch = ap.searchAccessRoles(roleQuery);
        // Outside CREATE, roles already in the current values are excluded. On CREATE the same two
        // provider calls run, but nothing is excluded.
        if (_taskSession.getTSContext().getTask().getActionType() != ActionType.CREATE) {
		    /* add all role what the current admin can assign */
            Vector<Role> rolesAdminCanAssign = ap.getAccessRolesAdminCanManageMembers(_taskSession.getTSContext(), rolesFromSearch);
            for (Role roleAdminCanAssign : rolesAdminCanAssign) {
                if (!currentRoleCollection.containsObject(roleAdminCanAssign) && ((RelationshipTabHandlerBase) _tabHandler)._manageMembers) {
                    searchResultsCollection.updateAddToSearchMember(roleAdminCanAssign);
                }
            }
            Vector<Role> rolesAdminCanAdmin = ap.getAccessRolesAdminCanGrantAdmin(_taskSession.getTSContext(), rolesFromSearch);
            for (Role roleAdminCanAdmin : rolesAdminCanAdmin) {
                if (!currentRoleCollection.containsObject(roleAdminCanAdmin) && ((RelationshipTabHandlerBase) _tabHandler)._manageAdmins) {
                    searchResultsCollection.updateAddToSearchAdmin(roleAdminCanAdmin);
                }
            }

        }else{
            Vector<Role> rolesAdminCanAssign = ap.getAccessRolesAdminCanManageMembers(_taskSession.getTSContext(), rolesFromSearch);
            for (Role roleAdminCanAssign : rolesAdminCanAssign) {
                TheContainer.logDebugMessage("AccessRoleSearchHandler:processUserAdminRoleSearch on CREATE - getAdminRolesAdminCanGrantAdmin " + roleAdminCanAssign.getFriendlyName());
                if (((RelationshipTabHandlerBase) _tabHandler)._manageMembers) {
                    searchResultsCollection.updateAddToSearchMember(roleAdminCanAssign);
                }
            }
            Vector<Role> rolesAdminCanAdmin = ap.getAccessRolesAdminCanGrantAdmin(_taskSession.getTSContext(), rolesFromSearch);
            for (Role roleAdminCanAdmin : rolesAdminCanAdmin) {
                TheContainer.logDebugMessage("AccessRoleSearchHandler:processUserAdminRoleSearch on CREATE - getAdminRolesAdminCanGrantAdmin " + roleAdminCanAdmin.getFriendlyName());
                if (((RelationshipTabHandlerBase) _tabHandler)._manageAdmins) {
                    searchResultsCollection.updateAddToSearchAdmin(roleAdminCanAdmin);
                }
            }
        }
		return searchResultsCollection;
	}


	/**
	 * Lists candidates without a query. The two branches call different provider methods: outside
	 * CREATE it uses the assignable and grant-admin lists minus current values; on CREATE it uses
	 * the manage-members and manage-admin lists, with no exclusion.
	 */
	private AssignmentCollection processUserAccessRoleSearch()
	throws Exception
	{
		AssignmentCollection searchResultsCollection = new AssignmentCollection();
		AssignmentCollection currentRoleCollection = (AssignmentCollection)(((RelationshipTabHandler) _tabHandler).getCurrentValues());
        AccessRoleProvider ap =  InternalServiceAccessor.getAccessRoleProvider(_taskSession.getIMSEnvironment());
		if(_taskSession.getTSContext().getTask().getActionType() != ActionType.CREATE){

            Vector<Role> rolesAdminCanAssign = ap.getAccessRolesAdminCanAssign(_taskSession.getTSContext());
            for (Role roleAdminCanAssign : rolesAdminCanAssign) {
                if(!currentRoleCollection.containsObject(roleAdminCanAssign) && ((RelationshipTabHandlerBase) _tabHandler)._manageMembers){
                    searchResultsCollection.updateAddToSearchMember(roleAdminCanAssign);
                }
            }
            Vector<Role> rolesAdminCanAdmin = ap.getAccessRolesAdminCanGrantAdmin(_taskSession.getTSContext());
            for (Role roleAdminCanAdmin : rolesAdminCanAdmin) {
                if(!currentRoleCollection.containsObject(roleAdminCanAdmin) && ((RelationshipTabHandlerBase) _tabHandler)._manageAdmins){
                    searchResultsCollection.updateAddToSearchAdmin(roleAdminCanAdmin);
                }
            }

        }else{
            Vector<Role> rolesAdminCanAssign = ap.getAccessRolesAdminCanManageMembers(_taskSession.getTSContext());
            for (Role roleAdminCanAssign : rolesAdminCanAssign) {
                TheContainer.logDebugMessage("AccessRoleSearchHandler:processUserAdminRoleSearch on CREATE - getAdminRolesAdminCanGrantAdmin " + roleAdminCanAssign.getFriendlyName());
                if(((RelationshipTabHandlerBase) _tabHandler)._manageMembers){
                    searchResultsCollection.updateAddToSearchMember(roleAdminCanAssign);
                }
            }
            Vector<Role> rolesAdminCanAdmin = ap.getAccessRolesAdminCanManageAdmin(_taskSession.getTSContext());
            for (Role roleAdminCanAdmin : rolesAdminCanAdmin) {
                TheContainer.logDebugMessage("AccessRoleSearchHandler:processUserAdminRoleSearch on CREATE - getAdminRolesAdminCanGrantAdmin " + roleAdminCanAdmin.getFriendlyName());
                if(((RelationshipTabHandlerBase) _tabHandler)._manageAdmins){
                    searchResultsCollection.updateAddToSearchAdmin(roleAdminCanAdmin);
                }
            }
        }
		return searchResultsCollection;

	}

    /**
     * Maps four scope types to their policies; any other type leaves the current security
     * unchanged. USERACCESSROLES is never set through this method.
     */
    @Override
    public void setScopeSecurityType(ScopeSecurityType scopeSecurityType) {
        if (scopeSecurityType == ScopeSecurityType.ROLES_ADMIN_OF) {
            setSecurity(ACCESSROLEADMINSMEMBERS);
        } else if (scopeSecurityType == ScopeSecurityType.ROLES_OWNER_OF) {
            setSecurity(ACCESSROLEOWNERS);
        } else if (scopeSecurityType == ScopeSecurityType.ROLES_ADMIN_ADMIN) {
            setSecurity(ACCESSROLEADMINS);
        } else if (scopeSecurityType == ScopeSecurityType.ROLES_MEMBER_ADMIN) {
            setSecurity(ACCESSROLEMEMBERS);
        }
    }
}
