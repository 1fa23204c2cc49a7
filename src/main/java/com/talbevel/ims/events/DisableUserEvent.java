/*
 * Disables a user, writes the change to the directory, and then flags the task session to show
 * that the enabled state changed. The constructor stores the user and organization as given and
 * builds a localized description from the user's name. execute does all its work in one try block,
 * so any failure skips the session flag and save. The failure is then handed to
 * ProvRolesHelper.processJIAMException instead of being thrown from here.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.GeneratesFlushUser;
import com.talbevel.imapi.ParentOrganizationEvent;
import com.talbevel.imapi.UserEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.persistence.PersistenceProviderFactory;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.EventHelper;
import com.talbevel.ims.util.ProvRolesHelper;
import com.talbevel.llsdk6.imsapi.ImsDirectory;
import com.talbevel.llsdk6.imsapi.eTrustAdminDirectory;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsimpl.TunnelObject;

import java.util.Hashtable;
import java.util.Vector;

public class DisableUserEvent extends IMSEvent implements UserEvent, ParentOrganizationEvent, GeneratesFlushUser {

    static final long serialVersionUID = 5921334839322169969L;
    protected User _user = null;
    protected Organization _parentOrg = null;

    public DisableUserEvent (TaskSession ts, User user, Organization org) throws Exception {
        super(ts, "DisableUserEvent");
        _user = user;
        // The organization is stored as passed and may be null; it is not looked up from the user.
        _parentOrg = org;
        // Update description to be localized.
        if (_user != null) {
            // Description argument is "full name (friendly name)" when %FULL_NAME% is present, for
            // example "F (u1)", otherwise just the friendly name.
            String userName = _user.containsAttribute("%FULL_NAME%") ?
                    _user.getAttribute("%FULL_NAME%") + " (" + _user.getFriendlyName()+ ")" : _user.getFriendlyName();

            super.setLocalizedDescription(
                    _name,
                    new Object[] { userName });
        }
    }

    public DisableUserEvent(TaskSession ts, Object user, Object org) throws Exception {
        // Casts the arguments, so objects of other types throw ClassCastException.
        this(ts, (User) user, (Organization) org);
    }

    /* (non-Javadoc)
     * @see com.talbevel.imapi.UserEvent#getUser()
     */
    @Override
    public User getUser () throws Exception {
        return _user;
    }

    /* (non-Javadoc)
     * @see com.talbevel.imapi.ParentOrganizationEvent#getParentOrg()
     */
    @Override
    public Organization getParentOrg () throws Exception {
        return _parentOrg;
    }


    @Override
    public int execute () throws EventExecuteStateException {
        int retVal = 1;

        try {

            TheContainer.logInfoMessage("Executing event: " + getEventName());

            User user = getUser();
            // disable the user first
            user.enable(false);
            ImsDirectory imsd = user.getImsDirectory();
            // Only for an eTrustAdminDirectory does the save pass extra properties carrying the
            // operation id derived from the event id; the same table is read back afterwards for a
            // return message.
            if (imsd != null && imsd instanceof eTrustAdminDirectory) {

                Hashtable extraProperties = new Hashtable(); // holds attributes to modify
                extraProperties.put("eTUseOperationID", com.talbevel.llsdk6.imsimpl.settings.ProvisioningDefinitionImpl.getIMOperationId(this.getEventId()));
                user.modifyObject(extraProperties);
                if (extraProperties.containsKey(TunnelObject.DS_RETURN_MESSAGE_ATTR)) { //if a status message is returned, add it to the event status details
                    Vector retMessage = (Vector) extraProperties.get(TunnelObject.DS_RETURN_MESSAGE_ATTR);
                    EventHelper.addStatusDetailForEvent(this, retMessage);
                }

            } else {

                // Other directories save the disabled state without extra properties.
                user.modifyObject();

            }

            TaskSession ts = getTaskSession();
            // The flag is set on the task session, and the task event is then saved with the
            // session's current state and id.
            ts.setAttribute ("EnabledStateModified", "true");
            PersistenceProviderFactory.getPersistenceProvider (ts.getIMSEnvironment()).saveObject(ts.getTaskEvent(), ts.getState(),ts.getTaskSessionId());

        } catch (Exception e) {

            // Any exception from the steps above ends up here; when execute returns normally it
            // returns 1.
            ProvRolesHelper.processJIAMException(this, e);

        }

        return retVal;
    }
}
