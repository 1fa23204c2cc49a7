/*
 * Audits a provisioning user's creation by passing the user as the only object to
 * GenericAuditEvent. For a non-null user, the description is localized from the user's friendly
 * name.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.AuditEvent;
import com.talbevel.imapi.GenericAuditEvent;
import com.talbevel.llsdk6.imsapi.managedobject.User;

/**
 * {@link CreateProvisioningUserAuditEvent} is used for auditing the
 * creation of a provisioning user.
 */
public class CreateProvisioningUserAuditEvent extends GenericAuditEvent implements AuditEvent
{
	static final long serialVersionUID = 5442080207766900985L;

	public CreateProvisioningUserAuditEvent(User provUser)
	{
		super("CreateProvisioningUserAuditEvent", null, new Object[] { provUser });

		if (provUser != null)
		{
			super.setLocalizedDescription(_name, new Object[]{provUser.getFriendlyName()});
		}
	}

	/**
	 * Casts to User; a non-User argument throws ClassCastException.
	 */
	public CreateProvisioningUserAuditEvent(Object provUser)
	{
		this((User)provUser);
	}
}
