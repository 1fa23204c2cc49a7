/*
 * Audit event for identity policies that passes its id, description and parameters straight to
 * GenericAuditEvent and adds no behavior of its own.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.AuditEvent;
import com.talbevel.imapi.GenericAuditEvent;

public class IdentityPolicyAuditEvent
extends GenericAuditEvent
implements AuditEvent{


    private static final long serialVersionUID = -5449472348947051346L;

    private Object[] _params = null;
    public IdentityPolicyAuditEvent(String eventId, String description
                                    , Object[] params){
        super(eventId, description, params);
    }

}
