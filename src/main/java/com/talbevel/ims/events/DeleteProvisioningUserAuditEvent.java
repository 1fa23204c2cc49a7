/*
 * Builds an audit event for deleting a provisioning user. The user is passed as the audited
 * object, and the event is described by the user's friendly name when the user is not null.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.AuditEvent;
import com.talbevel.imapi.GenericAuditEvent;
import com.talbevel.llsdk6.imsapi.managedobject.User;

public class DeleteProvisioningUserAuditEvent extends GenericAuditEvent implements AuditEvent
{
	static final long serialVersionUID = 5442080207766900986L;
	
	public DeleteProvisioningUserAuditEvent(User provUser)
	{
		super("DeleteProvisioningUserAuditEvent", null, new Object[]{provUser});
		if (provUser != null)
			super.setLocalizedDescription(_name, new Object[]{provUser.getFriendlyName()});
	}

	public DeleteProvisioningUserAuditEvent(Object oprovUser)
	{
		// A non-User argument throws ClassCastException, and null yields an event with no
		// description set.
		this((User) oprovUser);
	}

}
