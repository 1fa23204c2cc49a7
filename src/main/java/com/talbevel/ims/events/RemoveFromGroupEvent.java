package com.talbevel.ims.events;

import com.talbevel.imapi.GeneratesFlushUser;
import com.talbevel.imapi.GroupEvent;
import com.talbevel.imapi.UserEvent;
import com.talbevel.imapi.ext.RemoveResourceEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.analytics.AnalyticsEngineProviderFactory;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.analytics.ChangeSet;
import com.talbevel.llsdk6.imsapi.analytics.provider.ChangeSetHelper;
import com.talbevel.llsdk6.imsapi.managedobject.Group;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsimpl.analytics.ChangeSetImpl;

/**
 * Event that removes a user from a group and reports the removal to analytics.
 */
public class RemoveFromGroupEvent
        extends IMSEvent
        implements UserEvent, GroupEvent, RemoveResourceEvent, GeneratesFlushUser {

    static final long serialVersionUID = 5817661678966194769L;
    protected Group _group = null;
    protected User _user = null;

    public RemoveFromGroupEvent(TaskSession ts, User user, Group group) throws Exception {
        super(ts, "RemoveFromGroupEvent");
        _user = user;
        _group = group;
        // The description is set only when both the user and the group are given.
        if (null != _user && null != _group) {
            final String userName = _user.containsAttribute("%FULL_NAME%")
                    ? (_user.getAttribute("%FULL_NAME%") + " (" + _user.getFriendlyName() + ")")
                    : _user.getFriendlyName();
            super.setLocalizedDescription(_name, new Object[]{userName, _group.getFriendlyName()});
        }
    }

    /**
     * Creates a new <code>RemoveFromGroupEvent</code> instance.
     *
     * @param ts    The TaskSession context for this event
     * @param user  The User to be removed
     * @param group The Group to remove the user from
     * @throws Exception
     */
    public RemoveFromGroupEvent(TaskSession ts, Object user, Object group) throws Exception {
        // The casts throw ClassCastException if the arguments aren't a User and a Group.
        this(ts, (User) user, (Group) group);
    }

    /**
     * Returns the User managed object
     *
     * @return User object
     * @throws Exception Thrown when no User can be assigned to this event wrapper
     */
    @Override
    public User getUser() throws Exception {

        return _user;
    }

    /**
     * Returns the Group object
     *
     * @return Group object
     * @throws Exception Thrown when no Group can be assigned to this event wrapper
     */
    @Override
    public Group getGroup() throws Exception {

        return _group;
    }

    /**
     * Executes the remove user from group event
     *
     * @return An Event execute state constant
     * @throws EventExecuteStateException
     */
    @Override
    public int execute() throws EventExecuteStateException {
        int retVal = 1;
        try {
            TheContainer.logInfoMessage("Executing event: " + this.getEventName());
            final User user = this.getUser();
            user.removeFromGroup(this.getGroup());
        } catch (Exception e) {
            // Any failure, including one from a null user or group, comes back wrapped as an
            // EventExecuteStateException.
            throw new EventExecuteStateException(this, e);
        }
        return (retVal);
    }

    /**
     * This method returns the ChangeSet that is required to be added to the respective event
     * @throws Exception
     * @return ChangeSet
     */
    public ChangeSet getNotificationChangeSet() throws Exception{
        ChangeSetHelper changeSetHelper = AnalyticsEngineProviderFactory.getProvider(getPrimaryManagedObject().getImsEnvironment()).getChangeSetHelper();
        // A fresh change set holds just this one group removal, keyed by an identifier built from
        // the environment, the event name and the event ID.
        final ChangeSet cs = new ChangeSetImpl();
        cs.removeResource(this.getUser(), ObjectType.GROUP, this.getGroup(), changeSetHelper.constructIdentifier(getPrimaryManagedObject().getImsEnvironment(), getEventName(), getEventId()));
        return cs;
    }
}
