/*
 * Manages a user's group memberships and group administration rights inside a task: it loads the
 * groups the subject belongs to and can administer, marks which groups the task administrator may
 * offer, validates pending changes, and turns them into queued events and change-set entries.
 * initialize sets isOnSelf first. getCurrentValues then builds and caches _groupAssignments and
 * fills _groupsSubjectHas and _groupsSubjectCanManage, which the two potential-value methods
 * reuse. securityValidate, dataValidate, hasPendingChanges, generateEvents and populateChangeSet
 * all read the cached collection and do nothing when it is null or has no properties. The
 * self-subscribing attribute of each group decides, together with the administrator's rights, what
 * may be assigned and what must pass the admin permission check.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.TabHandlerContext;
import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.events.AddGroupAdminEvent;
import com.talbevel.ims.events.AddToGroupEvent;
import com.talbevel.ims.events.RemoveFromGroupEvent;
import com.talbevel.ims.events.RemoveGroupAdminEvent;
import com.talbevel.ims.exception.DataNotFoundException;
import com.talbevel.ims.exception.InvalidActionException;
import com.talbevel.ims.exception.TabDataNotFoundException;
import com.talbevel.ims.exception.TabNotFoundException;
import com.talbevel.ims.task.TSContextImpl;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.ims.tews6.SchemaElement;
import com.talbevel.llsdk6.imsapi.ImsDirectory;
import com.talbevel.llsdk6.imsapi.analytics.ChangeSet;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.exception.AttributeNotPresentException;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.Group;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.metadata.AttributeRight;
import com.talbevel.llsdk6.imsapi.provider.GroupProvider;
import com.talbevel.llsdk6.imsapi.provider.SecurityProvider;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.AdminGroupType;
import com.talbevel.llsdk6.imsapi.type.GroupAdministratorType;
import com.talbevel.llsdk6.imsapi.type.GroupReturnType;
import com.talbevel.llsdk6.imsapi.type.GroupType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.PermissionType;
import com.talbevel.llsdk6.imsapi.type.SearchDepthType;
import com.talbevel.llsdk6.imsapi.utility.ProposedChangesCollection;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * TabHandler for User Groups.
 */
public class UserGroupsTabHandler extends RelationshipTabHandlerBase {

  private static final long serialVersionUID = -1073832884658450146L;
  /**
   * Groups the subject belongs to, after self-subscribing filtering in getCurrentValues; it starts
   * as an empty vector so the potential-value methods can read it even when loading was skipped.
   */
  private Vector<Group> _groupsSubjectHas;
  /**
   * Groups the subject can administer, filtered the same way but with the extra admin check in
   * processSelfSubscribing; it also starts empty.
   */
  private Vector<Group> _groupsSubjectCanManage;
  /**
   * Built by the first getCurrentValues call and returned as the same object on later calls; every
   * validate and event method treats null or empty properties as no pending change.
   */
  private AssignmentCollection _groupAssignments = null;
  private String _selfRegOrg = "";
  /**
   * True only when initialize finds a MODIFY task with self-subscribing enabled whose
   * administrator's unique name matches the subject's, ignoring case; securityValidate then checks
   * as for self tasks, and updatePotentialValues leaves administered groups out of its
   * self-subscribing pass.
   */
  private boolean isOnSelf;
  /**
   * Config key read by determineDisplayGroupSearch, where only the exact value "1" turns the group
   * search on.
   */
  public static final String DISPLAYGROUPSEARCH = "DisplayGroupSearch";

  public UserGroupsTabHandler() {
    super("UserMemberGroups", "UserAdminGroups");
    _groupsSubjectHas = new Vector<Group>();
    _groupsSubjectCanManage = new Vector<Group>();
  }

  /**
   * Only a handler configured under "SearchScreen" that is a SearchHandler gets the USERGROUPS
   * security setting; any other handler is returned as the base class built it.
   */
  public ScreenHandler getScreenHandler(String configPropName) throws Exception {
    ScreenHandler screenHandler = super.getScreenHandler(configPropName);
    if (screenHandler instanceof SearchHandler && "SearchScreen".equals(configPropName)) {
      ((SearchHandler) screenHandler).setSecurity(GroupSearchHandler.USERGROUPS);
    }
    return screenHandler;
  }

  /**
   * Return the search handler for this tab.
   * 
   * @param paramName
   *          the name of the handler.
   * @return The search handler for this tab.
   */
  public SearchHandler getSearchHandler(String paramName) throws Exception {
    TheContainer.logDebugMessage(
        "UserGroupsTabHandler:getSearchHandler - setting security policy to USERGROUPS_TABHANDLER",
        "tasktrack.tmt");
    // Passes the USERGROUPS constant and this tab handler to the two-argument overload.
    return getSearchHandler(GroupSearchHandler.USERGROUPS, this);
  }

