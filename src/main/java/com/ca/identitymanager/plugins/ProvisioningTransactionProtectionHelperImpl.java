/*
 * Implements the transaction-protection helper on top of the environment's provisioning directory.
 * Account changes go through a small wrapper that sets one attribute and saves at once. Offline
 * endpoints sit in a static map keyed by environment, so every instance sees the same sets,
 * including the one ManualProvisioningActivityEvent creates in execute. Held tasks are rows of the
 * offline-endpoint-task provider, keyed by task session. createManagedObject adds a row;
 * markEndPointOffline with isOffline false clears the row's flag and hands its event back to the
 * event service; deleteManagedObject removes the row. Failure details ride on the events as string
 * attributes under the ATTR_ names.
 */
package com.ca.identitymanager.plugins;

import com.ca.identitymanager.provisioning.event.ManualProvisioningActivityEvent;
import com.ca.identitymanager.provisioning.event.ProvisioningRetryEvent;
import com.talbevel.imapi.IMEvent;
import com.talbevel.imapi.ManualActivityEvent;
import com.talbevel.imapi.ProvisioningTransactionProtectionHelper;
import com.talbevel.imapi.UserEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.IMSState;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.persistence.PersistenceProviderFactory;
import com.talbevel.ims.tabhandlers.ChangeServiceGlobalConfTabHandler;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.Localizer;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.ProvisioningDirectory;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.Account;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.OfflineEndpointTask;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.metadata.ProvisioningDefinition;
import com.talbevel.llsdk6.imsapi.policy.ProvisioningPolicy;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsimpl.directory.ProvisioningDirectoryImpl;
import com.talbevel.llsdk6.imsimpl.jdbcmanagedobject.SQLStatement;
import com.talbevel.llsdk6.imsimpl.provider.OfflineEndpointTaskProviderImpl;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Transaction protection of provisioning work: the accounts of a user, the endpoints marked
 * offline, the tasks held back for them, and the failure details kept on the events.
 * <p>
 * Accounts are created and changed on the provisioning server of the environment's provisioning
 * directory (through its sessions). The offline endpoints are kept for the life of the server; a task
 * held back for one (a manual activity, ManualProvisioningActivityEvent) is recorded where
 * OfflineEndpointTaskProviderImpl keeps such tasks, and runs again when its endpoint is marked online.
 */
public class ProvisioningTransactionProtectionHelperImpl implements ProvisioningTransactionProtectionHelper
{
    /**
     * Records, at info level, who marked an endpoint offline or online.
     */
    private static final Logger logger = Logger.getLogger("ims.tmt.ProvisioningTransactionProtectionHelperImpl");

    /**
     * Attribute names that set and get use for strings on an IMSEvent.
     * ManualProvisioningActivityEvent keeps endpoint name, type and failed operation in fields
     * instead, so the getters below read those fields first and use these attributes only for
     * other events.
     */
    public static final String ATTR_TITLE_TYPE = "title_type";
    public static final String ATTR_ORIGINAL_OPERATION = "original_operation";
    public static final String ATTR_FAILED_OPERATION = "failed_operation";
    public static final String ATTR_FAILURE_REASON = "failure_reason";
    public static final String ATTR_POSSIBLE_SOLUTION = "possible_solution";
    public static final String ATTR_RETRY = "retry";
    public static final String ATTR_SELF_CHANGE = "self_change";
    public static final String ATTR_CHANGE_ATTRS = "change_attrs";
    public static final String ATTR_ENDPOINT_NAME = "endpoint_name";
    public static final String ATTR_ENDPOINT_TYPE = "endpoint_type";
    /** Prefix of the attributes holding the failed events of a retry event, by event id. */
    public static final String ATTR_FAILED_EVENT = "failed_event.";

    /** Offline endpoint names by environment id. */
    private static final Map<String, Set<String>> offlineEndpoints = new ConcurrentHashMap<String, Set<String>>();

    // ---- accounts

