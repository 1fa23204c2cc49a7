package com.talbevel.ims.events;

import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.tabhandlers.DelegationDateUtils;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.sdk.apiutil.SmApiException;

/**
 * An event for deleting a delegation
 */
public class DeleteDelegationEvent extends BaseDelegationEvent
{
	static final long serialVersionUID = -7791942086935648151L;

	/**
	 * The constructor requires a task session and two User objects.
	 *
	 * @param currentTask the task session which is being executed
	 * @param delegateFrom the delegator (as taken from the user being modified)
	 * @param delegateTo the delegatee (from the list of users in the list of delegation policies)
	 */
	public DeleteDelegationEvent(TaskSession currentTask, User delegateFrom, User delegateTo)
	{
		super(currentTask, "DeleteDelegationEvent", delegateFrom, delegateTo);
		// Both users are dereferenced here, so neither may be null.
		super.setDescription("Delete delegation from " + delegateFrom.getFriendlyName() + " to " + delegateTo.getFriendlyName());		
	}

	/**
	 * This method removes the delegateFrom user from the list of delegations
	 * of the delegateTo user.
	 *
	 * @return an int constant which signifies whether the event executed properly or failed
	 */
	public int execute() throws EventExecuteStateException
	{
		try
		{
			TheContainer.logInfoMessage("Executing event: " + getEventName());
			// Existing delegations are cleaned up before this one is removed.
			cleanUpDelegations();
			// The removal is applied to the object returned by getCurrentUser, not the delegatee
			// held by the event, and only that object is saved.
			User currentDelegateTo = getCurrentUser(getDelegateToUser());
			DelegationDateUtils.removeDelegation(currentDelegateTo, getDelegateFromUser().getUniqueName());
			// commit the changes to the delegatee
			currentDelegateTo.modifyObject();
		}
		catch (SmApiException e)
		{
			// Only SmApiException is wrapped; other exceptions propagate as thrown.
			throw new EventExecuteStateException(this, e);
		}

		return 1;
	}

}
