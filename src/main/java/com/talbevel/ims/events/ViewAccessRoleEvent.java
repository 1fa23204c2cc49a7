/*
 * Records that an access role was viewed. It carries the role for AccessRoleEvent consumers and,
 * when the role is present, sets a localized description from the role's friendly name. execute
 * does nothing.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.AccessRoleEvent;
import com.talbevel.imapi.AuditEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.AccessRole;

public class ViewAccessRoleEvent
    extends IMSEvent
    implements AccessRoleEvent, AuditEvent
{
    /**
     * Casts and delegates; an object that is not an AccessRole throws ClassCastException.
     */
    public ViewAccessRoleEvent(TaskSession ts, Object role)
        throws Exception
    {
        this(ts, (AccessRole)role);
    }

    public ViewAccessRoleEvent(TaskSession ts, AccessRole role)
        throws Exception
    {
        super(ts, "ViewAccessRoleEvent");
        _accessRole = role;
        // A null role still yields an event, just without a localized description, and
        // getAccessRole then returns null.
        if(_accessRole != null)
        {
          super.setLocalizedDescription(_name, new Object[] {_accessRole.getFriendlyName()});
        }
    }

    @Override
    public AccessRole getAccessRole()
        throws Exception
    {
        return _accessRole;
    }

    @Override
    public int execute()
        throws EventExecuteStateException
    {
        // Has no side effects and returns 1 in every case.
        return 1;
    }

    protected AccessRole _accessRole = null;
    
    /**
	 * Serial version UID to support Java Serialization
	 */
	static final long serialVersionUID = 236781927070495907L;
}
