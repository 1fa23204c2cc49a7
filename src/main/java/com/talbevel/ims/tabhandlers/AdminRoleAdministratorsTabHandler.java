/*
 * Edits which users administer the admin role that is the task's subject. getScreenHandler sets
 * the user-search security on the search screen, and buildValidAssignmentCollection marks which
 * users the current admin may make administrators. hasPendingChanges and generateEvents both read
 * the inherited _assignmentCollection's new admin assignments and revocations. generateEvents
 * turns each of them into a queued secondary event and a matching entry in the context's proposed
 * changes. getEventsGeneratedFromTab reports the two event names for any action other than VIEW.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.events.AddGrantorOnAdminRoleEvent;
import com.talbevel.ims.events.RemoveGrantorOnAdminRoleEvent;
import com.talbevel.ims.exception.SubjectNotSetException;
import com.talbevel.llsdk6.imsapi.managedobject.AdminRole;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.provider.SecurityProvider;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.ScopeSecurityType;
import com.talbevel.llsdk6.imsapi.utility.ProposedChangesCollection;
import com.talbevel.llsdk6.imsapi.utility.TSContext;

import java.util.Vector;

public class AdminRoleAdministratorsTabHandler extends RolesRelationshipTabHandlerBase
{

	private static final long serialVersionUID = -6017823329690686010L;

	public static final String HIDE = "Hide";

	/** Creates new AdminRoleAdministratorsTabHandler */
	public AdminRoleAdministratorsTabHandler()
	{
		// The empty first argument and "AdminRoleAdmins" second reverse the membership tab's pair,
		// and the inherited _adminsTab flag is set here instead of _membersTab.
		super("", "AdminRoleAdmins");
		_adminsTab = true;
	}

	public ScreenHandler getScreenHandler(String screenName) throws Exception
	{
		ScreenHandler data = super.getScreenHandler(screenName);
		// Only the handler for "SearchScreen" is adjusted; other screens come back as the base
		// class built them.
		if (data instanceof SearchHandler && "SearchScreen".equals(screenName))
		{
			// Tasks scoped to all in-scope objects, or to roles the admin owns, search with plain
			// INSCOPE security; any other scope uses UserSearchHandler's admin-role-admins rule.
			if (_taskSession.getTask().getScopeSecurityType() == ScopeSecurityType.ALL_OBJECTS_INSCOPE
				|| _taskSession.getTask().getScopeSecurityType() == ScopeSecurityType.ROLES_OWNER_OF)
				((SearchHandler) data).setSecurity(SecurityObject.INSCOPE);
			else
				((SearchHandler) data).setSecurity(UserSearchHandler.ADMINROLEADMINS_TABHANDLER);
		}
		return data;
	}

	public boolean hasPendingChanges()
	{
		// A null or property-less collection means nothing was edited; otherwise any new admin
		// assignment or revocation counts as a pending change.
		if (_assignmentCollection == null || _assignmentCollection.getProperties().isEmpty())
			return false;
		if (!_assignmentCollection.getNewAdminAssignments().isEmpty())
			return true;
		if (!_assignmentCollection.getNewAdminRevocations().isEmpty())
			return true;
		return false;
	}

	public void generateEvents() throws Exception
	{
		TheContainer.logDebugMessage("AdminRoleAdministratorsTabHandler:generateEvents ", "tasktrack.tmt");
	
		// Returns before the subject check, so a missing subject only fails when there are changes
		// to apply.
		if (_assignmentCollection == null || _assignmentCollection.getProperties().isEmpty())
		{
			TheContainer.logDebugMessage("AdminRoleAdministratorsTabHandler:generateEvents - Assignments empty, No events generated.","tasktrack.tmt");
			return;
		}

		// The subject must be an AdminRole; a subject of another type fails this cast with
		// ClassCastException.
		AdminRole adminRole = (AdminRole) _taskSession.getSubject();
		if (adminRole == null)
		{
			TheContainer.logDebugMessage("AdminRoleAdministratorsTabHandler:generateEvents - subject has not been set - throwing exception", "tasktrack.tmt");
			throw new SubjectNotSetException(_taskSession.getTSContext().getTask().getFriendlyName());
		}

		TSContext tsContext = _taskSession.getTSContext();
        ProposedChangesCollection proposedChangesCollection = tsContext.getProposedChangesCollection();

		//do the admins
		Vector assignedResources = _assignmentCollection.getNewAdminAssignments();
		if (assignedResources.size() == 0)
			TheContainer.logDebugMessage("AdminRoleAdministratorsTabHandler:generateEvents - there are no users being added as role admins to role " + adminRole.getFriendlyName(),"tasktrack.tmt");
	
		// Each added user gets its own AddGrantorOnAdminRoleEvent, which receives the tab's
		// workflow settings before being enqueued as a secondary event. The same change is then
		// recorded in the proposed changes. All assignments are queued before any revocation.
		for (int i = 0; i < assignedResources.size(); i++)
		{
			User user = (User) assignedResources.elementAt(i);
			TheContainer.logDebugMessage("AdminRoleAdministratorsTabHandler:generateEvents  - User "+user.getUniqueName()+" is being ADDED as an ADMIN to role: "+adminRole.getFriendlyName());
			AddGrantorOnAdminRoleEvent assign = new AddGrantorOnAdminRoleEvent(_taskSession, user, adminRole);
            TabHandlerHelper.setTaskWorkflow(assign, _configProperties);
			_taskSession.enqueueSecondaryEvent(assign);
            proposedChangesCollection.assignAdminRoleAdministrator(user, adminRole);
		}

		Vector revokedResources = _assignmentCollection.getNewAdminRevocations();
		if (revokedResources.size() == 0)
			TheContainer.logDebugMessage("AdminRoleAdministratorsTabHandler:generateEvents - there are no users being removed as role admins to role " + adminRole.getFriendlyName(),"tasktrack.tmt");
	
		// Revocations follow the same order, using RemoveGrantorOnAdminRoleEvent and
		// revokeAdminRoleAdministrator.
		for (int i = 0; i < revokedResources.size(); i++)
		{
			User user = (User) revokedResources.elementAt(i);
			TheContainer.logDebugMessage("AdminRoleAdministratorsTabHandler:generateEvents  - User "+user.getUniqueName()+" is being REMOVED as an ADMIN from role: "+adminRole.getFriendlyName());
			RemoveGrantorOnAdminRoleEvent revoke = new RemoveGrantorOnAdminRoleEvent(_taskSession, user, adminRole);
            TabHandlerHelper.setTaskWorkflow(revoke, _configProperties);
			_taskSession.enqueueSecondaryEvent(revoke);
            proposedChangesCollection.revokeAdminRoleAdministrator(user, adminRole);
		}
	}

	public Vector getEventsGeneratedFromTab(TabHandlerMetaDataContext mdcontext) throws Exception
	{
		TheContainer.logDebugMessage("AdminRoleAdministratorsTabHandler:getEventsGeneratedFromTab","tasktrack.tmt");
		Vector results = new Vector();
	
		// A VIEW task gets an empty list. Any other action type lists both event names that
		// generateEvents can enqueue.
		if (mdcontext.getTask().getActionType() != ActionType.VIEW)
		{
			results.add("AddGrantorOnAdminRoleEvent");
			results.add("RemoveGrantorOnAdminRoleEvent");
		}
	
		TheContainer.logDebugMessage("AdminRoleAdministratorsTabHandler:getEventsGeneratedFromTab returning "+results.size()+" events.","tasktrack.tmt");
		return results;
	}

	public void buildValidAssignmentCollection(AssignmentCollection copiedObjects) throws Exception
	{
		// Asks the security provider which users the current admin may make role administrators,
		// passing null for the two middle arguments and the current screen's attribute rights.
		// Each returned user is then flagged in copiedObjects through updateCanBeAdmin.
		SecurityProvider sp =
			InternalServiceAccessor.getSecurityProvider(_taskSession.getIMSEnvironment());
		Vector potentialValues =
			sp.findUsersAdminCanMakeRoleAdministrators(
				_taskSession.getTSContext(),
                null,
                null,
				getScreenHandler().getAttributeRightsCollection());
		User user;
		for (int i = 0; i < potentialValues.size(); i++)
		{
			user = (User) potentialValues.elementAt(i);
			copiedObjects.updateCanBeAdmin(user);
		}
	}
}
