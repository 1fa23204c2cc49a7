/*
 * Manages who administers a task's subject group, covering both users and groups as
 * administrators. Two assignment collections, one for admin users and one for admin groups, are
 * read from the directory on first request and then cached. Every later read, UI change, raw-data
 * update and event generation works on those same objects. Changes arrive through
 * assignAdminResources, revokeAdminResources or updateRawData; securityValidate checks the new
 * user assignments, and generateEvents turns new assignments and revocations into queued add and
 * remove events. showAddButton decides whether the administrator may change the list, and it also
 * gates which current admins are marked assignable.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.events.AddGroupAdminEvent;
import com.talbevel.ims.events.AddGroupAdminGroupEvent;
import com.talbevel.ims.events.RemoveGroupAdminEvent;
import com.talbevel.ims.events.RemoveGroupAdminGroupEvent;
import com.talbevel.ims.exception.SubjectNotSetException;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.ims.tews6.SchemaElement;
import com.talbevel.llsdk6.imsapi.ImsDirectory;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.exception.AttributeNotPresentException;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.Group;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.provider.GroupProvider;
import com.talbevel.llsdk6.imsapi.provider.SecurityProvider;
import com.talbevel.llsdk6.imsapi.provider.UserProvider;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.AdminGroupType;
import com.talbevel.llsdk6.imsapi.type.GroupAdministratorType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.ScopeSecurityType;
import com.talbevel.llsdk6.imsapi.utility.ProposedChangesCollection;
import com.talbevel.llsdk6.imsimpl.paging.SearchResults;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.HashMap;
import java.util.Vector;

/**
 * The task session, config properties, _manageAdmins, _adminName and the screen handler lookup
 * used throughout are inherited, as none are declared here.
 */
public class GroupAdministratorsTabHandler extends RelationshipTabHandlerBase {
	private static final long serialVersionUID = -4454966122894830406L;
	/**
	 * Screen config names: the group list screen supplies attributes when reading admin groups,
	 * the user list screen when reading admin users, and the group search screen resolves filtered
	 * group entries in updateRawData.
	 */
	public final static String GROUP_LIST_SCREEN = "GroupListScreen";
	public final static String USER_LIST_SCREEN = "ListScreen";
	public final static String GROUPSEARCHSCREEN = "GroupSearchScreen";
	
	/**
	 * Built in getCurrentValueUser and reused afterwards; null means the user admins were never
	 * read, which securityValidate and hasPendingChanges treat as having nothing to do.
	 */
	protected AssignmentCollection _groupUserAssignments = null; // Users
	/**
	 * Built in getCurrentValueGroup; stays empty when the directory's admin group type is not ALL.
	 */
	protected AssignmentCollection _groupGroupAssignments = null; // Group
	
	/**
	 * Overwritten with the showAddButton result on every getCurrentValues(ObjectType) call.
	 */
	private boolean _isAdminGroupAdmin = true;

	/**
	 * Both collections start null, so the first read of each kind fetches it from the directory.
	 */
	public GroupAdministratorsTabHandler() {
		super("", "GroupAdmins");
		_groupUserAssignments = null;
		_groupGroupAssignments = null;
	}

	/**
	 * Adds wiring for two search screens on top of the base lookup. The group search screen gets
	 * group-member security and the user screen named SearchScreen gets group-admins security, and
	 * each is linked back to this handler. Any other screen, or one that is not a SearchHandler,
	 * is returned as the base class gave it.
	 */
	public ScreenHandler getScreenHandler(String configPropName)
			throws Exception {
		ScreenHandler screenHandler = super.getScreenHandler(configPropName);

		if (screenHandler instanceof SearchHandler
				&& GROUPSEARCHSCREEN.equals(configPropName)) {
			((SearchHandler) screenHandler)
					.setSecurity(GroupSearchHandler.GROUPMEMBERS);
			((SearchHandler) screenHandler).setTabHandler(this);
		} else if (screenHandler instanceof SearchHandler
				&& "SearchScreen".equals(configPropName)) {
			((SearchHandler) screenHandler)
					.setSecurity(UserSearchHandler.GROUPADMINS_TABHANDLER);
			((SearchHandler) screenHandler).setTabHandler(this);
		}
		return screenHandler;
	}
	