  /**
   * This method performs security validation on the tab.
   */
  public void securityValidate() throws Exception {
    TheContainer.logDebugMessage("UserGroupsTabHandler:securityValidate", "tasktrack.tmt");

    // Nothing is checked until getCurrentValues has created the collection and it holds
    // properties.
    if (_groupAssignments != null && !_groupAssignments.getProperties().isEmpty()) {
      // The four change lists are merged into one vector so that a single permission check covers
      // added and removed memberships and admin rights alike.
      Vector<Group> membership = _groupAssignments.getNewMembershipAssignments();

      Vector<Group> temp = _groupAssignments.getNewMemberRevocations();
      membership.addAll(temp);

      temp = _groupAssignments.getNewAdminAssignments();
      membership.addAll(temp);

      temp = _groupAssignments.getNewAdminRevocations();
      membership.addAll(temp);

      if (membership.isEmpty()) {
        TheContainer.logDebugMessage(
            "UserGroupsTabHandler:securityValidate - No new membership/admin assignments/revocations, nothing to validate.");
      } else {
        ActionType actionType = _taskSession.getTSContext().getTask().getActionType();
        // Self-create, self-modify and a modify on one's own account only require the groups to be
        // self subscribing; groups that are not still reach the admin check inside
        // validateGroupsAreSelfSubscribing.
        if ((actionType == ActionType.SELFCREATE) || (actionType == ActionType.SELFMODIFY)
            || isOnSelf) {
          validateGroupsAreSelfSubscribing(membership);
        } else {
          // Other tasks require the administrator to be able to administer the changed groups; a
          // failure records error 4069 rather than throwing.
          validateAdminCanAdministerGroups(membership);
        }
      }
    } else {
      TheContainer.logDebugMessage(
          "UserGroupsTabHandler:securityValidate - Assignments empty, nothing to validate.");
    }
  }

  /**
   * Do data validation.
   */
  public void dataValidate() throws Exception {

    // Only membership additions and removals are handed on here; admin assignments and revocations
    // are not stored in the context.
    if (_groupAssignments != null && !_groupAssignments.getProperties().isEmpty()) {
      Vector<Group> groupsToAdd = _groupAssignments.getNewMembershipAssignments();
      Vector<Group> groupsToRemove = _groupAssignments.getNewMemberRevocations();

      if (groupsToAdd.isEmpty() && groupsToRemove.isEmpty()) {
        TheContainer.logDebugMessage(
            "UserGroupsTabHandler:dataValidate - No new membership assignments/revocations, no data to validate.");
      } else {
        // The cast needs the session context to be a TSContextImpl, otherwise a ClassCastException
        // is thrown; its group lists are cleared before the new add and remove lists are set.
        TSContextImpl ctx = (TSContextImpl) _taskSession.getTSContext();
        ctx.clearGroup();
        ctx.setGroupsToAddSubjectTo(groupsToAdd);
        ctx.setGroupsToRemoveSubjectFrom(groupsToRemove);
      }
    } else {
      TheContainer.logDebugMessage(
          "UserGroupsTabHandler:dataValidate - Assignments empty, no data to validate.");
    }
  }

  /**
   * Return boolean indicating whether there are any pending membership/admin assignments/revocations.
   * 
   * @return boolean indicating pending changes
   */
  public boolean hasPendingChanges() {
    // Returns true as soon as any of the four change lists is non-empty, checked in the order
    // member adds, member removals, admin adds, admin removals; a null or property-less collection
    // gives false.
    if (_groupAssignments != null && !_groupAssignments.getProperties().isEmpty()) {

      if (!_groupAssignments.getNewMembershipAssignments().isEmpty()) {
        return true;
      }

      if (!_groupAssignments.getNewMemberRevocations().isEmpty()) {
        return true;
      }

      if (!_groupAssignments.getNewAdminAssignments().isEmpty()) {
        return true;
      }

      if (!_groupAssignments.getNewAdminRevocations().isEmpty()) {
        return true;
      }
    }
    return false;
  }

