/*
 * Drives one relationship tab of a role, either its administrators or its members, as chosen by
 * _adminsTab and _membersTab. It loads the current users into an AssignmentCollection, decides
 * whether the tab and its Add button show, marks which users the admin may assign, and checks new
 * assignments during security validation. getCurrentValues builds the collection once and caches
 * it in _assignmentCollection, which securityValidate later reads, so securityValidate does
 * nothing until a collection with properties exists. All of this goes through the task session's
 * SecurityProvider, and tasks whose scope security is ALL_OBJECTS_INSCOPE or ROLES_OWNER_OF take a
 * shorter path in securityValidate and showAddButton.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.exception.DataNotFoundException;
import com.talbevel.ims.exception.InvalidActionException;
import com.talbevel.ims.exception.SubjectNotSetException;
import com.talbevel.ims.exception.TabDataNotFoundException;
import com.talbevel.ims.exception.TabNotFoundException;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.ims.tews6.SchemaElement;
import com.talbevel.llsdk6.imsapi.exception.AttributeNotPresentException;
import com.talbevel.llsdk6.imsapi.managedobject.Role;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.provider.SecurityProvider;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.ScopeSecurityType;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.HashMap;
import java.util.Vector;

/**
 * Base tab handler for managing the members or the administrators of a role.
 */

public abstract class RolesRelationshipTabHandlerBase extends RelationshipTabHandlerBase {

	private static final long serialVersionUID = -2102483299308734098L;
	protected boolean _membersTab = false; // true when this tab handles the role members
	  /**
	   * Set when this tab handles the role administrators. When neither flag is set,
	   * getCurrentValues and the in-scope branch of securityValidate follow the members paths,
	   * while showAddButton uses the administration check.
	   */
	  protected boolean _adminsTab = false;
	  /**
	   * Built lazily by getCurrentValuesAdmin or getCurrentValuesMembers and reused afterwards.
	   * securityValidate also queries it for the new admin and membership assignments.
	   */
	  protected AssignmentCollection _assignmentCollection = null;

	  public RolesRelationshipTabHandlerBase(String resourceParamName, String adminParamName) {
		  super(resourceParamName, adminParamName);
	  }

