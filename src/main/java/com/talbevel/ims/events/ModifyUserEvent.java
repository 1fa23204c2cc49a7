package com.talbevel.ims.events;

import com.talbevel.imapi.AnalyticsEvent;
import com.talbevel.imapi.GeneratesFlushUser;
import com.talbevel.imapi.ParentOrganizationEvent;
import com.talbevel.imapi.UserEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.analytics.AnalyticsEngineProviderFactory;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.BinaryAttributeHelper;
import com.talbevel.ims.util.EventHelper;
import com.talbevel.ims.util.ProvRolesHelper;
import com.talbevel.llsdk6.imsapi.ImsDirectory;
import com.talbevel.llsdk6.imsapi.analytics.ChangeSet;
import com.talbevel.llsdk6.imsapi.analytics.provider.ChangeSetHelper;
import com.talbevel.llsdk6.imsapi.eTrustAdminDirectory;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsimpl.TunnelObject;
import com.talbevel.llsdk6.imsimpl.settings.ProvisioningDefinitionImpl;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Hashtable;
import java.util.Vector;

import javax.naming.ldap.LdapName;

/**
 * Event that saves pending attribute changes on a user; it also reports the user's parent
 * organization and supplies an analytics change set for the modify.
 */
public class ModifyUserEvent
        extends IMSEvent
        implements UserEvent, ParentOrganizationEvent, GeneratesFlushUser, AnalyticsEvent {

    static final long serialVersionUID = 2241268899634480256L;

    protected User _user = null;
    protected Organization _parentOrg = null;

    public ModifyUserEvent(TaskSession ts, User user) throws Exception {
        // No organization is given, so the main constructor looks it up from the user.
        this(ts, user, null);
    }

    public ModifyUserEvent(TaskSession ts, User user, Organization org)
            throws Exception {
        super(ts, "ModifyUserEvent");
        _user = user;
        _parentOrg = org;
        if (_parentOrg == null && _user != null) {
            // A failed lookup is ignored and leaves the parent organization null.
            try {
                _parentOrg = _user.getOrg(null);
            } catch (SmApiException e) {
                // do nothing
            }
        }
        if (null != _user) {
            // With a full name the description reads e.g. "A B (ab)"; without one it is just the
            // friendly name.
            final String userName = _user.containsAttribute("%FULL_NAME%")
                    ? (_user.getAttribute("%FULL_NAME%") + " (" + _user.getFriendlyName() + ")")
                    : _user.getFriendlyName();
            super.setLocalizedDescription(_name, new Object[]{userName});
        }
    }

    /**
     * Creates a new ModifyUserEvent instance.
     *
     * @param ts   The TaskSession context for this event
     * @param user The User to be modified
     * @param org  The parent Organization of the User
     * @throws Exception
     */
    public ModifyUserEvent(TaskSession ts, Object user, Object org)
            throws Exception {
        // The casts throw ClassCastException if the arguments aren't a User and an Organization.
        this(ts, (User) user, (Organization) org);
    }

    /**
     * Returns the User managed object, that this Event wants to modify
     *
     * @return User object
     * @exception Exception Thrown when no User can be assigned to
     *                      this event wrapper
     */
    @Override
    public User getUser() throws Exception {

        return _user;
    }

    /**
     * Returns the parent Organization for this User
     *
     * @return Organization object
     * @exception Exception Thrown when no Organization can be assigned to
     *                      this event wrapper
     */
    @Override
    public Organization getParentOrg() throws Exception {

        return _parentOrg;
    }

    /**
     * Executes the user modification event
     *
     * @return An Event execute state constant
     * @throws EventExecuteStateException
     */
    @Override
    public int execute() throws EventExecuteStateException {
        int retVal = 1;
        try {
            TheContainer.logInfoMessage("Executing event: " + this.getEventName());
            User user = this.getUser();
            ImsDirectory imsd = user.getImsDirectory();
            // Provisioning directories get the operation ID passed along in the table, and
            // modifyObject can put a Vector of return messages back into the same table under
            // DS_RETURN_MESSAGE_ATTR.
            if (imsd != null && imsd instanceof eTrustAdminDirectory) {
                Hashtable extraProperties = new Hashtable();
                extraProperties.put("eTUseOperationID",
                        ProvisioningDefinitionImpl.getIMOperationId(this.getEventId()));
                user.modifyObject(extraProperties);
                if (extraProperties.containsKey(
                        TunnelObject.DS_RETURN_MESSAGE_ATTR)) {
                    Vector retMessage = (Vector) extraProperties.get(
                            TunnelObject.DS_RETURN_MESSAGE_ATTR);
                    // Those returned messages become status details on this event.
                    EventHelper.addStatusDetailForEvent(this, retMessage);
                }
            } else
                user.modifyObject();

            // Binary attributes are stored after the modify, on both directory paths.
            BinaryAttributeHelper.persist(this.getTaskSession(), user);

        } catch (Exception e) {
            // Failures go to processJIAMException instead of being thrown from this method, which
            // itself always returns 1.
            ProvRolesHelper.processJIAMException(this, e);
        }

        return (retVal);
    }

    /**
     * Extracts Change set using a change set helper and prepares a change set
     * @throws Exception
     * @return ChangeSet
     */
    @Override
    public ChangeSet getNotificationChangeSet() throws Exception{
        ChangeSetHelper changeSetHelper = AnalyticsEngineProviderFactory.getProvider(getPrimaryManagedObject().getImsEnvironment()).getChangeSetHelper();
        final User user = getUser();
       // taking care of the fully qualified DN of user e.g -- uid=userid,ou=accounts,o=welcome
        if (user.containsAttribute("%MANAGER%")){
            try{
                final String manager = user.getAttribute("%MANAGER%");
                if(manager != null && (manager.trim()).length() > 0){
                    // A value that doesn't parse as a DN throws and stays unchanged, as does a
                    // blank one.
                    final LdapName name = new LdapName(manager);
                    // LdapName numbers RDNs from the right, so size()-1 is the leftmost;
                    // "uid=userid,ou=accounts,o=welcome" gives "userid".
                    String managerUID = name.getRdn(name.size()-1).getValue().toString();
                    // This rewrites the attribute on the user object itself, not only in the
                    // change set.
                    user.setAttribute("%MANAGER%", managerUID);
                }
            }catch (Exception e){
                // Do nothing
            }
        }
        return changeSetHelper.buildChangeSetForModify(user, changeSetHelper.constructIdentifier(getPrimaryManagedObject().getImsEnvironment(), getEventName(), getEventId()));
    }
}
