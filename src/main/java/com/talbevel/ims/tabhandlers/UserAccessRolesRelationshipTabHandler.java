/*
 * Runs a task tab that shows and changes which access roles a user subject is a member of or an
 * administrator of. getCurrentValues builds an AssignmentCollection from the subject's current
 * member and admin roles, marks the roles the acting admin may manage, and caches it in
 * _roleAssignments. securityValidate, hasPendingChanges and generateEvents then read the new
 * assignments and revocations from that cached collection. generateEvents turns each change into a
 * queued secondary event and a matching entry in the proposed-changes collection. isVisible,
 * getEventsGeneratedFromTab and buildValidAssignmentCollection use configuration and the admin's
 * rights to decide whether the tab shows, which event names it can raise and which roles may be
 * offered.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.events.AddGrantorOnAccessRoleEvent;
import com.talbevel.ims.events.AssignAccessRoleEvent;
import com.talbevel.ims.events.RemoveGrantorOnAccessRoleEvent;
import com.talbevel.ims.events.RevokeAccessRoleEvent;
import com.talbevel.ims.exception.DataNotFoundException;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.ims.exception.InvalidActionException;
import com.talbevel.ims.exception.SubjectNotSetException;
import com.talbevel.ims.exception.TabDataNotFoundException;
import com.talbevel.ims.exception.TabNotFoundException;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.ims.tews6.SchemaElement;
import com.talbevel.llsdk6.imsapi.managedobject.AccessRole;
import com.talbevel.llsdk6.imsapi.managedobject.Role;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.provider.AccessRoleProvider;
import com.talbevel.llsdk6.imsapi.provider.SecurityProvider;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.utility.ProposedChangesCollection;

import java.util.HashMap;
import java.util.Vector;

public class UserAccessRolesRelationshipTabHandler extends RelationshipTabHandlerBase
{
    private static final long serialVersionUID = -267351205969599701L;
    /**
     * Holds the subject's current member roles as read in getCurrentValues; it is only set on
     * tasks other than create and self-create when the tab manages members, and stays null
     * otherwise.
     */
    private Vector _rolesAdminHas = null;
    /**
     * Holds the subject's current administrator roles, filled under the same conditions as
     * _rolesAdminHas but only when the tab manages admins.
     */
    private Vector _rolesAdminCanAssign = null;
    /**
     * Cached collection shared by every change-related method; it is null until getCurrentValues
     * first runs, and the other methods treat null or an empty property map as "nothing changed".
     */
    private AssignmentCollection _roleAssignments = null;

    public UserAccessRolesRelationshipTabHandler()
    {
	    super("UserMemberAccessRoles", "UserAdminAccessRoles");
    }

    /**
     * Adds the access-role security setting only when the base returns a SearchHandler for the
     * "SearchScreen" property; every other screen handler is returned exactly as the base built
     * it.
     */
    @Override
    public ScreenHandler getScreenHandler(String configPropName) throws Exception
    {
        ScreenHandler screenHandler = super.getScreenHandler(configPropName);
        if (screenHandler instanceof SearchHandler && "SearchScreen".equals(configPropName))
        {
            ((SearchHandler) screenHandler).setSecurity(AccessRoleSearchHandler.USERACCESSROLES);
        }
        return screenHandler;
    }

    /**
     * Checks four kinds of pending change in turn: new memberships, membership revocations, new
     * admin rights and admin revocations. A failed check adds a TaskErrorObject to the session
     * instead of throwing, so one run can report several failures together and the caller must
     * inspect the session's errors.
     */
    @Override
    public void securityValidate() throws Exception
    {
        TheContainer.logDebugMessage("UserAccessRolesRelationshipTabHandler:securityValidate", "tasktrack.tmt");
        // If assignments don't exist or there are no changes for this tab, then there's nothing to validate
        if (_roleAssignments != null && !_roleAssignments.getProperties().isEmpty())
        {
            // The security provider is fetched once and reused for both the membership and the
            // admin grant checks below.
            SecurityProvider sp = InternalServiceAccessor.getSecurityProvider(_taskSession.getIMSEnvironment());
            // start membership
            Vector membership = _roleAssignments.getNewMembershipAssignments();
            if (membership.size() == 0)
            {
                TheContainer.logDebugMessage("UserAccessRolesRelationshipTabHandler:securityValidate "
                        + "- no users are being added as members - no security check on MEMBERS will be performed", "tasktrack.tmt");
            }
            else
            {
                // New memberships are checked as one batch: a single false answer adds exactly one
                // error with code 4067 for the whole set, however many roles it holds.
                if (sp.canAdminMakePrimaryObjectMemberOfRoles(_taskSession.getTSContext(), membership))
                {
                    TheContainer.logDebugMessage("UserAccessRolesRelationshipTabHandler:securityValidate - SecurityCheck passed for UserAccessRoleMembership - membership");
                }
                else
                {
                    TheContainer.logErrorMessage("UserAccessRolesRelationshipTabHandler:securityValidate - The security check FAILED for Assigning Role Membership");
                    new IMSException();
                    // The error object carries no message parameters and an empty third argument.
                    Object[] param = new Object[0];
                    TaskErrorObject taskError = new TaskErrorObject("4067", param, "", ProcessStep.SECURITYVALIDATE,
                            ErrorLevel.ERROR, _tagName);
                    _taskSession.addErrorObject(taskError);
                }
            }

            // The same local is reused for the revocation list, so from here on membership no
            // longer holds the new assignments.
            membership = _roleAssignments.getNewMemberRevocations();

            // Both start null so the admin-revocation block can reuse a provider already fetched
            // here; accessRoles is always re-read there, because it compares against a different
            // list.
            AccessRoleProvider ap = null;
            Vector accessRoles = null;
            if (membership.size() > 0)
            {
                // check to see if the access roles are in the list that the admin can manage the members of
                ap = InternalServiceAccessor.getAccessRoleProvider(_taskSession.getIMSEnvironment());
                // Revocations are checked role by role against the roles the admin can manage
                // members of, e.g. revoking three roles of which two are missing from that list
                // adds two 4067 errors. The match depends on how AccessRole implements equals.
                accessRoles = ap.getAccessRolesAdminCanManageMembers(_taskSession.getTSContext());

                AccessRole role;
                for (int i = 0; i < membership.size(); i++)
                {
                    role = (AccessRole) membership.elementAt(i);
                    // if the accessRole was not in the list that the admin can
                    // manage, flag an error
                    if (!accessRoles.contains(role))
                    {
                        // revoke not allowed, set error
                        TheContainer.logErrorMessage("UserAccessRolesRelationshipTabHandler:securityValidate - The security check FAILED for Revoking Role Membership");
                        Object[] param = new Object[0];
                        TaskErrorObject taskError = new TaskErrorObject("4067", param, "", ProcessStep.SECURITYVALIDATE,
                                ErrorLevel.ERROR, _tagName);
                        _taskSession.addErrorObject(taskError);
                    }
                }
            }
            else
            {
                TheContainer.logDebugMessage("UserAccessRolesRelationshipTabHandler:securityValidate "
                        + "- no users are being revoked as members - no security check on MEMBERS will be performed", "tasktrack.tmt");
            }

            // start admins
            Vector admins = _roleAssignments.getNewAdminAssignments();
            // New admin rights follow the same batch pattern as new memberships, but a failure
            // adds error code 4068.
            if (admins.size() == 0)
            {
                TheContainer.logDebugMessage("UsersAccessRolesRelationshipTabHandler:securityValidate - no users are being added as admins - no ADMIN security check will be performed", "tasktrack.tmt");
            }
            else
            {
                if (sp.canAdminMakePrimaryObjectAdministratorOfRoles(_taskSession.getTSContext(), admins))
                {
                    TheContainer.logDebugMessage("UsersAccessRolesRelationshipTabHandler:securityValidate - SecurityCheck passed for UserAccessRoleMembership - admins", "tasktrack.tmt");
                }
                else
                {
                    TheContainer.logErrorMessage("UsersAccessRolesRelationshipTabHandler:securityValidate - The security check FAILED for Assigning Role Admin Rights", "tasktrack.tmt");
                    Object[] param = new Object[0];
                    TaskErrorObject taskError = new TaskErrorObject("4068", param, "", ProcessStep.SECURITYVALIDATE,
                            ErrorLevel.ERROR, _tagName);
                    _taskSession.addErrorObject(taskError);
                }

            }

            admins = _roleAssignments.getNewAdminRevocations();
            if (admins.size() > 0)
            {
                // The provider is only fetched here when the membership-revocation branch did not
                // already fetch it.
                if (ap == null)
                {
                    ap = InternalServiceAccessor.getAccessRoleProvider(_taskSession.getIMSEnvironment());
                }
                // Admin revocations are compared with the roles the admin can manage
                // administrators of, not with the member list used above; each role missing from
                // it adds its own 4068 error.
                accessRoles = ap.getAccessRolesAdminCanManageAdmin(_taskSession.getTSContext());
                AccessRole role;
                for (int i = 0; i < admins.size(); i++)
                {
                    role = (AccessRole) admins.elementAt(i);
                    if (!accessRoles.contains(role))
                    {
                        // revoke not allowed, set error
                        TheContainer.logErrorMessage("UserAdminRolesRelationshipTabHandler:securityValidate - The security check FAILED for Revoking Role Admin");
                        Object[] param = new Object[0];
                        TaskErrorObject taskError = new TaskErrorObject("4068", param, "", ProcessStep.SECURITYVALIDATE,
                                ErrorLevel.ERROR, _tagName);
                        _taskSession.addErrorObject(taskError);
                    }
                }
            }
            else
            {
                TheContainer.logDebugMessage("UserAccessRolesRelationshipTabHandler:securityValidate "
                        + "- no users are being revoked as admins - no ADMIN security check will be performed", "tasktrack.tmt");
            }
        }
        else
        {
            TheContainer.logDebugMessage("UserAccessRolesRelationshipTabHandler:securityValidate - Assignments empty, nothing to validate.", "tasktrack.tmt");
        }
    }

    /**
     * Returns true as soon as any one of the four change vectors is non-empty; a null collection,
     * an empty property map, or properties with no assignments or revocations all give false.
     */
    @Override
    public boolean hasPendingChanges()
    {
        if (_roleAssignments != null && !_roleAssignments.getProperties().isEmpty())
        {
            if (!_roleAssignments.getNewMembershipAssignments().isEmpty())
                return true;
            if (!_roleAssignments.getNewMemberRevocations().isEmpty())
                return true;
            if (!_roleAssignments.getNewAdminAssignments().isEmpty())
                return true;
            if (!_roleAssignments.getNewAdminRevocations().isEmpty())
                return true;
        }
        return false;
    }

    /**
     * Works through the four change lists in a fixed order: membership assignments, membership
     * revocations, admin grants, admin revocations. For each role it enqueues one secondary event
     * and records the same change in the proposed-changes collection, so queue order follows this
     * order.
     */
    @Override
    public void generateEvents() throws Exception
    {
        TheContainer.logDebugMessage("UserAccessRolesRelationshipTabHandler:generateEvents", "tasktrack.tmt");
        // The proposed-changes collection is read before the emptiness check, so this lookup
        // happens even when no event is produced.
        ProposedChangesCollection proposedChangesCollection = _taskSession.getTSContext().getProposedChangesCollection();
        // If assignments don't exist or there are no changes for this tab, then there are no events to generate
        if (_roleAssignments != null && !_roleAssignments.getProperties().isEmpty())
        {
            // The subject is only required when there are changes; if it is missing,
            // SubjectNotSetException carries the task's friendly name and is thrown before any
            // event is queued.
            User user = (User) _taskSession.getSubject();
            if (user == null)
            {
                TheContainer.logDebugMessage("UserAccessRolesRelationshipTabHandler:generateEvents - the subject has not been set - throwing subjectnotsetexception", "tasktrack.tmt");
                throw new SubjectNotSetException(_taskSession.getTSContext().getTask().getFriendlyName());
            }

            Vector assignedResources = _roleAssignments.getNewMembershipAssignments();
            // An empty list is only logged; the loop below then runs zero times.
            if (assignedResources.size() == 0)
            {
                TheContainer.logDebugMessage("UserAccessRolesRelationshipTabHandler:generateEvents - no new memberships are being added ", "tasktrack.tmt");
            }
            for (int i = 0; i < assignedResources.size(); i++)
            {
                AccessRole role = (AccessRole) assignedResources.elementAt(i);
                TheContainer.logDebugMessage("UserAccessRolesRelationshipTabHandler:generateEvents  - assigning role " + role.getFriendlyName() + " to user " + user.getUniqueName(), "tasktrack.tmt");
                AssignAccessRoleEvent assignAdmin = new AssignAccessRoleEvent(_taskSession, user, role);
                // set the task workflow name from the tab configuration
                TabHandlerHelper.setTaskWorkflow(assignAdmin, this._configProperties);
                // Each role gets its event queued and its proposed change recorded in the same
                // iteration, keeping the two in step: two new member roles give two
                // AssignAccessRoleEvents and two assignAccessRoleMember entries.
                _taskSession.enqueueSecondaryEvent(assignAdmin);
                proposedChangesCollection.assignAccessRoleMember(user, role);
            }
            Vector revokedResources = _roleAssignments.getNewMemberRevocations();
            if (revokedResources.size() == 0)
            {
                TheContainer.logDebugMessage("UserAccessRolesRelationshipTabHandler:generateEvents - no memberships are being removed ", "tasktrack.tmt");
            }
            for (int i = 0; i < revokedResources.size(); i++)
            {
                AccessRole role = (AccessRole) revokedResources.elementAt(i);
                TheContainer.logDebugMessage("UserAccessRolesRelationshipTabHandler:generateEvents - revoking role " + role.getFriendlyName() + " from user " + user.getUniqueName(), "tasktrack.tmt");
                // Revoking membership mirrors the assignment loop, pairing a RevokeAccessRoleEvent
                // with revokeAccessRoleMember.
                RevokeAccessRoleEvent revokeAdmin = new RevokeAccessRoleEvent(_taskSession, user, role);
                // set the task workflow name from the tab configuration
                TabHandlerHelper.setTaskWorkflow(revokeAdmin, this._configProperties);
                _taskSession.enqueueSecondaryEvent(revokeAdmin);
                proposedChangesCollection.revokeAccessRoleMember(user, role);
            }
            // Assign Admin Rights

            Vector assignAdmin = _roleAssignments.getNewAdminAssignments();
            if (assignAdmin.size() == 0)
            {
                TheContainer.logDebugMessage("UserAccessRolesRelationshipTabHandler:generateEvents - no new admin privileges are being assigned ", "tasktrack.tmt");
            }
            for (int i = 0; i < assignAdmin.size(); i++)
            {
                AccessRole role = (AccessRole) assignAdmin.elementAt(i);
                TheContainer.logDebugMessage("UserAccessRolesRelationshipTabHandler:generateEvents - assigning role admin " + role.getFriendlyName() + " to user " + user.getUniqueName(),
                        "tasktrack.tmt");
                // Admin rights on a role are expressed as grantor events: granting uses
                // AddGrantorOnAccessRoleEvent together with assignAccessRoleAdministrator.
                AddGrantorOnAccessRoleEvent addAdmin = new AddGrantorOnAccessRoleEvent(_taskSession, user, role);
                // set the task workflow name from the tab configuration
                TabHandlerHelper.setTaskWorkflow(addAdmin, this._configProperties);
                _taskSession.enqueueSecondaryEvent(addAdmin);
                proposedChangesCollection.assignAccessRoleAdministrator(user, role);
            }

            // Remove admin privileges

            Vector removeAdmins = _roleAssignments.getNewAdminRevocations();
            if (removeAdmins.size() == 0)
            {
                TheContainer.logDebugMessage("UserAccessRolesRelationshipTabHandler:generateEvents - no  admin privileges are being revoked ", "tasktrack.tmt");
            }
            for (int i = 0; i < removeAdmins.size(); i++)
            {
                AccessRole role = (AccessRole) removeAdmins.elementAt(i);
                TheContainer.logDebugMessage("UserAccessRolesRelationshipTabHandler:generateEvents - revoking role admin " + role.getFriendlyName() + " from user " + user.getUniqueName(),
                        "tasktrack.tmt");
                // Removing admin rights pairs RemoveGrantorOnAccessRoleEvent with
                // revokeAccessRoleAdministrator, following the same per-role pattern.
                RemoveGrantorOnAccessRoleEvent removeAdmin = new RemoveGrantorOnAccessRoleEvent(_taskSession, user, role);
                // set the task workflow name from the tab configuration
                TabHandlerHelper.setTaskWorkflow(removeAdmin, this._configProperties);
                _taskSession.enqueueSecondaryEvent(removeAdmin);
                proposedChangesCollection.revokeAccessRoleAdministrator(user, role);
            }
        }
        else
        {
            TheContainer.logDebugMessage("UserAccessRolesRelationshipTabHandler:generateEvents - Assignments empty. No events generated.", "tasktrack.tmt");
        }
    }

    /**
     * After the first call the cached collection is returned as is, so the subject's roles are
     * read once per handler and later calls also return any changes recorded in the collection.
     */
    @Override
    public Object getCurrentValues() throws Exception
    {
        TheContainer.logDebugMessage("UserAccessRolesRelationshipTabHandler:getCurrentValues ", "tasktrack.tmt");
        // Return existing assignment collection if already calculated
        if (_roleAssignments != null)
        {
            TheContainer.logDebugMessage("UserAccessRolesRelationshipTabHandler:getCurrentValues - " + "Already calculated role assignments ... returning assignmnets");
            return _roleAssignments;
        }

        TheContainer.logDebugMessage("UserAccessRolesRelationshipTabHandler:getCurrentValues  " + "- In getCurrentValues() - allocating role assignments  ");

        // The new collection is stored in the field before it is filled, so the other methods see
        // this same instance.
        _roleAssignments = new AssignmentCollection();
        if (_manageMembers)
        {
            TheContainer.logDebugMessage("UserAccessRolesRelationshipTabHandler:getCurrentValues - "
                    + "tab is set for manage members - adding current members ");
            // Create and self-create tasks have no existing subject roles to read, so current
            // members are skipped there; every other action type reads them.
            if (_taskSession.getTask().getActionType() != ActionType.CREATE && _taskSession.getTask().getActionType() != ActionType.SELFCREATE)
            {
                // Casts the subject to User, so the subject must be set and be a User here; the
                // roles are first processed into the collection and then marked as currently
                // assigned, in that order.
                _rolesAdminHas = ((User) _taskSession.getSubject()).getAccessRolesMember();

                // Process the retrieved data
                TabHandlerHelper.processMembership(_rolesAdminHas, _roleAssignments);

                // Set values as assigned
                TabHandlerHelper.updateCurrentMembers(_rolesAdminHas, _roleAssignments);
            }
            else
            {
                TheContainer.logDebugMessage("Not getting current values, since this is a create call ", "tasktrack.tmt");
            }
        }
        else
        {
            TheContainer.logDebugMessage("UserAccessRolesRelationshipTabHandler:getCurrentValues - "
                    + "tab is NOT set for manage members - no current members will be returned ");
        }

        if (_manageAdmins)
        {
            // Same create and self-create exclusion as for members, applied to the subject's
            // administrator roles.
            if (_taskSession.getTask().getActionType() != ActionType.CREATE && _taskSession.getTask().getActionType() != ActionType.SELFCREATE)
            {
                TheContainer.logDebugMessage("UserAccessRolesRelationshipTabHandler:getCurrentValues - "
                        + "tab is set for manage admins - adding current admins ");
                // The subject's admin roles are processed and then marked as current admins, in
                // the same order as for members.
                _rolesAdminCanAssign = ((User) _taskSession.getSubject()).getAccessRolesAdministator();

                // Process the retrieved data
                TabHandlerHelper.processAdmins(_rolesAdminCanAssign, _roleAssignments);

                // Set values as assigned
                TabHandlerHelper.updateCurrentAdmins(_rolesAdminCanAssign, _roleAssignments);
            }
            else
            {
                TheContainer.logDebugMessage("Not getting current values, since this is a create call ", "tasktrack.tmt");
            }
        }
        else
        {
            TheContainer.logDebugMessage("UserAccessRolesRelationshipTabHandler:getCurrentValues - "
                    + "tab is NOT set for manage ADMINS - no current ADMINS will be returned ");
        }

        // populate with potential access roles maintained by this admin
        if (_taskSession.getTask().getActionType() != ActionType.CREATE && _taskSession.getTask().getActionType() != ActionType.SELFCREATE)
        {
            // Candidate roles are only added outside create and self-create, so on those tasks the
            // collection reaches the conversion step holding no current and no potential roles.
            if (_manageMembers)
                updatePotentialValuesMembers();
            if (_manageAdmins)
                updatePotentialValuesAdmins();
        }

        // The conversion runs on every freshly built collection, including an empty one on create
        // tasks, before it is returned.
        convertPhysicalToLogical(_roleAssignments, _taskSession);

        return _roleAssignments;
    }

    /**
     * Marks every role the acting admin can manage members of as a possible membership; an empty
     * list is only logged and leaves the collection unchanged.
     */
    private void updatePotentialValuesMembers() throws Exception
    {
        // use access role provider
        TheContainer.logDebugMessage("UserAccessRolesRelationshipTabHandler:updatePotentialValuesMembers ", "tasktrack.tmt");
        AccessRoleProvider ap = InternalServiceAccessor.getAccessRoleProvider(_taskSession.getIMSEnvironment());
        Vector roles = ap.getAccessRolesAdminCanManageMembers(_taskSession.getTSContext());
        if (roles.size() == 0)
            TheContainer.logDebugMessage("UserAccessRolesRelationshipTabHandler:updatePotentialValuesMembers - the admin can not assign role membership to any role ",
                    "tasktrack.tmt");
        for (int i = 0; i < roles.size(); i++)
        {
            Role role = (Role) roles.elementAt(i);

            _roleAssignments.updateCanBeMember(role);
        }
    }

    /**
     * Marks every role the acting admin can manage administrators of as a possible admin
     * assignment; like the member variant, an empty list only logs.
     */
    private void updatePotentialValuesAdmins() throws Exception
    {
        TheContainer.logDebugMessage("UserAccessRolesRelationshipTabHandler:updatePotentialValuesAdmins ", "tasktrack.tmt");
        AccessRoleProvider ap = InternalServiceAccessor.getAccessRoleProvider(_taskSession.getIMSEnvironment());
        Vector roles = ap.getAccessRolesAdminCanManageAdmin(_taskSession.getTSContext());
        if (roles.size() == 0)
            TheContainer.logDebugMessage("UserAccessRolesRelationshipTabHandler:updatePotentialValuesMembers - the admin can not assign role admin rights to any role ", "tasktrack.tmt");
        for (int i = 0; i < roles.size(); i++)
        {
            Role role = (Role) roles.elementAt(i);

            _roleAssignments.updateCanBeAdmin(role);
        }
    }

    /**
     * A "Hide" setting always wins. With neither HideIfNotAdmin nor HideIfNotAdminOrNoRoles set
     * the tab shows. HideIfNotAdmin hides it at once when the admin holds no administrator roles.
     * HideIfNotAdminOrNoRoles alone hides it for such an admin only on a CREATE task, or when the
     * subject has no member and no admin roles. Example: that flag alone on an edit task with a
     * non-admin shows the tab if the subject has one member role, and hides it if the subject has
     * none.
     */
    @Override
    public boolean isVisible()
    {
        TheContainer.logDebugMessage("UserAccessRolesRelationshipTabHandler:isVisible", "tasktrack.tmt");
        if (checkConfig("Hide"))
        {
            TheContainer.logDebugMessage("UserAccessRolesRelationshipTabHandler:isVisible- Tab is marked as hidden - returning false");
            return false;
        }
        try
        {
            boolean hideIfNotAdmin = this.checkConfig("HideIfNotAdmin");
            boolean hideIfNotAdminAndNoRoles = this.checkConfig("HideIfNotAdminOrNoRoles");

            // Defaults to true, so when only HideIfNotAdmin is set and the admin passes, the later
            // checks that need a non-admin can never hide the tab.
            boolean admin = true;
            if (!hideIfNotAdmin && !hideIfNotAdminAndNoRoles)
                return true;

            if (hideIfNotAdmin)
                admin = isAdmin();
            if (!admin)
                return false;

            // isAdmin is called a second time only when HideIfNotAdmin was not set, so it runs at
            // most once per call.
            if (hideIfNotAdminAndNoRoles && !hideIfNotAdmin)
                admin = isAdmin();

            // Only CREATE counts here; a SELFCREATE task goes on to the subject checks below.
            boolean isCreateTask = _taskSession.getTSContext().getTask().getActionType() == ActionType.CREATE;
            if (isCreateTask && !admin && hideIfNotAdminAndNoRoles)
            {
                TheContainer.logDebugMessage("This is a create task ... user has no roles and admin cannot assign any roles - hide tab");
                return false;
            }

            // subject not set - the user's roles cannot be checked
            User subject = (User) _taskSession.getSubject();
            // Without a subject the tab is shown, since there are no roles to test against.
            if (subject == null)
            {
                TheContainer.logDebugMessage("UserAccessRolesRelationshipTabHandler:isVisible - " + "Subject is not set - unable to check users roles....", "tasktrack.tmt");
                return true;
            }

            // Both role lists of the subject must be empty, and the admin must lack admin roles,
            // for this branch to hide the tab.
            if (subject.getAccessRolesMember().size() == 0 && subject.getAccessRolesAdministator().size() == 0)
            {
                // if admin does not have access rights
                // & admin can't assign roles to user
                if (hideIfNotAdminAndNoRoles && !admin)
                {
                    TheContainer.logDebugMessage("UserAccessRolesRelationshipTabHandler:isVisible - "
                            + "HIDEIFNOTADMINORNOROLES is set.  Admin can not assign/admin roles and user has no roles and can assign no roles" + "- returning false - tab will not be shown",
                            "tasktrack.tmt");
                    return false;
                }
            }
        }
        catch (Exception e)
        {
            // Any exception in these checks, including from isAdmin or the subject lookups, is
            // printed and leaves the tab visible.
            e.printStackTrace();
            return true;
        }
        TheContainer.logDebugMessage("UserAccessRolesRelationshipTabHandler:isVisible  - at the end - returning true.... ");
        return true;
    }

    /**
     * Decides only by whether the acting administrator from the task context, not the subject,
     * holds at least one administrator access role; a count of zero gives false.
     */
    private boolean isAdmin() throws Exception
    {
        if (_taskSession.getTSContext().getAdministrator().getAccessRolesAdministator().size() == 0)
        {
            TheContainer.logDebugMessage("UserAdminRolesRelationshipTabHandler:isVisible -- admin can not assign roles or give admin rights on roles");
            return false;
        }
        else
        {
            TheContainer.logDebugMessage("UserAdminRolesRelationshipTabHandler:isVisible - admin can assign roles or give admin rights on roles ");
            return true;
        }
    }

    /**
     * Supplies no schema elements; callers receive null for this tab.
     */
    @Override
    public SchemaElement[] getSchema(TabHandlerMetaDataContext mdcontext) throws Exception
    {
        return null;
    }

    /**
     * Delegates to the base's two-argument overload, fixing the object type to ACCESS_ROLE.
     */
    @Override
    public void updateRawData(HashMap filterData) throws TabNotFoundException, TabDataNotFoundException, DataNotFoundException, InvalidActionException, Exception
    {
        TheContainer.logDebugMessage("UserAccessRolesRelationshipTabHandler:updateRawData - calling parent update raw data");
        updateRawData(filterData, ObjectType.ACCESS_ROLE);
    }

    /**
     * A VIEW task returns an empty vector. Otherwise the member and admin flags are loaded from
     * the metadata config first, because the checks below read them, and this overwrites the same
     * fields getCurrentValues uses. With both flags set the result holds four names, matching the
     * event classes queued in generateEvents.
     */
    @Override
    public Vector getEventsGeneratedFromTab(TabHandlerMetaDataContext mdcontext) throws Exception
    {
        TheContainer.logDebugMessage("UserAccessRolesRelationshipTabHandler:getEventsGeneratedFromTab ");
        Vector results = new Vector();
        if (mdcontext.getTask().getActionType() != ActionType.VIEW)
        {
            TheContainer.logDebugMessage("In User Access Roles Relationship - getEventsGeneratedfromTab - action is not view");
            setManageMembersAdmins(mdcontext.getConfig());
            TheContainer.logDebugMessage("In User Access Roles Relationship - getEventsGeneratedfromTab - tab is visible");
            if (_manageMembers)
            {
                TheContainer.logDebugMessage("In User Access Roles Relationship - getEventsGeneratedfromTab - adding assign and revoke access role events");
                // These two event names are listed only when the tab manages members.
                results.add("AssignAccessRoleEvent");
                results.add("RevokeAccessRoleEvent");
            }

            // Admin rights add the grantor event names, independently of whether members are
            // managed.
            if (_manageAdmins)
            {
                TheContainer.logDebugMessage("In User Access Roles Relationship - getEventsGeneratedfromTab - adding assign admin and revoke admin access role events");
                results.add("AddGrantorOnAccessRoleEvent");
                results.add("RemoveGrantorOnAccessRoleEvent");
            }
        }
        else
        {
            TheContainer.logDebugMessage("UserAccessRolesRelationshipTabHandler:getEventsGeneratedFromTab - action is view - returning no events");
        }
        return results;
    }

    /**
     * Marks, in place on the passed collection, which roles may be offered for membership and for
     * admin rights. Only CREATE takes the second branch, so SELFCREATE and every other action use
     * the assign and grant-admin lists.
     */
    @Override
    public void buildValidAssignmentCollection(AssignmentCollection copiedObjects) throws Exception
    {
        AccessRoleProvider ap = InternalServiceAccessor.getAccessRoleProvider(_taskSession.getIMSEnvironment());

        if (_taskSession.getTSContext().getTask().getActionType() != ActionType.CREATE)
        {

            // Outside CREATE the member candidates come from the roles the admin can assign, a
            // different provider query from the manage-members list used on create.
            Vector accessRolesAdminCanAssignUser = ap.getAccessRolesAdminCanAssign(_taskSession.getTSContext());
            AccessRole role;
            for (int i = 0; i < accessRolesAdminCanAssignUser.size(); i++)
            {
                role = (AccessRole) accessRolesAdminCanAssignUser.elementAt(i);
                copiedObjects.updateCanBeMember(role);
            }

            // Get the list of access roles the admin can grant admin rights on
            Vector accessRolesAdminCanMakeUserAdmin = ap.getAccessRolesAdminCanGrantAdmin(_taskSession.getTSContext());
            for (int i = 0; i < accessRolesAdminCanMakeUserAdmin.size(); i++)
            {
                role = (AccessRole) accessRolesAdminCanMakeUserAdmin.elementAt(i);
                copiedObjects.updateCanBeAdmin(role);
            }
        }

        else
        {
            // create task: use the roles the admin can manage
            Vector rolesAdminCanAssign = ap.getAccessRolesAdminCanManageMembers(_taskSession.getTSContext());
            for (int i = 0; i < rolesAdminCanAssign.size(); i++)
            {
                AccessRole role = (AccessRole) rolesAdminCanAssign.elementAt(i);
                copiedObjects.updateCanBeMember(role);
            }
            Vector rolesAdminCanAdmin = ap.getAccessRolesAdminCanManageAdmin(_taskSession.getTSContext());
            for (int i = 0; i < rolesAdminCanAdmin.size(); i++)
            {
                AccessRole role = (AccessRole) rolesAdminCanAdmin.elementAt(i);
                copiedObjects.updateCanBeAdmin(role);
            }

        }
    }
}