  /**
   * The tab handler can create secondary events as are needed for the tab. These events are queued to be executed after
   * the current event. The implementor of the tab handler should put code optimization mechanisms (such as "do not
   * create event if no changes") in this method so that the TaskSession has to do the least amount of work possible.
   * 
   * @throws Exception
   *           A general exception has occurred.
   */
  public void generateEvents() throws Exception {
    TheContainer.logDebugMessage("UserGroupsTabHandler:generateEvents", "tasktrack.tmt");

    // The proposed changes collection is fetched before the emptiness check, so each queued event
    // below gets a matching proposed change.
    ProposedChangesCollection proposedChangesCollection = _taskSession.getTSContext()
        .getProposedChangesCollection();

    if (_groupAssignments != null && !_groupAssignments.getProperties().isEmpty()) {
      User user = (User) _taskSession.getSubject();

      // add/remove membership
      Vector<Group> assignedResources = _groupAssignments.getNewMembershipAssignments();
      // Copying into a HashSet drops duplicates, so a group listed twice yields one event; the
      // queue order then follows the set's iteration order rather than the vector's.
      HashSet<Group> distinctAssignedResources = new HashSet<Group>(assignedResources);
      if (distinctAssignedResources.isEmpty()) {
        TheContainer
            .logDebugMessage("UserGroupsTabHandler:generateEvents - no group assignments being made",
                "tasktrack.tmt");
      }
      for (Group assignedGroup : distinctAssignedResources) {
        TheContainer.logDebugMessage(
            "UserGroupsTabHandler:generateEvents adding user " + user.getUniqueName()
                + " to group " + assignedGroup.getUniqueName(),
            "tasktrack.tmt");
        // Each change gets its own event, the tab's workflow settings, a place in the secondary
        // event queue after the current event, and a matching entry in the proposed changes
        // collection.
        AddToGroupEvent assignGroup = new AddToGroupEvent(_taskSession, user, assignedGroup);
        TabHandlerHelper.setTaskWorkflow(assignGroup, _configProperties);
        _taskSession.enqueueSecondaryEvent(assignGroup);
        proposedChangesCollection.assignGroupMember(user, assignedGroup);
      }

      Vector<Group> revokedResources = _groupAssignments.getNewMemberRevocations();
      HashSet<Group> distinctRevokedResources = new HashSet<Group>(revokedResources);
      if (distinctRevokedResources.isEmpty()) {
        TheContainer
            .logDebugMessage("UserGroupsTabHandler:generateEvents - no group revocations being made",
                "tasktrack.tmt");
      }
      // Removals are processed like additions, one RemoveFromGroupEvent and one proposed
      // revocation per distinct group.
      for (Group revokedGroup : distinctRevokedResources) {
        TheContainer.logDebugMessage(
            "UserGroupsTabHandler:generateEvents removing user " + user.getUniqueName()
                + " from group " + revokedGroup.getUniqueName(),
            "tasktrack.tmt");
        RemoveFromGroupEvent removeGroup = new RemoveFromGroupEvent(_taskSession, user,
            revokedGroup);
        TabHandlerHelper.setTaskWorkflow(removeGroup, _configProperties);
        _taskSession.enqueueSecondaryEvent(removeGroup);
        proposedChangesCollection.revokeGroupMember(user, revokedGroup);
      }

      // add/remove admin
      Vector<Group> assignedAdmin = _groupAssignments.getNewAdminAssignments();
      HashSet<Group> distinctAssignedAdmin = new HashSet<Group>(assignedAdmin);
      if (distinctAssignedAdmin.isEmpty()) {
        TheContainer.logDebugMessage(
            "UserGroupsTabHandler:generateEvents - no group admin assignments being made",
            "tasktrack.tmt");
      }
      // Admin additions and, below, admin removals follow the same pattern with their own event
      // types and proposed-change calls.
      for (Group adminGroup : distinctAssignedAdmin) {
        TheContainer.logDebugMessage(
            "UserGroupsTabHandler:generateEvents adding user " + user.getUniqueName()
                + " as group admin to group " + adminGroup.getUniqueName(),
            "tasktrack.tmt");
        AddGroupAdminEvent addAdmin = new AddGroupAdminEvent(_taskSession, user, adminGroup);
        TabHandlerHelper.setTaskWorkflow(addAdmin, _configProperties);
        _taskSession.enqueueSecondaryEvent(addAdmin);
        proposedChangesCollection.assignGroupAdministrator(user, adminGroup);
      }

      Vector<Group> adminRevocations = _groupAssignments.getNewAdminRevocations();
      HashSet<Group> distinctRemovedAdmins = new HashSet<Group>(adminRevocations);
      if (distinctRemovedAdmins.isEmpty()) {
        TheContainer.logDebugMessage(
            "UserGroupsTabHandler:generateEvents - no group admin removals being made",
            "tasktrack.tmt");
      }

      for (Group removeAdminGroup : distinctRemovedAdmins) {
        TheContainer.logDebugMessage("UserGroupsTabHandler:generateEvents removing user "
            + user.getUniqueName() + " from group admin " + removeAdminGroup.getUniqueName(),
            "tasktrack.tmt");
        RemoveGroupAdminEvent removeAdmin = new RemoveGroupAdminEvent(_taskSession, user,
            removeAdminGroup);
        TabHandlerHelper.setTaskWorkflow(removeAdmin, _configProperties);
        _taskSession.enqueueSecondaryEvent(removeAdmin);
        proposedChangesCollection.revokeGroupAdministrator(user, removeAdminGroup);
      }
    } else {
      TheContainer
          .logDebugMessage("UserGroupsTabHandler:generateEvents - Assignments empty. No events generated.");
    }
  }

  /**
   * Returns true if at least one membership change was written to the container; admin changes are
   * not recorded here, and unlike generateEvents the vectors are not reduced to distinct groups
   * first.
   */
  public boolean populateChangeSet(ChangeSet container) throws Exception {
    boolean ret = false;
    TheContainer.logDebugMessage("UserGroupsTabHandler:populateChangeSet", "tasktrack.tmt");

    if (_groupAssignments != null && !_groupAssignments.getProperties().isEmpty()) {
      User user = (User) _taskSession.getSubject();

      // add/remove membership
      Vector<Group> assignedResources = _groupAssignments.getNewMembershipAssignments();
      if (assignedResources.isEmpty()) {
        TheContainer
            .logDebugMessage("UserGroupsTabHandler:populateChangeSet - no group assignments being made",
                "tasktrack.tmt");
      }
      for (Group group : assignedResources) {
        TheContainer.logDebugMessage(
            "UserGroupsTabHandler:populateChangeSet adding user " + user.getUniqueName()
                + " to group " + group.getUniqueName(),
            "tasktrack.tmt");
        // Each entry is tagged with this tab's tag name; removals below are tagged the same way.
        container.addResource(user, ObjectType.GROUP, group, getTagName());
        ret = true;
      }

      Vector<Group> revokedResources = _groupAssignments.getNewMemberRevocations();
      if (revokedResources.isEmpty()) {
        TheContainer
            .logDebugMessage("UserGroupsTabHandler:populateChangeSet - no group revocations being made",
                "tasktrack.tmt");
      }
      for (Group group : revokedResources) {
        TheContainer.logDebugMessage(
            "UserGroupsTabHandler:populateChangeSet removing user " + user.getUniqueName()
                + " from group " + group.getUniqueName(),
            "tasktrack.tmt");
        container.removeResource(user, ObjectType.GROUP, group, getTagName());
        ret = true;
      }
    } else {
      TheContainer
          .logDebugMessage("UserGroupsTabHandler:populateChangeSet - Assignments empty. No events generated.");
    }
    return ret;
  }