	/**
	 * Validates that the administrator may add the new group administrators.
	 * Validation problems are added to the task session as error objects.
	 * 
	 * @exception Exception
	 *                when the security data cannot be retrieved.
	 */
	public void securityValidate() throws Exception {
		TheContainer.logDebugMessage("GroupAdministratorsTabHandler:securityValidate ", "tasktrack.tmt");
		
		// Only the user-admin collection is examined; nothing is checked when it was never built
		// or holds no new assignments.
		if (_groupUserAssignments != null) {
			Vector userObjects = _groupUserAssignments
					.getNewAdminAssignments();
			if (userObjects.size() > 0) {
				
				// Unless the task covers all objects in scope or creates the group,
				// the admin must be an administrator of the group
				Vector attrs = new Vector();
				// The membership test is skipped for tasks over all objects in scope and for
				// create tasks, matching the first two cases of showAddButton. The empty attribute
				// vector asks for the admin list with no extra attributes, and contains relies on
				// the administrator object's equality.
				if (_taskSession.getTask().getScopeSecurityType()
						!= ScopeSecurityType.ALL_OBJECTS_INSCOPE 
						&& _taskSession.getTask().getActionType()
						!= ActionType.CREATE) {
					if (!((Group)_taskSession.getSubject())
							.getAdmins(attrs.elements()).contains(_taskSession.getTSContext().getAdministrator()))
					{
						TheContainer.logErrorMessage("GroupAdministratorsTabHandler:securityValidate Admin is not an administrator of the group and therefore not authorized to add administrators to group.");
						Object[] param = {};
						TaskErrorObject taskError = new TaskErrorObject("4092",param , "", ProcessStep.SECURITYVALIDATE, ErrorLevel.ERROR, _tagName);
						_taskSession.addErrorObject(taskError);
					}
				}

				// Runs regardless of the membership result: the security provider must allow the
				// task on the newly assigned users. A failure adds a second error object, so one
				// call can record both, and errors are collected on the session rather than
				// thrown.
				SecurityProvider sp = InternalServiceAccessor
						.getSecurityProvider(_taskSession.getIMSEnvironment());
				if (sp.canAdminExecuteTaskOnObjects(_taskSession.getTSContext(),
						userObjects)) {
					TheContainer.logDebugMessage("GroupAdministratorsTabHandler:securityValidate - Group admin assignments security validate check PASSED");
				} else {
					TheContainer.logDebugMessage("GroupAdministratorsTabHandler:securityValidate - Group admin assignments security validate check FAILED");
					Object [] param = {};
					TaskErrorObject taskError = new TaskErrorObject("4091",param , "", ProcessStep.SECURITYVALIDATE, ErrorLevel.ERROR, _tagName);
					_taskSession.addErrorObject(taskError);
				}
			} else {
				TheContainer.logDebugMessage("GroupAdministratorsTabHandler:securityValidate - New group admin assignments empty, nothing to validate.");
			}
		} else {
			TheContainer.logDebugMessage("GroupAdministratorsTabHandler:securityValidate - Assignments empty, nothing to validate.");
		}
	}

	/**
	 * Determines whether the tab handler has new administrator assignments
	 * or revocations that still need to be persisted.
	 * 
	 * @return a boolean indicating whether the tab handler has pending
	 *         administrator changes.
	 */
	public boolean hasPendingChanges() {
		// The outer test needs at least one built collection with non-empty properties. Inside,
		// each built collection is checked for a new assignment and then a revocation, and the
		// first one found returns true; existing admins alone give false.
		if ((_groupUserAssignments != null && !_groupUserAssignments.getProperties().isEmpty())
			|| 	(_groupGroupAssignments != null && !_groupGroupAssignments.getProperties().isEmpty()))
		{
			if (_groupUserAssignments != null)
			{
				if (!_groupUserAssignments.getNewAdminAssignments().isEmpty())
					return true;
				else if (!_groupUserAssignments.getNewAdminRevocations().isEmpty())
					return true;
			}

			if (_groupGroupAssignments != null)
			{
				if (!_groupGroupAssignments.getNewAdminAssignments().isEmpty())
					return true;
				else if (!_groupGroupAssignments.getNewAdminRevocations().isEmpty())
					return true;
			}
		}
		
		return false;
	}

