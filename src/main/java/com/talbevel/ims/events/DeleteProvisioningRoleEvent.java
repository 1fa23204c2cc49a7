/*
 * Deletes a provisioning role either fully or only partly, chosen by a task-session attribute read
 * in the constructor. execute derives an operation id from the event id and calls the matching
 * delete variant. It attaches any returned messages as status details on this event. Exceptions
 * are handed to ProvRolesHelper rather than wrapped here. getNotificationChangeSet describes the
 * deletion for AnalyticsEvent consumers.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.AnalyticsEvent;
import com.talbevel.imapi.ProvisioningRoleEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.EventHelper;
import com.talbevel.ims.util.ProvRolesHelper;
import com.talbevel.llsdk6.imsapi.analytics.ChangeSet;
import com.talbevel.llsdk6.imsapi.managedobject.ProvisioningRole;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsimpl.analytics.ChangeSetImpl;
import com.talbevel.llsdk6.imsimpl.settings.ProvisioningDefinitionImpl;

import java.util.Vector;

public class DeleteProvisioningRoleEvent extends IMSEvent implements ProvisioningRoleEvent, AnalyticsEvent {

	static final long serialVersionUID = 350312903798057380L;
	
	protected ProvisioningRole _ProvisioningRole = null;
	/**
	 * Defaults to the full delete unless the session attribute switches it off.
	 */
	protected boolean _DeletePSAndIAMObject = true;

	public DeleteProvisioningRoleEvent(TaskSession ts, ProvisioningRole role) throws Exception {
		super(ts, "DeleteProvisioningRoleEvent");
		
		_ProvisioningRole = role;
		if (_ProvisioningRole != null)
			super.setLocalizedDescription(_name, new Object[]{_ProvisioningRole.getFriendlyName()});
		
		String deletePSAndIAMObject = ts.getAttribute("delete_ps_and_iam_object");
		try{
			// Only a present value other than a case-insensitive "true" turns this off. For
			// example "false" or "yes" gives false, while a missing attribute keeps true.
			// parseBoolean does not throw, so the catch has nothing to handle.
			if (deletePSAndIAMObject != null && !Boolean.parseBoolean(deletePSAndIAMObject)) _DeletePSAndIAMObject = false;
		}catch(Exception e) {}
	}

	public DeleteProvisioningRoleEvent(TaskSession ts, Object oRole) throws Exception {
		this(ts, (ProvisioningRole) oRole);
	}

	public ProvisioningRole getProvisioningRole() throws Exception {
		return _ProvisioningRole;
	}
	
	public boolean isDeletePSAndIAMObject(){
		return _DeletePSAndIAMObject;
	}

	public int execute() throws EventExecuteStateException {
		int retVal = 1;

		try {			
			TheContainer.logInfoMessage("Executing event: " + getEventName());

			// get the provisioning role object
			ProvisioningRole aRole = getProvisioningRole();
			// The operation id is derived from this event's id and passed to whichever delete
			// variant runs.
			String operationId = ProvisioningDefinitionImpl.getIMOperationId(getEventId());
			Vector retMessage = null;
			// Only the full delete returns messages; in the other branch retMessage stays null and
			// no status detail is added.
			if (isDeletePSAndIAMObject())
				retMessage = aRole.delete(operationId);
			else
				aRole.delete(false, operationId);
			
			if (retMessage != null)
				EventHelper.addStatusDetailForEvent(this, retMessage);
		} catch (Exception e) {
	          // The helper receives the exception; if it returns normally, execute still reports
	          // 1.
	          ProvRolesHelper.processJIAMException(this, e);			
		}
		return retVal;
	}

	public ChangeSet getNotificationChangeSet() throws Exception {
		ChangeSet cs = new ChangeSetImpl();
		// The change set records one deletion of a PROVISIONING_ROLE object, labelled with this
		// event's name.
		cs.deleteObject(ObjectType.PROVISIONING_ROLE, getProvisioningRole(),
				getEventName());
		return cs;
	}

}
