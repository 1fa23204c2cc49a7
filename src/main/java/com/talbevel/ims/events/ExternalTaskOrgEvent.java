/*
 * Audit event bound to one organization, which OrganizationEvent consumers read through
 * getOrganization. A non-null organization supplies its friendly name as the only description
 * argument under the event-name key; a null organization leaves the description unset.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.AuditEvent;
import com.talbevel.imapi.OrganizationEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;

public class ExternalTaskOrgEvent extends IMSEvent implements OrganizationEvent, AuditEvent {
    static final long serialVersionUID = 1298285898162472876L;
    protected Organization _org = null;

    public ExternalTaskOrgEvent(TaskSession ts, Organization org) throws Exception {
        super(ts, "ExternalTaskOrgEvent");
        _org = org;
        if (_org != null) {
            super.setLocalizedDescription(_name, new Object[] {
                    _org.getFriendlyName()
            });
        }
    }

    public ExternalTaskOrgEvent(TaskSession ts, Object org) throws Exception {
        // Casts the untyped argument, so anything that is not an Organization throws
        // ClassCastException before delegation.
        this(ts, (Organization) org);
    }

    public Organization getOrganization() throws Exception {
        return _org;
    }
}