	  /**
	   * A failed check adds an error object to the task session rather than throwing. With no
	   * collection, or one with no properties, there is nothing to check.
	   */
	  public void securityValidate() throws Exception {
		TheContainer.logDebugMessage("RolesRelationshipTabHandler: SecurityValidate " + getTagName(), "tasktrack.tmt");

		if (_assignmentCollection == null || _assignmentCollection.getProperties().isEmpty()) {
		  TheContainer.logDebugMessage("RolesRelationshipTabHandler:securityValidate - Assignments empty, nothing to validate.", "tasktrack.tmt");
		  return;
		}

		SecurityProvider sp = InternalServiceAccessor.getSecurityProvider(_taskSession.getIMSEnvironment());
		// For these scope types, one object-level check covers only the new assignments of this
		// tab's kind, admins or members. The method then returns without running the per-kind
		// checks below.
		if (_taskSession.getTask().getScopeSecurityType() == ScopeSecurityType.ALL_OBJECTS_INSCOPE || _taskSession.getTask().getScopeSecurityType() == ScopeSecurityType.ROLES_OWNER_OF) {
		  TheContainer.logDebugMessage("SecurityValidate:Not performing security check, task scope security is INSCOPE.");
		  Vector objects = new Vector();
		  if (_adminsTab) {
			  objects.addAll(_assignmentCollection.getNewAdminAssignments());
		  } else {
			  objects.addAll(_assignmentCollection.getNewMembershipAssignments());
		  }
		  if (objects.size() > 0) {
			  if (!sp.canAdminExecuteTaskOnObjects(_taskSession.getTSContext(), objects)) {
				TheContainer.logErrorMessage("The security check FAILED for OBJECTS IN SCOPE", "tasktrack.tmt");
				// The error carries no message parameters and is tied to this tab's tag.
				Object param[] = new Object[0];
				TaskErrorObject taskError = new TaskErrorObject(
					"4070", param, "",
					ProcessStep.SECURITYVALIDATE,
					ErrorLevel.ERROR, _tagName);
				_taskSession.addErrorObject(taskError);
			  } 
		  }
		  return;
		}

		// Outside those scope types, new admins and new members are checked independently. One
		// failing check does not skip the other, so both errors can be recorded.
		Vector admins = _assignmentCollection.getNewAdminAssignments();
		if (admins.size() > 0) {

			TheContainer.logDebugMessage("RolesRelationshipTabHandler: SecurityValidate - there are ADMIN users: " + admins.size() + " to validate. ", "tasktrack.tmt");
			if (sp.canAdminMakeUsersRoleAdministrators(_taskSession.getTSContext(), admins)) {
				TheContainer.logDebugMessage("RolesRelationshipTabHandler:securityValidate - Security check PASSED for Role Administrators assignments", "tasktrack.tmt");
			} else {
				TheContainer.logErrorMessage("RolesRelationshipTabHandler:securityValidate - Security check FAILED for Role Administrators assignments", "tasktrack.tmt");
				Object param[] = new Object[0];
				TaskErrorObject taskError = new TaskErrorObject(
						"4070", param, "",
						ProcessStep.SECURITYVALIDATE,
						ErrorLevel.ERROR, _tagName);
				_taskSession.addErrorObject(taskError);
			}

		} else {
				TheContainer.logDebugMessage("RolesRelationshipTabHandler:securityValidate - no users being added as role admins - no security check will be performed", "tasktrack.tmt");
		}

		Vector users = _assignmentCollection.getNewMembershipAssignments();
		if (users.size() > 0) {

		TheContainer.logDebugMessage("RolesRelationshipTabHandler:securityValidate - " + users.size() + " users being added as role members - performing security check...", "tasktrack.tmt");

		// The list is non-empty here, so element 0 exists; only the first user is logged.
		TheContainer.logDebugMessage("Security validate user data " + ((User) users.elementAt(0)).getUniqueName());

		if (sp.canAdminMakeUsersRoleMembers(_taskSession.getTSContext(), users)) {
			TheContainer.logDebugMessage("RolesRelationshipTabHandler:securityValidate - Security check PASSED for Role Membership assignments", "tasktrack.tmt");
		} else {
			TheContainer.logErrorMessage("RolesRelationshipTabHandler:securityValidate - Security check FAILED for Role Membership assignments", "tasktrack.tmt");
			// Membership failures use a different error code from the admin failures above.
			Object param[] = new Object[0];
			TaskErrorObject taskError = new TaskErrorObject(
					"4071", param, "",
					ProcessStep.SECURITYVALIDATE,
					ErrorLevel.ERROR, _tagName);
			_taskSession.addErrorObject(taskError);
		}

		} else {
		TheContainer.logDebugMessage("RolesRelationshipTabHandler:securityValidate - no users being added as role members - no security check will be performed", "tasktrack.tmt");
		}
	}

			/**
			 * No schema is defined for this tab, so callers get null.
			 */
			public SchemaElement[] getSchema(TabHandlerMetaDataContext mdcontext) throws Exception {
				return null;
		}



	  public void updateRawData(HashMap filterData) throws TabNotFoundException,
			  TabDataNotFoundException, DataNotFoundException, InvalidActionException, Exception {
		  TheContainer.logDebugMessage("RolesTabHandler: updateRawData - calling parent updateRawData", "tasktrack.tmt");
		  // Delegates to the two-argument updateRawData, fixing the related object type to USER.
		  updateRawData(filterData, ObjectType.USER);
	  }

