/*
 * Records that a user was viewed, along with the user's parent organization. When no organization
 * is given, the constructor resolves it from the user. It builds a localized description from the
 * full name and friendly name. The getters expose the user and organization to UserEvent and
 * ParentOrganizationEvent consumers. execute does no work.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.AuditEvent;
import com.talbevel.imapi.ParentOrganizationEvent;
import com.talbevel.imapi.UserEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.sdk.apiutil.SmApiException;

public class ViewUserEvent
    extends IMSEvent
    implements UserEvent, ParentOrganizationEvent, AuditEvent
{
    public ViewUserEvent(TaskSession ts, Object user, Object org)
        throws Exception
    {
        // Casts both arguments; a wrong type throws ClassCastException before any field is set.
        this(ts, (User)user, (Organization)org);
    }

    public ViewUserEvent(TaskSession ts, User user)
        throws Exception
    {
        // Passes a null organization so the parent is looked up from the user.
        this(ts, user, null);
    }

    public ViewUserEvent(TaskSession ts, User user, Organization org)
        throws Exception
    {
        super(ts, "ViewUserEvent");
        _user = user;
        _parentOrg = org;
        
        // The lookup runs only when no organization was supplied and a user exists; a supplied
        // organization is kept as is.
        if(_parentOrg == null && _user != null)
        {
            try
            {
                // An SmApiException from the lookup is swallowed and leaves the parent null. Other
                // exceptions still propagate out of the constructor.
                _parentOrg = _user.getOrg(null);
            }
            catch(SmApiException e)
            {
            }
        }
        
        if(_user != null)
        {
          // For full name X and friendly name y this gives "X (y)"; without the full-name
          // attribute it gives just "y".
          String userName = (_user.containsAttribute("%FULL_NAME%") ? (_user.getAttribute("%FULL_NAME%") + " (" + _user.getFriendlyName() + ")") : _user.getFriendlyName());
          
          super.setLocalizedDescription(_name, new Object[] {userName});
        }
    }

    @Override
    public User getUser()
        throws Exception
    {
        return _user;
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

    protected User         _user = null;
    protected Organization _parentOrg = null;
    
    /**
	 * Serial version UID to support Java Serialization
	 */
	static final long serialVersionUID = -4576512390386006847L;
}