    public Collection<ManagedObject> listAccounts(IMEvent evt, User user, Collection<ObjectType> types) throws Exception
    {
        // A null types collection means no filter, which is how isAccountAlreadyExists gets every
        // account; otherwise an account is kept only when its object type is in the collection.
        Vector<ManagedObject> accounts = new Vector<ManagedObject>();
        for (Object o : user.getAccounts())
        {
            ManagedObject mo = (ManagedObject) o;
            if (types == null || types.contains(mo.getObjectType()))
                accounts.add(mo);
        }
        return accounts;
    }

    public String getEndpointNameForAccount(ManagedObject account) throws Exception
    {
        // Casts to Account, so a managed object of another kind fails with ClassCastException.
        return ((Account) account).getEndPointName();
    }

    public String getEndpointTypeForAccount(ManagedObject account) throws Exception
    {
        // The friendly name of the account's type stands for the endpoint type.
        return ((Account) account).getType().getFriendlyName();
    }

    public boolean isAccountAlreadyExists(IMEvent event, User user, String accountName) throws Exception
    {
        // An account matches when either its friendly name or its endpoint name equals
        // accountName. A user without accounts gives false, and a null accountName throws
        // NullPointerException on the first account.
        for (ManagedObject account : listAccounts(event, user, null))
        {
            if (accountName.equals(account.getFriendlyName()) || accountName.equals(getEndpointNameForAccount(account)))
                return true;
        }
        return false;
    }

    public void deleteAccount(ManagedObject account, String endPointName) throws Exception
    {
        account.delete();
    }

    /** The user's global user in the environment's provisioning directory, null when it has none. */
    public User getProvisioningUser(User user, IMEvent userEvent) throws Exception
    {
        // A missing or disabled provisioning definition gives a null directory here, and then no
        // global user.
        ProvisioningDirectory pd = getProvisioningDirectory(user.getImsEnvironment());
        if (pd == null)
            return null;
        try
        {
            // The user's %USER_ID% attribute is the key given to disambiguateUser; a
            // NoSuchObjectException from the lookup becomes null instead of propagating.
            return pd.getUserProvider().disambiguateUser(user.getAttribute("%USER_ID%"), null, true);
        }
        catch (NoSuchObjectException e)
        {
            return null;
        }
    }

    /** The user's account on the endpoint (named by the first argument) of the endpoint type (the second). */
    public ManagedObject createAccountFromTemplate(String endPointName, String endPointType, ProvisioningPolicy pp, User dummyUser, ImsEnvironment ie) throws Exception
    {
        // Only ProvisioningDirectoryImpl can create accounts. A null directory (definition missing
        // or disabled) also fails the instanceof test and gets the UnsupportedOperationException.
        ProvisioningDirectory pd = getProvisioningDirectory(ie);
        if (!(pd instanceof ProvisioningDirectoryImpl))
            throw noProvisioningServer("create an account on " + endPointName);
        return ((ProvisioningDirectoryImpl) pd).createAccount(dummyUser, endPointName, endPointType);
    }

    public ManagedObject getEndpointForAccount(ManagedObject account) throws Exception
    {
        // Finds the endpoint by the account's endpoint unique name through the environment's
        // ENDPOINT provider.
        return account.getImsEnvironment().getManagedObjectProvider(ObjectType.ENDPOINT)
                .findManagedObject(((Account) account).getEndPointUniqueName(), null);
    }

    public void suspendAccount(ManagedObject account, IMEvent rtActivityEvent) throws Exception
    {
        // Suspend and resume differ only in the string written to the suspended attribute;
        // updateAccountEnableDisableState writes the same attribute.
        setOnAccount(account, "suspended", "true");
    }

    public void resumeAccount(ManagedObject account, IMEvent rtActivityEvent) throws Exception
    {
        setOnAccount(account, "suspended", "false");
    }

