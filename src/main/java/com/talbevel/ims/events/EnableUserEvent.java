/*
 * Enables a user when executed and records the change in the task session. The constructor stores
 * the user and parent organization and builds the localized description from the user's display
 * name. execute enables the user, writes it back to its directory, sets the session attribute
 * EnabledStateModified and saves the task event and state through the persistence provider. For an
 * eTrustAdminDirectory the write also carries an operation id, and any returned message is added
 * to the event's status detail. Any exception in these steps goes to
 * ProvRolesHelper.processJIAMException instead of propagating.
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
import com.talbevel.llsdk6.imsimpl.settings.ProvisioningDefinitionImpl;

import java.util.Hashtable;
import java.util.Vector;

public class EnableUserEvent extends IMSEvent implements UserEvent, ParentOrganizationEvent,
        GeneratesFlushUser {
    static final long serialVersionUID = 3825595102176764159L;
    protected User _user = null;
    protected Organization _parentOrg = null;

    public EnableUserEvent(TaskSession ts, User user, Organization org) throws Exception {
        super(ts, "EnableUserEvent");
        _user = user;
        _parentOrg = org;
        if (_user != null) {
            // The display name is "full name (friendly name)" when %FULL_NAME% is present, so Pat
            // Example with pexample gives "Pat Example (pexample)"; otherwise it is just the
            // friendly name. A null user leaves the description unset.
            String userName = _user.containsAttribute("%FULL_NAME%") ? _user
                    .getAttribute("%FULL_NAME%")
                    + " (" + _user.getFriendlyName() + ")" : _user.getFriendlyName();

            super.setLocalizedDescription(_name, new Object[] {userName});
        }
    }

    public EnableUserEvent(TaskSession ts, Object user, Object org) throws Exception {
        // The casts run before the typed constructor does, so an argument of the wrong type throws
        // ClassCastException and no field is set.
        this(ts, (User) user, (Organization) org);
    }

    public User getUser() throws Exception {
        return _user;
    }

    public Organization getParentOrg() throws Exception {
        return _parentOrg;
    }

    public int execute() throws EventExecuteStateException {
    	int retVal = 1;        
        try {
            TheContainer.logInfoMessage("Executing event: " + this.getEventName());
            User user = this.getUser();
            user.enable(true);
            
            ImsDirectory imsd = user.getImsDirectory();
            if (imsd != null && imsd instanceof eTrustAdminDirectory) {
            	// Pass the operation id along and collect any return message
            	Hashtable extraProperties = new Hashtable();            	
            	// The same map goes into modifyObject and is read again afterwards, so it must
            	// stay a mutable map. It sends the operation id derived from this event's id, and
            	// it is checked for a Vector under DS_RETURN_MESSAGE_ATTR once modifyObject
            	// returns.
            	extraProperties.put("eTUseOperationID", ProvisioningDefinitionImpl.getIMOperationId(getEventId()) );
            	user.modifyObject(extraProperties);
            	if (extraProperties.containsKey(TunnelObject.DS_RETURN_MESSAGE_ATTR)) {
            		String msg = TunnelObject.DS_RETURN_MESSAGE_ATTR;
           			Vector retMessage = (Vector) extraProperties.get(msg);
                	EventHelper.addStatusDetailForEvent(this, retMessage);            		            		
            	}            	
            	
            } else {
            	user.modifyObject();	
            }
            
            TaskSession ts = this.getTaskSession();
            // The flag is set before saveObject so that the persisted session state includes
            // EnabledStateModified.
            ts.setAttribute("EnabledStateModified", "true");
            PersistenceProviderFactory.getPersistenceProvider(ts.getIMSEnvironment())
                    .saveObject(ts.getTaskEvent(), ts.getState(), ts.getTaskSessionId());            
        } catch (Exception e) {
            ProvRolesHelper.processJIAMException(this, e);
        }
        // The result is 1 on both success and failure; failures are reported only through
        // processJIAMException.
        return retVal;
    }
}
