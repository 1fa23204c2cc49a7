/*
 * Edits which users are members of the admin role that is the task's subject. It mirrors the
 * administrators tab, but reads membership assignments and revocations, and emits
 * AssignAdminRoleEvent and RevokeAdminRoleEvent. getScreenHandler sets the search security on the
 * search screen. hasPendingChanges and generateEvents share the inherited _assignmentCollection,
 * and generateEvents records each queued change in the context's proposed changes.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.events.AssignAdminRoleEvent;
import com.talbevel.ims.events.RevokeAdminRoleEvent;
import com.talbevel.ims.exception.SubjectNotSetException;
import com.talbevel.llsdk6.imsapi.managedobject.AdminRole;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.ScopeSecurityType;
import com.talbevel.llsdk6.imsapi.utility.ProposedChangesCollection;
import com.talbevel.llsdk6.imsapi.utility.TSContext;

import java.util.Vector;

public class AdminRoleMembershipTabHandler extends RolesRelationshipTabHandlerBase
{

	private static final long serialVersionUID = -998982277925018645L;

	public static final String HIDE = "Hide";
	
	
	/** Creates new AdminRoleMembershipTabHandler */
   public AdminRoleMembershipTabHandler() {
      // "AdminRoleMembers" goes in the first argument, the reverse of the administrators tab, and
      // the inherited _membersTab flag is set.
      super("AdminRoleMembers", "");
	  _membersTab = true;
   }

	public ScreenHandler getScreenHandler(String screenName) throws Exception
	{
		ScreenHandler data = super.getScreenHandler(screenName);
		// Only the "SearchScreen" handler is changed; in-scope or owned-role tasks get INSCOPE
		// security, and other scopes get UserSearchHandler's admin-role-members rule.
		if (data instanceof SearchHandler && "SearchScreen".equals(screenName))
		{
			if (_taskSession.getTask().getScopeSecurityType() == ScopeSecurityType.ALL_OBJECTS_INSCOPE
				|| _taskSession.getTask().getScopeSecurityType() == ScopeSecurityType.ROLES_OWNER_OF)
				((SearchHandler) data).setSecurity(SecurityObject.INSCOPE);
			else
				((SearchHandler) data).setSecurity(UserSearchHandler.ADMINROLEMEMBERS_TABHANDLER);
		}
		return data;
	}

    	/**
    	 * False for a null or empty collection; true when any new membership assignment or
    	 * revocation exists.
    	 */
    	public boolean hasPendingChanges()
	{
		//Determine if there is anything changed.
		if( _assignmentCollection == null || _assignmentCollection.getProperties().isEmpty())
			return false;

		if(!_assignmentCollection.getNewMembershipAssignments().isEmpty())
			return true;
		if(!_assignmentCollection.getNewMemberRevocations().isEmpty())
			return true;

		return false;
	}

	public void generateEvents() throws Exception
	{		
		TheContainer.logDebugMessage("AdminRoleMembershipTabHandler:generateEvents", "tasktrack.tmt");

		// Returns before the subject check, so an absent subject matters only when there are
		// changes to apply.
		if (_assignmentCollection == null || _assignmentCollection.getProperties().isEmpty())
		{
			TheContainer.logDebugMessage("AdminRoleMembershipTabHandler:generateEvents - Assignments empty, No events generated.","tasktrack.tmt");
			return;
		}

		// A non-AdminRole subject fails this cast with ClassCastException, and a null subject
		// raises SubjectNotSetException naming the task.
		AdminRole adminRole = (AdminRole) _taskSession.getSubject();
		if (adminRole == null)
		{
			TheContainer.logDebugMessage("AdminRoleMembershipTabHandler:generateEvents - the subject has not been set - throwing subject not set exception", "tasktrack.tmt");
			throw new SubjectNotSetException(_taskSession.getTSContext().getTask().getFriendlyName());
		}
		
		TSContext tsContext = _taskSession.getTSContext();
        ProposedChangesCollection proposedChangesCollection = tsContext.getProposedChangesCollection();

		//do the members
		Vector assignedResources = _assignmentCollection.getNewMembershipAssignments();
		if (assignedResources.size() == 0)
			TheContainer.logDebugMessage("AdminRoleMembershipTabHandler:generateEvents - there are no members being added to role " + adminRole.getFriendlyName(),"tasktrack.tmt");
	
		// Each added user gets an AssignAdminRoleEvent, given the workflow settings before it is
		// enqueued, and the change is mirrored by assignAdminRoleMember. All additions are queued
		// before any removal.
		for (int i = 0; i < assignedResources.size(); i++)
		{
			User user = (User) assignedResources.elementAt(i);
			TheContainer.logDebugMessage("AdminRoleMembershipTabHandler:generateEvents -  User "+user.getUniqueName()+" is being ADDED to role "+adminRole.getFriendlyName(),"tasktrack.tmt");
			AssignAdminRoleEvent assign = new AssignAdminRoleEvent(_taskSession, user, adminRole);
			TabHandlerHelper.setTaskWorkflow(assign, _configProperties);
			_taskSession.enqueueSecondaryEvent(assign);
            proposedChangesCollection.assignAdminRoleMember(user, adminRole); 
		}

		Vector revokedResources = _assignmentCollection.getNewMemberRevocations();
		if (revokedResources.size() == 0)
			TheContainer.logDebugMessage("AdminRoleMembershipTabHandler:generateEvents - there are no users being removed from role " + adminRole.getFriendlyName(),"tasktrack.tmt");
	
		// Removals mirror the additions with RevokeAdminRoleEvent and revokeAdminRoleMember.
		for (int i = 0; i < revokedResources.size(); i++)
		{
			User user = (User) revokedResources.elementAt(i);
			TheContainer.logDebugMessage("AdminRoleMembershipTabHandler:generateEvents - User "+user.getUniqueName()+" is being REMOVED from role "+adminRole.getFriendlyName());
			RevokeAdminRoleEvent revoke = new RevokeAdminRoleEvent(_taskSession, user, adminRole);
			TabHandlerHelper.setTaskWorkflow(revoke, _configProperties);
			_taskSession.enqueueSecondaryEvent(revoke);
            proposedChangesCollection.revokeAdminRoleMember(user, adminRole); 
		}
	}

	public Vector getEventsGeneratedFromTab(TabHandlerMetaDataContext mdcontext) throws Exception
	{
		TheContainer.logDebugMessage("AdminRoleMembershipTabHandler:getEventsGeneratedFromTab","tasktrack.tmt");
		Vector results = new Vector();
	
		// VIEW gets an empty list; any other action lists both event names generateEvents can
		// enqueue.
		if (mdcontext.getTask().getActionType() != ActionType.VIEW)
		{
			results.add("AssignAdminRoleEvent");
			results.add("RevokeAdminRoleEvent");
		}
	
		TheContainer.logDebugMessage("AdminRoleMembershipTabHandler:getEventsGeneratedFromTab returning "+results.size()+"events","tasktrack.tmt");
		return results;
	}
}
