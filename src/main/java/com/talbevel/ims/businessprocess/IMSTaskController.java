/*
 * Drives a task event through its workflow states, one public method per state, each recording the
 * chosen successor in the event's "next_state" attribute. The path runs from begin and pre
 * (listener evaluation) through approval and pre-nested task sessions, then the session's primary
 * and secondary events, then post and post-nested task sessions, ending in COMPLETED, REJECTED,
 * CANCELLED, TASK_ABORTED or INVALID. State is shared through event attributes, task session
 * attributes and unique-name changes copied between a parent session and its nested sessions.
 * Outcomes are decided from nested session states and event counters read from the environment's
 * persistence provider. The waiting-state methods only log.
 */
package com.talbevel.ims.businessprocess;

import com.talbevel.imapi.EventContext;
import com.talbevel.imapi.impl.EventContextImpl;
import com.talbevel.ims.AttributeNames;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.IMSState;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.ims.persistence.EventDetailsResultRow;
import com.talbevel.ims.persistence.PersistenceProvider;
import com.talbevel.ims.persistence.PersistenceProviderFactory;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.EventCounter;
import com.talbevel.llsdk6.imsapi.type.ActionType;

import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class IMSTaskController extends IMSEnvironmentController
    implements AttributeNames {
    /**
     * Obtained once at construction from InternalServiceAccessor.
     */
    protected WorkflowCallbackService wfCallbackService;

    protected Hashtable provDirTranslator = new Hashtable();

    public IMSTaskController() throws Exception {
        wfCallbackService = InternalServiceAccessor.getWorkflowCallbackService();
        logger.debug("IM Task Controller is in the house!");
    }

    /**
     * Builds an EventContext from the event and its task session and evaluates the environment's
     * any-event adapters with the given method name, such as "before" or "rejected". It returns 0
     * when the environment has no such adapters, otherwise the code from evaluateListeners. Any
     * exception is absorbed: it is logged, its message is appended to the event description,
     * next_state is set to INVALID and 1 is returned.
     */
    protected int processListeners(IMSEvent evt, String method) throws Exception {
        logger.debug("Processing listeners for: " + method);

        try {
            String envId = evt.getEnvironmentId();
            TaskSession ts = evt.getTaskSession();
            com.talbevel.imapi.EventContext evtCtx = new EventContextImpl(evt, ts);
            int rc = -1;
            Vector anyListeners = eventAdapterSrvc.getAnyEventAdapters(envId);

            if (anyListeners == null) {
                logger.debug("No default listeners.");
                return 0;
            }

            rc = evaluateListeners(EventContext.class, anyListeners, method, evtCtx);

            if (rc == 0) {
                return 0;
            }

            return rc;
        } catch (Exception e) {
            TheContainer.logErrorMessage("Error during listener processing [" + evt.getEventId() + "] " +
                                         evt.getEventName());

            // A listener invoked by reflection reports its own exception wrapped in
            // InvocationTargetException, so the cause's message is the one added to the
            // description.
            if (e instanceof InvocationTargetException) {
                Throwable cause = ((InvocationTargetException)e).getCause();
                TheContainer.logDebugThrowable(cause);
                evt.addToDescription(cause.getLocalizedMessage());
            } else {
                TheContainer.logDebugThrowable(e);
                evt.addToDescription(e.getLocalizedMessage());
            }

            evt.setAttribute("next_state", IMSState.INVALID.toString());
            return 1;
        }
    }

    public void begin(IMSEvent evt) throws Exception {
        logger.debug("Task begin " + evt.getEventName());

        // Unconditional: every task event moves straight from begin to PRE.
        evt.setAttribute("next_state", IMSState.PRE.toString());
    }

    public void pre(IMSEvent evt) throws Exception {
        logger.debug("TASK pre " + evt.getEventName());

        // Codes 0 (including no adapters) and 2 auto-approve the event with decision maker "NO
        // WORKFLOW". For any other code next_state is left as it is; after a listener failure
        // processListeners has already set it to INVALID.
        int rc = processListeners(evt, "before");

        if ((rc == 0) || (rc == 2)) {
            TheContainer.logInfoMessage("No workflow required for " + (evt).getEventId());

            evt.setDecisionMaker("NO WORKFLOW");
            evt.setApprovalStatus("In Progress");
            evt.setApprovalTime(new Date());

            evt.setAttribute("next_state", IMSState.APPROVED.toString());
        }
    }

    public void pending(IMSEvent evt) throws Exception {
        logger.debug("TASK waiting! " + evt);
    }

    /**
     * Starts each pre-nested task session that is not yet in a final state, then goes to
     * PRE_TASKS_PENDING if at least one was started, or PRE_TASKS_COMPLETE if none were (for
     * example, all were already final or the list is empty). Exceptions are not rethrown; they
     * turn the event INVALID with the message added to the description.
     */
    public void approved(IMSEvent evt) throws Exception {
        try {
            logger.debug("APPROVED [" + evt + "]");

            TaskSession taskSession = evt.getTaskSession();
            boolean preTasksStarted = false;

            if (!taskSession.getPreNestedTaskSessionIDs().isEmpty()) {
                String envID = evt.getEnvironmentId();
                PersistenceProvider pp = PersistenceProviderFactory.getPersistenceProvider(envID);

                for (Iterator it = taskSession.getPreNestedTaskSessionIDs().iterator();
                    it.hasNext(); ) {
                    String tsId = (String)it.next();

                    if (pp.getTaskEventState(tsId).isFinalState()) {
                        continue;
                    }

                    TaskSession ts = pp.getTaskSession(tsId);
                    // The nested session receives the parent's unique-name changes before starting
                    // and is flagged dirty so the change is treated as a modification.
                    ts.getUniqueNameChangeHelper().addAllChanges(taskSession.getUniqueNameChangeHelper());
                    ts.setDirty(true);
                    pp.startTask(ts);
                    preTasksStarted = true;
                }
            }

            // Set before next_state is chosen, so it is recorded whether or not nested tasks
            // remain to run.
            taskSession.setAttribute("approved", "true");

            if (preTasksStarted) {
                evt.setAttribute("next_state", IMSState.PRE_TASKS_PENDING.toString());
            } else {
                evt.setAttribute("next_state", IMSState.PRE_TASKS_COMPLETE.toString());
            }
        } catch (Exception ex) {
            logger.error("Failed to process event APPROVED() " + evt, ex);
            evt.addToDescription("Failed to process event APPROVED() " + ex.getLocalizedMessage());
            evt.setAttribute("next_state", IMSState.INVALID.toString());
        }
    }

    public void pre_tasks_pending(IMSEvent evt) throws Exception {
        logger.debug("TASK waiting for pre nested tasks! " + evt);
    }

    /**
     * Folds the final states of all pre-nested task sessions into one outcome, and on success
     * looks up the parent session's primary events. Precedence is INVALID, then TASK_ABORTED, then
     * REJECTED, then CANCELLED, then success. For example, one REJECTED plus one COMPLETED gives
     * TASK_ABORTED, two REJECTED give REJECTED, and REJECTED plus CANCELLED with no COMPLETED
     * gives REJECTED.
     */
    public void pre_tasks_complete(IMSEvent evt) throws Exception {
        try {
            String envOID = evt.getEnvironmentId();
            logger.debug("PRE TASKS COMPLETE [" + evt + "]");

            boolean hasInvalid = false;
            boolean hasAborted = false;
            boolean hasCancelled = false;
            boolean hasRejected = false;
            boolean hasCompleted = false;

            List preTaskIDs = evt.getTaskSession().getPreNestedTaskSessionIDs();
            PersistenceProvider pp = null;

            if ((preTaskIDs != null) && !preTaskIDs.isEmpty()) {
                pp = PersistenceProviderFactory.getPersistenceProvider(envOID);

                for (Iterator taskIter = preTaskIDs.iterator(); taskIter.hasNext(); ) {
                    String tsId = (String)taskIter.next();
                    IMSState state = pp.getTaskEventState(tsId);

                    // Reached too early: the method returns without setting next_state, so the
                    // event stays where it is until called again.
                    if (!state.isFinalState()) {
                        logger.warn("PRE TASKS COMPLETE state reached with PRE Nested Tasks in non-final state. [" + evt +
                                    "]");

                        return;
                    }

                    if (state == IMSState.INVALID) {
                        hasInvalid = true;
                        continue;
                    }

                    if (state == IMSState.CANCELLED) {
                        hasCancelled = true;
                        continue;
                    }

                    if (state == IMSState.REJECTED) {
                        hasRejected = true;
                        continue;
                    }

                    if (state == IMSState.TASK_ABORTED) {
                        hasAborted = true;
                        continue;
                    }

                    if (state == IMSState.COMPLETED) {
                        hasCompleted = true;

                        // Merges in the opposite direction to approved: a completed nested
                        // session's unique-name changes are copied back into the parent session.
                        TaskSession ts = pp.getTaskSession(tsId);
                        evt.getTaskSession().getUniqueNameChangeHelper().addAllChanges(ts.getUniqueNameChangeHelper());
                        evt.getTaskSession().setDirty(true);
                    }
                }
            }

            if (hasInvalid) {
                evt.setAttribute("next_state", IMSState.INVALID.toString());
            } else if (hasAborted || (hasCancelled && hasCompleted) ||
                           (hasRejected && hasCompleted)) {
                evt.setAttribute("next_state", IMSState.TASK_ABORTED.toString());
            } else if (hasRejected) {
                evt.setAttribute("next_state", IMSState.REJECTED.toString());
            } else if (hasCancelled) {
                evt.setAttribute("next_state", IMSState.CANCELLED.toString());
            } else { // pre nested tasks are complete
                evt.getTaskSession().setAttribute("pre_tasks_complete", "true");

                // The provider is still null when the session has no pre-nested task IDs.
                if (pp == null) {
                    pp = PersistenceProviderFactory.getPersistenceProvider(envOID);
                }

                //get primary events
                Vector primaryEvents = pp.getPrimaryEvents(evt.getParentSessionId());

                if (!primaryEvents.isEmpty()) {
                    TaskSession ts = evt.getTaskSession();

                    for (Iterator it = primaryEvents.iterator(); it.hasNext(); ) {
                        IMSEvent primaryEvt = (IMSEvent)it.next();

                        // Already-final primary events are dropped from the vector so that only
                        // outstanding ones are tracked and passed on; an all-final list leads
                        // straight to PRIMARY_COMPLETE.
                        if (primaryEvt.getState().isFinalState()) {
                            it.remove();
                        } else {
                            ts.trackPersistedObjects(primaryEvt);
                        }
                    }
                }

                if (!primaryEvents.isEmpty()) {
                    evt.setAttribute("primary_events", primaryEvents);
                    evt.setAttribute("next_state", IMSState.PRIMARY_PENDING.toString());
                } else {
                    evt.setAttribute("next_state", IMSState.PRIMARY_COMPLETE.toString());
                }
            }
        } catch (Exception ex) {
            logger.error("Failed to process event PRE_TASKS_COMPLETE() " + evt, ex);
            evt.addToDescription("Failed to process event PRE_TASKS_COMPLETE() " + ex.getLocalizedMessage());
            evt.setAttribute("next_state", IMSState.INVALID.toString());
        }
    }

    public void primary_pending(IMSEvent evt) throws Exception {
        logger.debug("TASK waiting for primary! " + evt);
    }

    /**
     * Marks the session's primary phase done, tracks every primary event and, for create actions,
     * updates the session subject from it. It then chooses SECONDARY_PENDING with the outstanding
     * secondary events, or POST when none remain. Unlike the surrounding handlers, exceptions
     * propagate to the caller.
     */
    public void primary_complete(IMSEvent evt) throws Exception {
        logger.debug("TASK primary done! " + evt);

        String envOID = evt.getEnvironmentId();
        PersistenceProvider pp = PersistenceProviderFactory.getPersistenceProvider(envOID);
        TaskSession ts = evt.getTaskSession();
        ts.setAttribute("primary_complete", "true");

        // Task session's primary events (key) and secondary events (value)
        Map.Entry<List<IMSEvent>, List<IMSEvent>> events = pp.getTaskSessionEvents(evt.getParentSessionId());
        List<IMSEvent> secondaryEvents = events.getValue();

        if ((secondaryEvents != null) && !secondaryEvents.isEmpty()) {
            for (Iterator it = secondaryEvents.iterator(); it.hasNext(); ) {
                IMSEvent secEvt = (IMSEvent)it.next();

                // Final secondary events are removed so the count logged and stored covers only
                // events still to be posted.
                if (secEvt.getState().isFinalState()) {
                    it.remove();
                }
            }
        }

        List<IMSEvent> primaryEvents = events.getKey();

        if (primaryEvents != null && !primaryEvents.isEmpty()) {
            // All primary events are tracked here, final or not; with several primary events on a
            // create task, the last one iterated sets the subject.
            for (Iterator it = primaryEvents.iterator(); it.hasNext(); ) {
                IMSEvent primaryEvt = (IMSEvent)it.next();
                ts.trackPersistedObjects(primaryEvt);
                updateSessionAfterPrimaryObjectCreate(ts, primaryEvt);
            }
        }

        if ((secondaryEvents != null) && (secondaryEvents.size() != 0)) {
            logger.debug("There are [" + secondaryEvents.size() + "] secondary events to post.");
            evt.setAttribute("secondary_events", secondaryEvents);
            evt.setAttribute("next_state", IMSState.SECONDARY_PENDING.toString());
        } else { // no secondaries
            logger.debug("There are NO secondary events to post.");
            evt.setAttribute("next_state", IMSState.POST.toString());
        }

        IMSState current_state = IMSState.PRIMARY_COMPLETE;
        // The event is saved with PRIMARY_COMPLETE as its current state, after next_state has been
        // set above.
        pp.saveObject(evt, current_state, evt.getEventId());
    }

    /**
     * For create and self-create tasks, updates the task session subject with the
     * managed object of the given primary event.
     */
    private void updateSessionAfterPrimaryObjectCreate(TaskSession ts, IMSEvent primaryEvent) throws Exception {
        // A null event is ignored, and action types other than CREATE and SELFCREATE leave the
        // subject unchanged.
        if (primaryEvent != null &&
                (ts.getTask().getActionType() == ActionType.CREATE ||
                 ts.getTask().getActionType() == ActionType.SELFCREATE)) {
            ts.updateSubject(primaryEvent.getPrimaryManagedObject());
        }
    }

    public void secondary_pending(IMSEvent evt) throws Exception {
        logger.debug("TASK waiting for secondary events! " + evt);
    }

    public void executing(IMSEvent evt) throws Exception {
        logger.debug("TASK Executing " + evt);

        evt.setAttribute("next_state", IMSState.POST.toString());
    }

    public void rejected(IMSEvent evt) throws Exception {
        logger.info("IMSTaskController Rejected [" + evt + "]");

        try {
            // The blank-name check throws into the catch below, so a missing rejector is replaced
            // by "NONE" with a fresh approval status and time.
            if ((evt.getDecisionMaker() == null) || (evt.getDecisionMaker().trim().length() == 0)) {
                throw new Exception("Unknown rejector");
            }
        } catch (Exception e) {
            TheContainer.logWarningMessage("No rejector could be found for taskSessionId=" + evt.getEventId() +
                                           ". Setting to NONE.");
            evt.setDecisionMaker("NONE");
            evt.setApprovalStatus("Rejected by Workflow");
            evt.setApprovalTime(new Date());
        }

        // The return code is not examined, though a listener failure still sets next_state to
        // INVALID.
        processListeners(evt, "rejected");

        evt.setFinalStatus("Rejected by Workflow");
    }

    // checks whether the task session contains request service events
    private boolean dealingWithServiceEvents(IMSEvent event) throws Exception {
        TaskSession ts = event.getTaskSession();
        String envOID = ts.getIMSEnvironment();
        Vector allEvents = ts.getEventsDetailsResult();
        Iterator eventIter = allEvents.iterator();

        while (eventIter.hasNext()) {
            EventDetailsResultRow evtDetails = (EventDetailsResultRow)eventIter.next();
            IMSEvent evt = PersistenceProviderFactory.getPersistenceProvider(envOID).getEvent(evtDetails.getId());

            if (evt == null) {
                continue;
            }

            String eventName = evt.getEventName();

            if (eventName.equals("RequestServiceToUser") || eventName.equals("RequestUserToService")) {
                logger.debug("IMSTaskController:: dealingWithServiceEvents");

                return true;
            }
        }

        return false;
    }

    /**
     * Decides the outcome of the primary and secondary events from the parent session's event
     * counters, then starts post-nested task sessions. While any secondary event is incomplete it
     * returns to SECONDARY_PENDING. Otherwise the precedence is invalid events, then cancelled
     * events, then rejected events, then the post-nested task step. Exceptions propagate to the
     * caller.
     */
    public void post(IMSEvent evt) throws Exception {
        logger.debug("Task Post " + evt);

        // if no secondary events are incomplete, determine the next post state
        String envOID = evt.getEnvironmentId();
        PersistenceProvider pp = PersistenceProviderFactory.getPersistenceProvider(envOID);
        EventCounter pendingCounter = pp.getEventCounter(evt.getParentSessionId(), EventCounter.INCOMPLETE_COUNTER);

        if (pendingCounter.getSecondary() == 0) {
            EventCounter invalidCounter = pp.getEventCounter(evt.getParentSessionId(), EventCounter.INVALID_COUNTER);

            if ((invalidCounter.getPrimary() > 0) || (invalidCounter.getSecondary() > 0)) {
                evt.setAttribute("next_state", IMSState.INVALID.toString());

                return;
            }

            EventCounter cancelledCounter = pp.getEventCounter(evt.getParentSessionId(), EventCounter.CANCELLED_COUNTER);

            if ((cancelledCounter.getPrimary() > 0) ||
                    (cancelledCounter.getSecondary() > 0)) {
                EventCounter totalCounter = pp.getEventCounter(evt.getParentSessionId(), EventCounter.TOTAL_COUNTER);

                // Cancellation of every event gives CANCELLED; a partial one aborts the task. For
                // example, totals of 1 primary and 3 secondary with 0 primary and 1 secondary
                // cancelled give TASK_ABORTED.
                if ((cancelledCounter.getPrimary() == totalCounter.getPrimary()) &&
                        (cancelledCounter.getSecondary() == totalCounter.getSecondary())) {
                    evt.setAttribute("next_state", IMSState.CANCELLED.toString());

                    return;
                } else {
                    evt.setAttribute("next_state", IMSState.TASK_ABORTED.toString());

                    return;
                }
            }

            EventCounter rejectedCounter = pp.getEventCounter(evt.getParentSessionId(), EventCounter.REJECTED_COUNTER);

            if ((rejectedCounter.getPrimary() > 0) ||
                    (rejectedCounter.getSecondary() > 0)) {
                EventCounter totalCounter = pp.getEventCounter(evt.getParentSessionId(), EventCounter.TOTAL_COUNTER);

                // The same all-or-partial rule as for cancellation, applied to rejected events.
                if ((rejectedCounter.getPrimary() == totalCounter.getPrimary()) &&
                        (rejectedCounter.getSecondary() == totalCounter.getSecondary())) {
                    evt.setAttribute("next_state", IMSState.REJECTED.toString());

                    return;
                } else {
                    evt.setAttribute("next_state", IMSState.TASK_ABORTED.toString());

                    // A partial rejection normally stops here with TASK_ABORTED. When the session
                    // holds request-service events, processing continues and the next_state set
                    // below replaces TASK_ABORTED.
                    if (!dealingWithServiceEvents(evt)) {
                        return;
                    }
                }
            }

            TaskSession taskSession = evt.getTaskSession();
            taskSession.setAttribute("post", "true");

            boolean postTasksStarted = false;

            // Same start-if-not-final loop as in approved, applied to the post-nested task
            // sessions.
            if (!taskSession.getPostNestedTaskSessionIDs().isEmpty()) {
                for (Iterator it = taskSession.getPostNestedTaskSessionIDs().iterator();
                    it.hasNext(); ) {
                    String tsId = (String)it.next();

                    if (pp.getTaskEventState(tsId).isFinalState()) {
                        continue;
                    }

                    TaskSession ts = pp.getTaskSession(tsId);
                    ts.getUniqueNameChangeHelper().addAllChanges(taskSession.getUniqueNameChangeHelper());
                    ts.setDirty(true);
                    pp.startTask(ts);
                    postTasksStarted = true;
                }
            }

            if (postTasksStarted) {
                evt.setAttribute("next_state", IMSState.POST_TASKS_PENDING.toString());
            } else {
                evt.setAttribute("next_state", IMSState.POST_TASKS_COMPLETE.toString());
            }
        } else { // if there are still secondary events; go to secondary_pending
            evt.setAttribute("next_state", IMSState.SECONDARY_PENDING.toString());
        }
    }

    public void post_tasks_pending(IMSEvent evt) throws Exception {
        logger.debug("TASK waiting for post nested tasks! " + evt);
    }

    /**
     * Folds the states of the post-nested task sessions into COMPLETED, TASK_ABORTED or INVALID,
     * copying unique-name changes back from each completed one. Unlike the pre-task step, any
     * rejected, cancelled or aborted nested session gives TASK_ABORTED; for example, a single
     * REJECTED nested task aborts rather than rejects. States other than the five tested set no
     * flag, and no check for final states is made here.
     */
    public void post_tasks_complete(IMSEvent evt) throws Exception {
        logger.debug("POST TASKS COMPLETE [" + evt + "]");

        boolean hasInvalid = false;
        boolean hasAborted = false;
        boolean hasCancelled = false;
        boolean hasRejected = false;

        List postTaskIDs = evt.getTaskSession().getPostNestedTaskSessionIDs();

        if ((postTaskIDs != null) && !postTaskIDs.isEmpty()) {
            PersistenceProvider pp = PersistenceProviderFactory.getPersistenceProvider(evt.getEnvironmentId());

            for (Iterator taskIter = postTaskIDs.iterator(); taskIter.hasNext(); ) {
                String tsId = (String)taskIter.next();
                IMSState state = pp.getTaskEventState(tsId);

                if (state == IMSState.INVALID) {
                    hasInvalid = true;
                    continue;
                }

                if (state == IMSState.CANCELLED) {
                    hasCancelled = true;
                    continue;
                }

                if (state == IMSState.REJECTED) {
                    hasRejected = true;
                    continue;
                }

                if (state == IMSState.TASK_ABORTED) {
                    hasAborted = true;
                    continue;
                }

                if (state == IMSState.COMPLETED) {
                    TaskSession ts = pp.getTaskSession(tsId);
                    evt.getTaskSession().getUniqueNameChangeHelper().addAllChanges(ts.getUniqueNameChangeHelper());
                    evt.getTaskSession().setDirty(true);
                }
            }
        }

        if (hasInvalid) {
            evt.setAttribute("next_state", IMSState.INVALID.toString());
        } else if (hasAborted || hasRejected || hasCancelled) {
            evt.setAttribute("next_state", IMSState.TASK_ABORTED.toString());
        } else { // post nested tasks are complete
            evt.setAttribute("next_state", IMSState.COMPLETED.toString());
        }
    }

    /**
     * Cancels the event's workflow process through the WorkflowService; no next_state is set.
     */
    public void cancelled(IMSEvent evt) throws Exception {
        logger.info("Task Cancelled " + evt + '.');

        WorkflowService ws = InternalServiceAccessor.getWorkflowService();

        ws.cancelEventWorkflowProcess(evt);
    }

    public void task_aborted(IMSEvent evt) throws Exception {
        logger.info("Task Aborted " + evt + '.');

        WorkflowService ws = InternalServiceAccessor.getWorkflowService();

        ws.cancelEventWorkflowProcess(evt);

        // Done after the workflow process is cancelled.
        evt.getTaskSession().extractDescription();
    }

    public void complete(IMSEvent evt) throws Exception {
        logger.info("Task Completed " + evt);

        // The description is extracted before the summary email for the COMPLETED state is sent.
        evt.getTaskSession().extractDescription();

        sendSummaryEmail(evt, IMSState.COMPLETED);
    }

    /**
     * Explains the INVALID outcome in the event description before sending the summary email.
     * Invalid primary events take precedence: the description of the first primary event whose
     * "status" attribute parses to INVALID is appended. Otherwise, a user message for code "5014"
     * is built with the invalid secondary count, for example "2 events", and its localized text is
     * appended.
     */
    public void invalid(IMSEvent evt) throws Exception {
        EventCounter ec = PersistenceProviderFactory.getPersistenceProvider(evt.getEnvironmentId())
                                                    .getEventCounter(evt.getParentSessionId(),
                                                                     EventCounter.INVALID_COUNTER);

        if (ec.getPrimary() > 0) { // primary event is invalid
            List primaryEvents = evt.getTaskSession().getEventCollection().getPrimaryEvents();

            for (Iterator it = primaryEvents.iterator(); it.hasNext(); ) {
                IMSEvent event = (IMSEvent)it.next();

                if (IMSState.fromString(event.getAttribute("status")) == IMSState.INVALID) {
                    evt.addToDescription(event.getDescription());

                    break;
                }
            }
        } else if (ec.getSecondary() > 0) { // one or more secondary events are invalid

            IMSException e = new IMSException();

            e.addUserMessage("5014", new Object[] { ec.getSecondary() + " events" });
            evt.addToDescription(e.getLocalizedMessage());
        }

        sendSummaryEmail(evt, IMSState.INVALID);

        logger.warn("Evt " + evt + " is invalid.");
    }

    /**
     * Only logs; no next_state is set.
     */
    public void audit(IMSEvent evt) {
        logger.debug("Audit state for Task event " + evt + ".");
    }

    /**
     * Returns the short name used for task events.
     * @param clazz The class for which you want the short name.
     * @return The short name.
     */
    public static String getShortName(Class clazz) {
        // The argument is not used; every class gets the same name.
        return "TaskEvent";
    }

}
