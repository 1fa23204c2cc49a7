/*
 * Defines a fixed set of workflow task states as shared singleton instances, each pairing a
 * lowercase name with an int id, plus display texts for each status. Callers get an instance by id
 * through getState or by name through fromString. The predicates such as isFinalState compare by
 * reference against the shared instances. The static block builds the name table after all
 * instances exist, and readResolve swaps deserialized copies back to the shared instance so those
 * reference comparisons keep working after serialization.
 */
package com.talbevel.ims;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Hashtable;

/**
 *  Defines numeric id-s of the states
 */
public class IMSState implements Serializable {
    /**
     * Fixed serialization id; deserialization checks it against the stream, so changing it makes
     * objects serialized under the current value unreadable.
     */
    private static final long serialVersionUID = 7205000220256725531L;

    /**
     * Ids are all distinct, which the switch in getState needs because duplicate case labels do
     * not compile. UNKNOWN_STATE is 768 (256 + 512), and TASK_PARTIAL_COMPLETE_STATE through
     * PROV_PENDING_STATE are 17 to 21 times 65536, so treat these values as ids rather than
     * combinable bit flags.
     */
    public static final int BEGIN_STATE = 0;
    public static final int PRE_STATE = 1;
    public static final int INVALID_STATE = 2;
    public static final int PENDING_STATE = 4;
    public static final int EXECUTING_STATE = 8;
    public static final int APPROVED_STATE = 16;
    public static final int REJECTED_STATE = 32;
    public static final int POST_STATE = 64;
    public static final int COMPLETED_STATE = 128;
    public static final int CANCELLED_STATE = 256;
    public static final int MARK_FOR_DELETION_STATE = 512;
    public static final int UNKNOWN_STATE = 256 * 3;
    public static final int INITIAL_STATE = 256 * 4;

    public static final int PRIMARY_PENDING_STATE = 256 * 8;
    public static final int PRIMARY_COMPLETE_STATE = 256 * 16;
    public static final int SECONDARY_PENDING_STATE = 256 * 32;
    public static final int AUDIT_STATE = 256 * 64;
    public static final int SCHEDULED_STATE = 256 * 128;
    public static final int PRE_TASKS_PENDING_STATE = 256 * 256;
    public static final int PRE_TASKS_COMPLETE_STATE = 256 * 256 * 2;
    public static final int POST_TASKS_PENDING_STATE = 256 * 256 * 4;
    public static final int POST_TASKS_COMPLETE_STATE = 256 * 256 * 8;
    public static final int TASK_ABORTED_STATE = 256 * 256 * 16;
    public static final int TASK_PARTIAL_COMPLETE_STATE = 256 * 256 * 18;
    public static final int TASK_NOT_COMPLETE_STATE = 256 * 256 * 19;
    public static final int PARTIAL_COMPLETE_STATE = 256 * 256 * 20;
    public static final int NOT_COMPLETE_STATE = 256 * 256 * 21;
    /**
     * PROV_PENDING_STATE is 17 * 65536 = 1114112, so by value it sits between TASK_ABORTED_STATE
     * (16 * 65536) and TASK_PARTIAL_COMPLETE_STATE (18 * 65536), though it is declared last.
     */
    public static final int PROV_PENDING_STATE = 256 * 256 * 17;




    /**
     * Human-readable status texts. Several share the same text ("In Progress", "Nested tasks in
     * progress", "Partially Completed", "Not Completed"), so a text cannot be mapped back to one
     * state. fromString works on the lowercase names passed to the constructor, not on these
     * strings.
     */
    public static final String PRE_STATUS_STRING = "Waiting to start";
    public static final String PENDING_STATUS_STRING = "Workflow in progress";
    public static final String APPROVED_STATUS_STRING = "In Progress";
    public static final String REJECTED_STATUS_STRING = "Rejected by Workflow";
    public static final String PRE_TASKS_PENDING_STATUS_STRING = "Nested tasks in progress";
    public static final String PRE_TASKS_COMPLETE_STATUS_STRING = "In Progress";
    public static final String PRIMARY_PENDING_STATUS_STRING = "Primary event in progress";
    public static final String PRIMARY_COMPLETE_STATUS_STRING = "In Progress";
    public static final String SECONDARY_PENDING_STATUS_STRING = "Secondary events in progress";
    public static final String POST_STATUS_STRING = "In Progress";
    public static final String POST_TASKS_PENDING_STATUS_STRING = "Nested tasks in progress";
    public static final String POST_TASKS_COMPLETE_STATUS_STRING = "In Progress";
    public static final String COMPLETED_STATUS_STRING = "Completed";
    public static final String INVALID_STATUS_STRING = "Error";
    public static final String CANCELLED_STATUS_STRING = "Cancelled";
    public static final String AUDITED_STATUS_STRING = "Audited";
    public static final String SCHEDULED_STATUS_STRING = "Scheduled";
    public static final String UNKNOWN_STATUS_STRING = "Unknown";
    public static final String TASK_ABORTED_STATUS_STRING = "Partially Completed";
    public static final String TASK_PARTIAL_COMPLETE_STRING = "Partially Completed";
    public static final String TASK_NOT_COMPLETE_STRING = "Not Completed";
    public static final String PARTIAL_COMPLETE_STATE_STRING = "Partially Completed";
    public static final String NOT_COMPLETE_STATE_STRING = "Not Completed";
    public static final String PROV_PENDING_STATUS_STRING = "Waiting for resubmition";

