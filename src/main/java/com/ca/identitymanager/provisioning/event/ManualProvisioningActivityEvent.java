package com.ca.identitymanager.provisioning.event;

import com.ca.identitymanager.plugins.ProvisioningTransactionProtectionHelperImpl;
import com.talbevel.imapi.ManualActivityEvent;
import com.talbevel.imapi.UserEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.IMSState;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.persistence.PersistenceProvider;
import com.talbevel.ims.persistence.PersistenceProviderFactory;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.EventHelper;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.User;

/**
 * A provisioning operation on an account ("delete", "changepassword"; any other: store the
 * account) that could not run because the account's endpoint is offline, made by
 * ProvisioningTransactionProtectionHelper.processManualActivityEvent. While the endpoint stays
 * offline the event waits (PROV_PENDING); run again once the endpoint is back online, it does the
 * operation, reports its success message, drops the task held for it and lets the partially
 * complete event that made it finish.
 */
public class ManualProvisioningActivityEvent extends IMSEvent implements ManualActivityEvent, UserEvent {

    private static final long serialVersionUID = 1L;

    private final User user;
    private final ManagedObject account;
    private final String failedOperation;
    private final String endpointName;
    private final String endpointType;
    private final String operation;
    private final String successMessage;
    private boolean retry;
    private String originalEventId;
    private String generatingEventId;

    public ManualProvisioningActivityEvent(TaskSession ts, User user, ManagedObject account, String failedOperation,
            String endpointName, String endpointType, String operation, String successMessage) {
        super(ts, "ManualProvisioningActivityEvent");
        this.user = user;
        this.account = account;
        this.failedOperation = failedOperation;
        this.endpointName = endpointName;
        this.endpointType = endpointType;
        this.operation = operation;
        this.successMessage = successMessage;
        setLocalizedDescription(_name, new Object[] { failedOperation });
    }

    public int execute() throws EventExecuteStateException {
        ProvisioningTransactionProtectionHelperImpl helper = new ProvisioningTransactionProtectionHelperImpl();
        try {
            if (helper.isEndpointOffline(endpointName, InternalServiceAccessor.getImsEnvironment(getEnvironmentId()))) {
                setAttribute("next_state", IMSState.PROV_PENDING.toString());
                return 0;
            }
            if ("delete".equals(operation))
                helper.deleteAccount(account, endpointName);
            else if ("changepassword".equals(operation))
                helper.changePasswordOnAccount(account, this, false, false);
            else
                account.modifyObject();
            EventHelper.addStatusDetailForEvent(this, successMessage);
            helper.deleteManagedObject(getEventId(), null, getTaskSession());
            // the event that held this part back finishes now: its after listeners run, then it completes
            PersistenceProvider pp = PersistenceProviderFactory.getPersistenceProvider(getEnvironmentId());
            if (originalEventId != null && pp.getRegularEventState(originalEventId) == IMSState.PARTIAL_COMPLETE)
                pp.updateEvent(originalEventId, IMSState.POST);
            return 1;
        } catch (Exception e) {
            throw new EventExecuteStateException(this, e);
        }
    }

    public User getUser() {
        return user;
    }

    /** The object the operation concerns: the account's user. */
    public ManagedObject getRelatedMO() {
        return user;
    }

    public ManagedObject getEndpoint() throws Exception {
        return new ProvisioningTransactionProtectionHelperImpl().getEndpointForAccount(account);
    }

    public boolean isSupportsRetry() {
        return true;
    }

    public void setRetry(boolean b) {
        retry = b;
    }

    public void setOriginalEventId(String id) {
        originalEventId = id;
    }

    public String getOriginalEventId() {
        return originalEventId;
    }

    public String getGeneratingEventId() {
        return generatingEventId;
    }

    public void setGeneratingEventId(String id) {
        generatingEventId = id;
    }

    public String getEndpointName() {
        return endpointName;
    }

    public String getEndpointType() {
        return endpointType;
    }

    public void setTitleType(String s) {
        setAttribute(ProvisioningTransactionProtectionHelperImpl.ATTR_TITLE_TYPE, s);
    }

    public String getFailedOperation() {
        return failedOperation;
    }
}
