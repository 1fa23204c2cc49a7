/*
 * Turns a rejected role certification into a follow-up event. For a CertifyRoleEvent, rejected
 * takes the first non-null role in the order access, admin, provisioning. It builds a
 * remove-grantor event when asAdmin is true and a revoke event otherwise, for that user and role.
 * The new event is queued as a secondary event on the certifying event's task session. init sets
 * the logger and provider accessor.
 */
package com.talbevel.ims.adapters;

import com.talbevel.imapi.EventContext;
import com.talbevel.imapi.EventListenerAdapter;
import com.talbevel.imapi.IMEvent;
import com.talbevel.imapi.ProviderAccessor;
import com.talbevel.ims.events.CertifyRoleEvent;
import com.talbevel.ims.events.RemoveGrantorOnAccessRoleEvent;
import com.talbevel.ims.events.RemoveGrantorOnAdminRoleEvent;
import com.talbevel.ims.events.RemoveGrantorOnProvisioningRoleEvent;
import com.talbevel.ims.events.RevokeAccessRoleEvent;
import com.talbevel.ims.events.RevokeAdminRoleEvent;
import com.talbevel.ims.events.RevokeProvisioningRoleEvent;
import com.talbevel.ims.task.TaskSession;

import java.util.Hashtable;

import org.apache.log4j.Logger;

public class CertifyRolesEventListener extends EventListenerAdapter {
	private ProviderAccessor providerAccessor = null;
	private Logger logger = null;
	
    public void init(Hashtable imeProperties, ProviderAccessor providerAccessor) throws Exception {
    	super.init(imeProperties, providerAccessor);
    	this.providerAccessor = providerAccessor;
        this.logger = Logger.getLogger("ims.CertifyRolesEventListener");
 
    }

    public int rejected(EventContext evtCtx) throws Exception {
    	if (evtCtx.getEvent() instanceof CertifyRoleEvent) {
        	CertifyRoleEvent event = (CertifyRoleEvent)evtCtx.getEvent();
        	// The follow-up event is built with, and queued on, the same task session the
        	// certification came from.
        	TaskSession ts = event.getTaskSession();
        	IMEvent ne = null;
        	if (event.getAccessRole() != null) {
        		// asAdmin chooses between removing the user as a grantor of the role and revoking
        		// the user's membership in it.
        		if (event.asAdmin()) {
        			ne = new RemoveGrantorOnAccessRoleEvent(ts, event.getUser(), event.getAccessRole());
        		} else {
        			ne = new RevokeAccessRoleEvent(ts, event.getUser(), event.getAccessRole());
        		}
        	} else if (event.getAdminRole() != null) {
        		if (event.asAdmin()) {
        			ne = new RemoveGrantorOnAdminRoleEvent(ts, event.getUser(), event.getAdminRole());
        		} else {
        			ne = new RevokeAdminRoleEvent(ts, event.getUser(), event.getAdminRole());
        		}
        	} else if (event.getProvisioningRole() != null) {
        		if (event.asAdmin()) {
        			ne = new RemoveGrantorOnProvisioningRoleEvent(ts, event.getUser(), event.getProvisioningRole());
        		} else {
        			ne = new RevokeProvisioningRoleEvent(ts, event.getUser(), event.getProvisioningRole());
        		}
         	}
        	// ne stays null when no role is set on the event, and then nothing is queued.
        	if (ne != null) {
        		ts.enqueueSecondaryEvent(ne);
        	}
    	} 
        // CONTINUE is returned whether or not the event was a CertifyRoleEvent.
        return CONTINUE;
    }
}
