/*
 * Builds the create or modify event for an identity policy set task from the task subject. It
 * folds in data held by sibling tab handlers in the same session: new owner policies from the
 * owners tab and removed policies from the policy set tab. Only the primary tab generates events
 * or reports pending changes, and the task's action type decides which event is produced.
 * hasPendingChanges scans the same sibling tabs, so changes made only there still count.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.events.CreateIdentityPolicySetEvent;
import com.talbevel.ims.events.ModifyIdentityPolicySetEvent;
import com.talbevel.llsdk6.imsapi.managedobject.BusinessPolicySet;
import com.talbevel.llsdk6.imsapi.type.ActionType;

import java.util.Vector;

public class IdentityPolicyGenerateEvents extends ProfileTabHandlerBase
{

	private static final long serialVersionUID = -9087293959763141210L;

	
	private void generateCreateEvent()  throws Exception
	{
		TheContainer.logDebugMessage("Generating a create Identity policySet event");
			
		// The task subject must be a BusinessPolicySet, or this cast throws.
		BusinessPolicySet idPolicySet = (BusinessPolicySet) _taskSession.getSubject();

		CreateIdentityPolicySetEvent event =
		 	new CreateIdentityPolicySetEvent(_taskSession,idPolicySet);
				
		//override data
		Vector tabHandlers = _taskSession.getTabHandlers();
		// Owner policies are copied only when the owners tab flags new policies, while removed
		// policies are copied whenever a policy set tab is present, even if the list is empty.
		for (int i = 0; i < tabHandlers.size(); i++)
		{
			TabHandler handler = (TabHandler)tabHandlers.elementAt(i);
			
			if (handler instanceof IdentityPolicySetOwnersTabHandler)
			{
				if (((IdentityPolicySetOwnersTabHandler)handler).isNewPolicies())
				{
					event.setOwnerPolicies(((IdentityPolicySetOwnersTabHandler)handler).getNewCurrentPolicies());
				}
			}
			else if (handler instanceof IdentityPolicySetTabHandler)
			{				
				event.setRemovedPolicies(((IdentityPolicySetTabHandler)handler).getRemovedPolicies());
			}
		}
		
		// Workflow settings from this tab's configuration are attached before the event is queued.
		TabHandlerHelper.setTaskWorkflow(event, _configProperties);
		_taskSession.enqueuePrimaryEvent(event);
	}
	
	
	/**
	 * Same sibling-tab merge as generateCreateEvent, but it produces a modify event.
	 */
	private void generateModifyEvent() throws Exception
	{
		TheContainer.logDebugMessage("Generating a modifyidpolicyset event");

		BusinessPolicySet idPolicySet = (BusinessPolicySet) _taskSession.getSubject();
		
		ModifyIdentityPolicySetEvent event =
			new ModifyIdentityPolicySetEvent(_taskSession,idPolicySet);

		//override data
		Vector tabHandlers = _taskSession.getTabHandlers();
		for (int i = 0; i < tabHandlers.size(); i++)
		{
			TabHandler handler = (TabHandler)tabHandlers.elementAt(i);
				
			if (handler instanceof IdentityPolicySetOwnersTabHandler)
			{
				if (((IdentityPolicySetOwnersTabHandler)handler).isNewPolicies())
				{
					event.setOwnerPolicies(((IdentityPolicySetOwnersTabHandler)handler).getNewCurrentPolicies());
				}
			}
			else if (handler instanceof IdentityPolicySetTabHandler)
			{
				event.setRemovedPolicies(((IdentityPolicySetTabHandler)handler).getRemovedPolicies());
			}
		}
			
		TabHandlerHelper.setTaskWorkflow(event, _configProperties);
		_taskSession.enqueuePrimaryEvent(event);
	}	
	
	@Override
	public boolean hasPendingChanges()
	{
		// Non-primary tabs always report no pending changes.
		if (_primaryTab)
		{
			if(super.hasPendingChanges())
				return true;
							
			//see if there are new owner policies or removed policies on the other tabs
			Vector tabHandlers = null;
			
			try
			{
				tabHandlers = _taskSession.getTabHandlers();
			}
			catch (Exception e)
			{
				TheContainer.logErrorThrowable("error getting tab handlers",e);
			}
			
			// When the sibling list could not be read, changes are assumed to be pending.
			if (tabHandlers == null)
			{
				return true;
			}
			
			for (int i = 0; i < tabHandlers.size(); i++)
			{
				TabHandler handler = (TabHandler)tabHandlers.elementAt(i);
				
				if (handler instanceof IdentityPolicySetOwnersTabHandler)
				{
					if (((IdentityPolicySetOwnersTabHandler)handler).isNewPolicies())
					{
						return true;
					}
					
				}
				else if (handler instanceof IdentityPolicySetTabHandler)
				{
					// A non-empty removal list on the policy set tab counts as a change.
					if (!((IdentityPolicySetTabHandler)handler).getRemovedPolicies().isEmpty())
						return true;
				}
			}
		}
		return false;
	}
		
	
	@Override
	public void generateEvents() throws Exception
	{	
	 	if (!_primaryTab)
	 	{
	 		return;
	 	}		
	 	
		TheContainer.logDebugMessage("Generating Event for Identiy policySet");
		// Action types other than CREATE and MODIFY fall through, and nothing is enqueued.
		if (_taskSession.getTask().getActionType().equals(ActionType.CREATE))
		{
			generateCreateEvent();
			return;
		}
		else if (_taskSession.getTask().getActionType().equals(ActionType.MODIFY))
		{
			generateModifyEvent();
			return;
		}
	}
	
	@Override
	public Vector getEventsGeneratedFromTab(TabHandlerMetaDataContext mdcontext) throws Exception
	{
		Vector results = new Vector();
		// Lists event names by action type, and other action types give an empty Vector. Unlike
		// generateEvents, this does not check whether the tab is primary.
		if (mdcontext.getTask().getActionType().isCreate())
		{
			results.add("CreateIdentityPolicySetEvent");	
		}
		else if (mdcontext.getTask().getActionType() == ActionType.MODIFY)
		{
			results.add("ModifyIdentityPolicySetEvent");	
		}
		return results;
	}	
}
