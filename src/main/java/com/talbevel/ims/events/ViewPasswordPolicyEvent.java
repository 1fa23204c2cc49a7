/*
 * Records that a password policy was viewed. It keeps the policy for PasswordPolicyEvent consumers
 * and, when the policy is present, puts its friendly name into the localized description. execute
 * does no work.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.AuditEvent;
import com.talbevel.imapi.PasswordPolicyEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.PasswordPolicy;

public class ViewPasswordPolicyEvent extends IMSEvent implements PasswordPolicyEvent, AuditEvent
{
    public ViewPasswordPolicyEvent(TaskSession ts, Object passwordPolicy) throws Exception
    {
        // Casts and delegates; an argument that is not a PasswordPolicy throws ClassCastException.
        this(ts, (PasswordPolicy) passwordPolicy);
    }

    public ViewPasswordPolicyEvent(TaskSession ts, PasswordPolicy passwordPolicy) throws Exception
	{
        super(ts, "ViewPasswordPolicyEvent");
        _passwordPolicy = passwordPolicy;
        // The parameter and the field hold the same reference here, so reading the friendly name
        // from either gives the same result. A null policy skips the description.
        if (_passwordPolicy != null)
        {
            super.setLocalizedDescription(_name, new Object[] { passwordPolicy.getFriendlyName() });
        }
    }

    @Override
    public PasswordPolicy getPasswordPolicy() throws Exception
    {
        return _passwordPolicy;
    }

    @Override
    public int execute() throws EventExecuteStateException
    {
        // Has no side effects and returns 1 in every case.
        return 1;
    }

    protected PasswordPolicy _passwordPolicy = null;

	/**
	 * Serial version UID to support Java Serialization
	 */
	static final long serialVersionUID = -1464728566523910694L;
	
}