    /** Gives the account the password of the event's user. */
    public void changePasswordOnAccount(ManagedObject account, IMEvent userEvent, boolean useStrongestPassword, boolean expirePassword) throws Exception
    {
        // The event must be a UserEvent, else ClassCastException. The value is whatever %PASSWORD%
        // holds on its user, written as a plain attribute and saved at once.
        setOnAccount(account, "password", ((UserEvent) userEvent).getUser().getAttribute("%PASSWORD%"));
    }

    /** Copies the user's mapped attributes (ProvisioningDefinition attribute mappings) to the accounts. @return 1 */
    public int updateAccountAttributes(Logger log, IMSEvent processedEvent, User userAttrValues, IMEvent changeUserEvent,
                                       Collection<ManagedObject> accounts, Localizer localizer) throws Exception
    {
        // The mappings go from user attribute names (keys) to account attribute names (values).
        // Each non-null user value is written and saved separately, so two accounts with three
        // mapped, set attributes give six modifyObject calls. A null user value leaves the account
        // attribute as it was instead of clearing it.
        Map mappings = userAttrValues.getImsEnvironment().getEnvironmentSettingsProvider().getProvisioningDefinition().getAttributeMappings();
        for (ManagedObject account : accounts)
            for (Object name : mappings.keySet())
                if (userAttrValues.getAttribute((String) name) != null)
                    setOnAccount(account, (String) mappings.get(name), userAttrValues.getAttribute((String) name));
        return 1;
    }

    /** Suspends the accounts of a disabled user and resumes those of an enabled one. @return 1 */
    public int updateAccountEnableDisableState(Logger log, IMSEvent processedEvent, User personalInformation, IMEvent userEvent,
                                               Collection<ManagedObject> accounts, Localizer localizer) throws Exception
    {
        // A disabled user gives suspended true and an enabled one false, so this also resumes
        // accounts.
        for (ManagedObject account : accounts)
            setOnAccount(account, "suspended", String.valueOf(!personalInformation.isEnabled()));
        return 1;
    }

    /** The provisioning server manages every endpoint it knows. */
    public boolean isNonManagedEndpoint(ObjectType objType, ImsEnvironment ie) throws Exception
    {
        return false;
    }

    private static void setOnAccount(ManagedObject account, String name, String value) throws Exception
    {
        // Each call saves the account right away, so an exception part way through a loop leaves
        // the earlier attributes already stored.
        account.setAttribute(name, value);
        account.modifyObject();
    }

    // ---- offline endpoints and the tasks held back for them

    public boolean isEndpointOffline(String endPointName, ImsEnvironment ie)
    {
        // Keyed by the environment's unique name. An environment never marked has no set, so all
        // its endpoints count as online.
        Set<String> offline = offlineEndpoints.get(ie.getUniqueName());
        return offline != null && offline.contains(endPointName);
    }