	/**
	 * Generates and enqueues the add and remove events for user and group
	 * administrators of the group.
	 */
	public void generateEvents() throws Exception {
		// Proposed changes are recorded on the task context alongside the events, but only for
		// admin users; the admin-group loops enqueue events without touching this collection.
		ProposedChangesCollection proposedChangesCollection = _taskSession
				.getTSContext().getProposedChangesCollection();
		TheContainer.logDebugMessage("GroupAdministratorsTabHandler:generateEvents", "tasktrack.tmt");
		
		// Same guard as hasPendingChanges. The resource getters below go through getCurrentValues,
		// so a collection that is still null here is built from the directory at that point.
		if ((_groupUserAssignments != null && !_groupUserAssignments.getProperties().isEmpty())
				|| (_groupGroupAssignments != null && !_groupGroupAssignments.getProperties().isEmpty()))
		{
			Group group = (Group) _taskSession.getSubject();

			// Events are queued in a fixed order: user additions, group additions, user
			// revocations, group revocations. Each event takes the task workflow from the config
			// properties before it is queued as a secondary event.
			Vector assignedResources = this
					.getAssignedAdminResources(ObjectType.USER);
			if (!(assignedResources.size() > 0)) {
				TheContainer.logDebugMessage("GroupAdministratorsTabHandler:generateEvents - no new user assignments being made.", "tasktrack.tmt");
			} else {
				for (int i = 0; i < assignedResources.size(); i++) {
					ManagedObject mObj = (ManagedObject) assignedResources
							.elementAt(i);
					// The cast relies on the user collection holding only users, since
					// assignAdminResources routes only USER objects to it.
					User user = (User) mObj;
					AddGroupAdminEvent addGrantor;
					addGrantor = new AddGroupAdminEvent(_taskSession, user, group);
					TabHandlerHelper.setTaskWorkflow(addGrantor, _configProperties);
					_taskSession.enqueueSecondaryEvent(addGrantor);
					proposedChangesCollection
							.assignGroupAdministrator(user, group);
				}
			}
			
			assignedResources = this.getAssignedAdminResources(ObjectType.GROUP);
			if (!(assignedResources.size() > 0)) {
				TheContainer.logDebugMessage("GroupAdministratorsTabHandler:generateEvents - no new group assignments being made.", "tasktrack.tmt");
			} else {
				for (int i = 0; i < assignedResources.size(); i++) {
					ManagedObject mObj = (ManagedObject) assignedResources
							.elementAt(i);
					Group groupToAdd = (Group) mObj;
					AddGroupAdminGroupEvent addGroupAdminGroup;
					addGroupAdminGroup = new AddGroupAdminGroupEvent(_taskSession, groupToAdd, group);
					TabHandlerHelper.setTaskWorkflow(addGroupAdminGroup, _configProperties);
					_taskSession.enqueueSecondaryEvent(addGroupAdminGroup);
				}
			}

			Vector revokedResources = this
					.getRevokedAdminResources(ObjectType.USER);
			if (!(revokedResources.size() > 0)) {
				TheContainer.logDebugMessage("GroupAdministratorsTabHandler:generateEvents - no user revocations being made.", "tasktrack.tmt");
			} else {
				for (int i = 0; i < revokedResources.size(); i++) {
					ManagedObject mObj = (ManagedObject) revokedResources
							.elementAt(i);
					User user = (User) mObj;
					RemoveGroupAdminEvent removeGrantor;
					removeGrantor = new RemoveGroupAdminEvent(_taskSession,user,  group);
					TabHandlerHelper.setTaskWorkflow(removeGrantor, _configProperties);
					_taskSession.enqueueSecondaryEvent(removeGrantor);
					proposedChangesCollection
							.revokeGroupAdministrator(user, group);
				}
			}
			
			revokedResources = this
					.getRevokedAdminResources(ObjectType.GROUP);
			if (!(revokedResources.size() > 0)) {
				TheContainer.logDebugMessage("GroupAdministratorsTabHandler:generateEvents - no group revocations being made.", "tasktrack.tmt");
			} else {
				for (int i = 0; i < revokedResources.size(); i++) {
					ManagedObject mObj = (ManagedObject) revokedResources
							.elementAt(i);
					Group groupToRemove = (Group) mObj;
					RemoveGroupAdminGroupEvent removeGrantor;
					removeGrantor = new RemoveGroupAdminGroupEvent(_taskSession,groupToRemove,  group);
					TabHandlerHelper.setTaskWorkflow(removeGrantor, _configProperties);
					_taskSession.enqueueSecondaryEvent(removeGrantor);
				}
			}
		}
		else
			TheContainer.logDebugMessage("GroupAdministratorsTabHandler:generateEvents - Assignments empty. No events generated.");			
	}
	