  /**
   * Get the current values for the screen handler.
   * 
   * @return an AssignmentCollection
   */
  public Object getCurrentValues() throws Exception {
    TheContainer.logDebugMessage("UserGroupsTabHandler:getCurrentValues", "tasktrack.tmt");
    // Later calls return the cached collection without reloading groups.
    if (_groupAssignments != null) {
      return _groupAssignments;
    } else {
      _groupAssignments = new AssignmentCollection();
    }

    // A self-create only records the subject's org and loads no groups; the collection still goes
    // through convertPhysicalToLogical at the end.
    if (_taskSession.getTSContext().getTask().getActionType() == ActionType.SELFCREATE) {
      setSelfSubscribingOrg();
    } else {

      // The screen's attribute names are copied into a vector so %SELF_SUBSCRIBING% can be added
      // once; processSelfSubscribing and isSelfSubscribingGroup read it from each loaded group.
      Enumeration<String> attributes = getScreenHandler().getAttributes();

      Vector<String> newAttributes = new Vector<String>();
      while (attributes.hasMoreElements()) {
        String attrName = attributes.nextElement();
        newAttributes.add(attrName);
      }

      if (!newAttributes.contains("%SELF_SUBSCRIBING%")) {
        newAttributes.add("%SELF_SUBSCRIBING%");
      }

      if (_manageMembers) {

        // For create tasks no existing groups are fetched; self-create cannot reach here because
        // it was handled above.
        if ((_taskSession.getTask().getActionType() != ActionType.CREATE)
            && (_taskSession.getTask().getActionType() != ActionType.SELFCREATE)) {
          ImsDirectory dir = InternalServiceAccessor.getImsEnvironment(
              _taskSession.getIMSEnvironment()).getImsDirectory();

          TheContainer
              .logDebugMessage(
                  "UserGroupsTabHandler:getCurrentValues - manageMembers is set calling subject.getGroups()",
                  "tasktrack.tmt");

          // With group type NONE only member groups are requested; otherwise ALL_GROUPS is
          // requested, and updatePotentialValues later separates direct from indirect membership.
          if (dir.getGroupType().equals(GroupType.NONE)) {
            _groupsSubjectHas = ((User) _taskSession.getSubject()).getGroups(
                newAttributes.elements(), GroupReturnType.MEMBER_GROUPS);
          } else {
            _groupsSubjectHas = ((User) _taskSession.getSubject()).getGroups(
                newAttributes.elements(), GroupReturnType.ALL_GROUPS);
          }
          // true marks these as member groups, so self-subscribing ones are kept without the admin
          // check; the result is then recorded as current memberships.
          _groupsSubjectHas = processSelfSubscribing(_groupsSubjectHas, true);
          TabHandlerHelper.processMembershipAndUpdateCurrentValues(_groupsSubjectHas,
              _groupAssignments, false);
        } else {
          TheContainer.logDebugMessage("Not getting current values, since this is a create call ",
              "tasktrack.tmt");
        }
      } else {
        TheContainer
            .logDebugMessage(
                "UserGroupsTabHandler:getCurrentValues - manageMembers is NOT set - NOT getting subject's groups",
                "tasktrack.tmt");
      }

      if (_manageAdmins) {
        if ((_taskSession.getTask().getActionType() != ActionType.CREATE)
            && (_taskSession.getTask().getActionType() != ActionType.SELFCREATE)) {
          TheContainer
              .logDebugMessage(
                  "UserGroupsTabHandler:getCurrentValues - manageMembers is  set -  getting groups subject can administer",
                  "tasktrack.tmt");

          SecurityProvider sp = InternalServiceAccessor.getSecurityProvider(_taskSession
              .getIMSEnvironment());

          ImsDirectory dir = InternalServiceAccessor.getImsEnvironment(
              _taskSession.getIMSEnvironment()).getImsDirectory();

          // The admin group type picks MEMBER_GROUPS or ALL_GROUPS the same way, searching from
          // the root organization with depth N.
          if (dir.getAdminGroupType().equals(AdminGroupType.NONE)) {
            _groupsSubjectCanManage = sp.getGroupsUserCanAdminister((User) _taskSession
                .getSubject(), InternalServiceAccessor.getImsEnvironment(
                _taskSession.getIMSEnvironment()).getRootOrganization(), SearchDepthType.N,
                newAttributes.elements(), GroupReturnType.MEMBER_GROUPS);
          } else {
            _groupsSubjectCanManage = sp.getGroupsUserCanAdminister((User) _taskSession
                .getSubject(), InternalServiceAccessor.getImsEnvironment(
                _taskSession.getIMSEnvironment()).getRootOrganization(), SearchDepthType.N,
                newAttributes.elements(), GroupReturnType.ALL_GROUPS);
          }
          // false marks these as admin groups, so a self-subscribing group stays only if the task
          // administrator can administer it.
          _groupsSubjectCanManage = processSelfSubscribing(_groupsSubjectCanManage, false);
          TabHandlerHelper.processAdminsAndUpdateCurrentValues(_groupsSubjectCanManage,
              _groupAssignments, false);
        } else {
          TheContainer.logDebugMessage("Not getting current values, since this is a create call ",
              "tasktrack.tmt");
        }
      } else {
        TheContainer
            .logDebugMessage(
                "UserGroupsTabHandler:getCurrentValues - manageAdmins is NOT set - NOT getting groups subject can administer",
                "tasktrack.tmt");
      }

      // get available values
      if (_taskSession.getTSContext().getTask().getActionType() == ActionType.SELFMODIFY) {
        updatePotentialSelfSubscribingGroups();
      } else if ((_manageMembers || _manageAdmins)
          && _taskSession.getTSContext().getTask().getActionType() != ActionType.CREATE) {
        updatePotentialValues();
      }
    }

    // Runs on every first-call path, including self-create.
    convertPhysicalToLogical(_groupAssignments, _taskSession);

    return _groupAssignments;
  }

