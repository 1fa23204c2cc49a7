/*
 * Runs a transaction task session: it marks the session submitted, starts the session's task event
 * through the persistence provider, then, if the environment's job timeout is positive, polls the
 * event state once a second until the state is final, a pending state has a nonzero pending count,
 * or the timeout passes. The last state read is mapped to a TaskHandler status code. With a
 * timeout of zero or less there is no polling, and the result is DONE_PENDING.
 */
package com.talbevel.ims.businessprocess;

import com.talbevel.ims.AttributeNames;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.IMSState;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.persistence.PersistenceProviderFactory;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.EventCounter;

/**
 * Handles executing task objects that represent com.talbevel.ims.task transactions.
 */
public class TransactionTaskHandler extends TaskHandler implements AttributeNames {

    protected static final String TRANSACTION_TASK_HANDLER = "transactionTaskHandler";

    protected IMSEnvironmentService environmentSrvc;

    /**
     * Constructor.
     */
    public TransactionTaskHandler() throws Exception {
        super();
        this.environmentSrvc = InternalServiceAccessor.getEnvironmentService();
    }

    /**
     * Handles the task by starting the task event and, if a job timeout is
     * configured, waiting for it to reach a final or pending state.
     *
     * @param ts the <code>TaskSession</code> object to handle.
     * @return a handle status: <code>DONE_COMPLETED</code>, <code>DONE_CANCELLED</code>,
     *         <code>DONE_PENDING</code> or <code>DONE_FAILED</code>.
     * @throws Exception any problems.
     */
    public int handleTask(TaskSession ts) throws Exception {
        int result;
        IMSState state = null;
        IMSEvent event = null;
        String id = null;

        // The administrator's unique name is read only for tasks that are not public; public tasks
        // are logged without it.
        if (!ts.getTask().isPublic()) {
            TheContainer.logDebugMessage("Beginning Execution of transaction "
                    + ts.getTaskSessionId()
                    + " user= "
                    + ts.getTSContext().getAdministrator().getUniqueName()
                    + " task= " + ts.getTask().getFriendlyName(), "tasktrack");
        } else {
            TheContainer.logDebugMessage("Beginning Execution of transaction "
                    + ts.getTaskSessionId()
                    + " for publics task= "
                    + ts.getTask().getFriendlyName(), "tasktrack");
        }
        // Mark the task session as submitted.
        ts.setAttribute("submitted", "true");
        

        // Start the task event
        event = ts.getTaskEvent();


        // The provider is chosen by the event's own environment id here, while the state and
        // counter reads below use the session's environment.
        PersistenceProviderFactory.getPersistenceProvider(event.getEnvironmentId()).startEvent(
                event);
        id = ts.getTaskSessionId();
        
        String taskName = ts.getTask().getFriendlyName();
        // Starting at PENDING means a run with no wait falls through to DONE_PENDING.
        state = IMSState.PENDING;
        int jobTimeout =
                InternalServiceAccessor.getImsEnvironment(ts.getIMSEnvironment()).getJobTimeout();

        // If jobTimeout is zero then don't wait for taskSession to complete.
        //
        if (jobTimeout > 0) {
            long currentMilliSeconds = System.currentTimeMillis();
            // Example: a jobTimeout of 30 sets the deadline 30,000 ms ahead, which allows about 30
            // polls.
            long endMilliSeconds = currentMilliSeconds + (jobTimeout * 1000);

            // Wait until session is completed or jobTimeout has passed.
            while (System.currentTimeMillis() < endMilliSeconds) {
                // The sleep comes before the first read, so the first state check happens one
                // second after the event starts.
                Thread.sleep(1000L);
                
                state = PersistenceProviderFactory.getPersistenceProvider(
                			ts.getIMSEnvironment()).getTaskEventState(id);
                if (state == IMSState.PENDING || state == IMSState.SECONDARY_PENDING) {
                    EventCounter ec = PersistenceProviderFactory.getPersistenceProvider(
                             ts.getIMSEnvironment()).getEventCounter(id, 
                             EventCounter.PENDING_COUNTER);
                    // A pending state alone keeps the loop going; for example, primary 0 plus
                    // secondary 0 keeps polling, while 1 plus 0 stops the wait.
                    if (ec.getPrimary() + ec.getSecondary() > 0) {
                        break;
                    }
                }
                if (state.isFinalState()) {
                    break;
                }
            }
        }

        // A failure while building these log messages, such as during the administrator lookup, is
        // only logged and does not change the result.
        try {
            if (!ts.getTask().isPublic()) {
                TheContainer.logDebugMessage("After the posting of transaction " + id
                        + " user= " + ts.getTSContext().getAdministrator().getUniqueName()
                        + " task= " + taskName + " status= " + state.toString());
            } else {
                TheContainer.logDebugMessage("After the posting of transaction " + id
                        + " task= " + taskName + " status= " + state.toString());
            }
        } catch (Exception e) {
            TheContainer.logErrorMessage("Exception after submitting task " + e.getMessage());
            TheContainer.logDebugThrowable(e);
        }

        // INVALID maps to DONE_FAILED; COMPLETED, MARK_FOR_DELETION and POST map to
        // DONE_COMPLETED; CANCELLED maps to DONE_CANCELLED. Every other state, such as
        // SECONDARY_PENDING or one left when the timeout ran out, maps to DONE_PENDING.
        if (state == IMSState.INVALID) {
            result = TaskHandler.DONE_FAILED;
        } else if (state == IMSState.COMPLETED || state == IMSState.MARK_FOR_DELETION
                || state == IMSState.POST) {
            result = TaskHandler.DONE_COMPLETED;
        } else if (state == IMSState.CANCELLED) {
            result = TaskHandler.DONE_CANCELLED;
        } else if (state == IMSState.PENDING) {
            result = TaskHandler.DONE_PENDING;
        } else {
            result = TaskHandler.DONE_PENDING;
        }
        return result;
    }

}