	/**
	 * Fulfills the requirement to determine if the tab handler is visible.
	 * Tabhandlers can be hidden by adding the config param "Hide".
	 * 
	 * A tab can be marked as hidden by adding the "Hide" property to the 
	 * config string.  
	 * Ex ( GroupAdministratorsTabHandler"{ RequireTaskWorkflow = 1; Hide = 0 } )
	 */
	public boolean isVisible() {
		TheContainer.logDebugMessage("GroupAdministratorsTabHandler:isVisible ", "tasktrack.tmt");

		boolean bIsVisible = true;
		try {
			// Only the exact value "1" hides the tab. A missing Hide key, any other value such as
			// 0, or an AttributeNotPresentException while reading it all leave the tab visible.
			if (!_configProperties.containsKey("Hide")) {
				TheContainer.logDebugMessage("GroupAdministratorsTabHandler:isVisible:Config properties does not contain key HIDE");
				bIsVisible = true;
			} else {
				TheContainer.logDebugMessage("GroupAdministratorsTabHandler:isVisible:Config properties contains key HIDE");
				if (_configProperties.getString("Hide").equals("1")) {
					TheContainer.logDebugMessage("GroupAdministratorsTabHandler:isVisible: The AdminRoleMembershipTabHandler is marked as STRING HIDDEN - returning false", "tasktrack.tmt");
					bIsVisible = false;
				} else {
					TheContainer.logDebugMessage("GroupAdministratorsTabHandler:isVisible: tab is visible - tab marked as Do NOT HIDE", "tasktrack.tmt");
					bIsVisible = true;
				}				
			}
		} catch (AttributeNotPresentException ex) {
			TheContainer.logErrorMessage("GroupAdministratorsTabHandler:isVisible: Config properties does not include hide configuration - assuming tab is hidden","tasktrack.tmt");
			bIsVisible = true;
		}
		return bIsVisible;
	}

	/**
	 * Lists the four event types generateEvents can enqueue; the metadata context is not
	 * consulted.
	 */
	public Vector getEventsGeneratedFromTab(TabHandlerMetaDataContext mdcontext) throws Exception {
		Vector results = new Vector();
		results.add("AddGroupAdminEvent");
		results.add("AddGroupAdminGroupEvent");
		results.add("RemoveGroupAdminEvent");
		results.add("RemoveGroupAdminGroupEvent");
		return results;
	}
	
	/**
	 * Each call re-evaluates showAddButton before dispatching, and for a non-create task not
	 * scoped to all objects that means querying the group's admins. Any type other than USER, not
	 * only GROUP, is served from the admin-group collection.
	 */
	@Override
    public Object getCurrentValues(ObjectType objType) throws Exception {
	    // This can return only administrators based on objType
	    _isAdminGroupAdmin = showAddButton();
	    
	    if (objType == ObjectType.USER)
	        return getCurrentValueUser();
	    else
	        return getCurrentValueGroup();
    }
	
	/**
	 * Returns the cached collection when present. Otherwise the new empty collection is stored
	 * before any check, so a hidden tab or an exception further down still leaves an object that
	 * later calls return as is.
	 */
	public Object getCurrentValueUser() throws Exception {
	    // methods do nothing if the tab is
		// not visible (call returns faster)
		if (_groupUserAssignments != null)
			return _groupUserAssignments;

		_groupUserAssignments = new AssignmentCollection();
		if (isVisible()) {
			Group aGroup = (Group) (_taskSession.getSubject());
			// A visible tab needs a subject group; without one SubjectNotSetException is thrown
			// with the task's friendly name.
			if (aGroup == null)
				throw new SubjectNotSetException(_taskSession.getTask()
						.getFriendlyName());
			// For a create task the empty collection is returned at once, which also skips
			// convertPhysicalToLogical at the end.
			if (_taskSession.getTSContext().getTask().getActionType() ==
					ActionType.CREATE)
				return _groupUserAssignments;
			// Fetches the direct admin users with the attributes the user list screen shows. The
			// same list first fills the collection and then marks those entries as current admins.
			Vector currentAdmins = aGroup.getAdmins(ObjectType.USER,
					getScreenHandler(USER_LIST_SCREEN).getAttributes(),
					GroupAdministratorType.ADMIN_USERS);
			// Process the admins
			TabHandlerHelper.processAdmins(currentAdmins,
					_groupUserAssignments);
			TabHandlerHelper
					.updateCurrentAdmins(currentAdmins, _groupUserAssignments);
			// if the user does not have the admin role, don't bother to
			// run the canBeAdmin
			if (_manageAdmins && showAddButton()) {
				TabHandlerHelper.updateCanBeAdmin(currentAdmins,
						_groupUserAssignments);
			}
		} else
			TheContainer.logInfoMessage(
					"The tab AccessRoleAdministrators is not visible, not setting any current values");
		// Runs for hidden tabs as well; the same cached object is returned afterwards.
		convertPhysicalToLogical(_groupUserAssignments,
				_taskSession);
		return _groupUserAssignments;
	}

