package com.talbevel.ims.businessprocess;

import com.talbevel.ims.task.TaskSession;

/**
 * <p>
 * Abstract class that provide methods to handle AdminTask objects.
 */
public abstract class TaskHandler {

    /**
     * The execution of the task is to continue.
     */
    public static final int CONTINUE = 0;

    /**
     * The execution of the task is done.
     */
    public static final int DONE = 1;

    /**
     * The execution of the task is done and Task Session is Completed.
     */
    public static final int DONE_COMPLETED = 2;

    /**
     * The execution of the task is done and Task Session is Cancelled.
     */
    public static final int DONE_CANCELLED = 3;

    /**
     * The execution of the task is done and Task Session is Pending.
     */
    public static final int DONE_PENDING = 4;

    /**
     * The execution of the task is done and Task Session is Invalid
     */
    public static final int DONE_INVALID = 5;

    /**
     * The execution of the task is done and Task Session is TIMEOUT
     */
    public static final int DONE_TIMEOUT = 6;

    /**
     * The task consists of an external redirect.
     */
    public static final int EXTERNAL_REDIRECT = 7;
    
    /**
     * The execution of the task is done and Task Session status is FAILED
     */
    public static final int DONE_FAILED = 8;

    /**
     * Handles the specified <code>Task</code> object.
     *
     * @param ts the <code>TaskSession</code> object to handle.
     * @return a handle status: one of the status constants of this class.
     * @throws Exception any problems.
     */
    public abstract int handleTask(TaskSession ts) throws Exception;

}
