package com.talbevel.ims.events;

import com.talbevel.imapi.AdminRoleEvent;
import com.talbevel.imapi.GeneratesFlushUser;
import com.talbevel.imapi.UserEvent;
import com.talbevel.imapi.ext.AddResourceEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.abstractinterface.Grantor;
import com.talbevel.llsdk6.imsapi.managedobject.AdminRole;
import com.talbevel.llsdk6.imsapi.managedobject.User;

/**
 * Admin Role Event Class used to make a user a grantor of an admin role.
 * <br><br>
 */
public class AddGrantorOnAdminRoleEvent extends IMSEvent implements UserEvent,
		AdminRoleEvent, AddResourceEvent, GeneratesFlushUser {

	static final long serialVersionUID = 2998964375191850771L;

	protected User _user = null;
    protected AdminRole _role = null;
    /**
     * Constructor
     * @param ts the task session this is being processed with.
     * @param user the user to be the grantor.
     * @param role the role to grant the user.
     * @exception Exception on some badness.
     */
    public AddGrantorOnAdminRoleEvent(TaskSession ts, User user, AdminRole role)
			throws Exception {
		super(ts, "AddGrantorOnAdminRoleEvent");
		_user = user;
		_role = role;
		// Set the localized description
		if (_user != null && _role != null) {
			String userName = "";
			// With a full name the label reads "Full Name (friendlyName)"; without one it is just
			// the friendly name.
			if (_user.containsAttribute("%FULL_NAME%")) {
				userName = _user.getAttribute("%FULL_NAME%") + " ("
						+ _user.getFriendlyName() + ")";
			} else {
				userName = _user.getFriendlyName();
			}
			super.setLocalizedDescription(_name, new Object[] { userName,
					_role.getFriendlyName() });

		}
	}


    
    /**
     * Constructor
     * @param ts the task session this is being processed with.
     * @param user the user to be the grantor.
     * @param role the role to grant the user.
     * @exception Exception on some badness.
     */
    public AddGrantorOnAdminRoleEvent(TaskSession ts, Object user, Object role)
            throws Exception {
        // A wrong argument type throws ClassCastException before the event is built.
        this(ts,(User)user,(AdminRole)role);
    }


    public User getUser() throws Exception {
        return _user;
    }


    public AdminRole getAdminRole() throws Exception {
        return _role;
    }


    public int execute() throws EventExecuteStateException {
        int retVal = 1;
        try {
            TheContainer.logInfoMessage("Executing event: " + getEventName());
            AdminRole aRole = getAdminRole();
            // Grantor is the User.
            Grantor grantor = getUser();
            // A null user or role fails here, and the catch wraps that failure like any other into
            // EventExecuteStateException.
            grantor.bindRoleGrantRights(aRole);
        } catch (Exception e) {
            throw new EventExecuteStateException(this, e);
        }
        // This is 1 on every path that returns.
        return retVal;
    }
}