	/**
	 * Built and cached like getCurrentValueUser, with one more gate. Admin groups are read only
	 * when the environment's directory reports the ALL admin group type; otherwise the cached
	 * collection stays empty.
	 */
	public Object getCurrentValueGroup() throws Exception {
		// methods do nothing if the tab is
		// not visible (call returns faster)
		if (_groupGroupAssignments != null)
			return _groupGroupAssignments;

		_groupGroupAssignments = new AssignmentCollection();
		
		ImsDirectory dir = InternalServiceAccessor.getTaskService().getImsEnvironmentObject(
				_taskSession.getIMSEnvironment()).getImsDirectory();
		
		// Need to check and make sure the ImsDirectory supports Group Admins being Groups
		if (dir.getAdminGroupType().equals(AdminGroupType.ALL))
		{
			if (isVisible()) {
				Group aGroup = (Group) (_taskSession.getSubject());
				if (aGroup == null)
					throw new SubjectNotSetException(_taskSession.getTask()
							.getFriendlyName());
				if (_taskSession.getTSContext().getTask().getActionType() ==
						ActionType.CREATE)
					return _groupGroupAssignments;
				Vector currentAdminGroups = new Vector();
				// A SmApiException from the directory is logged and treated as an empty
				// admin-group list, so reading the tab does not fail.
				try{
					currentAdminGroups = aGroup.getAdmins(ObjectType.GROUP,
							this.getScreenHandler(GROUP_LIST_SCREEN).getAttributes(), 
							GroupAdministratorType.ALL_ADMINGROUPS);
				} catch(SmApiException e){
					TheContainer.logDebugThrowable(e);
					currentAdminGroups = new Vector();
				}
				// Process the admins
				TabHandlerHelper.processAdmins(currentAdminGroups,
						_groupGroupAssignments);
				TabHandlerHelper
						.updateCurrentAdmins(currentAdminGroups, _groupGroupAssignments);
				// if the user does not have the admin role, don't bother to
				// run the canBeAdmin
				if (_manageAdmins && showAddButton()) {
					Vector directGroups = new Vector();
					// we only can add direct relationships... so find all admingroups and all direct admingroups
					try{
						directGroups = aGroup.getAdmins(ObjectType.GROUP, 
								this.getScreenHandler(GROUP_LIST_SCREEN).getAttributes(),
								GroupAdministratorType.ADMIN_GROUPS);
					} catch(SmApiException e){
						TheContainer.logDebugThrowable(e);
						directGroups = new Vector();
					}
					// Only direct admin groups are marked assignable. For example, if
					// ALL_ADMINGROUPS returns A, B and C and ADMIN_GROUPS returns A and C,
					// retainAll cuts the list to A and C. If the direct lookup fails, its empty
					// fallback leaves none marked.
					currentAdminGroups.retainAll(directGroups);
					TabHandlerHelper.updateCanBeAdmin(currentAdminGroups,
							_groupGroupAssignments);
				}
			} else
				TheContainer.logInfoMessage(
						"The tab AccessRoleAdministrators is not visible, not setting any current values");
		}
		convertPhysicalToLogical(_groupGroupAssignments,
				_taskSession);
		return _groupGroupAssignments;
	}
	
	/**
	 * Without a type argument this serves the user-admin collection, which updateRawData relies
	 * on.
	 */
	public Object getCurrentValues() throws Exception {
		TheContainer.logDebugMessage("GroupAdministratorsTabHandler:getCurrentValues - should call with an object type -calling getCurrentValues(USER)", "tasktrack.tmt");
	    return getCurrentValues(com.talbevel.llsdk6.imsapi.type.ObjectType.USER);
	}
	

	/**
	 * Both getters go through getCurrentValues, so they can build the collection from the
	 * directory on first use, and they re-evaluate showAddButton on every call.
	 */
	public Vector getAssignedAdminResources(ObjectType objType) throws Exception {
	    AssignmentCollection collection = (AssignmentCollection) getCurrentValues(objType);
		return collection.getNewAdminAssignments();
	}

	public Vector getRevokedAdminResources(ObjectType objType) throws Exception {
	    AssignmentCollection collection = (AssignmentCollection) getCurrentValues(objType);
		return collection.getNewAdminRevocations();
	}

	/**
	 * Each object is routed by its own type: USER objects go to the user-admin collection and
	 * every other type to the admin-group collection. The collection is fetched for each element,
	 * which can trigger its first build.
	 */
	public void assignAdminResources(Vector resourcesToBeAssigned) throws Exception {
		for (int i = 0; i < resourcesToBeAssigned.size(); i++) {
			ManagedObject obj = (ManagedObject) resourcesToBeAssigned
					.elementAt(i);
			if (obj.getObjectType() == ObjectType.USER)
			{
			    AssignmentCollection collection = (AssignmentCollection) getCurrentValues(ObjectType.USER);
			    collection.addAdmin(obj);
			} else {
                AssignmentCollection collection = (AssignmentCollection) getCurrentValues(ObjectType.GROUP);
                collection.addAdmin(obj);
			}  
		}
	}

