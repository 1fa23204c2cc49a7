package com.talbevel.ims.schedule;

import com.talbevel.imapi.IMEventName;
import com.talbevel.imapi.TabHandlerContext;
import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.events.DeleteRecurringTaskEvent;
import com.talbevel.ims.tabhandlers.TabHandlerBase;
import com.talbevel.ims.tews6.SchemaAttribute;
import com.talbevel.ims.tews6.SchemaElement;
import com.talbevel.ims.tews6.SchemaModKey;
import com.talbevel.ims.tews6.SchemaModKeyObject;
import com.talbevel.ims.util.Localizer;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.provider.AdminTaskProvider;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.quartz.CronTrigger;
import org.quartz.Scheduler;
import org.quartz.Trigger;

/**
 * Tab handler that lists the cron-triggered jobs in the current environment's scheduler job group
 * and queues a delete event for each selected one.
 */
public class DeleteTaskRecurrenceTabHandler extends TabHandlerBase {

	private static final long serialVersionUID = -2806165385538738463L;
	
	protected static Logger logger = Logger.getLogger("ims.tmt.schedule");
	
	/**
	 * Fetched once when the class loads and shared by every handler instance.
	 */
	protected static Scheduler scheduler = InternalServiceAccessor.getSchedulerService().getScheduler();

	// list of CronTriggerWrapper objects that represents the recurring tasks which 
	// are candidates for deletion 
	private List recurringTasks = null;
	
	// list of the recurring tasks which are to be deleted 
	private List recurringTasksToDelete = new Vector();

	// define the Tab Handler Schema used to provide data to the client
	// one per handler (not kept when the handler is stored): the factory that its RecurringTasks
	// element keeps removes from this handler's list
	private transient SchemaElement deleteTaskRecurrenceSchema[] = new SchemaElement[] { 
			new SchemaModKeyObject("RecurringTasks", "ObjectFactory",
					32, new SchemaElement[] {
							new SchemaAttribute("Name"),
							new SchemaAttribute("Task"),
							new SchemaAttribute("NextFireTime") })
	};

	public void initialize(TabHandlerContext context) throws Exception {
		super.initialize(context);
	}

	public List getRecurringTasks() throws Exception {
		// a caller that sets no filter (TEWS) gets every recurring task of the environment
		if (recurringTasks == null)
			getRecurringTasks(false, null, null, false, null, Integer.MAX_VALUE);
		return recurringTasks;
	}

	/** Removes the listed recurring task of the name (a TEWS remove of RecurringTasks). */
	public SchemaModKey.Factory getObjectFactory() {
		return new SchemaModKey.Factory() {
			public void remove(List list, Map tags) throws Exception {
				for (Object wrapper : list)
					if (((CronTriggerWrapper) wrapper).getName().equals(tags.get("Name"))) {
						deleteRecurringTasks(Collections.singletonList(wrapper));
						return;
					}
				throw new NoSuchObjectException("No recurring task " + tags.get("Name"));
			}
		};
	}
	
