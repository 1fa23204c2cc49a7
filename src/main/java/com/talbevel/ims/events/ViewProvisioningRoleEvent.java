/*
 * Records that a provisioning role was viewed. It keeps the role for ProvisioningRoleEvent
 * consumers and, when the role is present, sets the localized description from its friendly name.
 * execute does no work.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.AuditEvent;
import com.talbevel.imapi.ProvisioningRoleEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.ProvisioningRole;

public class ViewProvisioningRoleEvent
    extends IMSEvent
    implements ProvisioningRoleEvent, AuditEvent
{
    public ViewProvisioningRoleEvent(TaskSession ts, Object role)
        throws Exception
    {
        // Casts and delegates; an argument that is not a ProvisioningRole fails with
        // ClassCastException.
        this(ts, (ProvisioningRole)role);
    }

    public ViewProvisioningRoleEvent(TaskSession ts, ProvisioningRole role)
        throws Exception
    {
        super(ts, "ViewProvisioningRoleEvent");
        _ProvisioningRole = role;
        // A null role yields an event with no description, and getProvisioningRole returns null.
        if(_ProvisioningRole != null)
        {
            super.setLocalizedDescription(_name, new Object[] {_ProvisioningRole.getFriendlyName()});
        }
    }

    @Override
    public ProvisioningRole getProvisioningRole()
        throws Exception
    {
        return _ProvisioningRole;
    }

    @Override
    public int execute()
        throws EventExecuteStateException
    {
        // Has no side effects and returns 1 in every case.
        return 1;
    }

    protected ProvisioningRole _ProvisioningRole = null;
    
    /**
	 * Serial version UID to support Java Serialization
	 */
	static final long serialVersionUID = -5261314279094654328L;
}