	/**
	 * Mirrors assignAdminResources, calling removeAdmin on the collection chosen by each object's
	 * type.
	 */
	public void revokeAdminResources(Vector resourcesToBeRevoked) throws Exception {
		for (int i = 0; i < resourcesToBeRevoked.size(); i++) {
			ManagedObject obj = (ManagedObject) resourcesToBeRevoked
					.elementAt(i);
			if (obj.getObjectType() == ObjectType.USER){
			    AssignmentCollection collection = (AssignmentCollection) getCurrentValues(ObjectType.USER);
			    collection.removeAdmin(obj);
			} else {
			    AssignmentCollection collection = (AssignmentCollection) getCurrentValues(ObjectType.GROUP);
			    collection.removeAdmin(obj);
			}
		}
	}
    
	public Vector getCurrentAssignments(ObjectType objType) throws Exception {
		return ((AssignmentCollection) getCurrentValues(objType)).getCurrentAssignments();
	}
	/**
	 * Marks the group administrators within the administrator's scope as
	 * assignable. Nothing is done for create tasks.
	 * 
	 * @param copiedObjects
	 *            the assignment collection to update.
	 * @exception Exception
	 *                should error out when there is a problem retrieving the
	 *                association data.
	 */
	public void buildValidAssignmentCollection(AssignmentCollection copiedObjects) throws Exception
	{
		// Skipped entirely for create tasks. Otherwise the security provider returns the group
		// administrators within the task context's scope, using the default screen handler's
		// attribute rights. Each is marked in the given collection as able to be an admin, and the
		// cast requires every result to be a User.
		if (_taskSession.getTSContext().getTask().getActionType() != ActionType.CREATE) 
		{
			SecurityProvider sp = InternalServiceAccessor
					.getSecurityProvider(_taskSession.getIMSEnvironment());
			Vector users = sp.findGroupAdministratorsInScope(_taskSession.getTSContext(),
							getScreenHandler().getAttributeRightsCollection());
			for (int i=0; i < users.size(); i++) {
				User user = (User)users.elementAt(i);
				copiedObjects.updateCanBeAdmin(user);
			}
		}
	}
	
	/**
	 * Determines whether the AddButton should be active or inactive. It is
	 * active when admins are managed and the task covers all objects in scope,
	 * creates the group, or the admin is an administrator of the group.
	 * 
	 * @return boolean (true if show , false otherwise)
	 * @throws Exception
	 */
	public boolean showAddButton() throws Exception {
		// Checks run in order. No admin management gives false, and a task over all objects in
		// scope or a create task gives true without a lookup. Otherwise the administrator must
		// appear in the group's admin list.
		if (_manageAdmins) {
			if (_taskSession.getTask().getScopeSecurityType()
					== ScopeSecurityType.ALL_OBJECTS_INSCOPE) {
				TheContainer.logDebugMessage("GroupMembership - task is configured to ALL_OBJETS_IN_SCOPE - admin not required.");
				return true;
			}
				
			if (_taskSession.getTask().getActionType() == ActionType.CREATE) {
				TheContainer.logDebugMessage("GroupAdminMembership - task type is  CREATE - admin not required.");
				return true;
			}

			Group group = (Group) _taskSession.getSubject();
			Vector attrs = new Vector();
			Vector admins = null;
			//check for administration of Group
			try{
				admins = group.getAdmins(attrs.elements());
			} catch (NoSuchObjectException e) {
				admins = new Vector();
			}
			if (admins.contains(_taskSession.getTSContext().getAdministrator())) {
				TheContainer.logDebugMessage("Admin has the right to manage group");
				return true;
			} else {
				TheContainer.logDebugMessage("Admin does not have the right to manage group");
				return false;
			}
		} else {
			return false;
		}
	}
	
	public SchemaElement[] getSchema(TabHandlerMetaDataContext mdcontext)
	   	throws Exception{
    // Callers receive null rather than an empty array.
    return null;
   }
	