	/**
	 * Returns the recurring tasks of the current environment, optionally filtered
	 * by trigger name and by task.
	 * 
	 * @param applyTaskNameFilter 
	 * Whether the trigger name filter must be applied 
	 * 
	 * @param curTaskNameOp
	 * Operator for the name filter: EQUALS, CONTAINS, STARTS_WITH or ENDS_WITH
	 * 
	 * @param curTaskName
	 * Operand for the name filter, compared case-insensitively
	 * 
	 * @param applyActualTaskFilter
	 * Whether the task filter must be applied
	 * 
	 * @param actualTask
	 * Job name the task filter must equal
	 * 
	 * @param maxRows
	 * Maximum rows to return
	 * 
	 * @return
	 * 
	 * @throws Exception
	 */
	public List getRecurringTasks(boolean applyTaskNameFilter, String curTaskNameOp, String curTaskName, boolean applyActualTaskFilter, 
			String actualTask, int maxRows) throws Exception {
		// Only the unfiltered branch stores its result in the recurringTasks field read by
		// getRecurringTasks(). It is also the only one that skips ResubmitTask_ jobs. The filtered
		// branches return a new local list.
		if(applyTaskNameFilter && applyActualTaskFilter) {
			ImsEnvironment env = InternalServiceAccessor.getImsEnvironment(_taskSession.getIMSEnvironment());
			// The job group is the environment's unique name, so only jobs of this environment are
			// scanned.
			String jobGroup = env.getUniqueName();
			Vector recurringTasks = new Vector();
			String[] jobNames = scheduler.getJobNames(jobGroup);

			// construct list of CronTriggerWrapper objects to represent the found 
			// CronTrigger objects
			//
			for (int i = 0; i < jobNames.length; ++i) {
				// The task filter compares the job name exactly and is case-sensitive.
				if(jobNames[i].equals(actualTask)) {
					Trigger jobTriggers[] = scheduler.getTriggersOfJob(jobNames[i], jobGroup);

					for (int j = 0; j < jobTriggers.length; ++j) {
						// Only cron triggers count as recurring tasks, and other trigger types are
						// ignored.
						if (jobTriggers[j] instanceof CronTrigger) {
							CronTrigger cronTrigger = (CronTrigger) jobTriggers[j];
							// maxRows caps the list. Later triggers are still visited but not
							// added, and a maxRows of zero or less returns an empty list.
							if(recurringTasks.size() < maxRows) {
								matchCondition(curTaskNameOp, cronTrigger.getName(), curTaskName, recurringTasks, cronTrigger);
							}
						}
					}
				}
			}
			return recurringTasks;
		} else if(applyTaskNameFilter) {
			ImsEnvironment env = InternalServiceAccessor.getImsEnvironment(_taskSession.getIMSEnvironment());
			String jobGroup = env.getUniqueName();
			Vector recurringTasks = new Vector();
			String[] jobNames = scheduler.getJobNames(jobGroup);

			// construct list of CronTriggerWrapper objects to represent the found 
			// CronTrigger objects
			//
			for (int i = 0; i < jobNames.length; ++i) {
				Trigger jobTriggers[] = scheduler.getTriggersOfJob(jobNames[i], jobGroup);
				for (int j = 0; j < jobTriggers.length; ++j) {
					if (jobTriggers[j] instanceof CronTrigger) {
						CronTrigger cronTrigger = (CronTrigger) jobTriggers[j];
						if(recurringTasks.size() < maxRows) {
							matchCondition(curTaskNameOp, cronTrigger.getName(), curTaskName, recurringTasks, cronTrigger);
						}
					}
				}
			}
			return recurringTasks;
		} else if(applyActualTaskFilter) {
			ImsEnvironment env = InternalServiceAccessor.getImsEnvironment(_taskSession.getIMSEnvironment());
			String jobGroup = env.getUniqueName();
			Vector recurringTasks = new Vector();
			String[] jobNames = scheduler.getJobNames(jobGroup);

			// construct list of CronTriggerWrapper objects to represent the found 
			// CronTrigger objects
			//
			for (int i = 0; i < jobNames.length; ++i) {
				if(jobNames[i].equals(actualTask)) {
					Trigger jobTriggers[] = scheduler.getTriggersOfJob(jobNames[i], jobGroup);
					for (int j = 0; j < jobTriggers.length; ++j) {
						if (jobTriggers[j] instanceof CronTrigger) {
							CronTrigger cronTrigger = (CronTrigger) jobTriggers[j];
							if(recurringTasks.size() < maxRows) {
								recurringTasks.add(new CronTriggerWrapper(cronTrigger, _taskSession.getIMSEnvironment()));
							}
						}
					}
				}
			}
			return recurringTasks;
		} else {
			ImsEnvironment env = InternalServiceAccessor.getImsEnvironment(_taskSession.getIMSEnvironment());
			String jobGroup = env.getUniqueName();
			recurringTasks = new ArrayList();
			String[] jobNames = scheduler.getJobNames(jobGroup);

			// construct list of CronTriggerWrapper objects to represent the found 
			// CronTrigger objects
			//
			for (int i = 0; i < jobNames.length; ++i) {

				// avoid any jobs that are in a failed state and awaiting re-submission
				//
				if (jobNames[i].startsWith("ResubmitTask_"))
					continue;
	
				Trigger jobTriggers[] = scheduler.getTriggersOfJob(jobNames[i], jobGroup);
	
				for (int j = 0; j < jobTriggers.length; ++j) {
					if (jobTriggers[j] instanceof CronTrigger) {
						CronTrigger cronTrigger = (CronTrigger) jobTriggers[j];
						if(recurringTasks.size() < maxRows) {
							recurringTasks.add(new CronTriggerWrapper(cronTrigger, _taskSession.getIMSEnvironment()));
						}
					}
				}
			}
			return recurringTasks;
		}
	}
	
	/**
	 * Adds the trigger when its name matches curTaskName under the operator, ignoring case. An
	 * unknown operator adds nothing. Example: trigger "Nightly Sync" with CONTAINS "sync" matches.
	 */
	private void matchCondition(String curTaskNameOp, String name,
			String curTaskName, Vector recurringTasks, CronTrigger cronTrigger) {
		// Both sides are lowercased with the default locale before comparing.
		curTaskName = curTaskName.toLowerCase();
		name = name.toLowerCase();
		
		try {
			if(curTaskNameOp.equals("EQUALS") && name.equals(curTaskName)) {
				recurringTasks.add(new CronTriggerWrapper(cronTrigger, _taskSession.getIMSEnvironment()));
			} else if(curTaskNameOp.equals("CONTAINS") && name.contains(curTaskName)) {
				recurringTasks.add(new CronTriggerWrapper(cronTrigger, _taskSession.getIMSEnvironment()));
			} else if(curTaskNameOp.equals("STARTS_WITH") && name.startsWith(curTaskName)) {
				recurringTasks.add(new CronTriggerWrapper(cronTrigger, _taskSession.getIMSEnvironment()));
			} else if(curTaskNameOp.equals("ENDS_WITH") && name.endsWith(curTaskName)) {
				recurringTasks.add(new CronTriggerWrapper(cronTrigger, _taskSession.getIMSEnvironment()));
			}
		} catch (Exception ex) {
			
		}
	}

