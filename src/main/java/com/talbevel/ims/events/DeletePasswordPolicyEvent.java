/*
 * Deletes a password policy as an event. Two entry constructors take a type argument and ignore
 * it, and the typed constructor stores the policy and sets the description. execute deletes the
 * stored policy and wraps any failure in an EventExecuteStateException.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.PasswordPolicyEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.PasswordPolicy;

public class DeletePasswordPolicyEvent extends IMSEvent implements PasswordPolicyEvent
{
	static final long serialVersionUID = -795788079713399771L;
	
	protected PasswordPolicy _passwordPolicy = null;

	public DeletePasswordPolicyEvent(TaskSession ts, PasswordPolicy passwordPolicy) throws Exception
	{
		super(ts, "DeletePasswordPolicyEvent");

		_passwordPolicy = passwordPolicy;
		if (_passwordPolicy != null) 
			super.setLocalizedDescription(_name, new Object[]{passwordPolicy.getFriendlyName()});		
	}

	/**
	 * Overload resolution picks this version when the middle argument is statically an Integer and
	 * the Object version otherwise. Both ignore the type and cast the policy the same way.
	 */
	public DeletePasswordPolicyEvent(TaskSession ts, Integer type, Object opasswordPolicy) throws Exception
	{
		this(ts, (PasswordPolicy) opasswordPolicy);
	}

	public DeletePasswordPolicyEvent(TaskSession ts, Object type, Object opasswordPolicy) throws Exception
	{
		this(ts, (PasswordPolicy) opasswordPolicy);
	}

	public PasswordPolicy getPasswordPolicy() throws Exception
	{
		 	return _passwordPolicy;
	}

	public int execute() throws EventExecuteStateException
	{
		int retVal = 1;

		try
		{			
			TheContainer.logInfoMessage("Executing event: " + getEventName());
			PasswordPolicy passwordPolicy = getPasswordPolicy();
			passwordPolicy.delete();
		}
		catch (Exception e)
		{
			throw new EventExecuteStateException(this, e);
		}
		return retVal;
	}

}
