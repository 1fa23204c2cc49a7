/*
 * Audit event recording that a user was modified: the typed constructor hands the user to
 * GenericAuditEvent as its single object argument under a fixed event name and, for a non-null
 * user, sets a localized description from its friendly name; the Object overload casts and
 * delegates.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.AuditEvent;
import com.talbevel.imapi.GenericAuditEvent;
import com.talbevel.llsdk6.imsapi.managedobject.User;

/**
 * ModifyProvisioningUserAuditEvent
 */

public class ModifyProvisioningUserAuditEvent extends GenericAuditEvent implements
    AuditEvent {
  static final long serialVersionUID = 5442080207766900987L;

  public ModifyProvisioningUserAuditEvent(User provUser )  
  {
    super("ModifyProvisioningUserAuditEvent", null, new Object[]{provUser});
    
    if (provUser != null) {
      super.setLocalizedDescription(_name, new Object[] {provUser.getFriendlyName()});
    }
  }
  
  /**
   * Creates a new event with the given info
   *
   * @param provUser        The user being modified
   * 
   */
  public ModifyProvisioningUserAuditEvent(Object provUser)
  {
  	this ((User) provUser);
  }
}
