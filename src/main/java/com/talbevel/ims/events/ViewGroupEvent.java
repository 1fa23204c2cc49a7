/*
 * Records that a group was viewed, together with the organization that holds the group. The
 * constructors resolve the parent organization from the group when none is supplied, and they set
 * a localized description from the group's friendly name. The getters expose both objects to
 * GroupEvent and ParentOrganizationEvent consumers. execute does no work.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.AuditEvent;
import com.talbevel.imapi.GroupEvent;
import com.talbevel.imapi.ParentOrganizationEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.Group;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.sdk.apiutil.SmApiException;

public class ViewGroupEvent
    extends IMSEvent
    implements GroupEvent, ParentOrganizationEvent, AuditEvent
{
    /**
     * Casts both arguments and delegates; either one of the wrong type throws ClassCastException.
     */
    public ViewGroupEvent(TaskSession ts, Object group, Object org)
        throws Exception
    {
        this(ts, (Group)group, (Organization)org);
    }

    /**
     * Passes a null organization, so the parent is looked up from the group.
     */
    public ViewGroupEvent(TaskSession ts, Group group)
        throws Exception
    {
        this(ts, group, null);
    }

    public ViewGroupEvent(TaskSession ts, Group group, Organization org)
        throws Exception
    {
        super(ts, "ViewGroupEvent");
        _group = group;
        _parentOrg = org;
        // A caller-supplied organization wins; the lookup runs only when none was given and a
        // group exists.
        if(_parentOrg == null && _group != null)
        {
            try
            {
                // An SmApiException from the lookup is swallowed, leaving the parent null rather
                // than failing construction. Other exceptions still propagate.
                _parentOrg = _group.getOrg(null);
            }
            catch(SmApiException e)
            {
            }
        }
        
        // A null group leaves the description unset.
        if(_group != null)
        {
            super.setLocalizedDescription(_name, new Object[] {_group.getFriendlyName()});
        }
    }

    @Override
    public Group getGroup()
        throws Exception
    {
        return _group;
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

    protected Group        _group = null;
    protected Organization _parentOrg = null;
    
    /**
	 * Serial version UID to support Java Serialization
	 */
	static final long serialVersionUID = -1497358672803658366L;
}
