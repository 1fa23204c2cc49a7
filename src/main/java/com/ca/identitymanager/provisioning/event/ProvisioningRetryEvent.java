package com.ca.identitymanager.provisioning.event;

import com.talbevel.imapi.UserEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.User;

/**
 * The retry of a user's provisioning operations that failed on their endpoints, made by
 * ProvisioningTransactionProtectionHelper.getProvisioningRetryEvent: it carries the failed events
 * (addFailedEvent), which its workflow (ProvisioningWorkpointRules) runs again.
 */
public class ProvisioningRetryEvent extends IMSEvent implements UserEvent {

    private static final long serialVersionUID = 1L;

    private final User user;

    public ProvisioningRetryEvent(TaskSession ts, User user) {
        super(ts, "ProvisioningRetryEvent");
        this.user = user;
    }

    public User getUser() {
        return user;
    }
}