    /** Marked online, the endpoint's held tasks are no longer offline and their manual activities run again. */
    public void markEndPointOffline(String endPointName, String username, ImsEnvironment ie, boolean isOffline, TaskSession session) throws Exception
    {
        // putIfAbsent followed by get makes concurrent callers for one environment share a single
        // concurrent key set instead of replacing each other's.
        offlineEndpoints.putIfAbsent(ie.getUniqueName(), ConcurrentHashMap.<String>newKeySet());
        Set<String> offline = offlineEndpoints.get(ie.getUniqueName());
        if (isOffline)
            offline.add(endPointName);
        else
            offline.remove(endPointName);
        // Without a ProvisioningDirectoryImpl (no definition, or disabled) only the in-memory
        // state changes.
        ProvisioningDirectory pd = getProvisioningDirectory(ie);
        if (pd instanceof ProvisioningDirectoryImpl)
            ((ProvisioningDirectoryImpl) pd).setEndPointOffline(endPointName, isOffline);
        logger.info("Endpoint " + endPointName + (isOffline ? " marked offline" : " marked online") + " by " + username);
        // Marking offline stops here; only going online releases held tasks. The set was already
        // changed above, so each retried ManualProvisioningActivityEvent finds the endpoint online
        // in execute and does its operation instead of going back to PROV_PENDING.
        if (isOffline)
            return;
        OfflineEndpointTaskProviderImpl tasks = heldTasks(ie.getUniqueName());
        // Selects this endpoint's tasks still flagged offline; tasks released by an earlier online
        // mark carry false and are not found again.
        SQLStatement held = tasks.createSQLStatement();
        held.where("endpoint_name", endPointName);
        held.where("is_endpoint_offline", "true");
        for (OfflineEndpointTask task : tasks.find(held, null))
        {
            // The flag is saved as false before the event is retried. An exception from the retry
            // ends the loop, and the later tasks stay flagged for the next online mark.
            task.setAttribute("is_endpoint_offline", "false");
            task.modifyObject();
            // Loads the event by the task's event id from the environment's persistence provider.
            // retryFailedEvent also sets the retry flag when the event is a manual activity.
            retryFailedEvent(PersistenceProviderFactory.getPersistenceProvider(ie.getUniqueName()).getEvent(task.getEventId()));
        }
    }

    /** Records the task held back for the endpoint: one per task session, the manual activity's event id with it. */
    public void createManagedObject(String endPointName, String endPointType, TaskSession session,
                                    String objectType, String objectName, String eventId, String originalEventId)
    {
        try
        {
            // Hashtable refuses null values, so a null eventId, objectName or other null value
            // ends in the IllegalStateException below.
            Hashtable<String, String> task = new Hashtable<String, String>();
            // Creation and last access share one timestamp, in Timestamp.toString form.
            String now = new Timestamp(System.currentTimeMillis()).toString();
            User admin = session.getAdministrator();
            task.put("name", session.getTask().getFriendlyName());
            task.put("description", session.getTaskEvent().getDescription());
            task.put("event_id", eventId);
            task.put("created_time", now);
            task.put("last_access_time", now);
            // The state is stored as the integer form of PROV_PENDING, written as a string.
            task.put("state", String.valueOf(IMSState.PROV_PENDING.toInt()));
            task.put("priority", String.valueOf(session.getPriority()));
            // A session with no administrator records the task as PUBLIC TASK.
            task.put("user_dn", admin == null ? "PUBLIC TASK" : admin.getUniqueName());
            task.put("endpoint_name", endPointName);
            task.put("endpoint_type", endPointType);
            // Starts flagged offline, so markEndPointOffline's query for is_endpoint_offline true
            // finds it when the endpoint comes back.
            task.put("is_endpoint_offline", "true");
            task.put("object_type", objectType);
            task.put("object_name", objectName);
            // The row is keyed by the task session id and saved by modifyObject after creation;
            // deleteManagedObject finds it by that same key.
            heldTasks(session.getIMSEnvironment()).createManagedObject(task, session.getIMSEnvironment(), session.getTaskSessionId(), null).modifyObject();
        }
        catch (Exception e)
        {
            // Checked failures are rethrown unchecked with the endpoint named, since this method
            // declares no exceptions.
            throw new IllegalStateException("The task held for endpoint " + endPointName + " could not be recorded", e);
        }
    }

    /** Drops the task held back for the task session. */
    public void deleteManagedObject(TaskSession session)
    {
        // A null id matches any event id, so this drops the session's task whatever it holds.
        deleteManagedObject(null, null, session);
    }

    /** Drops the task held back for the task session if its event id is id (any when null) or contains idPartialName. */
    public void deleteManagedObject(String id, String idPartialName, TaskSession session)
    {
        try
        {
            // Only the single task stored under the session id is examined, and nothing happens
            // when there is none. With id E2, idPartialName 7 and a task event id E17, equality
            // fails but the contains test succeeds, so the task is deleted. String.valueOf turns a
            // null event id into the text null for that test.
            OfflineEndpointTask task = heldTasks(session.getIMSEnvironment()).getManagedObject(session.getTaskSessionId(), null);
            if (task != null && (id == null || id.equals(task.getEventId()) || (idPartialName != null && String.valueOf(task.getEventId()).contains(idPartialName))))
                task.delete();
        }
        catch (Exception e)
        {
            throw new IllegalStateException("The held tasks of the task session could not be removed", e);
        }
    }

