/*
 * Records that an organization was viewed, together with its parent organization. When the caller
 * gives no parent, the constructor looks it up from the organization itself, and it sets a
 * localized description from the organization's friendly name. The getters expose both
 * organizations to OrganizationEvent and ParentOrganizationEvent consumers. execute does no work.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.AuditEvent;
import com.talbevel.imapi.OrganizationEvent;
import com.talbevel.imapi.ParentOrganizationEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.sdk.apiutil.SmApiException;

public class ViewOrganizationEvent
    extends IMSEvent
    implements OrganizationEvent, ParentOrganizationEvent, AuditEvent
{
    public ViewOrganizationEvent(TaskSession ts, Object org, Object parentOrg)
        throws Exception
    {
        // Casts both arguments to Organization; a wrong type throws ClassCastException.
        this(ts, (Organization)org, (Organization)parentOrg);
    }

    public ViewOrganizationEvent(TaskSession ts, Organization org)
        throws Exception
    {
        // Passes a null parent so it is resolved from the organization.
        this(ts, org, null);
    }

    public ViewOrganizationEvent(TaskSession ts, Organization org, Organization parentOrg)
        throws Exception
    {
        super(ts, "ViewOrganizationEvent");
        _org = org;
        _parentOrg = parentOrg;
        
        // A caller-supplied parent takes precedence; the lookup runs only when it is missing and
        // an organization exists.
        if(_parentOrg == null && _org != null)
        {
            try
            {
                // An SmApiException from the lookup is swallowed and leaves the parent null. Any
                // other exception still aborts construction.
                _parentOrg = _org.getOrg(null);
            }
            catch(SmApiException e)
            {
            }
        }
        
        // A null organization leaves the description unset.
        if(_org != null)
        {
            super.setLocalizedDescription(_name, new Object[] {_org.getFriendlyName()});
        }
    }

    @Override
    public Organization getOrganization()
        throws Exception
    {
        return _org;
    }

    @Override
    public Organization getParentOrg()
        throws Exception
    {
        return _parentOrg;
    }

    @Override
    public int execute()
        throws EventExecuteStateException
    {
        // Does nothing and returns 0 in every case.
        return 0;
    }

    protected Organization _org = null;
    protected Organization _parentOrg = null;
    
    /**
	 * Serial version UID to support Java Serialization
	 */
	static final long serialVersionUID = -7999777913569312971L;
}
