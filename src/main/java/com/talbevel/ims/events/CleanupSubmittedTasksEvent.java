/*
 * Purges persistence data for submitted tasks older than a cutoff fixed at construction, as a
 * long-running event. longRunningEventExecute returns 0 at once if a cancel was requested.
 * Otherwise cleanupSubmittedTasks reads optional settings from the task session's subject, falls
 * back to the class defaults, and passes them with the cutoff to PersistenceCleanup, whose result
 * is returned. Exceptions, including malformed numeric settings, are logged and rethrown as
 * EventExecuteStateException.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.IMEventName;
import com.talbevel.ims.AbstractLongRunningEvent;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.persistence.PersistenceCleanup;
import com.talbevel.ims.tabhandlers.CleanupSubmittedTasksTabHandler;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.StringUtil;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;

import java.sql.Timestamp;

import org.apache.log4j.Logger;

/**
 *
 * Cleanup Submitted Tasks Cleanup Utility.
 * Long running event 
 * 
 */
public class CleanupSubmittedTasksEvent  extends AbstractLongRunningEvent
{
	/**
	 * explicitly set serialVersionUID
	 */
	private static final long serialVersionUID = 5172180799914659621L;
    protected static Logger logger = Logger.getLogger("ims.tmt.persistence.cleanup");
    
	/**
	 * Defaults used when the subject lacks an attribute; a time or task limit of 0 is passed
	 * through as given, and what it means is left to PersistenceCleanup.
	 */
	private static final boolean DEFAULT_ARCHIVE = false;
	private static final boolean DEFAULT_CANCEL = false;
	private static final boolean DEFAULT_CANCEL_WF = false;
	private static final boolean DEFAULT_FAST_CLEANUP = false;
	private static final int DEFAULT_AUDIT_TIMEOUT_DAYS = 1;
	private static final int DEFAULT_TIME_LIMIT_MINUTES = 0;
	private static final int DEFAULT_DELETE_TASKS = 500;
	private static final int DEFAULT_TASK_LIMIT = 0;

	/**
	 * Set once in the constructor and passed unchanged to the cleanup.
	 */
	private Timestamp cutoffTimestamp = null;

	public CleanupSubmittedTasksEvent(TaskSession ts, Timestamp cutoffTimestamp)
	{
		super(ts, IMEventName.getName(CleanupSubmittedTasksEvent.class));
		this.cutoffTimestamp = cutoffTimestamp;
	}

	protected int longRunningEventExecute() throws EventExecuteStateException
	{
		try {

			// Checked only before the work starts; returning 0 skips the cleanup entirely.
			if (isCancelRequested())
				return 0;

			logger.info("Executing event: " + getEventName());

			return cleanupSubmittedTasks();

		} catch (Exception e) {
			logger.error("Error during CleanupSubmittedTasksEvent.longRunningEventExecute: ", e);
			throw new EventExecuteStateException(this,(e==null)?null:e.getMessage());
		}
	}