    private static OfflineEndpointTaskProviderImpl heldTasks(String envOid) throws Exception
    {
        // Resolves the environment by id and casts its offline-endpoint-task provider to the
        // implementation class; the methods above call its createSQLStatement, find and
        // createManagedObject.
        return (OfflineEndpointTaskProviderImpl) InternalServiceAccessor.getImsEnvironment(envOid).getManagedObjectProvider(OfflineEndpointTask.OFFLINE_ENDPOINT_TASK);
    }

    public OfflineEndpointTask findManagedObject(String attr, String name, String phrase, TaskSession session) throws Exception
    {
        // None of the three findManagedObject overloads looks anything up; each throws whatever
        // its arguments.
        throw new UnsupportedOperationException("Held tasks are looked up through OfflineEndpointTaskProviderImpl");
    }

    public OfflineEndpointTask findManagedObject(String name, TaskSession session) throws Exception
    {
        throw new UnsupportedOperationException("Held tasks are looked up through OfflineEndpointTaskProviderImpl");
    }

    public Vector<OfflineEndpointTask> findManagedObject(TaskSession session, String name) throws Exception
    {
        throw new UnsupportedOperationException("Held tasks are looked up through OfflineEndpointTaskProviderImpl");
    }

    // ---- manual activities and retries

    public IMEvent getManualProvisioningActivityEvent(TaskSession transactionSession, ManagedObject account, User userAttrValues,
                                                      String operation, String endpointName, String endpointType) throws Exception
    {
        throw noProvisioningServer(operation + " on " + endpointName);
    }

    /** The arguments in the order the events pass them: the texts, then the endpoint and the operation. */
    public IMEvent processManualActivityEvent(IMSEvent event, User user, ManagedObject account, IMEvent changeUserEvent,
                                              String originalOperation, String failedOperation, String failureReason,
                                              String possibleSolution, String successMessage, String failureMessage,
                                              String endPointName, String endPointType, String operation) throws Exception
    {
        // Takes the retry flag from the environment's retry limit through isRetryEventNeeded,
        // which reads the settings again on every call.
        return processManualActivityEvent(event, user, account, changeUserEvent, originalOperation, failedOperation, failureReason,
                possibleSolution, successMessage, failureMessage, endPointName, endPointType, operation, isRetryEventNeeded(event.getEnvironmentId()));
    }

    /** The manual activity of the operation on the account, in the event's task session. */
    public IMEvent processManualActivityEvent(IMSEvent event, User user, ManagedObject account, IMEvent changeUserEvent,
                                              String originalOperation, String failedOperation, String failureReason,
                                              String possibleSolution, String successMessage, String failureMessage,
                                              String endPointName, String endPointType, String operation, boolean doRetryEventNeeded) throws Exception
    {
        // The activity shares the source event's task session. The failed operation feeds the
        // constructor's localized description and the field that getFailedOperationOnEvent reads
        // back.
        ManualProvisioningActivityEvent activity = new ManualProvisioningActivityEvent(event.getTaskSession(), user, account,
                failedOperation, endPointName, endPointType, operation, successMessage);
        // Keeping the source event id lets the activity's execute move that event from
        // PARTIAL_COMPLETE to POST once the operation succeeds.
        activity.setOriginalEventId(event.getEventId());
        // These setters store strings as event attributes and return the same event, so their
        // results need not be kept.
        setOriginalOperationOnEvent(activity, originalOperation);
        setFailureReasonOnEvent(activity, failureReason);
        setPossibleSolutionOnEvent(activity, possibleSolution);
        // Sets both the activity's retry field and the retry attribute.
        setRetryFlagOnEvent(activity, doRetryEventNeeded);
        return activity;
    }

