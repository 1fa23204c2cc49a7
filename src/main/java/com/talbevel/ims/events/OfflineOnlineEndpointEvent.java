/*
 * An event that, when executed, passes the endpoint's friendly name, the administrator's name, the
 * environment looked up from the event's environment id, the offline flag and the task session to
 * the transaction protection helper. The constructor builds the localized description from the
 * event name, with the endpoint's friendly name and the word offline or online as its arguments.
 */
package com.talbevel.ims.events;

import com.ca.identitymanager.plugins.ProvisioningTransactionProtectionHelperImpl;
import com.talbevel.imapi.EndpointEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;

/**
 * Marks an endpoint of the provisioning server offline, or online: then the tasks held back for it
 * run again (ProvisioningTransactionProtectionHelper.markEndPointOffline).
 */
public class OfflineOnlineEndpointEvent extends IMSEvent implements EndpointEvent {

    private static final long serialVersionUID = 1L;

    private final ManagedObject _endpoint;
    private final boolean _offline;

    public OfflineOnlineEndpointEvent(TaskSession ts, ManagedObject endpoint, boolean offline) throws Exception {
        super(ts, "OfflineOnlineEndpointEvent");
        _endpoint = endpoint;
        _offline = offline;
        // The endpoint must be non-null here, since its friendly name is read while the event is
        // being built.
        setLocalizedDescription(_name, new Object[] { endpoint.getFriendlyName(), offline ? "offline" : "online" });
    }

    public ManagedObject getEndpoint() {
        return _endpoint;
    }

    public ManagedObject getPrimaryManagedObject() {
        return _endpoint;
    }

    public int execute() throws EventExecuteStateException {
        try {
            new ProvisioningTransactionProtectionHelperImpl().markEndPointOffline(_endpoint.getFriendlyName(), getAdminName(),
                InternalServiceAccessor.getImsEnvironment(getEnvironmentId()), _offline, getTaskSession());
            return 1;
        } catch (Exception e) {
            // Any failure of the environment look-up or of the helper reaches the caller as an
            // EventExecuteStateException that carries this event.
            throw new EventExecuteStateException(this, e);
        }
    }
}
