/*
 * Tab handler that, when events are generated, enqueues one certification reminder notification
 * per user in the tab's resources. Each notification goes on the task session's secondary event
 * queue. The "reminderType" configuration property selects between the regular and the final
 * reminder event for every user alike. getEventsGeneratedFromTab reports both event names so
 * metadata covers whichever type the configuration picks.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.TabHandlerContext;
import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.events.CertificationRequiredFinalReminderNotificationEvent;
import com.talbevel.ims.events.CertificationRequiredReminderNotificationEvent;
import com.talbevel.llsdk6.imsapi.managedobject.User;

import java.util.Vector;

/**
 * This class is a tab handler used to send out certification reminder
 * notifications for the users of the certification process.
 */

public class SendCertificationReminderTabHandler extends CertificationProcessTabHandlerBase
{

	private static final long serialVersionUID = 2403308213813190384L;

	public static final String REMINDER_TYPE = "reminderType";

	/**
	 * Initialize the tab handler.
	 *
	 * @param context
	 *            The context.
	 * @exception Exception
	 *                Exception
	 */
	public void initialize(TabHandlerContext context) throws Exception
	{
		super.initialize(context);

	}

	public void generateEvents() throws Exception
	{
		TheContainer.logDebugMessage("In tag " + _tagName + " generate events");
		Vector attributes = new Vector();
		attributes.elements();

		// Only the exact value "page.task.remindertype" selects the regular reminder; any other
		// value selects the final reminder.
		String reminderType = _configProperties.getString(REMINDER_TYPE);

		// Every resource is cast to User, so a non-User element throws ClassCastException and
		// stops the loop part-way, after earlier events were already enqueued.
		Vector addedResources = getResources();

		for (int i = 0; i < addedResources.size(); i++)
		{
			User user = (User) addedResources.elementAt(i);
			if (reminderType.equals("page.task.remindertype"))
			{
				CertificationRequiredReminderNotificationEvent reminder = new CertificationRequiredReminderNotificationEvent(_taskSession, user);
				TheContainer.logDebugMessage("Enqueing event " + reminder.getEventName() + " for object " + user.getUniqueName());
				// Workflow settings from the configuration are applied to each event before it is
				// queued.
				TabHandlerHelper.setTaskWorkflow(reminder, _configProperties);
				_taskSession.enqueueSecondaryEvent(reminder);
			}
			else
			{
				CertificationRequiredFinalReminderNotificationEvent reminder = new CertificationRequiredFinalReminderNotificationEvent(_taskSession,
						user);
				TheContainer.logDebugMessage("Enqueing event " + reminder.getEventName() + " for object " + user.getUniqueName());
				TabHandlerHelper.setTaskWorkflow(reminder, _configProperties);
				_taskSession.enqueueSecondaryEvent(reminder);
			}
		}

	}

	public Vector getEventsGeneratedFromTab(TabHandlerMetaDataContext mdcontext) throws Exception
	{
		// A new Vector is built on each call, so callers may modify it freely.
		Vector results = new Vector();
		results.add("CertificationRequiredReminderNotificationEvent");
		results.add("CertificationRequiredFinalReminderNotificationEvent");
		return results;
	}
}