	private int cleanupSubmittedTasks() throws Exception {
		// Settings are read from the task session's subject on each execution, not cached in
		// fields.
		ManagedObject subject = getTaskSession().getSubject();

		// Each boolean option keeps its default unless the subject has the attribute, in which
		// case its string is converted by parseBooleanDef with that same default as fallback.
		boolean archive = DEFAULT_ARCHIVE;
		if (subject.containsAttribute(CleanupSubmittedTasksTabHandler.ATTR_ARCHIVE)) {
			String archiveStr = subject.getAttribute(CleanupSubmittedTasksTabHandler.ATTR_ARCHIVE);
			archive = StringUtil.parseBooleanDef(archiveStr, DEFAULT_ARCHIVE);
		}

		boolean cancel = DEFAULT_CANCEL;
		if (subject.containsAttribute(CleanupSubmittedTasksTabHandler.ATTR_CANCEL)) {
			String cancelStr = subject.getAttribute(CleanupSubmittedTasksTabHandler.ATTR_CANCEL);
			cancel = StringUtil.parseBooleanDef(cancelStr, DEFAULT_CANCEL);
		}

		boolean cancelWF = DEFAULT_CANCEL_WF;
		if (subject.containsAttribute(CleanupSubmittedTasksTabHandler.ATTR_CANCEL_WF)) {
			String cancelStrWF = subject.getAttribute(CleanupSubmittedTasksTabHandler.ATTR_CANCEL_WF);
			cancelWF = StringUtil.parseBooleanDef(cancelStrWF, DEFAULT_CANCEL_WF);
		}

		boolean fastCleanup = DEFAULT_FAST_CLEANUP;
		if (subject.containsAttribute(CleanupSubmittedTasksTabHandler.ATTR_FAST_CLEANUP)) {
			String fastCleanupStr = subject.getAttribute(CleanupSubmittedTasksTabHandler.ATTR_FAST_CLEANUP);
			fastCleanup = StringUtil.parseBooleanDef(fastCleanupStr, DEFAULT_FAST_CLEANUP);
		}

		// An empty numeric value keeps the default, but a non-numeric one makes Integer.parseInt
		// throw NumberFormatException, which fails the whole event through the catch in
		// longRunningEventExecute. For example, "7" gives 7 days and "" keeps 1.
		int auditTimeoutDays = DEFAULT_AUDIT_TIMEOUT_DAYS;
		if (subject.containsAttribute(CleanupSubmittedTasksTabHandler.ATTR_AUDIT_TIMEOUT_DAYS)) {
			String auditTimeoutDaysStr = subject.getAttribute(CleanupSubmittedTasksTabHandler.ATTR_AUDIT_TIMEOUT_DAYS);
			if (!StringUtil.isEmpty(auditTimeoutDaysStr))
				auditTimeoutDays = Integer.parseInt(auditTimeoutDaysStr);
		}

		int  timeLimitMinutes = DEFAULT_TIME_LIMIT_MINUTES;
		if (subject.containsAttribute(CleanupSubmittedTasksTabHandler.ATTR_TIME_LIMIT_MINUTES)) {
			String timeLimitMinutesStr = subject.getAttribute(CleanupSubmittedTasksTabHandler.ATTR_TIME_LIMIT_MINUTES);
			if (!StringUtil.isEmpty(timeLimitMinutesStr))
				timeLimitMinutes = Integer.parseInt(timeLimitMinutesStr);
		}

		int  taskLimit = DEFAULT_TASK_LIMIT;
		if (subject.containsAttribute(CleanupSubmittedTasksTabHandler.ATTR_TASK_LIMIT)) {
			String taskLimitStr = subject.getAttribute(CleanupSubmittedTasksTabHandler.ATTR_TASK_LIMIT);
			if (!StringUtil.isEmpty(taskLimitStr))
				taskLimit = Integer.parseInt(taskLimitStr);
		}

		int  deleteTasksPerTransactionLimit = DEFAULT_DELETE_TASKS;
		if (subject.containsAttribute(CleanupSubmittedTasksTabHandler.ATTR_DELETE_TASKS_PER_TRANSACTION_LIMIT)) {
			String taskDeleteTasksLimitStr = subject.getAttribute(CleanupSubmittedTasksTabHandler.ATTR_DELETE_TASKS_PER_TRANSACTION_LIMIT);
			if (!StringUtil.isEmpty(taskDeleteTasksLimitStr))
				deleteTasksPerTransactionLimit = Integer.parseInt(taskDeleteTasksLimitStr);
		}

		
		PersistenceCleanup persistenceCleanup = new PersistenceCleanup(this);
		
		// Ten positional arguments; the booleans and ints must stay in the order
		// cleanupTaskPersistence declares, since swapping two of the same type still compiles.
		return persistenceCleanup.cleanupTaskPersistence(
			_environmentID, 
			cutoffTimestamp, 
			archive, 
			cancel,
			cancelWF, 
			auditTimeoutDays, 
			timeLimitMinutes, 
			taskLimit, 
			deleteTasksPerTransactionLimit, 
			fastCleanup);
	}
}
