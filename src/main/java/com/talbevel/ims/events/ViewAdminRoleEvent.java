/*
 * Records that an admin role was viewed. It holds the role for AdminRoleEvent consumers and, when
 * the role is present, fills the localized description with the role's friendly name. execute does
 * no work.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.AdminRoleEvent;
import com.talbevel.imapi.AuditEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.AdminRole;

public class ViewAdminRoleEvent
    extends IMSEvent
    implements AdminRoleEvent, AuditEvent
{
    public ViewAdminRoleEvent(TaskSession ts, Object role)
        throws Exception
    {
        // Casts and delegates; an argument that is not an AdminRole throws ClassCastException.
        this(ts, (AdminRole)role);
    }

    public ViewAdminRoleEvent(TaskSession ts, AdminRole role)
        throws Exception
    {
        super(ts, "ViewAdminRoleEvent");
        _adminRole = role;
        
        // A null role leaves the description unset; getAdminRole then returns null.
        if(_adminRole != null)
        {
          super.setLocalizedDescription(_name, new Object[] {_adminRole.getFriendlyName()});
        }
    }

    @Override
    public AdminRole getAdminRole()
        throws Exception
    {
        return _adminRole;
    }

    @Override
    public int execute()
        throws EventExecuteStateException
    {
        // Does nothing and returns 0 in every case.
        return 0;
    }

    protected AdminRole _adminRole = null;
    
    /**
	 * Serial version UID to support Java Serialization
	 */
	static final long serialVersionUID = 5438274858974638959L;
}