  /**
   * Marks which groups may be offered for membership and for administration. Example with group
   * type not NONE: direct groups {A}, _groupsSubjectHas {A, B}, _groupsSubjectCanManage {C},
   * administrator can administer {A, C}. Indirect is {B}, memberGroups is {A, C}, and both are
   * assignable members. The admin part takes {A, B, C} restricted to {A, C}, so A and C may also
   * be administered.
   */
  private void updatePotentialValues() throws Exception {

    ImsDirectory dir = InternalServiceAccessor.getImsEnvironment(_taskSession.getIMSEnvironment())
        .getImsDirectory();

    User subject = (User) _taskSession.getSubject();

    Set<Group> memberGroups = null;

    // With group type NONE the subject's groups were loaded as direct memberships only, so they
    // are combined with the administrable groups as they are.
    if (dir.getGroupType().equals(GroupType.NONE)) {
      memberGroups = new HashSet<Group>(_groupsSubjectHas);
      memberGroups.addAll(_groupsSubjectCanManage);
    } else {
      // The available groups are managed, unmanaged and self subscribing.
      // Get the direct membership groups for this user.
      Vector<Group> subjectGroups = subject.getGroups(getScreenHandler().getAttributes(),
          GroupReturnType.MEMBER_GROUPS);

      // Groups reached only through indirect membership are removed so they are never offered for
      // direct assignment.
      Set<Group> directMemberGroups = new HashSet<Group>(subjectGroups);
      Set<Group> indirectMemberGroups = new HashSet<Group>(_groupsSubjectHas);

      // Now remove the direct membership groups from the indirect membership
      // list.
      indirectMemberGroups.removeAll(directMemberGroups);

      // Now combine the direct membership groups and groups that can be
      // administered.
      memberGroups = new HashSet<Group>(directMemberGroups);
      memberGroups.addAll(_groupsSubjectCanManage);

      // Now remove the remaining indirect membership,
      memberGroups.removeAll(indirectMemberGroups);

    }

    // Now get the administrator's managed groups.
    SecurityProvider sp = InternalServiceAccessor.getSecurityProvider(_taskSession
        .getIMSEnvironment());

    Vector<String> attributes = new Vector<String>();
    // The administrator's groups are loaded with only %GROUP_DN%; the self-subscribing test below
    // is made on groups taken from memberGroups instead.
    attributes.add("%GROUP_DN%");

    Set<Group> adminGroups = new HashSet<Group>(sp.getGroupsUserCanAdminister(_taskSession
        .getAdministrator(), InternalServiceAccessor.getImsEnvironment(
        _taskSession.getIMSEnvironment()).getRootOrganization(), SearchDepthType.N, attributes
        .elements(), GroupReturnType.ALL_GROUPS));

    // Working on the group membership part of the list.

    Set<Group> manageableMemberGroups = new HashSet<Group>(memberGroups);
    // A member group is assignable when the task administrator can administer it.
    manageableMemberGroups.retainAll(adminGroups);

    Set<Group> subSubscribingGroups = new HashSet<Group>(memberGroups);

    // When acting on oneself, administered groups skip the self-subscribing pass; any of them in
    // memberGroups is already in manageableMemberGroups.
    if (isOnSelf) {
      subSubscribingGroups.removeAll(adminGroups);
    }

    // A self-subscribing member group becomes assignable even without admin rights.
    for (Group group : subSubscribingGroups) {
      if (isSelfSubscribingGroup(group)) {
        manageableMemberGroups.add(group);
      }
    }

    for (Group group : manageableMemberGroups) {
      _groupAssignments.updateCanBeMember(group);
    }

    // Working on the group administration part of the list.

    Set<Group> memberGroupsAdmins = new HashSet<Group>(_groupsSubjectCanManage);
    // Admin rights may be offered only for groups the subject belongs to or administers that the
    // task administrator can also administer.
    memberGroupsAdmins.addAll(_groupsSubjectHas);
    memberGroupsAdmins.retainAll(adminGroups);

    // Now, see which groups can be administered.

    Set<Group> memberGroupsAdminsHashSet = new HashSet<Group>(memberGroupsAdmins);

    for (Group group : memberGroupsAdminsHashSet) {
      _groupAssignments.updateCanBeAdmin(group);
    }

  } // end updatePotentialValues

