/*
 * Purges persistence data for completed tasks as a long-running event. longRunningEventExecute
 * computes a cutoff one minute before the current time and stores it in a field.
 * cleanupCompletedTasks then hands that cutoff, with fixed limits, to PersistenceCleanup, whose
 * result becomes the event's return value. Any exception is logged and rethrown as an
 * EventExecuteStateException with the message only.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.IMEventName;
import com.talbevel.ims.AbstractLongRunningEvent;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.persistence.PersistenceCleanup;
import com.talbevel.ims.task.TaskSession;

import java.sql.Timestamp;
import java.util.Calendar;

import org.apache.log4j.Logger;

/**
 *
 * Cleanup Completed Tasks Cleanup Utility.
 * Long running event 
 * 
 */
public class CleanupCompletedTasksEvent  extends AbstractLongRunningEvent
{
	/**
	 * explicitly set serialVersionUID
	 */
	private static final long serialVersionUID = 5172180799914659621L;
    protected static Logger logger = Logger.getLogger("ims.tmt.persistence.cleanup");

	private static final int DEFAULT_TIME_LIMIT_MINUTES = 1;
	private static final int DEFAULT_DELETE_TASKS = 500;
	private static final int DEFAULT_TASK_LIMIT = 10000;
	private static final int DEFAULT_MIN_AGE = 1;
	private Timestamp cutoffTimestamp = null;

	public CleanupCompletedTasksEvent(TaskSession ts)
	{
		super(ts, IMEventName.getName(CleanupCompletedTasksEvent.class));
	}

	/**
	 * Recomputed on each execution rather than fixed at construction; Calendar.add handles the
	 * rollover, e.g. 10:00:30 gives 09:59:30.
	 */
	private Timestamp getCutoffTimestamp() throws Exception{
		Calendar cutoff = Calendar.getInstance();
		cutoff.add(Calendar.MINUTE, -1);
		return new Timestamp(cutoff.getTimeInMillis());
	}

	protected int longRunningEventExecute() throws EventExecuteStateException
	{
		try {

			logger.info("Executing event: " + getEventName());
			cutoffTimestamp = getCutoffTimestamp();

			return cleanupCompletedTasks();

		} catch (Exception e) {
			logger.error("Error during CleanupCompletedTasksEvent.longRunningEventExecute: ", e);
			throw new EventExecuteStateException(this,(e==null)?null:e.getMessage());
		}
	}

	private int cleanupCompletedTasks() throws Exception {
	   
		PersistenceCleanup persistenceCleanup = new PersistenceCleanup(this);
		
		// Passed in order: time limit 1 minute, task limit 10000, 500 deletions per batch. The
		// order must match the parameter list of cleanupCompletedTaskPersistence, since all three
		// are ints and a swap would still compile.
		return persistenceCleanup.cleanupCompletedTaskPersistence(
			_environmentID, 
			cutoffTimestamp,
			DEFAULT_TIME_LIMIT_MINUTES,
			DEFAULT_TASK_LIMIT,
			DEFAULT_DELETE_TASKS);
	}
}