    /**
     * Endpoint availability texts, separate from the task states above and with no matching
     * IMSState instance.
     */
    public static final String ENDPOINT_OFFLINE_STATUS_STRING = "OFFLINE";
    public static final String ENDPOINT_ONLINE_STATUS_STRING = "ONLINE";

    /**
     * The name is both the key in _unmarshall and the toString result, so renaming an instance
     * changes which string fromString accepts.
     */
    private String name;
    /**
     * The id is what getState switches on and what readResolve uses to find the shared instance.
     */
    private int id;
    private int transitions;

    /**
     * Getter method to obtain the associated integer identifier
     */
    public int toInt() {
        // Returns the raw id, which getState maps back to the shared instance; for example, 128
        // gives COMPLETED.
        return id;
    }

    /**
     * Override to return the name associated with the value
     */
    public String toString() {
        return name;
    }

    /**
     * Converts string representation of the state to the IMSState constant
     * @param code a string representation of the constant
     * @return IMSState constant
     */
    public static IMSState fromString(String code) {

        // Looks the code up by exact, case-sensitive name, so "completed" gives COMPLETED while
        // "Completed" finds nothing. A null code makes Hashtable.get throw NullPointerException
        // instead of returning UNKNOWN.
        IMSState retVal = null;
        retVal = (IMSState) _unmarshall.get(code);

        // Any name not in the table, such as the display text "Completed", falls back to UNKNOWN,
        // so this method returns a state or throws but never returns null.
        if (retVal == null) {
            retVal = IMSState.UNKNOWN;//the state might not have been added to _umarshall table. compensating for this
        }

        return retVal;
    }

    /** Hashtable used to find states from strings */
    private static Hashtable _unmarshall = null;

    /**
     * Returns state associated with certain id
     * @param value id of the state
     * @return IMSState
     */
    public static IMSState getState(int value){
        // Matches the id exactly, so a combined value such as 4 + 16 = 20 matches no case.
        switch(value){
            case BEGIN_STATE  :  return BEGIN;
            case PRE_STATE  :  return PRE;
            case INVALID_STATE :  return INVALID;
            case PENDING_STATE :  return PENDING;
            case EXECUTING_STATE :  return EXECUTING;
            case APPROVED_STATE :  return APPROVED;
            case REJECTED_STATE :  return REJECTED;
            case POST_STATE :  return POST;
            case COMPLETED_STATE :  return COMPLETED;
            case CANCELLED_STATE :  return CANCELLED;
            case MARK_FOR_DELETION_STATE :  return MARK_FOR_DELETION;
            case UNKNOWN_STATE :  return UNKNOWN;
            case INITIAL_STATE :  return INITIAL;
            case PRIMARY_PENDING_STATE :  return PRIMARY_PENDING;
            case PRIMARY_COMPLETE_STATE :  return PRIMARY_COMPLETE;
            case SECONDARY_PENDING_STATE :  return SECONDARY_PENDING;
            case AUDIT_STATE :  return AUDIT;
            case SCHEDULED_STATE :  return SCHEDULED;
            case PRE_TASKS_PENDING_STATE :  return PRE_TASKS_PENDING;
            case PRE_TASKS_COMPLETE_STATE :  return PRE_TASKS_COMPLETE;
            case POST_TASKS_PENDING_STATE :  return POST_TASKS_PENDING;
            case POST_TASKS_COMPLETE_STATE :  return POST_TASKS_COMPLETE;
            case TASK_ABORTED_STATE :  return TASK_ABORTED;
            case TASK_PARTIAL_COMPLETE_STATE : return TASK_PARTIAL_COMPLETE;
            case TASK_NOT_COMPLETE_STATE :  return TASK_NOT_COMPLETE;
            case PARTIAL_COMPLETE_STATE :  return PARTIAL_COMPLETE;
            case NOT_COMPLETE_STATE :  return NOT_COMPLETE;
            case PROV_PENDING_STATE :  return PROV_PENDING;
        }
        // Unmatched ids return null rather than UNKNOWN, unlike fromString; readResolve depends on
        // this null to keep the deserialized object as it is.
        return null;
    }