    public IMEvent processNonManagedManualActivityEvent(IMSEvent event, User user, ManagedObject account, String operation,
                                                        String endPointName, String endPointType, String failureReason,
                                                        String possibleSolution) throws Exception
    {
        throw noProvisioningServer(operation + " on " + endPointName);
    }

    /** The retry event of the user's failed operations in the task session. */
    public IMEvent getProvisioningRetryEvent(IMEvent event, TaskSession tSession, User dummyUser) throws Exception
    {
        // A new retry event with no failed events yet; addFailedEvent fills it.
        return new ProvisioningRetryEvent(tSession, dummyUser);
    }

    public void enqueueRetryEvent(Logger log, IMSEvent event) throws Exception
    {
        throw noProvisioningServer("retry " + event.getEventName());
    }

    /** A retry is needed unless the environment's retry limit (MaxAttempts, 2 when unset) is 0. */
    public boolean isRetryEventNeeded(String envId) throws Exception
    {
        // The user-defined properties are read from the environment by id each time.
        Map properties = InternalServiceAccessor.getImsEnvironment(envId).getEnvironmentSettingsProvider()
                .getEnvironmentUserDefinedPropertiesDefinition().getUserProperties();
        Object limit = properties.get(ChangeServiceGlobalConfTabHandler.MAX_ATTEMPTS_USERPPROPERTY);
        try
        {
            // Unset gives true, and so does text that is not a number. Otherwise the trimmed value
            // must be positive: " 3 " gives true, "0" or "-1" false.
            return limit == null || Integer.parseInt(limit.toString().trim()) > 0;
        }
        catch (NumberFormatException e)
        {
            return true;
        }
    }

    /** Runs the failed event again through the event service. */
    public boolean retryFailedEvent(IMEvent event) throws Exception
    {
        // A manual activity is flagged as a retry before being handed over, and the event
        // service's answer is returned unchanged. The cast makes any event that is not an IMSEvent
        // fail with ClassCastException.
        if (event instanceof ManualActivityEvent)
            ((ManualActivityEvent) event).setRetry(true);
        return InternalServiceAccessor.getEventService().retryEvent((IMSEvent) event);
    }

    /**
     * Stores the whole failed event under the prefix plus its event id, so adding a second event
     * with the same id keeps only the later object.
     */
    public IMEvent addFailedEvent(IMEvent event, IMEvent failedEvent) throws Exception
    {
        ((IMSEvent) event).setAttribute(ATTR_FAILED_EVENT + ((IMSEvent) failedEvent).getEventId(), (Object) failedEvent);
        return event;
    }

    public Set<String> getFailedEventIds(IMEvent event) throws Exception
    {
        // Recovers each id by stripping the prefix from a matching attribute name: failed_event.42
        // gives 42. The LinkedHashSet keeps the attribute map's iteration order.
        Set<String> ids = new LinkedHashSet<String>();
        for (Iterator i = ((IMSEvent) event).getAttributes().keySet().iterator(); i.hasNext();)
        {
            String name = (String) i.next();
            if (name.startsWith(ATTR_FAILED_EVENT))
                ids.add(name.substring(ATTR_FAILED_EVENT.length()));
        }
        return ids;
    }

    public int getFailedEventCount(IMEvent event) throws Exception
    {
        // Counts the failed_event. attributes, one per distinct event id stored.
        return getFailedEventIds(event).size();
    }

    public IMEvent getFailedEvent(IMEvent event, String failedEventId) throws Exception
    {
        // Reads back the object addFailedEvent stored under that id, cast to IMEvent.
        return (IMEvent) ((IMSEvent) event).getGenericAttributeValue(ATTR_FAILED_EVENT + failedEventId);
    }

