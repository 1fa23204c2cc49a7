/*
 * Resets a user's PIN by writing a recomputed "pwd.must.change" flag and the self-reset marker
 * onto the user object, and it supplies a modify change set for analytics notification. The
 * constructor builds the localized description from the user's names. execute copies any directory
 * return messages into the status details and always returns 1, sending failures to the shared
 * exception handler.
 */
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
import com.talbevel.ims.util.EventHelper;
import com.talbevel.ims.util.ProvRolesHelper;
import com.talbevel.llsdk6.imsapi.ImsDirectory;
import com.talbevel.llsdk6.imsapi.analytics.ChangeSet;
import com.talbevel.llsdk6.imsapi.analytics.provider.ChangeSetHelper;
import com.talbevel.llsdk6.imsapi.eTrustAdminDirectory;
import com.talbevel.llsdk6.imsapi.exception.AttributeNotPresentException;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsimpl.TunnelObject;
import com.talbevel.llsdk6.imsimpl.managedobject.UserImpl;
import com.talbevel.llsdk6.imsimpl.settings.ProvisioningDefinitionImpl;

import java.util.Hashtable;
import java.util.Vector;

/******
 * Event raised when a user's pin is reset; provides a change set for notification.
 *
 ******/
public class ResetPinEvent extends IMSEvent
    implements UserEvent, ParentOrganizationEvent, GeneratesFlushUser, AnalyticsEvent
{
    static final long serialVersionUID = 4626339746248102390L;

    /**
     * Supplied at construction and returned unchanged by getUser.
     */
    protected User _user = null;
    protected Organization _parentOrg = null;

    public ResetPinEvent(TaskSession ts, User user, Organization org)
        throws Exception
    {
        super(ts, "ResetPinEvent");
        _user = user;
        _parentOrg = org;

        // Use the %FULL_NAME% if present else use friendly name
        if (_user != null)
        {
            // For example, full name "Full Name" with friendly name "fname" gives the description
            // "Full Name (fname)"; without a full name only "fname" is used.
            String userName = _user.containsAttribute("%FULL_NAME%") ? _user.getAttribute("%FULL_NAME%") +
                " (" + _user.getFriendlyName() + ")" : _user.getFriendlyName();

            super.setLocalizedDescription(_name, new Object[] {userName});
        }
    }

    /**
     * Casts its arguments, so objects of other types fail here with a ClassCastException.
     */
    public ResetPinEvent(TaskSession ts, Object user, Object org)
        throws Exception
    {
        this(ts, (User) user, (Organization) org);
    }

    public User getUser() throws Exception
    {
        return _user;
    }

    public Organization getParentOrg() throws Exception
    {
        return _parentOrg;
    }

    public int execute() throws EventExecuteStateException
    {
        // Never changed below, so execute returns 1 even when an error is handled.
        int retVal = 1;
        try
        {
        	TheContainer.logInfoMessage("Executing event: " + getEventName());
            User user = getUser();

            // enabledState attribute not explicitly selected by user
            // in MC when selecting User attributes so we must add it here
            Hashtable extraProperties = new Hashtable();
            // Stays 0 when the attribute is missing or not numeric, giving a false must-change
            // flag.
            int enabledInt = 0;
            try {
                String enabledState = user.getAttribute( "%ENABLED_STATE%");
                // Only bit 0x1000000 (16777216) matters when the flag is set: "16777216" gives
                // true, "1" gives false.
                enabledInt = Integer.parseInt( enabledState);
            }
            catch( NumberFormatException nfe   ) {}
            catch( AttributeNotPresentException  anpe) {}
            // this handles cases where User was not selected from DB
            extraProperties.put( "pwd.must.change", new Boolean( (enabledInt & 0x1000000) == 16777216));
 
            // setting the self reset
            ImsDirectory imsd = user.getImsDirectory();
            // Self reset holds when the initiator is the user itself or the public task.
            if( !_initiatedBy.equals( user.getUniqueName()) && !_initiatedBy.equals("PUBLIC TASK"))
            	((UserImpl)user).setSelfResetPassword(false);
            else
            	((UserImpl)user).setSelfResetPassword(true);

            // Only this directory type receives the operation id, and a return message left in the
            // same table by modifyObject is copied into the status details.
            if (imsd != null && imsd instanceof eTrustAdminDirectory) {
            	extraProperties.put( "eTUseOperationID", ProvisioningDefinitionImpl.getIMOperationId(getEventId()));
            	user.modifyObject( extraProperties);
            	if( extraProperties.containsKey(TunnelObject.DS_RETURN_MESSAGE_ATTR)) {
        			Vector retMessage = ((Vector)extraProperties.get(TunnelObject.DS_RETURN_MESSAGE_ATTR));
        			EventHelper.addStatusDetailForEvent(this,retMessage);
            	}
            }
            else {
            	user.modifyObject( extraProperties);
            }
        }
        catch (Exception e)
        {
        	// Errors are reported on the event instead of being rethrown.
        	ProvRolesHelper.processJIAMException(this, e);
        }
        return retVal;
    }

    /**
     * Builds a modify change set for the user, identified by the primary object's environment and
     * this event's name and id.
     */
    public ChangeSet getNotificationChangeSet() throws Exception {
        User user = getUser();
        ChangeSetHelper changeSetHelper = AnalyticsEngineProviderFactory.getProvider(user.getImsEnvironment()).getChangeSetHelper();
        return changeSetHelper.buildChangeSetForModify(user, changeSetHelper.constructIdentifier(
            getPrimaryManagedObject().getImsEnvironment(), getEventName(), getEventId()));
    }
}
