/*
 * Decides whether an event's status should be tracked and, if so, queues a status string built by
 * a reflectively loaded helper on the shared JMS queue singleton, tagged with the task session's
 * environment friendly name. The constructor builds the helper and fetches the queue, startUp
 * opens the queue's sender, and shutdown releases its connection. Readers later count or drain the
 * queued strings per environment. If the helper failed to load, every eligible event is tracked
 * and a null status string is queued.
 */
package com.talbevel.ims.statusnotification;

import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.bootstrap.Service;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;

import java.lang.reflect.Constructor;

import org.apache.log4j.Logger;

public class StatusNotificationService extends Service 
{	
	private static final Logger LOGGER = Logger.getLogger("ims.tmt.statusnotification.StatusNotificationService");
	
	/**
	 * Null when the reflective load in createStatusChangeSetHelper failed; both places that use it
	 * check for null first.
	 */
	private StatusChangeSetHelper statusChangeSetHelper = null;
	
	private StatusNotificationsJMSQueue snQueue = null;
	
	public StatusNotificationService() throws Exception
	{
		super("StatusNotificationService");
		statusChangeSetHelper = createStatusChangeSetHelper();
		snQueue = StatusNotificationsJMSQueue.getInstance();
	}
	
	  @Override
	    public void startUp() throws Exception
	    {
		  	// start reports failure by returning false rather than throwing, so startUp completes
		  	// normally either way and only the log shows the failure.
		  	boolean started = snQueue.start();
		  	if (started)
		  	{
		  		LOGGER.debug("Status Notification Service started successfully");
		  	}
		  	else
		  	{
		  		LOGGER.debug("Failed to start Status Notification Service");
		  	}
	    }
	  
	  @Override
			public void shutdown() throws Exception
			{
		  		LOGGER.debug("Shutting down Status Notification Service");
		  		snQueue.cleanup();
			}
	    
	  /** Creates and returns a statusChangeSetHelper. */
         public static StatusChangeSetHelper createStatusChangeSetHelper() {
	         	StatusChangeSetHelper statusChangeSetHelper = null;
	         	// The class is loaded through the console class loader and needs a public
	         	// no-argument constructor. It must also implement StatusChangeSetHelper; any
	         	// failure, including a failed cast, is logged and null is returned.
	         	String statusChangeSetHelperClassName = "com.ca.identitymanager.statusnotification.util.StatusChangeSetHelperImpl";

	         	LOGGER.debug("Loading status change set helper. providerClass = '" + statusChangeSetHelperClassName + "'");
	         	try {
	         		@SuppressWarnings("unchecked")
	                         Class providerClass = InternalServiceAccessor.getConsoleClassLoader().loadClass(statusChangeSetHelperClassName);
	         		@SuppressWarnings("unchecked")
	                         Constructor constructor = providerClass.getConstructor();
	         		statusChangeSetHelper = (StatusChangeSetHelper)(constructor.newInstance());
	         		if (null != statusChangeSetHelper) 
	         		{
	         			LOGGER.debug("Successfully created instance of '" + statusChangeSetHelperClassName + "'");
	         		}
	         	}
	         	catch (Exception e) 
	         	{
	         		LOGGER.error("Could not load provider, providerClass = " + statusChangeSetHelperClassName + ". Error: " + e);
	         	}

	         	return statusChangeSetHelper;
	         }

	 	/**
	 	 * Returns true if the status of the event has to be tracked
	 	 * 
	 	 * @param evt, event for which status has to be tracked
	 	 */
	 	public boolean isStatusTrackingNeededForEvent(IMSEvent evt) throws Exception {
	 		// Three gates must all pass: a non-null event, a task session with status
	 		// notifications enabled, and an event that is not an audit event.
	 		if ((null != evt) && evt.getTaskSession().isTrackTaskStatusNotifications() && !evt.isAuditEvent()) {

	 			// Task events are always tracked; other events only if the change set helper does not reject them
	 			if (!evt.isTaskEvent() && (null != statusChangeSetHelper) && !statusChangeSetHelper.isStatusTrackingNeededForEventAction(evt)) {
	 				return false;
	 			}
	 			return true;
	 		}

	 		return false;
	 	}

	 	/**
	 	 * Queues the message delivery
	 	 * 
	 	 * @param evt, event for which status message has to be delivered
	 	 */
	 	public final boolean processEvent(IMSEvent evt) throws Exception {
	 		// When tracking is off, nothing is queued and false is returned.
	 		if (!isStatusTrackingNeededForEvent(evt)) {
	 			
	 			LOGGER.debug("Track task status notification not enabled for event " + evt);
	 			return false;
	 		}
	 		String statusDetails = null;
	 		boolean status = false;
	 		try {
	 			if (statusChangeSetHelper != null)
	 				statusDetails = statusChangeSetHelper.buildStatusChangeSet(evt);
	 			
	 			// The friendly name becomes the message's environment property. It must equal the
	 			// envName later passed to retrieveStatusNotifications for the message to be read
	 			// back.
	 			status = snQueue.enqueStatus(statusDetails, evt.getTaskSession().getIMSEnvironmentFriendlyName());
	            
	             return status;
	 		}
	 		catch (Exception e) {
	 			LOGGER.error("Error while processing event status notification for event " + evt + ". Error:" + e);
	 			// Rethrown after logging. enqueStatus itself never throws, so this mainly covers
	 			// helper and task session failures.
	 			throw e;
	 		}
	 	}
	 	
	 	public int getStatusNotificationsCount(String env)
	 	{
	 		// Counts by browsing, so the messages stay on the queue; the queue returns 0 if
	 		// browsing fails.
	 		return snQueue.getStatusesCount(env);
	 	}
	 	
	 	/**
	 	 * Returns the status notifications from the queue
	 	 * 
	 	 * @return String containing the status notifications
	 	 */
	 	public final String retrieveStatusNotifications(String envName, int count) throws Exception {
	 		String statusDetails = null;
	 		try
	 		{
	 			// Removes up to count messages for envName, where -1 means all that are available.
	 			// Returns null if no receiver could be made, or an empty string if fetching
	 			// failed.
	 			statusDetails = snQueue.getStatusDetails(envName, count);
	 			return statusDetails;
	 		}
	 		catch (Exception e) {
	 			LOGGER.error("Error while retrieving statuses. Error:" + e);
	 			throw e;
	 		}
	 	}

}
