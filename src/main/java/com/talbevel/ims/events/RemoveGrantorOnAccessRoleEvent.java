package com.talbevel.ims.events;

import com.talbevel.imapi.AccessRoleEvent;
import com.talbevel.imapi.GeneratesFlushUser;
import com.talbevel.imapi.UserEvent;
import com.talbevel.imapi.ext.RemoveResourceEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.abstractinterface.Grantor;
import com.talbevel.llsdk6.imsapi.managedobject.AccessRole;
import com.talbevel.llsdk6.imsapi.managedobject.User;

/**
 * Event that removes a user's grant rights on an access role.
 */
public class RemoveGrantorOnAccessRoleEvent
        extends IMSEvent
        implements UserEvent, AccessRoleEvent, RemoveResourceEvent, GeneratesFlushUser {

    static final long serialVersionUID = 5183374697916073870L;
    protected User _user = null;
    protected AccessRole _accessRole = null;


    public RemoveGrantorOnAccessRoleEvent(TaskSession ts,
                                          User user,
                                          AccessRole role)
            throws Exception {

        super(ts, "RemoveGrantorOnAccessRoleEvent");
        _user = user;
        _accessRole = role;

        // The description is set only when both the user and the role are given.
        if (_user != null && _accessRole != null) {
            final String userName = _user.containsAttribute("%FULL_NAME%")
                    ? (_user.getAttribute("%FULL_NAME%") + " (" + _user.getFriendlyName() + ")")
                    : _user.getFriendlyName();
            super.setLocalizedDescription(_name, new Object[]{userName, _accessRole.getFriendlyName()});
        }
    }

    /**
     * Creates a new <code>RemoveGrantorOnAccessRoleEvent</code> instance.
     *
     * @param ts   The TaskSession context for this event
     * @param user The User to be removed
     * @param role The AccessRole to remove the user from
     * @throws Exception
     */
    public RemoveGrantorOnAccessRoleEvent(TaskSession ts,
                                          Object user,
                                          Object role)
            throws Exception {

        // The casts throw ClassCastException if the arguments aren't a User and an AccessRole.
        this(ts, (User) user, (AccessRole) role);
    }

    /**
     * Returns the User managed object
     *
     * @return User object
     * @throws Exception Thrown when no User can be assigned to
     *                   this event wrapper
     */
    @Override
    public User getUser()
            throws Exception {

        return (_user);
    }

    /**
     * Returns the AccessRole object
     *
     * @return AccessRole object
     * @throws Exception Thrown when no AccessRole can be assigned to
     *                   this event wrapper
     */
    @Override
    public AccessRole getAccessRole()
            throws Exception {

        return (_accessRole);
    }

    /**
     * Executes the remove grantor on access role event
     *
     * @return An Event execute state constant
     * @throws EventExecuteStateException
     */
    @Override
    public int execute()
            throws EventExecuteStateException {

        int retVal = 1;
        try {
            TheContainer.logInfoMessage("Executing event: " + this.getEventName());
            AccessRole aRole = this.getAccessRole();
            // The user is used through its Grantor interface, which unbinds its grant rights on
            // the role.
            Grantor grantor = this.getUser();
            grantor.unbindRoleGrantRights(aRole);

        } catch (Exception e) {
            // Any failure is wrapped as an EventExecuteStateException; on success the result is
            // always 1.
            throw new EventExecuteStateException(this, e);
        }
        return (retVal);
    }
}