  /**
   * For self-modify tasks a group is offered for membership when it is self subscribing or the
   * administrator can administer it, and for administration only when admins are managed and the
   * administrator can administer it. The lists are joined as a vector, so a group in both is
   * processed twice, and canUserAdminGroup is called for every group.
   */
  private void updatePotentialSelfSubscribingGroups() throws Exception {

    Vector<Group> allGroups = new Vector<Group>(_groupsSubjectHas);
    if (_groupsSubjectCanManage != null) {
      allGroups.addAll(_groupsSubjectCanManage);
    }
    User administrator = _taskSession.getTSContext().getAdministrator();

    for (Group group : allGroups) {
      boolean canUserAdminGroup = canUserAdminGroup(administrator, group);

      if (isSelfSubscribingGroup(group)) {
        _groupAssignments.updateCanBeMember(group);
      } else if (canUserAdminGroup) {
        _groupAssignments.updateCanBeMember(group);
      }

      if (_manageAdmins && canUserAdminGroup) {
        _groupAssignments.updateCanBeAdmin(group);
      }
    }

  }

  /**
   * Asks the security provider afresh on every call; nothing is cached.
   */
  private boolean canUserAdminGroup(User user, Group group) throws Exception {

    SecurityProvider sp = InternalServiceAccessor.getSecurityProvider(_taskSession
        .getIMSEnvironment());
    return sp.canUserAdministerGroup(user, group);
  }

  /**
   * True when the attribute equals "True" in any letter case or is exactly "1"; any other value
   * gives false.
   */
  private boolean isSelfSubscribingGroup(Group group) throws SmApiException {

    String groupSelfSubscribingValue = group.getAttribute("%SELF_SUBSCRIBING%");
    return (groupSelfSubscribingValue.equalsIgnoreCase("True") || groupSelfSubscribingValue
        .equalsIgnoreCase("1"));
  }

  /**
   * Decides tab visibility from config. "Hide" always hides; self-create always shows; with
   * neither HideIfNotAdmin nor HideIfNotAdminOrNoRoles set the tab shows. Example: only
   * HideIfNotAdminOrNoRoles set, create task, admin() false, so the tab is hidden.
   */
  public boolean isVisible() {
    TheContainer.logDebugMessage("UserGroupsTabHandler:isVisible", "tasktrack.tmt");
    if (checkConfig("Hide")) {
      TheContainer
          .logDebugMessage("UserGroupsTabHandler:isVisible- Tab is marked as hidden - returning false");
      return false;
    } else {
      try {
        if (_taskSession.getTSContext().getTask().getActionType() == ActionType.SELFCREATE) {
          TheContainer
              .logDebugMessage("UserGroupsTabHandler:isVisible This is a self modify task - groups tab is NOT hidden therefore, will be shown");
          return true;
        }

        boolean hideIfNotAdmin = checkConfig("HideIfNotAdmin");

        boolean hideIfNotAdminAndNoRoles = checkConfig("HideIfNotAdminOrNoRoles");

        // admin starts true, so later checks treat the administrator as able to assign when
        // admin() was not consulted.
        boolean admin = true;

        if (!hideIfNotAdmin && !hideIfNotAdminAndNoRoles) {
          return true;
        } else if (hideIfNotAdmin) {
          // With HideIfNotAdmin set, an administrator with no assignable groups hides the tab at
          // once.
          admin = admin();
          if (!admin) {
            return false;
          }
        }

        // admin() is only queried here when HideIfNotAdmin did not already query it.
        if (hideIfNotAdminAndNoRoles && !hideIfNotAdmin) {
          admin = admin();
        }

        boolean isCreateTask = _taskSession.getTSContext().getTask().getActionType() == ActionType.CREATE;

        if (isCreateTask && (!admin && hideIfNotAdminAndNoRoles)) {
          TheContainer.logDebugMessage("This is a create task ... user has no roles and "
              + "admin cannot assign any roles - hide tab");
          return false;
        }

        User subject = (User) _taskSession.getSubject();

        // Without a subject the user's groups cannot be counted, so the tab is shown.
        if (subject == null) {
          TheContainer
              .logDebugMessage(
                  "UserGroupsTabHandler:isVisible - Subject is not set - unable to check users roles....",
                  "tasktrack.tmt");
          return true;
        }

        // Outside create tasks the tab is hidden only when the subject has no groups,
        // HideIfNotAdminOrNoRoles is set and the administrator can assign none.
        if (subject.getGroups(getScreenHandler().getAttributes()).size() == 0
            && hideIfNotAdminAndNoRoles && !admin) {
          TheContainer
              .logDebugMessage("UserGroupsTabHandler:isVisible - HIDEIFNOTADMINORNOROLES is set... manage "
                  + "members amd manage admins.  Admin can not assign/admin roles and user has no roles and can assign no roles- returning false - tab will not be shown",
                  "tasktrack.tmt");
          return false;
        }
      } catch (Exception e) {
        // Any failure while deciding shows the tab.
        e.printStackTrace();
        // if there is an exception, just show the tab
        return true;
      }
    }

    TheContainer.logDebugMessage("UserGroupsTabHandler:isVisible "
        + " - at the end - returning true.... ");
    return true;
  }

  /**
   * Returns if the admin can assign roles.
   */
  private boolean admin() throws Exception {
    // True when the group provider lists at least one group the task context can assign under the
    // root organization with depth N, using the screen's attribute rights; an empty list gives
    // false.
    GroupProvider gp = InternalServiceAccessor
        .getGroupProvider(_taskSession.getIMSEnvironment());

    if (gp.getGroupsAdminCanAssign(_taskSession.getTSContext(), InternalServiceAccessor
        .getImsEnvironment(_taskSession.getIMSEnvironment()).getRootOrganization(),
        SearchDepthType.N, getScreenHandler().getAttributeRightsCollection()).size() == 0) {
      TheContainer.logDebugMessage("UserGroupsTabHandler:isVisible admin can not assign "
          + "roles - checking if MANAGEADMINS is set .... ");
      return false;
    }
    return true;
  }