  	  /**
  	   * Hide=1 always hides the tab. HideIfNotAdmin=1 shows the tab only when this tab's flag is
  	   * set and the admin holds the matching management right; for example, a members tab whose
  	   * admin cannot manage membership returns false. Any other configuration leaves the tab
  	   * visible.
  	   */
  	  public boolean isVisible() throws Exception {
		TheContainer.logDebugMessage("RoleTabHandler:isVisible ", "tasktrack.tmt");
  		try {
			  //*********************************************
		    // Handle the Hide Attribute
		    //*********************************************
		    if(this._configProperties.containsKey("Hide")) {
			    if (this._configProperties.getString("Hide").equals("1")) {
				  TheContainer.logDebugMessage("RoleTabHandler:isVisible: The tab is marked as HIDE - returning false", "tasktrack.tmt");
				  return false;
			    }
		    }

		    //*********************************************
		    // Handle the Hide If Not Admin Attribute
		    //*********************************************
		    if(this._configProperties.containsKey("HideIfNotAdmin")) {
			  TheContainer.logDebugMessage("RoleTabHandler:isVisible - contains key HIDE if NOT ADMIN");
			  if (this._configProperties.getString("HideIfNotAdmin").equals("1")) {
				  TheContainer.logDebugMessage("RoleTabHandler:isVisible: The tab is marked as HIDEIFNOTADMIN", "tasktrack.tmt");
				  SecurityProvider sp = InternalServiceAccessor.getSecurityProvider(this._taskSession.getIMSEnvironment());
				  if(!_adminsTab || !sp.canAdminManageRoleAdministration(_taskSession.getTSContext())) {
			  	  if(!_membersTab || !sp.canAdminManageRoleMembership(_taskSession.getTSContext())) {
			  		  return false;
			  	  }
				  }
				  return true;
			  }
	      }
		} catch (AttributeNotPresentException ex) {
			  // When the hide attribute is absent, the return value is true, so the tab is shown.
			  TheContainer.logErrorMessage("RoleTabHandler:isVisible: Config properties does not include hide configuration - assuming tab is hidden", "tasktrack.tmt");
			  return true;
		}

  	      TheContainer.logDebugMessage("RoleTabHandler:isVisible: tab is visible - tab marked as Do NOT HIDE", "tasktrack.tmt");

		  return true;
	}

	  /**
	   * For the users the provider returns, marks in copiedObjects whether each may be made an
	   * administrator or a member, depending on the tab. A tab with neither flag set changes
	   * nothing.
	   */
	  public void buildValidAssignmentCollection(AssignmentCollection copiedObjects) throws Exception {
		  Vector potentialValues = null;

		  SecurityProvider sp = InternalServiceAccessor.getSecurityProvider(_taskSession.getIMSEnvironment());

		  if (_adminsTab) {
			  potentialValues = sp.findUsersAdminCanMakeRoleAdministrators(_taskSession.getTSContext(), null, null, getScreenHandler().getAttributeRightsCollection());
			  for (int i = 0; i < potentialValues.size(); i++) {
				  User user = (User)potentialValues.elementAt(i);
				  copiedObjects.updateCanBeAdmin(user);
			  }
		  } else if (_membersTab) {
			  potentialValues = sp.findUsersAdminCanMakeRoleMembers(_taskSession.getTSContext(), null, null, getScreenHandler().getAttributeRightsCollection());
			  for (int i = 0; i < potentialValues.size(); i++) {
				  User user = (User)potentialValues.elementAt(i);
				  copiedObjects.updateCanBeMember(user);
			  }
		  }

	  }

  	  public Object getCurrentValues() throws Exception {
  		if (_adminsTab) {
  			return getCurrentValuesAdmin();
  		} else {
		  return getCurrentValuesMembers();
  		}
	  }

  	  /**
  	   * Returns the cached collection if one exists, even one built by the members path. Otherwise
  	   * it loads the role's administrators, narrowed to those in the admin's scope unless
  	   * _showAllAdmins is set.
  	   */
  	  public Object getCurrentValuesAdmin() throws Exception {

		  // if already initialized then return it
		  if (_assignmentCollection != null) {
			  return _assignmentCollection;
		  }

		  // set up the collections
		  _assignmentCollection = new AssignmentCollection();

		  // An invisible tab still gets an empty collection. That collection is converted and
		  // cached, so later calls return it without checking visibility again.
		  if (isVisible()) {
			  // get the subject and check that it is set
			  Role aRole = (Role) _taskSession.getSubject();

			  // A missing role subject is an error here, unlike in showAddButton, which returns
			  // false for the same case.
			  if (aRole == null) {
			   	throw new SubjectNotSetException(_taskSession.getTask().getFriendlyName());
			  }

			Vector allCurrentAdmins = aRole.getAdministrators(getScreenHandler().getAttributeRightsCollection());
			Vector currentAdmins = null;
			if (_showAllAdmins) {
				currentAdmins = allCurrentAdmins;
			} else {
				// getUsersInScope skips filtering on this admins path only when _showAllAdmins is
				// set.
				currentAdmins = getUsersInScope(allCurrentAdmins, true);
			}
			// The third argument is true only when _manageAdmins is set and showAddButton also
			// returns true.
			TabHandlerHelper.processAdminsAndUpdateCurrentValues(currentAdmins, _assignmentCollection, _manageAdmins && showAddButton());
		  } else {
			  TheContainer.logInfoMessage("The tab AdminRoleAdministrators is not visible, not setting any current values");
		  }

		  convertPhysicalToLogical(_assignmentCollection, _taskSession);
		  return _assignmentCollection;
	  }