    /**
     * Returns true if is is final state
     * @return boolean
     */
    public boolean isFinalState(){
        // Compares by reference, so it relies on instances being the shared constants, which
        // readResolve restores after deserialization. The eight listed states count as final;
        // every other state, including UNKNOWN, INITIAL and PROV_PENDING, returns false.
        if(this != MARK_FOR_DELETION &&
                this != COMPLETED &&
                this != CANCELLED &&
                this != REJECTED &&
                this != INVALID &&
                this != TASK_ABORTED &&
                this != NOT_COMPLETE &&
                this != PARTIAL_COMPLETE){
           return false;
        }else{
            return true;
        }
    }

    /**
     * Returns true if the state is the workflow pending state
     * @return boolean
     */
    public boolean isWorkflowState(){
         // Only PENDING counts here; EXECUTING, PRIMARY_PENDING and the other states with
         // "pending" in their names return false.
         if(this == PENDING){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Returns true if the task was submitted
     * @return boolean
     */
    public boolean isSubmitted(){
         // Every state except AUDIT returns true, including INITIAL, SCHEDULED and UNKNOWN, so the
         // result is always the opposite of isAuditState.
         if(this == AUDIT){
            return false;
        }else{
            return true;
        }
    }
    /**
     * Returns true if the task is audit
     * @return boolean
     */
    public boolean isAuditState(){
        if(this == AUDIT){
            return true;
        }else{
            return false;
        }
    }

    /** Predefined states */
    public static final IMSState INITIAL = new IMSState("initial", INITIAL_STATE);
    /**
     * Adding a state takes three edits kept in step: an instance here, a case in getState and a
     * put in the static block. Without the case, getState returns null for its id; without the
     * put, fromString returns UNKNOWN for its name.
     */
    public static final IMSState BEGIN = new IMSState("begin", BEGIN_STATE);
    public static final IMSState PRE = new IMSState("pre", PRE_STATE);
    public static final IMSState INVALID = new IMSState("invalid", INVALID_STATE);
    public static final IMSState PENDING = new IMSState("pending", PENDING_STATE);
    public static final IMSState EXECUTING = new IMSState("executing", EXECUTING_STATE);
    public static final IMSState APPROVED = new IMSState("approved", APPROVED_STATE);

    public static final IMSState PRE_TASKS_PENDING = new IMSState("pre_tasks_pending", PRE_TASKS_PENDING_STATE);
    public static final IMSState PRE_TASKS_COMPLETE = new IMSState("pre_tasks_complete", PRE_TASKS_COMPLETE_STATE);
    public static final IMSState PRIMARY_PENDING = new IMSState("primary_pending", PRIMARY_PENDING_STATE);
    public static final IMSState PRIMARY_COMPLETE = new IMSState("primary_complete", PRIMARY_COMPLETE_STATE);
    public static final IMSState SECONDARY_PENDING = new IMSState("secondary_pending", SECONDARY_PENDING_STATE);
    public static final IMSState REJECTED = new IMSState("rejected", REJECTED_STATE);
    public static final IMSState POST = new IMSState("post", POST_STATE);
    public static final IMSState POST_TASKS_PENDING = new IMSState("post_tasks_pending", POST_TASKS_PENDING_STATE);
    public static final IMSState POST_TASKS_COMPLETE = new IMSState("post_tasks_complete", POST_TASKS_COMPLETE_STATE);
    public static final IMSState COMPLETED = new IMSState("completed", COMPLETED_STATE);
    public static final IMSState CANCELLED = new IMSState("cancelled", CANCELLED_STATE);
    public static final IMSState MARK_FOR_DELETION = new IMSState("mark_for_deletion", MARK_FOR_DELETION_STATE);
    public static final IMSState AUDIT = new IMSState("audit", AUDIT_STATE);
    public static final IMSState UNKNOWN = new IMSState("unknown", UNKNOWN_STATE);
    public static final IMSState SCHEDULED = new IMSState("scheduled", SCHEDULED_STATE);
    public static final IMSState TASK_ABORTED = new IMSState("task_aborted", TASK_ABORTED_STATE);
    public static final IMSState TASK_PARTIAL_COMPLETE = new IMSState("task_partial_complete", TASK_PARTIAL_COMPLETE_STATE);
    public static final IMSState TASK_NOT_COMPLETE = new IMSState("task_not_complete", TASK_NOT_COMPLETE_STATE);
    public static final IMSState PARTIAL_COMPLETE = new IMSState("partial_complete", PARTIAL_COMPLETE_STATE);
    public static final IMSState NOT_COMPLETE = new IMSState("not_complete", NOT_COMPLETE_STATE);
    public static final IMSState PROV_PENDING = new IMSState("prov_pending", PROV_PENDING_STATE);

    /**
     * Hidden constructor
     */
    private IMSState(String name, int id) {
        // Because the constructor is private, the only instances are the constants above and the
        // copies deserialization creates before readResolve replaces them.
        this.name = name;
        this.id = id;
    }

    /**
     * Replaces a deserialized copy with the predefined instance of the same id
     */
    private Object readResolve() throws ObjectStreamException {
        // Deserialization builds a fresh object, so without this swap the reference checks in
        // isFinalState and the other predicates would all fail for it. An id with no case in
        // getState keeps the fresh copy.
        IMSState state = getState(id);
        return state != null ? state : this;
    }

    // static initializer block for the default states
    static {
        // This block must stay after the instance constants. Static initializers run in textual
        // order, so placed earlier the constants would still be null and toString would throw
        // NullPointerException. Each state is keyed by its lowercase name; for example,
        // "prov_pending" maps to PROV_PENDING.
        _unmarshall = new Hashtable();
        _unmarshall.put(INITIAL.toString(), INITIAL);
        _unmarshall.put(SCHEDULED.toString(), SCHEDULED);
        _unmarshall.put(BEGIN.toString(), BEGIN);
        _unmarshall.put(PRE.toString(), PRE);
        _unmarshall.put(INVALID.toString(), INVALID);
        _unmarshall.put(PENDING.toString(), PENDING);
        _unmarshall.put(EXECUTING.toString(), EXECUTING);
        _unmarshall.put(APPROVED.toString(), APPROVED);
        _unmarshall.put(PRE_TASKS_PENDING.toString(), PRE_TASKS_PENDING);
        _unmarshall.put(PRE_TASKS_COMPLETE.toString(), PRE_TASKS_COMPLETE);
        _unmarshall.put(REJECTED.toString(), REJECTED);
        _unmarshall.put(POST.toString(), POST);
        _unmarshall.put(POST_TASKS_PENDING.toString(), POST_TASKS_PENDING);
        _unmarshall.put(POST_TASKS_COMPLETE.toString(), POST_TASKS_COMPLETE);
        _unmarshall.put(COMPLETED.toString(), COMPLETED);
        _unmarshall.put(CANCELLED.toString(), CANCELLED);
        _unmarshall.put(MARK_FOR_DELETION.toString(), MARK_FOR_DELETION);
        _unmarshall.put(PRIMARY_PENDING.toString(), PRIMARY_PENDING);
        _unmarshall.put(PRIMARY_COMPLETE.toString(), PRIMARY_COMPLETE);
        _unmarshall.put(SECONDARY_PENDING.toString(), SECONDARY_PENDING);
        _unmarshall.put(AUDIT.toString(), AUDIT);
        _unmarshall.put(TASK_ABORTED.toString(), TASK_ABORTED);
        _unmarshall.put(PARTIAL_COMPLETE.toString(), PARTIAL_COMPLETE);
        _unmarshall.put(TASK_NOT_COMPLETE.toString(), TASK_NOT_COMPLETE);
        _unmarshall.put(TASK_PARTIAL_COMPLETE.toString(), TASK_PARTIAL_COMPLETE);
        _unmarshall.put(NOT_COMPLETE.toString(), NOT_COMPLETE);
        _unmarshall.put(PROV_PENDING.toString(), PROV_PENDING);
    }

}