  public SchemaElement[] getSchema(TabHandlerMetaDataContext mdcontext) throws Exception {
    // Supplies no schema elements; callers receive null.
    return null;
  }

  public void updateRawData(HashMap filterData) throws TabNotFoundException,
      TabDataNotFoundException, DataNotFoundException, InvalidActionException, Exception {
    // Delegates to the base overload with the GROUP object type.
    updateRawData(filterData, ObjectType.GROUP);
  }

  /**
   * Sets the manage flags from the metadata config before reading them; view tasks report no
   * events. Example: members managed but not admins on a modify task gives AddToGroupEvent and
   * RemoveFromGroupEvent.
   */
  public Vector<String> getEventsGeneratedFromTab(TabHandlerMetaDataContext mdcontext)
      throws Exception {
    Vector<String> results = new Vector<String>();
    setManageMembersAdmins(mdcontext.getConfig());
    if (mdcontext.getTask().getActionType() != ActionType.VIEW) {
      if (_manageMembers) {
        results.add("AddToGroupEvent");
        results.add("RemoveFromGroupEvent");
      }

      if (_manageAdmins) {
        results.add("AddGroupAdminEvent");
        results.add("RemoveGroupAdminEvent");
      }
    }
    return results;
  }

  public void buildValidAssignmentCollection(AssignmentCollection copiedObjects) throws Exception {
    // every group the admin can assign may be both a membership and an admin assignment
    GroupProvider gp = InternalServiceAccessor
        .getGroupProvider(_taskSession.getIMSEnvironment());

    // Uses the same provider query as admin(), so the groups that decide tab visibility are the
    // ones marked on the copied collection.
    Vector<Group> groupsAdminCanAssignUser = gp.getGroupsAdminCanAssign(_taskSession
        .getTSContext(), InternalServiceAccessor.getImsEnvironment(
        _taskSession.getIMSEnvironment()).getRootOrganization(), SearchDepthType.N,
        getScreenHandler().getAttributeRightsCollection());
    for (Group group : groupsAdminCanAssignUser) {
      copiedObjects.updateCanBeMember(group);
      copiedObjects.updateCanBeAdmin(group);
    }
  }

  /**
   * Filters the groups according to whether self subscribing and non self subscribing groups are shown. For admin
   * groups, self subscribing groups are kept only if the task administrator can administer them.
   */
  private Vector<Group> processSelfSubscribing(Vector<Group> groups, boolean isMember)
      throws Exception {
    // Self-subscribing groups are kept for self-modify and self-create tasks whatever the
    // configuration says.
    boolean includeSelfSubcribing = determineSelfSubscribing()
        || (_taskSession.getTask().getActionType() == ActionType.SELFMODIFY) || (_taskSession.getTask().getActionType() == ActionType.SELFCREATE);
    boolean includeNonSelfSubscribing = determineNonSelfSubscribing();
    SecurityProvider sp = InternalServiceAccessor.getSecurityProvider(_taskSession
        .getIMSEnvironment());
    User taskAdmin = _taskSession.getTSContext().getAdministrator();
    Vector<Group> newGroups = new Vector<Group>();

    // Example with both kinds included: a self-subscribing group in an admin list is dropped when
    // the task administrator cannot administer it, while a non-self-subscribing group is kept.
    for (Group group : groups) {
      if (isSelfSubscribingGroup(group)) {
        if (includeSelfSubcribing == false) {
          TheContainer.logDebugMessage("Not showing self subscribing group " + group.getUniqueName()
              + " self subscribing groups are not shown");
          continue;
        }
        if (!isMember && !sp.canUserAdministerGroup(taskAdmin, group)) {
          continue;
        }
        newGroups.add(group);
      } else {
        // Non-self-subscribing groups are kept only when configuration includes them.
        if (includeNonSelfSubscribing) {
          TheContainer.logDebugMessage("Not showing NON self subscribing group "
              + group.getUniqueName() + " NON self subscribing groups are not shown");
          newGroups.add(group);
        }
      }
    }
    return newGroups;
  }

  /**
   * This method returns <code>true</code> if the tab should display the group search.
   * 
   * @return <code>true</code> if the search should be displayed on this screen handler
   */
  public boolean determineDisplayGroupSearch() {
    // Returns true only with config present and the DisplayGroupSearch value equal to "1" exactly;
    // a missing key, any other value or AttributeNotPresentException gives false.
    if (_configProperties != null) {
      try {
        if (!_configProperties.containsKey(DISPLAYGROUPSEARCH)) {
          return false;
        } else if (!_configProperties.getString(DISPLAYGROUPSEARCH).equals("1")) {
          return false;
        } else {
          return true;
        }
      } catch (AttributeNotPresentException ex) {
        TheContainer
            .logDebugMessage("In group search handler DISPLAYGROUPSEARCH is not present in config data.");
        return false;
      }
    } else {
      return false;
    }
  }