	  public Object getCurrentValuesMembers() throws Exception {

		  // if already initialized then return it
		  if (_assignmentCollection != null) {
			  TheContainer.logDebugMessage("RolesRelationshipTabHandler:getCurrentValues _adminMembership already configured ... returning ", "tasktrack.tmt");
			  return _assignmentCollection;
		  }

		  // set up the collections
		  _assignmentCollection = new AssignmentCollection();

		  if (isVisible()) {
			  TheContainer.logDebugMessage("The RolesRelationshipTabHandler is visible");
			  // get the subject and check that it is set
			  Role aRole = (Role) _taskSession.getSubject();

			  if (aRole == null) {
			   	throw new SubjectNotSetException(_taskSession.getTask().getFriendlyName());
			  }

			// Members are loaded with the screen's attribute enumeration, whereas administrators
			// are loaded with the attribute rights collection.
			Vector allCurrentMembers = aRole.getMembers(getScreenHandler().getAttributes());
			Vector currentMembers = null;
			if (_showAllMembers) {
				currentMembers = allCurrentMembers;
			} else {
				currentMembers = getUsersInScope(allCurrentMembers, false);
			}
			TabHandlerHelper.processMembershipAndUpdateCurrentValues(currentMembers, _assignmentCollection, _manageMembers && showAddButton());
		  } else {
			  TheContainer.logInfoMessage("The tab AdminRoleMembershipTab is not visible, not setting any current values");
		  }

		  convertPhysicalToLogical(_assignmentCollection, _taskSession);

		  return _assignmentCollection;
	  }

      /**
       * The boolean picks both which show-all flag is honoured and which provider filter applies:
       * true uses _showAllAdmins and the administrators filter, false uses _showAllMembers and the
       * members filter. When the chosen flag is set, the input vector is returned as it is.
       */
      protected Vector getUsersInScope(Vector allUsers, boolean adminCanMakeRoleAdmins) throws Exception, SmApiException {
		  Vector inScopeUsers = null;
		if (adminCanMakeRoleAdmins ? _showAllAdmins : _showAllMembers) {
			inScopeUsers = allUsers;
			} else {
				// filter out users outside of the admin scope
				SecurityProvider sp = InternalServiceAccessor.getSecurityProvider(_taskSession.getIMSEnvironment());
				if (adminCanMakeRoleAdmins) {
					inScopeUsers = sp.filterUsersAdminCanMakeRoleAdministrators(_taskSession.getTSContext(), allUsers);
				} else {
					inScopeUsers = sp.filterUsersAdminCanMakeRoleMembers(_taskSession.getTSContext(), allUsers);
				}
			}
		  return inScopeUsers;
	  }

	  /**
	   * Returns true if the Add button should be displayed.
	   * Some tasks on the role are not allowed without the appropriate admin capabilities.
	   */
	  public boolean showAddButton() throws Exception {
			Role aRole = (Role) _taskSession.getSubject();
			if (aRole == null) {
				TheContainer.logErrorMessage("RolesRelationshipTabHandler - role has not been set on subject");
				return false;
			}
			// For these scope types the button is shown without consulting the admin's management
			// rights.
			if (_taskSession.getTask().getScopeSecurityType() == ScopeSecurityType.ALL_OBJECTS_INSCOPE || _taskSession.getTask().getScopeSecurityType() == ScopeSecurityType.ROLES_OWNER_OF) {
				TheContainer.logDebugMessage("RoleSecurity - will show add button regardless since scope security is ALL_OBJECTS_IN_SCOPE");
				return true;
			}

			SecurityProvider sp = InternalServiceAccessor.getSecurityProvider(_taskSession.getIMSEnvironment());
			// Any tab that is not the members tab, including one with neither flag set, is judged
			// by the administration right.
			if (_membersTab) {
				return sp.canAdminManageRoleMembership(_taskSession.getTSContext());
			} else {
				return sp.canAdminManageRoleAdministration(_taskSession.getTSContext());
			}
	  }

}