	/**
	 * Flattens current admins into key/value pairs under the prefixes updateRawData reads:
	 * _adminName for users and _adminName plus Groups for groups. Group indexes continue after the
	 * user count. Example: with _adminName Admins, two admin users and one admin group, the keys
	 * are Admins.currentvalue0.UniqueName, Admins.currentvalue0.Name,
	 * Admins.currentvalue1.UniqueName, Admins.currentvalue1.Name, then
	 * AdminsGroups.currentvalue2.UniqueName and AdminsGroups.currentvalue2.Name.
	 */
	@SuppressWarnings("unchecked")
	public HashMap getRawData() throws Exception {
		TheContainer.logDebugMessage("In GroupAdministratorsTabHandlerBase: getRawData");
		AssignmentCollection collection = (AssignmentCollection) getCurrentValueUser();
		HashMap data = new HashMap();
		
		Vector currentAdminsAssignments = collection.getCurrentAdminAssignments();
		for (int i = 0; i < currentAdminsAssignments.size(); i++)
		{
			ManagedObject mObj = (ManagedObject) currentAdminsAssignments.elementAt(i);
			TheContainer.logDebugMessage(new StringBuilder("GroupAdministratorsTabHandler.GetRawData.currentAssignement ")
				.append(_adminName).append(".").append("add").append(i).append(".").append("UniqueName").toString(), 
				mObj.getUniqueName());
			
			data.put(new StringBuilder().append(_adminName).append(".").append("currentvalue").append(i).append(".").append("UniqueName").toString(),  mObj.getUniqueName());
			data.put(new StringBuilder().append(_adminName).append(".").append("currentvalue").append(i).append(".").append("Name").toString(), 		mObj.getFriendlyName());
		}
		// Saved so the group entries are numbered on from the user entries instead of restarting
		// at zero.
		int iPrevCount = currentAdminsAssignments.size();
		
		collection = (AssignmentCollection) getCurrentValueGroup();
		currentAdminsAssignments = collection.getCurrentAdminAssignments();
		for (int i = 0; i < currentAdminsAssignments.size(); i++)
		{
			ManagedObject mObj = (ManagedObject) currentAdminsAssignments.elementAt(i);
			TheContainer.logDebugMessage(new StringBuilder("GroupAdministratorsTabHandler.GetRawData.currentAssignement ")
				.append(_resourceName).append(".").append("add").append(i + iPrevCount).append(".").append("UniqueName").toString(), 
					mObj.getUniqueName());
			
			data.put(new StringBuilder().append(_adminName).append("Groups").append(".").append("currentvalue").append(i + iPrevCount).append(".")
					.append("UniqueName").toString(),  mObj.getUniqueName());
			data.put(new StringBuilder().append(_adminName).append("Groups").append(".").append("currentvalue").append(i + iPrevCount).append(".").append("Name").toString(), mObj.getFriendlyName());
		}
		return data;
	}
	/**
	 * Updates the data stored in the TabHandler (and its objects)
	 * by processing a set of raw data.
	 * Expected format of the filterData:
	 * 
	 * <admingroup>.add<entrynumber>.<searchtype> <value>
	 * For example: GrpHandlerAdminGroups.add0.GroupUniqueName jdoe.example
	 * GrpHandlerAdminGroups.add0.UniqueName jdoe.example
	 * 
	 * <admingroup>.currentvalue<entrynumber>.<searchtype> <value>
	 * For example: grouptag.currentvalue0.LogicalID 1
	 * 
	 * @param filterData the data necessary to modify the container.
	 * 
	 * @exception NoSuchObjectException should be thrown when a group
	 * that should be found is not found.
	 */
	@SuppressWarnings("unchecked")
	public void updateRawData(HashMap filterData) throws Exception {
		// Both collections are loaded first, and the no-argument getCurrentValues serves the admin
		// users. Changes go into these cached collections, so later getCurrentValues,
		// hasPendingChanges and generateEvents calls see them.
		AssignmentCollection assignments = 
				(AssignmentCollection) getCurrentValues();
		AssignmentCollection assignmentsGroup = 
				(AssignmentCollection) getCurrentValues(ObjectType.GROUP);
		RawDataCollection collection = 
			TabHandlerHelper.buildRawDataCollectionFilter(filterData);
		String fValue;
		// User entries are read from the _adminName prefix and group entries from _adminName plus
		// Groups, the same prefixes getRawData writes.
		Vector rawDataSet = collection.getDataByParamName(_adminName);
		Vector rawDataSetGroups = collection.getDataByParamName(_adminName +"Groups");
		SearchHandler us = getSearchHandler();
		SearchHandler gs = (SearchHandler) getScreenHandler(GROUPSEARCHSCREEN);
		UserProvider up = InternalServiceAccessor.getUserProvider(_taskSession.getIMSEnvironment());
		GroupProvider gp = InternalServiceAccessor.getGroupProvider(_taskSession.getIMSEnvironment());
				
		//find all the users
		for (int i = 0; i < rawDataSet.size(); i++) {
			RawData rawData = (RawData) rawDataSet.elementAt(i);
			try{
				// An action starting with Filter is a search: the user search handler is set to
				// in-scope security and primary search, and add or remove is applied to every
				// match. Any other action names a single user looked up by value. Mod keys other
				// than add and remove change nothing.
				if (rawData.getAction().startsWith("Filter")) {
					us.setSecurity(SecurityObject.INSCOPE);
					us.setPrimarySearch();
					ExtRawData extRawData = (ExtRawData) rawData;
	
					SearchResults<User> usr = (SearchResults<User>) 
						us.search(extRawData.getFilterData());
	
					Vector users = (Vector) usr.toVector();
					
					// apply the modification to every user found by the filter
					for (int j=0; j < users.size(); j++){
						if (rawData.getModKey().equals("add")) {
							TheContainer.logInfoMessage(
									"GroupAdministratorsTabHandler.UpdateRawData - adding user " + extRawData.getExtValue());
							assignments.addAdmin((ManagedObject)users.elementAt(j));
						} 
						if (rawData.getModKey().equals("remove")) {
							TheContainer.logInfoMessage(
							"GroupAdministratorsTabHandler.UpdateRawData - removing user " + extRawData.getExtValue());
							assignments.removeAdmin((ManagedObject)users.elementAt(j));
						}
					}
				} else {
					User user = up.findUser(rawData.getValue(),
							getScreenHandler().getAttributes());
					if (rawData.getModKey().equals("add")) {
						TheContainer.logInfoMessage(
								"GroupAdministratorsTabHandler.UpdateRawData - adding admin " + rawData.getValue());
						assignments.addAdmin(user);
					} 
					if (rawData.getModKey().equals("remove")) {
						TheContainer.logInfoMessage(
						"GroupAdministratorsTabHandler.UpdateRawData - removing admin " + rawData.getValue());
						assignments.removeAdmin(user);
					}
				}
				
			} catch (NoSuchObjectException ex){
				// a missing user is only logged; processing continues
				fValue = rawData.getValue();
				TheContainer.logErrorMessage("Unable to find User in GroupAdministratorsTabHandler.updateRawData " + fValue);
			}
		}	
		
		//find all the groups
		for (int i = 0; i < rawDataSetGroups.size(); i++) {
			RawData rawDataGroup = (RawData) rawDataSetGroups.elementAt(i);
			try{
				// The attribute rights are read for every group entry, though only the
				// single-group lookup uses them.
				AttributeRightsCollection arc = getScreenHandler(GROUP_LIST_SCREEN).getAttributeRightsCollection();
				// Group entries follow the same split between filter search and single lookup as
				// users, but use the group search screen.
				if (rawDataGroup.getAction().startsWith("Filter")) {
					gs.setSecurity(SecurityObject.INSCOPE);
					gs.setPrimarySearch();
					ExtRawData extRawDataGroup = (ExtRawData) rawDataGroup;
	
					SearchResults<Group> grps = (SearchResults<Group>) 
						gs.search(extRawDataGroup.getFilterData());
	
					Vector groups = (Vector) grps.toVector();
	
					for (int j=0; j < groups.size(); j++){
						if (rawDataGroup.getModKey().equals("add")) {
							TheContainer.logInfoMessage(
									"GroupAdministratorsTabHandler.UpdateRawData - adding group " + extRawDataGroup.getExtValue());
							assignmentsGroup.addAdmin((ManagedObject)groups.elementAt(j));
						} 
						if (rawDataGroup.getModKey().equals("remove")) {
							TheContainer.logInfoMessage(
							"GroupAdministratorsTabHandler.UpdateRawData - removing group " + extRawDataGroup.getExtValue());
							assignmentsGroup.removeAdmin((ManagedObject)groups.elementAt(j));
						}
					}
				 } else {
					Group grp = gp.findGroup(_taskSession.getTSContext(),
							rawDataGroup.getValue(), arc);
					if (rawDataGroup.getModKey().equals("add")) {
						TheContainer.logInfoMessage("GroupAdministratorsTabHandler.UpdateRawData - adding group " + rawDataGroup.getValue());
						assignmentsGroup.addAdmin(grp);
					} 
					if (rawDataGroup.getModKey().equals("remove")) {
						TheContainer.logInfoMessage("GroupAdministratorsTabHandler.UpdateRawData - removing group " + rawDataGroup.getValue());
	
						assignmentsGroup.removeAdmin(grp);
					}
				 }
			} catch (NoSuchObjectException ex){
				TheContainer.logErrorMessage("Unable to find Group in GroupAdministratorsTabHandler.updateRawData " + rawDataGroup.getValue());
				// Unlike the user loop, a missing group is logged and rethrown, which stops
				// processing; entries already applied stay in the collections.
				throw ex;
			}
		}	
		
	}

}