  /**
   * Groups that are not self subscribing are collected and checked together in one
   * validateAdminCanAdministerGroups call; when every group is self subscribing no admin check
   * runs.
   */
  private void validateGroupsAreSelfSubscribing(Vector<Group> groups) throws Exception {

    TheContainer
        .logDebugMessage("Users Groups - security Validate - task is a self modify/create task - "
            + "validating groups are self subscribing");
    GroupProvider gp = InternalServiceAccessor
        .getGroupProvider(_taskSession.getIMSEnvironment());
    Vector<Group> adminList = new Vector<Group>();

    for (Group group : groups) {

      // Defaults to "false" so a group whose value cannot be read needs admin rights.
      String selfSubscribing = "false";
      try {
        selfSubscribing = group.getAttribute("%SELF_SUBSCRIBING%");
      } catch (AttributeNotPresentException ex) {
        // not in the current collection of attributes - look the group up with it
        AttributeRightsCollection collection = new AttributeRightsCollection();
        AttributeRight right = new AttributeRight("%SELF_SUBSCRIBING%", PermissionType.READONLY);
        collection.addEntry(right);
        try {

          // The attribute is not in the group's current attribute set, so the group is looked up
          // with read access to it, and then the attribute is read from the group that is
          // found.
          Group foundGroup = gp.findGroup(_taskSession.getTSContext(), group.getUniqueName(), collection);
          selfSubscribing = foundGroup.getAttribute("%SELF_SUBSCRIBING%");

        } catch (NoSuchObjectException ex2) {
          // group not found - just continue and add group to admin list
          selfSubscribing = "false";
        }
      }
      // Both "True" in any letter case and "1" exempt a group here, as in
      // isSelfSubscribingGroup.
      if (!(selfSubscribing.equals("1") || selfSubscribing.equalsIgnoreCase("True"))) {
        adminList.add(group);
      }
    }
    if (!adminList.isEmpty()) {
      validateAdminCanAdministerGroups(adminList);
    }
  }

  /**
   * Adds an error instead of throwing, so the session decides how a failed check ends the task.
   */
  private void validateAdminCanAdministerGroups(Vector<Group> groups) throws Exception {
    TheContainer
        .logDebugMessage("Security Validate - UsersGroups TabHandler - validating admin can administer groups.");
    SecurityProvider sp = InternalServiceAccessor.getSecurityProvider(_taskSession
        .getIMSEnvironment());
    boolean canUserAdministerGroups;
    ImsDirectory dir = InternalServiceAccessor.getImsEnvironment(_taskSession.getIMSEnvironment())
        .getImsDirectory();
    // With admin group type ALL the ALL_ADMINS variant of the check is used; otherwise the
    // two-argument form.
    if (dir.getAdminGroupType().equals(AdminGroupType.ALL)) {
      canUserAdministerGroups = sp.canUserAdministerGroups(_taskSession.getTSContext()
          .getAdministrator(), groups, GroupAdministratorType.ALL_ADMINS);
    } else {
      canUserAdministerGroups = sp.canUserAdministerGroups(_taskSession.getTSContext()
          .getAdministrator(), groups);
    }
    if (canUserAdministerGroups) {
      TheContainer
          .logDebugMessage("UserGroupsTabHandler:securityValidate - Security check PASSED for groups ");
    } else {
      TheContainer
          .logErrorMessage("UserGroupsTabHandler:securityValidate  - The security check FAILED for Assigning Group Membership/Admin",
              "tasktrack.tmt");
      Object[] param = new Object[0];
      // Error 4069 is recorded at the SECURITYVALIDATE step with this tab's tag name and no
      // message parameters.
      TaskErrorObject taskError = new TaskErrorObject("4069", param, "",
          ProcessStep.SECURITYVALIDATE, ErrorLevel.ERROR, _tagName);
      _taskSession.addErrorObject(taskError);
    }
  }

  /**
   * Sets the self registration org from the subject's org membership, if it is present.
   * 
   * @throws Exception
   */

  private void setSelfSubscribingOrg() throws Exception {

    ManagedObject subj = _taskSession.getSubject();

    String orgAttr = null;

    // containsAttribute is checked first so getAttribute is only called for a present
    // %ORG_MEMBERSHIP%.
    if (subj.containsAttribute("%ORG_MEMBERSHIP%")) {
      orgAttr = _taskSession.getSubject().getAttribute("%ORG_MEMBERSHIP%");
    }

    // The field changes only for a non-null value that differs from the current one.
    if (orgAttr != null && !orgAttr.equals(_selfRegOrg)) {
      _selfRegOrg = orgAttr;

    }
  }

  public void initialize(TabHandlerContext context) throws Exception {
    // The base initialize runs before _taskSession is read below.
    super.initialize(context);
    try {
      ActionType actionType = _taskSession.getTSContext().getTask().getActionType();

      // Only MODIFY tasks with self-subscribing enabled are checked; for any other task isOnSelf
      // is not set here.
      if (determineSelfSubscribing() && (actionType == ActionType.MODIFY)) {

        ManagedObject subject = _taskSession.getSubject();

        if (subject != null && (subject instanceof User)) {
          User taskAdmin = _taskSession.getTSContext().getAdministrator();
          // Unique names are compared ignoring case.
          isOnSelf = taskAdmin.getUniqueName().equalsIgnoreCase(((User) subject).getUniqueName());
        }
      }
    } catch (Exception e) {
      // isOnSelf keeps its current value
    }
  }

  public boolean isOnSelf() {
    return isOnSelf;
  }

}