	/**
	 * Only records the deletion. Nothing is removed from the scheduler until generateEvents queues
	 * the events.
	 */
	public void deleteRecurringTask(CronTrigger trigger) throws Exception {
		recurringTasksToDelete.add(new CronTriggerWrapper(trigger, _taskSession.getIMSEnvironment()));
	}

	public void deleteRecurringTasks(List triggers) {
		recurringTasksToDelete.addAll(triggers);
	}
	
	/**
	 * Queues one DeleteRecurringTaskEvent per recorded entry as a secondary event of the task
	 * session. Each entry is read as a CronTriggerWrapper.
	 */
	public void generateEvents() throws Exception {
		Iterator i = recurringTasksToDelete.iterator();
		
		while(i.hasNext()) {
			
			CronTriggerWrapper triggerWrapper = (CronTriggerWrapper) i.next();
			CronTrigger trigger = triggerWrapper.getCronTrigger();
			
			String triggerName = trigger.getName();
			String triggerGroup = trigger.getGroup();

			// create and submit event to delete recurring task
			//
			IMSEvent deleteEvent = new DeleteRecurringTaskEvent(_taskSession, triggerName, triggerGroup);
			_taskSession.enqueueSecondaryEvent(deleteEvent);	
		}
	}
	/**
	 * This method needs to return a list of IM Event types which will be
	 * generated anywhere on the tab, so that a task which includes this
	 * tab can be set up to recognize all events which MAY be generated.
	 * 
	 * @return
	 */
	public Vector getEventsGeneratedFromTab() throws Exception {
		// If generateEvents ever queues another event type, it must be added here too.
		Vector results = new Vector();
		results.add(IMEventName.getName(DeleteRecurringTaskEvent.class));
		
		return results;
	}

	public SchemaElement[] getSchema(TabHandlerMetaDataContext mdcontext) throws Exception {
		return deleteTaskRecurrenceSchema;
	}
	
	/**
	 * Serializable row for the RecurringTasks schema, supplying Name, Task and NextFireTime from
	 * the wrapped trigger.
	 */
	public static class CronTriggerWrapper implements Serializable {
		private static final long serialVersionUID = 5547738375066804020L;

		CronTrigger trigger = null;
		Localizer localizer = null;
		String envID = null;
		
		public CronTriggerWrapper(CronTrigger trigger, String envID) {
			this.trigger = trigger;
			localizer = Localizer.getInstance();
			this.envID = envID;
		}
		
		public String getName() {
			return localizer.getConditionallyLocalizedString(trigger.getName());
		}
		
		public String getTask() {
			String taskTag = trigger.getJobName();
			String taskName = taskTag;
			
			// the job name is the task tag; fall back to it if the task cannot be found
			try {
				AdminTaskProvider adminTaskProvider = InternalServiceAccessor.getAdminTaskProvider(envID);
				AdminTask task = adminTaskProvider.findByTag(taskTag);
				// If findByTag yields null, the call on task throws inside the try and the tag is
				// shown instead.
				taskName = localizer.getConditionallyLocalizedString(task.getFriendlyName());
			} catch (Exception e) {
				taskName = taskTag;
			}
			
			return taskName;
		}
		
		/**
		 * The time zone of the JVM running the scheduler, named in the user's locale.
		 */
		public String getServerTimeZone() {
			return TimeZone.getDefault().getDisplayName(localizer.getLocale());
		}
		
		public String getNextFireTime() {
			Date nextFireTime = trigger.getNextFireTime();
			// A trigger that will not fire again shows an empty string.
			if(nextFireTime == null) {
				return "";
			}
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, localizer.getLocale());
			if(df instanceof SimpleDateFormat) {
				// Widens the short pattern's year to four digits, e.g. "M/d/yy h:mm a" becomes
				// "M/d/yyyy h:mm a".
				SimpleDateFormat sdf = new SimpleDateFormat(((SimpleDateFormat)df).toPattern().replaceAll("yy", "yyyy"), localizer.getLocale());
				df = sdf;
			}
			return df.format(nextFireTime);
		}
		
		public CronTrigger getCronTrigger() {
			return trigger;
		}
	}
}
