/*
 * Deletes an identity policy set, which is held as a BusinessPolicySet, when the event executes.
 * The constructor stores the set and describes the event by its friendly name when present.
 * execute logs the attempt and calls delete on the set. Any failure becomes an
 * EventExecuteStateException, and success returns 1.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.IdentityPolicySetEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.BusinessPolicySet;

/**
 * The superclass is IdentityPolicySetEventData rather than IMSEvent directly.
 */
public class DeleteIdentityPolicySetEvent extends IdentityPolicySetEventData implements IdentityPolicySetEvent
{
	static final long serialVersionUID = 277744081022162943L;
	
	protected BusinessPolicySet _idPolicySet = null;

	public DeleteIdentityPolicySetEvent(TaskSession ts, BusinessPolicySet idPolicySet) throws Exception
	{
		super(ts, "DeleteIdentityPolicySetEvent");

		_idPolicySet = idPolicySet;
		if (_idPolicySet != null)
			super.setLocalizedDescription(_name, new Object[]{_idPolicySet.getFriendlyName()});
	}

	public DeleteIdentityPolicySetEvent(TaskSession ts, Object oidPolicySet) throws Exception
	{
		this(ts, (BusinessPolicySet) oidPolicySet);
	}

	public BusinessPolicySet getIdentityPolicySet() throws Exception
	{
		 return _idPolicySet;
	}

	public int execute() throws EventExecuteStateException
	{
		int retVal = 1;

		try
		{
			TheContainer.logInfoMessage("Executing event: " + getEventName());
			BusinessPolicySet aIdPolicySet = getIdentityPolicySet();
			// Both of these log messages are written before delete is called, so the "deleted"
			// debug line appears even when the delete then fails.
			if (aIdPolicySet == null)
					TheContainer.logErrorMessage("Unable to delete identity policy set - policy set is null");
			else
				TheContainer.logDebugMessage("In DeleteIdentityPolicySetEvent - deleted policy set " + aIdPolicySet.getFriendlyName());
			// A failing delete is printed and rethrown, so execute raises an
			// EventExecuteStateException for it.
			try
			{
				aIdPolicySet.delete();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				throw e;
			}
			// Reached only when delete returned without throwing.
			TheContainer.logDebugMessage("policy set has been deleted");
		}
		catch (Exception e)
		{
			throw new EventExecuteStateException(this, e);
		}
		return retVal;
	}

}
