/*
 * Deletes a user and decides, for each account the user holds on provisioning endpoints, whether
 * to delete it directly, queue a manual activity with a retry event, or leave it to transaction
 * protection. execute drives the flow: it reads the transaction-protection setting, lists accounts
 * through a reflectively loaded helper, and calls checkEPOffline to sort endpoint names into two
 * lists. performEPOffline and performTransactionProtection then read and update the account
 * collection, the two lists, the retry event and retVal, all held in instance fields. These
 * methods therefore depend on execute having filled the fields first. Both branches of execute end
 * by deleting the user object itself.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.AnalyticsEvent;
import com.talbevel.imapi.IMEvent;
import com.talbevel.imapi.ParentOrganizationEvent;
import com.talbevel.imapi.ProvisioningTransactionProtectionEvent;
import com.talbevel.imapi.ProvisioningTransactionProtectionHelper;
import com.talbevel.imapi.UserEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.IMSState;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.analytics.AnalyticsEngineProviderFactory;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.persistence.PersistenceProviderFactory;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.EventHelper;
import com.talbevel.ims.util.Localizer;
import com.talbevel.ims.util.ProvRolesHelper;
import com.talbevel.ims.util.SynchronizeAccountsHelper;
import com.talbevel.llsdk6.imsapi.ImsDirectory;
import com.talbevel.llsdk6.imsapi.analytics.ChangeSet;
import com.talbevel.llsdk6.imsapi.analytics.provider.ChangeSetHelper;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.eTrustAdminDirectory;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.metadata.AttributeRight;
import com.talbevel.llsdk6.imsapi.type.PermissionType;
import com.talbevel.sdk.apiutil.SmApiException;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class DeleteUserEvent extends IMSEvent implements UserEvent, ParentOrganizationEvent, AnalyticsEvent, ProvisioningTransactionProtectionEvent {

    static final long serialVersionUID = -3004235811747423826L;
    private static Logger logger = Logger.getLogger(DeleteUserEvent.class);
    /**
     * The user to delete
     */
    protected User _user = null;
    /**
     * Parent organization; when none is passed in, the constructor tries to read it from the user.
     */
    protected Organization _parentOrg = null;
    /**
     * Names of endpoints reported offline, added once per account, so a name repeats when the user
     * has several accounts on that endpoint.
     */
    private List<String> offlineEndPointList = new ArrayList<String>();
    /**
     * Names of endpoints whose accounts were not offline, filled only in transaction-protection
     * mode; execute calls performTransactionProtection only when this list is non-empty.
     */
    private List<String> unreachableEndPointList = new ArrayList<String>();
    /**
     * Copied from the environment settings at the start of execute; checkEPOffline and
     * performEPOffline read it, so it must be set before they run.
     */
    boolean transactionProtectionMode = false;
    /**
     * Built by performEPOffline for each deferred offline account, or once by
     * performTransactionProtection; a later build replaces an earlier one.
     */
    private IMEvent retryEvent = null;
    /**
     * Filled by execute from the helper's account listing; it stays null if listing throws, and
     * then all three account loops do nothing.
     */
    private Collection<ManagedObject> accounts = null;
    /**
     * Kept as a field so performTransactionProtection can lower it to 0 when it defers an account;
     * execute resets it to 1 on every run.
     */
    int retVal = 1;

    public DeleteUserEvent(TaskSession ts, User user) throws Exception {
        // Passes a null organization, so the three-argument constructor looks the parent org up
        // from the user.
        this(ts, user, null);
    }

    public DeleteUserEvent(TaskSession ts, User user, Organization org) throws Exception {
        super(ts, "DeleteUserEvent");

        _user = user;
        _parentOrg = org;
        // An SmApiException from the lookup is only logged, which leaves the parent org null.
        if (_parentOrg == null && _user != null) {
            try {
                _parentOrg = _user.getOrg(null);
            } catch (SmApiException e) {
                logger.error("Error: " + e);
            }

        }

        // Update description to be localized.
        if (_user != null) {
            // Description argument is "full name (friendly name)" when %FULL_NAME% is present, for
            // example "F (u1)", otherwise just the friendly name; a null user gets no localized
            // description.
            String userName = _user.containsAttribute("%FULL_NAME%") ?
                    _user.getAttribute("%FULL_NAME%") + " (" + _user.getFriendlyName()+ ")" : _user.getFriendlyName();

            super.setLocalizedDescription(
                    _name,
                    new Object[] { userName });
        }

    }

    public DeleteUserEvent(TaskSession ts, Object user, Object org) throws Exception {
        // The arguments are cast, so objects of other types throw ClassCastException; nulls pass
        // through to the typed constructor.
        this(ts, (User) user, (Organization) org);
    }

    @Override
    public User getUser() throws Exception {
        return _user;
    }

    @Override
    public Organization getParentOrg() throws Exception {
        return _parentOrg;
    }

    @Override
    public int execute() throws EventExecuteStateException {
        // Reset because retVal is a field that an earlier run may have left at 0.
        retVal = 1;
        User user = null;
        // Read before checkEPOffline, which adds names to unreachableEndPointList only in this
        // mode.
        transactionProtectionMode = SynchronizeAccountsHelper.isTransactionProtectionEnabled(getEnvironmentId());
        ProvisioningTransactionProtectionHelper provTransxnHelper = null;
        // A failure while loading the helper, reading the user, listing accounts or classifying
        // endpoints is only logged; execution continues with whatever the lists hold, so with
        // empty lists and protection off it takes the plain deletion branch.
        try
        {
            provTransxnHelper = getProvisioningTransactionProtectionHelper();
            user = getUser();
            accounts = provTransxnHelper.listAccounts(this, user, null);
            checkEPOffline();
        }
        catch(Exception e1)
        {
            logger.error("execute(): Error in executing event due to endpoint offline: " + e1);
        }
        // Example: with protection off and one offline endpoint, only performEPOffline runs; with
        // protection on and every endpoint online, only performTransactionProtection runs. Either
        // way the user is deleted afterwards.
        if (offlineEndPointList != null && !offlineEndPointList.isEmpty() || transactionProtectionMode) {
            if (!offlineEndPointList.isEmpty()) {
                try {
                    // performEPOffline returns 0 once it has queued a manual activity for an
                    // offline account; if it throws, retVal keeps its value of 1.
                    retVal = performEPOffline();
                } catch (Exception e) {
                    logger.error("execute(): Error in executing event due to endpoint offline: " + e);
                }
            }
            if (transactionProtectionMode && !unreachableEndPointList.isEmpty()) {
                try {
                    // May lower retVal to 0 when an account deletion fails with an
                    // availability-type error; any exception is logged and the user deletion still
                    // follows.
                    performTransactionProtection();
                } catch (Exception e) {
                    logger.error(e);
                }
            }
            try {
                // The user is deleted even if the account handling above failed; a failure here
                // fails the event.
                user.delete();
            } catch (Exception e) {
                TheContainer.logErrorMessage(e.toString());
                throw new EventExecuteStateException(this, e);

            }
        } else {

            try {
                TheContainer.logInfoMessage("Executing event: " + getEventName());

                ImsDirectory imsd = user.getImsDirectory();
                // Only for a user in an eTrustAdminDirectory is |eTUseOperationID| first granted
                // read-write rights and then set to the operation id derived from this event's id;
                // other directories go straight to deletion.
                if (imsd != null && imsd instanceof eTrustAdminDirectory) {
                    AttributeRightsCollection arc = new AttributeRightsCollection();
                    arc.addEntry(new AttributeRight("|eTUseOperationID|", PermissionType.READWRITE));
                    user.addAttributes(arc);
                    user.setAttribute("|eTUseOperationID|", com.talbevel.llsdk6.imsimpl.settings.ProvisioningDefinitionImpl.getIMOperationId(this.getEventId())); // store the audit id
                }
            } catch (Exception e) {

                // If we get an exception for any reason, then we should fail the event.
                throw new EventExecuteStateException(this, e);
            }

            // Now we can delete user
            try {

                user.delete();
                // After the user is deleted, the helper removes its managed-object record for this
                // task session; a failure in either call is logged and fails the event.
                provTransxnHelper.deleteManagedObject(this.getTaskSession());
            } catch (Exception e) {

                TheContainer.logErrorMessage(e.toString());
                throw new EventExecuteStateException(this, e);

            }
        }
        return retVal;
    }

    @Override
    public ChangeSet getNotificationChangeSet() throws Exception {
        // The analytics provider is chosen by the primary managed object's environment, and the
        // delete change set for the user is keyed by an identifier built from that environment,
        // the event name and the event id.
        ChangeSetHelper changeSetHelper = AnalyticsEngineProviderFactory.getProvider(getPrimaryManagedObject().getImsEnvironment())
                .getChangeSetHelper();
        return changeSetHelper.buildChangeSetForDelete(getUser(), changeSetHelper.constructIdentifier(getPrimaryManagedObject().getImsEnvironment(), getEventName(),
                getEventId()));
    }

    public void checkEPOffline() throws Exception {
        boolean isEPOffline = false;
        // The helper is loaded outside the try, so a loading failure propagates to execute instead
        // of being logged here.
        ProvisioningTransactionProtectionHelper provTransxnHelper = getProvisioningTransactionProtectionHelper();
        try {
            if (accounts != null) {
                // Each account contributes one entry: offline endpoints always go to
                // offlineEndPointList, while others are recorded only in protection mode. An
                // exception stops the loop after logging, leaving the lists with the accounts
                // classified so far.
                Iterator i = accounts.iterator();
                while (i.hasNext()) {
                    ManagedObject mo = (ManagedObject) i.next();
                    String endpointName = provTransxnHelper.getEndpointNameForAccount(mo);
                    // The environment passed to the offline check is resolved from the task
                    // session's IMS environment for every account.
                    isEPOffline = provTransxnHelper.isEndpointOffline(endpointName, InternalServiceAccessor.getImsEnvironment(getTaskSession().getIMSEnvironment()));
                    if (isEPOffline) {
                        offlineEndPointList.add(endpointName);
                    } else {
                        if (transactionProtectionMode) {
                            unreachableEndPointList.add(endpointName);
                        }
                    }
                }

            }
        } catch (Exception e) {
            TheContainer.logErrorMessage(e.toString());
        }
    }

    public int performEPOffline() throws Exception {
        int res = 1;
        Localizer localizer = Localizer.getInstance("provisioning.resourceBundles.improvisioning");
        // Returns 0 when at least one account on an offline endpoint received a manual activity,
        // otherwise 1. Offline status is checked again for each account rather than taken from
        // offlineEndPointList.
        ProvisioningTransactionProtectionHelper provTransxnHelper = getProvisioningTransactionProtectionHelper();
        if (accounts != null) {

            Iterator i = accounts.iterator();
            while (i.hasNext()) {
                ManagedObject mo = (ManagedObject) i.next();
                // These lookups sit outside the per-account try, so a failure ends the loop and
                // propagates to execute, which only logs it.
                String endpointName = provTransxnHelper.getEndpointNameForAccount(mo);
                String endpointType = provTransxnHelper.getEndpointTypeForAccount(mo);
                boolean isEPOffline = provTransxnHelper.isEndpointOffline(endpointName, InternalServiceAccessor.getImsEnvironment(getTaskSession().getIMSEnvironment()));
                try {
                    if (isEPOffline) {
                        try {
                            // Only an account that still exists on the offline endpoint gets a
                            // manual activity; otherwise nothing is recorded for it.
                            boolean accountexists = provTransxnHelper.isAccountAlreadyExists(this, getUser(), endpointName);
                            if (accountexists) {
                                // queue a manual activity with a retry event for the account on the offline endpoint
                                retryEvent = provTransxnHelper.getProvisioningRetryEvent(this, getTaskSession(), getUser());
                                ((IMSEvent) retryEvent).setLocalizedDescription(retryEvent.getEventName(), new String[]{getDescription()});
                                String originalOperation = getDescription();
                                String[] params = {getUser().getFriendlyName(), endpointName, endpointType};
                                String failedOperation = localizer.getFormattedString("deleteuserevent.manualactivity.failedoperation", params);
                                String possibleSolution = localizer.getFormattedString("deleteuserevent.manualactivity.posiblesolution", params);
                                String successMsg = localizer.getFormattedString("rsd.deleteuserevent.deleteaccount.success", new String[]{getUser().getFriendlyName(), endpointName, endpointType});
                                String failureMsg = localizer.getFormattedString("rsd.deleteuserevent.deleteaccount.fail", new String[]{getUser().getFriendlyName(), endpointName, endpointType, "", ""});
                                // The manual activity carries the retry event, an empty failure
                                // reason and the operation type "delete", and is marked with
                                // execute set to "false".
                                IMEvent manualActivityEvent = provTransxnHelper.processManualActivityEvent(this, this.getUser(), mo, retryEvent, originalOperation, failedOperation, "", possibleSolution, successMsg, failureMsg, endpointName, endpointType, "delete");
                                ((IMSEvent) manualActivityEvent).setAttribute("execute", "false");
                                // Records a managed object that ties the endpoint, the user's type
                                // and name, the manual activity's event id and this event's id
                                // together.
                                provTransxnHelper.createManagedObject(endpointName, endpointType, this.getTaskSession(), this._user.getObjectType().getFriendlyName(), this._user.getFriendlyName(), ((IMSEvent) manualActivityEvent).getEventId(), this.getEventId());
                                // A primary event is started through the persistence provider; any
                                // other is queued on the task session as a secondary event.
                                if (((IMSEvent) manualActivityEvent).isPrimaryEvent()) {
                                    PersistenceProviderFactory.getPersistenceProvider(this.getEnvironmentId()).startEvent((IMSEvent) manualActivityEvent);
                                } else {
                                    this.getTaskSession().enqueueSecondaryEvent(manualActivityEvent);
                                }
                                // Marks this event for PARTIAL_COMPLETE and saves the task event
                                // as TASK_PARTIAL_COMPLETE, then adds a not-started status detail.
                                res = 0;
                                this.setAttribute("next_state", IMSState.PARTIAL_COMPLETE.toString());
                                SynchronizeAccountsHelper.saveObject(this.getTaskSession().getTaskEvent(), IMSState.TASK_PARTIAL_COMPLETE, this.getTaskSession().getTaskEvent().getEventId());
                                String msg = localizer.getFormattedString("rsd.deleteuserevent.deleteaccount.notstarted", new String[]{endpointName, getUser().getFriendlyName(), endpointName, endpointType});
                                EventHelper.addStatusDetailForEvent(this, msg);
                            }
                        } catch (Exception e) {
                            // Any failure while queuing for this account is logged with a generic
                            // message; no status detail is added and the loop moves to the next
                            // account.
                            TheContainer.logErrorMessage("Not able to update the event state " + getEventName());
                        }
                    } else {
                        // In protection mode, accounts on reachable endpoints are skipped here
                        // because performTransactionProtection deletes them.
                        if (!transactionProtectionMode) {
                            provTransxnHelper.deleteAccount(mo, com.talbevel.llsdk6.imsimpl.settings.ProvisioningDefinitionImpl.getIMOperationId(getEventId()));
                            String msg = localizer.getFormattedString("rsd.deleteuserevent.deleteaccount.success", new String[]{getUser().getFriendlyName(), endpointName, endpointType});
                            EventHelper.addStatusDetailForEvent(this, msg);
                        }
                    }
                } catch (Exception e) {
                    // Reached only from the direct deletion path, since the offline path catches
                    // its own exceptions; adds a failure detail with the extracted exception text
                    // and continues with the next account.
                    String msg = localizer.getFormattedString("rsd.deleteuserevent.deleteaccount.fail", new String[]{getUser().getFriendlyName(), endpointName, endpointType, "", ProvRolesHelper.extractJIAMException(e)});
                    EventHelper.addStatusDetailForEvent(this, msg);
                }


            }
        }

        return res;
    }

    /**
     * Loads a fixed implementation class through the console class loader and builds it with its
     * public no-argument constructor, creating a new instance on every call; any failure
     * propagates to the caller.
     */
    private ProvisioningTransactionProtectionHelper getProvisioningTransactionProtectionHelper() throws Exception {
        ProvisioningTransactionProtectionHelper provTransxnHelper = null;

        try {
            String provHelperClassName = "com.ca.identitymanager.plugins.ProvisioningTransactionProtectionHelperImpl";
            Class providerClass = InternalServiceAccessor.getConsoleClassLoader().loadClass(provHelperClassName);
            Constructor constructor = providerClass.getConstructor();
            provTransxnHelper = (ProvisioningTransactionProtectionHelper) constructor.newInstance();
            return provTransxnHelper;

        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Deletes accounts whose endpoint is not in offlineEndPointList, since performEPOffline
     * handles offline ones. A single retry event is built first and shared by every deferred
     * account. A failure that looks like an availability problem defers the account; any other
     * failure only adds a failure detail.
     */
    @Override
    public void performTransactionProtection() throws Exception {
        logger.debug("performTransactionProtection:Stating to perform transaction protection for " + getEventName());
        // Set before any deletion, so the mark stays even if a later step throws.
        this.setAttribute("transaction_protection_processed", "true");
        Localizer localizer = Localizer.getInstance("provisioning.resourceBundles.improvisioning");
        ProvisioningTransactionProtectionHelper provTransxnHelper = getProvisioningTransactionProtectionHelper();
        retryEvent = provTransxnHelper.getProvisioningRetryEvent(this, getTaskSession(), getUser());
        ((IMSEvent) retryEvent).setLocalizedDescription(retryEvent.getEventName(), new String[]{getDescription()});

        if (accounts != null) {
            logger.debug("performTransactionProtection:Fetched " + accounts.size() + " account  for user " + getUser().getFriendlyName());
            Iterator i = accounts.iterator();
            while (i.hasNext()) {
                ManagedObject mo = (ManagedObject) i.next();
                String endpointName = provTransxnHelper.getEndpointNameForAccount(mo);
                if (!offlineEndPointList.contains(endpointName)) {
                    String endpointType = provTransxnHelper.getEndpointTypeForAccount(mo);
                    try {
                        provTransxnHelper.deleteAccount(mo, com.talbevel.llsdk6.imsimpl.settings.ProvisioningDefinitionImpl.getIMOperationId(getEventId())); //PASS THE IM OPERATION ID
                        String msg = localizer.getFormattedString("rsd.deleteuserevent.deleteaccount.success", new String[]{getUser().getFriendlyName(), endpointName, endpointType});
                        EventHelper.addStatusDetailForEvent(this, msg);
                        logger.debug("performTransactionProtection:Successfully deleted account for user " + getUser().getFriendlyName() + " on endpoint :" + endpointName);
                    } catch (Exception e) {
                        // Example: a message containing "Service Not Found" gives an index of at
                        // least 0 and defers the account; a null message becomes "", every index
                        // is -1, and only a failure detail is added.
                        String errorMessage = e.getMessage() != null ? e.getMessage() : "";
                        int unavailableError = errorMessage.indexOf("UNAVAILABLE");
                        int accessDeniedError = errorMessage.indexOf("Access denied");
                        int serviceUnavailableError = errorMessage.indexOf("Service Not Found");
                        if (unavailableError < 0 && accessDeniedError < 0 && serviceUnavailableError < 0) {
                            logger.error("performTransactionProtection:Account deletion failed for user " + getUser().getFriendlyName() + " on endpoint :" + endpointName);
                            String msg = localizer.getFormattedString("rsd.deleteuserevent.deleteaccount.fail", new String[]{getUser().getFriendlyName(), endpointName, endpointType, "", ProvRolesHelper.extractJIAMException(e)});
                            EventHelper.addStatusDetailForEvent(this, msg);
                        } else {
                            logger.error("performTransactionProtection:Account deletion failed for user " + getUser().getFriendlyName() + " on endpoint :" + endpointName);
                            String retryMessage = "";
                            // The choice changes only the retry text in the status message;
                            // processManualActivityEvent is called the same way in both cases.
                            boolean isRetryEventNeeded = provTransxnHelper.isRetryEventNeeded(getEnvironmentId());
                            if (isRetryEventNeeded) {
                                retryMessage = localizer.getLocalizedString("rsd.tp.generateretry");
                            } else {
                                retryMessage = localizer.getLocalizedString("rsd.tp.generateManualEvent");
                            }
                            String msg = localizer.getFormattedString("rsd.deleteuserevent.deleteaccount.fail", new String[]{getUser().getFriendlyName(), endpointName, endpointType, retryMessage, ProvRolesHelper.extractJIAMException(e)});
                            EventHelper.addStatusDetailForEvent(this, msg);
                            // Lowers the retVal field, which execute then returns, and flags
                            // transaction_protection_FAILED on this event.
                            retVal = 0;
                            this.setAttribute("transaction_protection_FAILED", "true");
                            String originalOperation = getDescription();
                            String[] params = {getUser().getFriendlyName(), endpointName, endpointType};
                            String failedOperation = localizer.getFormattedString("deleteuserevent.manualactivity.failedoperation", params);
                            String failureReason = ProvRolesHelper.extractJIAMException(e);
                            String possibleSolution = localizer.getFormattedString("deleteuserevent.manualactivity.posiblesolution", params);

                            String successMsg = localizer.getFormattedString("rsd.deleteuserevent.deleteaccount.success", new String[]{getUser().getFriendlyName(), endpointName, endpointType});
                            String failureMsg = localizer.getFormattedString("rsd.deleteuserevent.deleteaccount.fail", new String[]{getUser().getFriendlyName(), endpointName, endpointType, retryMessage, ""});
                            // Passes the extracted exception text as the failure reason, where
                            // performEPOffline passes an empty string.
                            provTransxnHelper.processManualActivityEvent(this, getUser(), mo, retryEvent, originalOperation, failedOperation, failureReason, possibleSolution, successMsg, failureMsg, endpointName, endpointType, "delete");
                            this.setAttribute("next_state", IMSState.PARTIAL_COMPLETE.toString());
                            // Marks this event for PARTIAL_COMPLETE and saves the task event as
                            // TASK_PARTIAL_COMPLETE, once for each deferred account.
                            SynchronizeAccountsHelper.saveObject(this.getTaskSession().getTaskEvent(), IMSState.TASK_PARTIAL_COMPLETE, this.getTaskSession().getTaskEvent().getEventId());
                            logger.debug("performTransactionProtection:generated retry event to retry this operation");
                            
                        }
                    }
                }

            }
        }
    }

    @Override
    public void completeEndOfTaskOperations() throws Exception {

        // Always throws UnsupportedOperationException; this event performs no end-of-task work.
        throw new UnsupportedOperationException("completeEndOfTaskOperations is not implemented");

    }


    @Override
    public IMEvent getRetryEvent() {
        // Null until performEPOffline or performTransactionProtection builds a retry event.
        return retryEvent;
    }

}