    public void endOfTaskDeleteOperations(IMEvent event) throws Exception
    {
        // Uses the overload that matches any event id, so whatever task the session holds is
        // dropped.
        deleteManagedObject(((IMSEvent) event).getTaskSession());
    }

    // ---- failure details kept on the events

    public String getEndpointNameForEvent(IMEvent event) throws Exception
    {
        // A manual activity answers from its fields; any other event is read from the string
        // attributes that set writes.
        return event instanceof ManualActivityEvent ? ((ManualActivityEvent) event).getEndpointName() : get(event, ATTR_ENDPOINT_NAME);
    }

    public String getEndpointTypeForEvent(IMEvent event) throws Exception
    {
        return event instanceof ManualActivityEvent ? ((ManualActivityEvent) event).getEndpointType() : get(event, ATTR_ENDPOINT_TYPE);
    }

    public String getFailedOperationOnEvent(IMEvent event) throws Exception
    {
        return event instanceof ManualActivityEvent ? ((ManualActivityEvent) event).getFailedOperation() : get(event, ATTR_FAILED_OPERATION);
    }

    public String getTitleType(IMEvent event) throws Exception
    {
        return get(event, ATTR_TITLE_TYPE);
    }

    public IMEvent setOriginalOperationOnEvent(IMEvent event, String originalOperation) throws Exception
    {
        return set(event, ATTR_ORIGINAL_OPERATION, originalOperation);
    }

    public IMEvent setFailedOperationOnEvent(IMEvent event, String failedOperation) throws Exception
    {
        return set(event, ATTR_FAILED_OPERATION, failedOperation);
    }

    public IMEvent setFailureReasonOnEvent(IMEvent event, String failureReason) throws Exception
    {
        return set(event, ATTR_FAILURE_REASON, failureReason);
    }

    public IMEvent setPossibleSolutionOnEvent(IMEvent event, String possibleSolution) throws Exception
    {
        return set(event, ATTR_POSSIBLE_SOLUTION, possibleSolution);
    }

    public IMEvent setRetryFlagOnEvent(IMEvent event, boolean retry) throws Exception
    {
        if (event instanceof ManualActivityEvent)
            ((ManualActivityEvent) event).setRetry(retry);
        return set(event, ATTR_RETRY, String.valueOf(retry));
    }

    public IMEvent setSelfChangeFlagOnEvent(IMEvent event, boolean isSelfChange) throws Exception
    {
        return set(event, ATTR_SELF_CHANGE, String.valueOf(isSelfChange));
    }

    /**
     * Stores a copy, so later changes to the caller's collection don't reach the event; a null
     * collection throws NullPointerException.
     */
    public IMEvent setChangeAttrsCollectionOnEvent(IMEvent event, Collection changeAttrs) throws Exception
    {
        ((IMSEvent) event).setAttribute(ATTR_CHANGE_ATTRS, (Object) new ArrayList(changeAttrs));
        return event;
    }

    // ----

    private static String get(IMEvent event, String name)
    {
        // Both helpers cast to IMSEvent, so any other IMEvent fails with ClassCastException.
        return ((IMSEvent) event).getAttribute(name);
    }

    private static IMEvent set(IMEvent event, String name, String value)
    {
        ((IMSEvent) event).setAttribute(name, value);
        return event;
    }

    private static ProvisioningDirectory getProvisioningDirectory(ImsEnvironment env) throws Exception
    {
        ProvisioningDefinition def = env.getEnvironmentSettingsProvider().getProvisioningDefinition();
        // Null when the environment has no provisioning definition or it is disabled. The callers
        // above then return null, throw, or skip the directory update.
        return def == null || !def.isEnabled() ? null : def.getProvisioningDirectory();
    }

    private static Exception noProvisioningServer(String what)
    {
        // Builds the exception without throwing it, and each caller throws it. Its stack trace is
        // filled in here, when it is constructed.
        return new UnsupportedOperationException("No provisioning server is reachable to " + what);
    }
}
