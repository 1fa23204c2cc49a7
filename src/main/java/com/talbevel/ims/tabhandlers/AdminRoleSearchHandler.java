/*
 * Resolves the admin roles that an admin-role task or relationship tab works on. It does this by
 * building a new empty role, by taking or copying the role given as the task subject, or by
 * running a filtered search. search is the entry point. With no subject, filter data becomes a
 * ScopeRule whose attribute names are remapped through ADMIN_ROLE_ATTRS_MAP, and the
 * _securityPolicy marker decides which admin-role list is fetched. Lists fetched from the
 * administrator or from AdminRoleProvider are narrowed afterwards by postSearchFilter, while the
 * default path lets the managed object provider apply the rule itself. The USERADMINROLES path
 * returns an AssignmentCollection whose entries carry member and admin flags, gated by the current
 * tab handler's _manageMembers and _manageAdmins settings.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.businessprocess.LogicalAttributeService;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.llsdk6.imsapi.exception.BadExpressionException;
import com.talbevel.llsdk6.imsapi.managedobject.AdminRole;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.Role;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.policy.rule.ScopeRule;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.AttributeExpression;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.GenericAttributeFilter;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.MatchAll;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.ScopeMatchConstraint;
import com.talbevel.llsdk6.imsapi.provider.AdminRoleProvider;
import com.talbevel.llsdk6.imsapi.provider.ManagedObjectProvider;
import com.talbevel.llsdk6.imsapi.search.RoleObjectQuery;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.ScopeSecurityType;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class AdminRoleSearchHandler extends SearchHandlerBase implements SpecificSearchFilter {

	private static final long serialVersionUID = 3639117373535435199L;

	/**
	 * Policy markers are compared by reference in search, so _securityPolicy must hold one of
	 * these exact instances for its branch to run; any other value, or null, falls through to
	 * findInScope. setScopeSecurityType installs four of them, all except USERADMINROLES.
	 */
	public static final SecurityObject USERADMINROLES = new SecurityObject("UserAdminRoles", true);
	public static final SecurityObject ADMINROLEOWNERS = new SecurityObject("AdminRoleOwners", false);
	public static final SecurityObject ADMINROLEADMINSMEMBERS = new SecurityObject("AdminRoleAdminsMembers", false);
	public static final SecurityObject ADMINROLEMEMBERS = new SecurityObject("AdminRoleMembers", false);
	public static final SecurityObject ADMINROLEADMINS = new SecurityObject("AdminRoleAdmins", false);
	
	/**
	 * Maps display attribute names used in filters to the role attribute names the scope rule is
	 * evaluated on, so an expression on Name becomes one on friendlyName. Lookup is exact and
	 * case-sensitive: name or NAME is left untouched. The map is static and shared by every
	 * handler instance.
	 */
	protected static HashMap<String, String> ADMIN_ROLE_ATTRS_MAP = new HashMap<String, String>();
	static {
		ADMIN_ROLE_ATTRS_MAP.put("Name", "friendlyName");
		ADMIN_ROLE_ATTRS_MAP.put("Description", "description");
		ADMIN_ROLE_ATTRS_MAP.put("Department", "department");
		ADMIN_ROLE_ATTRS_MAP.put("Comments", "comments");
	}	
		
	/**
	 * Returns a one-element Vector on the create and subject paths, a Vector on the list-based and
	 * default search paths, and an AssignmentCollection on the USERADMINROLES path, so callers
	 * must handle both types. The create-new check runs before the subject check, so a CREATE task
	 * with CreateNew set ignores any subject in the filter data.
	 */
	public Object search(HashMap filterData) throws Exception {

		TheContainer.logDebugMessage("Entering search for AdminRoleSearchHandler");
		Vector adminRoles = new Vector();
		AdminRole adminRole = null;

		AdminRoleProvider ap = InternalServiceAccessor.getAdminRoleProvider(_taskSession.getIMSEnvironment());
		
		if (_taskSession.getTask().getActionType() == ActionType.CREATE) {
			// CreateNew counts as set for "1" or any casing of "true"; a missing key yields null,
			// which fails both tests and falls through to the subject check.
			String createNew = (String) filterData.get("CreateNew");
			if ("1".equals(createNew) || "true".equalsIgnoreCase(createNew)) {
				TheContainer.logDebugMessage("AdminRoleSearchHandler: CREATECOPY is not set - creating one. ");
				//CreateNew flag -> create a new empty admin role instance.
				adminRole = ap.createAdminRole("", "", false, false, false);
				adminRoles.add(adminRole);
				return adminRoles;
			}
		}				
		
		// When a subject key is present, the subject role is used as is, copied, or rejected, and
		// no search runs.
		if (TabHandlerHelper.containsSubjectKey(filterData)) {
			TheContainer.logDebugMessage("AdminTaskSearchHandler: Action is not create, but subject is set returning task");
			// This is null when the subject resolves to something other than an AdminRole, and the
			// copy step below needs a non-null role.
			adminRole = getAdminRoleFromSubject(filterData);
			String createCopy = (String) filterData.get("CreateCopy");
			if ("1".equals(createCopy) || "true".equalsIgnoreCase(createCopy)) {
				// The copy becomes the session subject, so later tabs edit it rather than the
				// original. The original's tasks are then handed to the first role-task tab
				// handler, when one exists, so the copy starts with the same task list.
				AdminRole newAdminRole = (AdminRole) adminRole.createCopyAsNew();
				_taskSession.setSubject(newAdminRole);

				Vector tasksInAdminRole = adminRole.getTasks();
				Vector tabs = _taskSession.getTabHandlerCollection().getRoleTaskTabHandler();
				if (tabs.size() > 0) {
					RoleTasksTabHandler roleTask = (RoleTasksTabHandler) tabs.elementAt(0);
					roleTask.addTasks(tasksInAdminRole);
				}
				adminRoles.add(newAdminRole);
				
			} else {
				// A subject without CreateCopy on a CREATE task is refused with user message 5100,
				// whose only parameter is the task's friendly name; every other action gets the
				// subject role itself as the result.
				if (_taskSession.getTask().getActionType() == ActionType.CREATE) {
					TheContainer.logErrorMessage("Subject is set on a create without a copy");
					IMSException imsEx = new IMSException();
					Object[] params = new Object[] { _taskSession.getTask().getFriendlyName()};
					imsEx.addUserMessage("5100", params);
					throw imsEx;
				} else
					adminRoles.add(adminRole);
			}
			return adminRoles;
		} else {
			TheContainer.logDebugMessage("AdminRoleSearchHandler: The subject is not set ....  will be searching");
			
            // Built before the policy checks because every branch below, including findInScope,
            // filters with this rule.
            ScopeRule scopeFilter = getScopeRuleFromFilter(filterData); 

			// Resolves to the ScopeRule overload of processUserAdminRoleSearch, which returns an
			// AssignmentCollection; the other policy branches fetch a raw Vector and narrow it
			// with the Vector overload of postSearchFilter.
			if (_securityPolicy != null && _securityPolicy == USERADMINROLES) { 
				return processUserAdminRoleSearch(scopeFilter); 
			}

			if (_securityPolicy != null && _securityPolicy == ADMINROLEADMINSMEMBERS) { 
				return postSearchFilter(processBothAdminRoleAdminMemberSearch(), scopeFilter); //returns a vector
			}
			
			if (_securityPolicy != null && _securityPolicy == ADMINROLEADMINS) { 
				return postSearchFilter(processAdminRoleAdminSearch(), scopeFilter);
			}
			
			if (_securityPolicy != null && _securityPolicy == ADMINROLEMEMBERS) { 
				return postSearchFilter(processAdminRoleMemberSearch(), scopeFilter);
			}
			
			if (_securityPolicy != null && _securityPolicy == ADMINROLEOWNERS) { 
				return postSearchFilter(processAdminRoleOwnerSearch(), scopeFilter);
			}

            // With no recognised policy, the scope rule is evaluated by the managed object
            // provider instead of filtering a prefetched list.
            return this.findInScope(scopeFilter);
        }
	}

	/**
	 * Copies one filter attribute onto the given query and returns that same query. Names match
	 * case-insensitively, and both Name and friendlyName set the name. For Enabled and assignable,
	 * a value of * means any and leaves the flag unset; other values go through
	 * TabHandlerHelper.toBoolean. Unknown attributes are logged and skipped, not rejected.
	 * attributeName must be non-null because it is the receiver of equalsIgnoreCase.
	 */
	protected static RoleObjectQuery updateRoleObjectQuery(RoleObjectQuery roleQuery, String attributeName, String value) throws Exception {

		if (attributeName.equalsIgnoreCase("Name") || attributeName.equalsIgnoreCase("friendlyName")) {
			roleQuery.setName(value);
		} else if (attributeName.equalsIgnoreCase("Enabled")) {
			if (!"*".equals(value)) //if boolean search is wildcard then do not set it
				roleQuery.setRoleEnabledFlag(TabHandlerHelper.toBoolean(value));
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
			if (!"*".equals(value)) //if boolean search is wildcard then do not set it
				roleQuery.setRoleAssignableFlag(TabHandlerHelper.toBoolean(value));
		} else {
			TheContainer.logErrorMessage("Did not add filter to task query attribute: " + attributeName);
		}
		return roleQuery;
	}

	/**
	 * Backs ADMINROLEADMINSMEMBERS, which setScopeSecurityType sets for ROLES_ADMIN_OF. The result
	 * is the administrator's own list, unfiltered until search applies postSearchFilter.
	 */
	private Vector processBothAdminRoleAdminMemberSearch() throws Exception {
		User admin = _taskSession.getTSContext().getAdministrator();
		return admin.getAdminRolesAdministrator();
	}	
	
	/**
	 * Backs ADMINROLEOWNERS, which is set for ROLES_OWNER_OF, using the administrator's owner
	 * list.
	 */
	private Vector processAdminRoleOwnerSearch() throws Exception {
		User admin = _taskSession.getTSContext().getAdministrator();
		return admin.getAdminRolesOwner();
	}		
	
	/**
	 * Backs ADMINROLEMEMBERS, which is set for ROLES_MEMBER_ADMIN, by asking the provider with the
	 * session's context.
	 */
	private Vector processAdminRoleMemberSearch() throws Exception {
		AdminRoleProvider ap = InternalServiceAccessor.getAdminRoleProvider(_taskSession.getIMSEnvironment());
		return ap.getAdminRolesAdminCanManageMembers(_taskSession.getTSContext());
	}
	
	/**
	 * Backs ADMINROLEADMINS, which is set for ROLES_ADMIN_ADMIN, by asking the provider with the
	 * session's context.
	 */
	private Vector processAdminRoleAdminSearch() throws Exception {
		AdminRoleProvider ap = InternalServiceAccessor.getAdminRoleProvider(_taskSession.getIMSEnvironment());
		return ap.getAdminRolesAdminCanManageAdmin(_taskSession.getTSContext());
	}	
	
	/**
	 * Runs roleQuery through the provider, then checks the roles found against two provider lists
	 * that take that result as input. Roles whose members the admin can manage become member
	 * entries, and roles the admin can grant admin on become admin entries; a role in both lists
	 * ends up with both flags. _tabHandler must be a RelationshipTabHandler here, or the cast
	 * fails.
	 */
	private Object processUserAdminRoleSearch(RoleObjectQuery roleQuery) throws Exception{
		TheContainer.logDebugMessage("AdminRoleSearchHandler:processUserAdminRoleSearch: roleQuery [" + roleQuery.getName() + "][" + roleQuery.getRoleEnabledFlag() + "][" + roleQuery.getRoleAssignableFlag() + "]");
		AssignmentCollection searchResultsCollection = new AssignmentCollection();
		AssignmentCollection currentRoleCollection = (AssignmentCollection) ((RelationshipTabHandler) _tabHandler).getCurrentValues();
	
		AdminRoleProvider ap = InternalServiceAccessor.getAdminRoleProvider(_taskSession.getIMSEnvironment());

		Vector rolesFromSearch = ap.searchAdminRoles(roleQuery);
		
		if (_taskSession.getTSContext().getTask().getActionType() != ActionType.CREATE) {
			// Passing rolesFromSearch limits the provider's answer to roles the query found.
			Vector rolesAdminCanAssign = ap.getAdminRolesAdminCanManageMembers(_taskSession.getTSContext(), rolesFromSearch);
			TheContainer.logDebugMessage("AdminRoleSearchHandler:processUserAdminRoleSearch - getAdminRolesAdminCanAssign returned " + rolesFromSearch.size() + " roles");
			for (int i = 0; i < rolesAdminCanAssign.size(); i++) {
				Role role = (Role) rolesAdminCanAssign.elementAt(i);
				TheContainer.logDebugMessage("AdminRoleSearchHandler:processUserAdminRoleSearch - getAdminRolesAdminCanAssign " + role.getFriendlyName());
				{
					TheContainer.logDebugMessage("AdminRoleSearchHandler:processUserAdminRoleSearch - getAdminRolesAdminCanAssign " + role.getFriendlyName() + " updateing AddToSearchMember");
					// _manageMembers is checked per role, so the provider is queried even when the
					// tab does not manage members.
					if (((RelationshipTabHandlerBase) _tabHandler)._manageMembers)
						searchResultsCollection.updateAddToSearchMember(role);
				}
			}
			Vector rolesAdminCanAdmin = ap.getAdminRolesAdminCanGrantAdmin(_taskSession.getTSContext(), rolesFromSearch);
			for (int i = 0; i < rolesAdminCanAdmin.size(); i++) {
				Role role = (Role) rolesAdminCanAdmin.elementAt(i);
				TheContainer.logDebugMessage("AdminRoleSearchHandler:processUserAdminRoleSearch - getAdminRolesAdminCanGrantAdmin " + role.getFriendlyName());
				{
					TheContainer.logDebugMessage("AdminRoleSearchHandler:processUserAdminRoleSearch - getAdminRolesAdminCanGrantAdmin " + role.getFriendlyName() + " updateing AddToSearchAdmin");
					if (((RelationshipTabHandlerBase) _tabHandler)._manageAdmins)
						searchResultsCollection.updateAddToSearchAdmin(role);
				}
			}
		} else {
			//else we are in CREATE mode 
			Vector rolesAdminCanAssign = ap.getAdminRolesAdminCanManageMembers(_taskSession.getTSContext(), rolesFromSearch);
			for (int i = 0; i < rolesAdminCanAssign.size(); i++) {
				Role role = (Role) rolesAdminCanAssign.elementAt(i);
				TheContainer.logDebugMessage("AdminRoleSearchHandler:processUserAdminRoleSearch on CREATE - getAdminRolesAdminCanGrantAdmin " + role.getFriendlyName());
				if (((RelationshipTabHandlerBase) _tabHandler)._manageMembers)
					searchResultsCollection.updateAddToSearchMember(role);
			}
			Vector rolesAdminCanAdmin = ap.getAdminRolesAdminCanGrantAdmin(_taskSession.getTSContext(), rolesFromSearch);
			for (int i = 0; i < rolesAdminCanAdmin.size(); i++) {
				Role role = (Role) rolesAdminCanAdmin.elementAt(i);
				TheContainer.logDebugMessage("AdminRoleSearchHandler:processUserAdminRoleSearch on CREATE - getAdminRolesAdminCanGrantAdmin " + role.getFriendlyName());
				if (((RelationshipTabHandlerBase) _tabHandler)._manageAdmins)
					searchResultsCollection.updateAddToSearchAdmin(role);
			}
		}

		return searchResultsCollection;
	}

	/**
	 * Lists assignable admin roles without any query. Outside CREATE it uses the roles the admin
	 * can assign and grant admin on; in CREATE it uses the roles whose members and admins the
	 * admin can manage. Each provider call is skipped when the tab handler does not manage that
	 * side, so a tab that manages only members gets entries with only the member flag.
	 */
	private AssignmentCollection processUserAdminRoleSearch() throws Exception{
		AssignmentCollection searchResultsCollection = new AssignmentCollection();
	
		AdminRoleProvider ap = InternalServiceAccessor.getAdminRoleProvider(_taskSession.getIMSEnvironment());
		
		if (_taskSession.getTSContext().getTask().getActionType() != ActionType.CREATE) {
			if (((RelationshipTabHandlerBase) _tabHandler)._manageMembers) 
			{
				Vector<Role> rolesAdminCanAssign = ap.getAdminRolesAdminCanAssign(_taskSession.getTSContext());
				
				TheContainer.logDebugMessage("AdminRoleSearchHandler:processUserAdminRoleSearch - getAdminRolesAdminCanAssign returned " + rolesAdminCanAssign.size() + " roles");
				for (Role role : rolesAdminCanAssign) {
					TheContainer.logDebugMessage("AdminRoleSearchHandler:processUserAdminRoleSearch - getAdminRolesAdminCanAssign " + role.getFriendlyName() + " updating AddToSearchMember");
					searchResultsCollection.updateAddToSearchMember(role);
				}
			}
			if (((RelationshipTabHandlerBase) _tabHandler)._manageAdmins) 
			{
				Vector<Role> rolesAdminCanAdmin = ap.getAdminRolesAdminCanGrantAdmin(_taskSession.getTSContext());
				
				for (Role role : rolesAdminCanAdmin) {
					TheContainer.logDebugMessage("AdminRoleSearchHandler:processUserAdminRoleSearch - getAdminRolesAdminCanGrantAdmin " + role.getFriendlyName() + " updateing AddToSearchAdmin");
					searchResultsCollection.updateAddToSearchAdmin(role);
				}
			}
		} else {
			//else we are in CREATE mode 
			if (((RelationshipTabHandlerBase) _tabHandler)._manageMembers)
			{
				Vector<Role> rolesAdminCanAssign = ap.getAdminRolesAdminCanManageMembers(_taskSession.getTSContext());
				for (Role role : rolesAdminCanAssign) {
					TheContainer.logDebugMessage("AdminRoleSearchHandler:processUserAdminRoleSearch on CREATE - getAdminRolesAdminCanAssign " + role.getFriendlyName());	
					searchResultsCollection.updateAddToSearchMember(role);
				}
			}
			if (((RelationshipTabHandlerBase) _tabHandler)._manageAdmins)
			{
				Vector<Role> rolesAdminCanAdmin = ap.getAdminRolesAdminCanManageAdmin(_taskSession.getTSContext());
				for (Role role : rolesAdminCanAdmin) {
					TheContainer.logDebugMessage("AdminRoleSearchHandler:processUserAdminRoleSearch on CREATE - getAdminRolesAdminCanGrantAdmin " + role.getFriendlyName());
					searchResultsCollection.updateAddToSearchAdmin(role);
				}
			}
		}

		return searchResultsCollection;
	}
	
	/**
	 * Outside CREATE, this variant leaves out roles already among the tab handler's current
	 * values, so only roles not yet assigned are offered. In CREATE mode nothing is excluded.
	 * Provider calls run whatever the manage flags are; the flags only decide whether a role is
	 * added.
	 */
	private Object processUserAdminRoleSearch1() throws Exception{
		AssignmentCollection searchResultsCollection = new AssignmentCollection();
		AssignmentCollection currentRoleCollection = (AssignmentCollection) ((RelationshipTabHandler) _tabHandler).getCurrentValues();
	
		AdminRoleProvider ap = InternalServiceAccessor.getAdminRoleProvider(_taskSession.getIMSEnvironment());
		
		if (_taskSession.getTSContext().getTask().getActionType() != ActionType.CREATE) {
			Vector rolesAdminCanAssign = ap.getAdminRolesAdminCanAssign(_taskSession.getTSContext());
			TheContainer.logDebugMessage("AdminRoleSearchHandler:processUserAdminRoleSearch - getAdminRolesAdminCanAssign returned " + rolesAdminCanAssign.size() + " roles");
			for (int i = 0; i < rolesAdminCanAssign.size(); i++) {
				Role role = (Role) rolesAdminCanAssign.elementAt(i);
				TheContainer.logDebugMessage("AdminRoleSearchHandler:processUserAdminRoleSearch - getAdminRolesAdminCanAssign " + role.getFriendlyName());
				// A role already present in the current values is skipped for the member flag here
				// and for the admin flag in the loop below.
				if (!currentRoleCollection.containsObject(role)) {
					TheContainer.logDebugMessage("AdminRoleSearchHandler:processUserAdminRoleSearch - getAdminRolesAdminCanAssign " + role.getFriendlyName() + " updateing AddToSearchMember");
					if (((RelationshipTabHandlerBase) _tabHandler)._manageMembers)
						searchResultsCollection.updateAddToSearchMember(role);
				}
			}
			Vector rolesAdminCanAdmin = ap.getAdminRolesAdminCanGrantAdmin(_taskSession.getTSContext());
			for (int i = 0; i < rolesAdminCanAdmin.size(); i++) {
				Role role = (Role) rolesAdminCanAdmin.elementAt(i);
				TheContainer.logDebugMessage("AdminRoleSearchHandler:processUserAdminRoleSearch - getAdminRolesAdminCanGrantAdmin " + role.getFriendlyName());
				if (!currentRoleCollection.containsObject(role)) {
					TheContainer.logDebugMessage("AdminRoleSearchHandler:processUserAdminRoleSearch - getAdminRolesAdminCanGrantAdmin " + role.getFriendlyName() + " updateing AddToSearchAdmin");
					if (((RelationshipTabHandlerBase) _tabHandler)._manageAdmins)
						searchResultsCollection.updateAddToSearchAdmin(role);
				}
			}
		} else {
			//else we are in CREATE mode 
			Vector rolesAdminCanAssign = ap.getAdminRolesAdminCanManageMembers(_taskSession.getTSContext());
			for (int i = 0; i < rolesAdminCanAssign.size(); i++) {
				Role role = (Role) rolesAdminCanAssign.elementAt(i);
				TheContainer.logDebugMessage("AdminRoleSearchHandler:processUserAdminRoleSearch on CREATE - getAdminRolesAdminCanGrantAdmin " + role.getFriendlyName());
				if (((RelationshipTabHandlerBase) _tabHandler)._manageMembers)
					searchResultsCollection.updateAddToSearchMember(role);
			}
			Vector rolesAdminCanAdmin = ap.getAdminRolesAdminCanManageAdmin(_taskSession.getTSContext());
			for (int i = 0; i < rolesAdminCanAdmin.size(); i++) {
				Role role = (Role) rolesAdminCanAdmin.elementAt(i);
				TheContainer.logDebugMessage("AdminRoleSearchHandler:processUserAdminRoleSearch on CREATE - getAdminRolesAdminCanGrantAdmin " + role.getFriendlyName());
				if (((RelationshipTabHandlerBase) _tabHandler)._manageAdmins)
					searchResultsCollection.updateAddToSearchAdmin(role);
			}
		}

		return searchResultsCollection;
	}	
	
	/**
	 * Returns null, rather than throwing, when the subject's managed object is not an AdminRole.
	 */
	private AdminRole getAdminRoleFromSubject(HashMap filterData) throws Exception {
		AdminRole adminRole = null;
		ManagedObject mo = getManagedObjectFromSubject(filterData);
		if (mo instanceof AdminRole)
			adminRole = (AdminRole) mo;

		return adminRole;
	}

	/**
	 * Maps four scope security types onto policy markers. Any other type, including null, leaves
	 * the current policy as it was.
	 */
	public void setScopeSecurityType(ScopeSecurityType scopeSecurityType) {
		if (scopeSecurityType == ScopeSecurityType.ROLES_ADMIN_OF) {
			setSecurity(ADMINROLEADMINSMEMBERS);
		} else if (scopeSecurityType == ScopeSecurityType.ROLES_OWNER_OF) {
			setSecurity(ADMINROLEOWNERS);
		} else if (scopeSecurityType == ScopeSecurityType.ROLES_ADMIN_ADMIN) {
			setSecurity(ADMINROLEADMINS);
		} else if (scopeSecurityType == ScopeSecurityType.ROLES_MEMBER_ADMIN) {
			setSecurity(ADMINROLEMEMBERS);
		}
	}

    /**
     * Example: filter data with Name set gives an expression on Name from buildAttributeFilter.
     * The result then passes through applyDefaultDOFilter, and the remap turns the expression into
     * friendlyName. If the filter is null or has no expressions, MatchAll.MATCH_ALL is used, which
     * both postSearchFilter methods recognise and skip. search passes its raw HashMap here
     * unchecked.
     */
    protected ScopeRule getScopeRuleFromFilter(Map<String,String> filterData) throws Exception {
        RawDataCollection rawFilterData = TabHandlerHelper.buildRawDataCollection(filterData);               
        
        GenericAttributeFilter doFilter = new GenericAttributeFilter(getObjectType());
        buildAttributeFilter(rawFilterData, doFilter);
        
        // apply default DO filter
        doFilter = applyDefaultDOFilter(doFilter, GenericAttributeFilter.class, getObjectType());
        
        mapScopeRuleAttributes(doFilter);
        
        return new ScopeRule(doFilter != null && !doFilter.getExpressions().isEmpty() ? doFilter : MatchAll.MATCH_ALL, null, getObjectType());
    }

	/* (non-Javadoc)
	 * @see com.talbevel.ims.tabhandlers.SpecificSearchFilter#getSearchSpecificFilter()
	 */
    public GenericAttributeFilter getSearchSpecificFilter() throws Exception {
        GenericAttributeFilter result = applyDefaultDOFilter(null, GenericAttributeFilter.class, getObjectType());
        
        if (result != null) {
            mapScopeRuleAttributes(result);
        }
        
        return result;
    }
	
	/**
	 * Renames attributes in place on the filter's own expression objects. A null filter is
	 * ignored, and unmapped attributes keep their names.
	 */
	protected void mapScopeRuleAttributes(GenericAttributeFilter filter) throws BadExpressionException {
        if (filter == null) return;
        
        Vector<AttributeExpression> attrExpVector = filter.getExpressions();
        for (AttributeExpression ae : attrExpVector) {
            String key = ae.getAttribute();
            if (ADMIN_ROLE_ATTRS_MAP.containsKey(key)) {
                ae.setAttribute(ADMIN_ROLE_ATTRS_MAP.get(key));
            }
        }
    }

	/**
	 * Read from the current screen, so the handler needs a context with a screen before any filter
	 * or provider lookup.
	 */
	protected ObjectType getObjectType() throws Exception {
		return getContext().getScreen().getAssociatedObjectType();
	}

	/**
	 * Asks the provider for this object type to find objects in scope for the session's context,
	 * the rule and the attribute rights. It then runs the logical attribute service's
	 * physical-to-logical conversion over the results with the task session before returning them.
	 * The debug lines need a non-null administrator and task in the context.
	 */
	private Vector findInScope(ScopeRule filter) throws Exception {

		TheContainer.logDebugMessage("AdminRoleSearchHandler:findInScope - looking for managed objects ....");

		ManagedObjectProvider<?> mop = this.getManagedObjectProvider();

		TheContainer.logDebugMessage("AdminRoleSearchHandler:findInScope - Admin is " + _taskSession.getTSContext().getAdministrator().getUniqueName());
		
		TheContainer.logDebugMessage("AdminRoleSearchHandler:findInScope - task is " + _taskSession.getTSContext().getTask().getFriendlyName());
		
		Vector <? extends ManagedObject> mosFound = mop.findManagedObjectsInScope(_taskSession.getTSContext(),
				filter, getAttributeRightsCollection());
		
		
		TheContainer.logDebugMessage("AdminRoleSearchHandler: findInScope - number of managed objects returned is " + mosFound.size());
		
		LogicalAttributeService laSvc = InternalServiceAccessor.getLogicalAttributeService();
		laSvc.convertPhysicalToLogical(mosFound, _taskSession);

		return mosFound;
	}

	private ManagedObjectProvider<?> getManagedObjectProvider() throws Exception {
		return getContext().getImsEnvironment().getManagedObjectProvider(getObjectType());
	}
	
    /**
     * With a MatchAll constraint, the input vector itself is returned. Otherwise a new vector
     * keeps, in input order, each object the rule would match for the session's context. A fresh
     * StringBuffer is passed to every wouldMatch call.
     */
    protected Vector<ManagedObject> postSearchFilter(Vector<ManagedObject> objects, ScopeRule filter) throws SmApiException, Exception {
        if (filter.getScopeMatchConstraint() instanceof MatchAll) return objects;
        
        Vector<ManagedObject> res = new Vector<ManagedObject>();
        for (ManagedObject result : objects) {
            if (filter.wouldMatch(this._taskSession.getTSContext(), result, new StringBuffer())) {
                res.add(result);
            }
        }
        
        return res;
    }

	/**
	 * Narrows the full assignable list by the scope rule. With MatchAll, the collection from
	 * processUserAdminRoleSearch is returned unchanged.
	 */
	protected AssignmentCollection processUserAdminRoleSearch(ScopeRule filter) throws Exception {
        AssignmentCollection result = processUserAdminRoleSearch();
        if (!(filter.getScopeMatchConstraint() instanceof MatchAll)) result = postSearchFilter(result, filter);
        
        return result;
    }

	/**
	 * Rebuilds the collection with only the matching objects and keeps each entry's flags, so an
	 * entry that is both admin and member is re-added through both update calls. The assert runs
	 * only when assertions are enabled; without it, an entry that is not AssignmentProperties
	 * fails at the cast instead.
	 */
	protected AssignmentCollection postSearchFilter(AssignmentCollection objects, ScopeRule filter) throws Exception {
        if (filter.getScopeMatchConstraint() instanceof MatchAll) return objects;
        
        AssignmentCollection searchResultsCollection = new AssignmentCollection();
        Vector<?> results = objects.getSearchResults();
        for (Object result : results) {
            assert result instanceof AssignmentProperties : "result instanceof AssignmentProperties";
            AssignmentProperties apResult = (AssignmentProperties) result;
            ManagedObject managedObject = apResult.getObject();
            if (filter.wouldMatch(this._taskSession.getTSContext(), managedObject, new StringBuffer())) {
                if (apResult.isAdmin()) searchResultsCollection.updateAddToSearchAdmin(managedObject);
                if (apResult.isMember()) searchResultsCollection.updateAddToSearchMember(managedObject);
            }
        }
                
        return searchResultsCollection;
    }

	@Deprecated
	protected void mapScopeRuleAttributes(ScopeRule rule) throws BadExpressionException {
        if (!(rule.getScopeMatchConstraint() instanceof GenericAttributeFilter)) {
            throw new BadExpressionException("Unexpected ScopeMatchConstraint object type");
        }
        
        GenericAttributeFilter filter = (GenericAttributeFilter) rule.getScopeMatchConstraint();
        mapScopeRuleAttributes(filter);
    }

	@Deprecated
    protected ScopeMatchConstraint buildScopeRuleFilter(RawDataCollection rawFilterData) throws Exception {
        GenericAttributeFilter filter = new GenericAttributeFilter(getObjectType());
        
        filter = buildAttributeFilter(rawFilterData, filter);
        
        if (filter == null) return new MatchAll();
        else return filter;
    } 	
}
