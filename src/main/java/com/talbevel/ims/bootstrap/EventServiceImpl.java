/*
 * Posts workflow events to a JMS queue, keeps them on disk when sending fails, and reposts them
 * later. It also builds events by reflection, looks up event definitions registered as plugins,
 * and cancels, rejects or retries events inside persistence transactions. startUp builds the
 * shared connection, session, sender and browser through createSender, registers a message
 * listener, and fills the static name-to-definition map that shutdown clears. Each post carries
 * four values (task ID, event ID, environment OID, priority); on a failed send they are appended
 * to a per-environment lost-events file, which readEvents replays at the pace set by a
 * TaskResubmissionPolicy. Outside clustered deployments, sends share one sender under this
 * object's monitor, and onException rebuilds that connection when the provider reports an error or
 * the session has been dropped.
 */
package com.talbevel.ims.bootstrap;

import com.talbevel.idmutils.ApplicationInfoHelper;
import com.talbevel.imapi.ManualActivityEvent;
import com.talbevel.imapi.ext.EventDefinition;
import com.talbevel.imapi.impl.IMPersistentContextImpl;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.IMSState;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.businessprocess.WorkflowService;
import com.talbevel.ims.events.IMTaskEvent;
import com.talbevel.ims.j2ee.J2EEVendor;
import com.talbevel.ims.j2ee.ServiceLocator;
import com.talbevel.ims.persistence.DBDAOFactory;
import com.talbevel.ims.persistence.PersistenceProvider;
import com.talbevel.ims.persistence.PersistenceProviderFactory;
import com.talbevel.ims.statusDetail.RuntimeStatusDetailImpl;
import com.talbevel.ims.statusDetail.RuntimeStatusDetailService;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.WorkflowApprovalPolicyHelper;
import com.talbevel.llsdk6.imsapi.managedobject.TaskResubmissionPolicy;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.RelationshipActionType;
import com.talbevel.llsdk6.imsimpl.ImsApiFactory;
import com.talbevel.rtl.msg.jms.JMSBaseMsgRouter;
import com.talbevel.rtl.msg.jms.JMSListenersContainer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Vector;

import javax.jms.DeliveryMode;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;

/**
 * Implementation of the EventService.
 */
public class EventServiceImpl extends EventService implements ExceptionListener {

	/**
	 * Keys for the four values of an event; the same names serve as JMS message properties, read
	 * back in postEvent(Message), and as keys in the event files written by writeEvents and
	 * _writeEvent.
	 */
	private static final String IMS_PRIORITY = "ims_priority";
	private static final String IMS_ENV_OID = "ims_envOID";
	private static final String IMS_EVENT_ID = "ims_eventID";
	private static final String IMS_TASK_ID = "ims_taskID";
	/**
	 * Marker in the name of the per-environment append file, as in 42_lost_events.properties for
	 * environment OID 42; readEvents uses it to tell those files from single-event files.
	 */
	private static final String LOST_EVENTS_FILENAME = "lost_events";
	private static final String NEW_LINE = "\n";
	/**
	 * readEvents skips lines starting with this; Properties.store writes its header comment and
	 * its timestamp on such lines.
	 */
	private static final String COMMENT = "#";
	/**
	 * Resolves to user.dir/iam/<user context>/events, with each slash in the user context turned
	 * into the platform separator, so a context of a/b nests two folders. Computed once when the
	 * class loads.
	 */
	private static final String EVENTS_TMP_DIR = System.getProperty("user.dir") + File.separator + "iam" + 
			File.separator + ApplicationInfoHelper.getInstance().getUserContext().replace('/', File.separatorChar) + File.separator + "events";
    /**
     * Same layout as the events folder but ending in PostRequest; postRequestedEvents looks here
     * for <envoid>.properties.
     */
    private static final String EVENTS_TMP_DIR_POSTREQUEST = System.getProperty("user.dir") + File.separator + "iam" + 
			File.separator + ApplicationInfoHelper.getInstance().getUserContext().replace('/', File.separatorChar) + File.separator + "PostRequest";

    /**
     * Key under which the listener is registered with JMSListenersContainer in startUp.
     */
    private static final String COM_TALBEVEL_IMS_MSG_QUEUE = "com.talbevel.ims.msg.queue";
	private static final Logger LOGGER = Logger.getLogger("ims.tmt.events");

	/**
	 * Shared JMS objects built together by createSender and reset together by releaseConnection; a
	 * null mSession is the signal for getSession and onException to rebuild them all.
	 */
	private QueueSession mSession = null;
	private QueueSender mSender = null;
	private QueueConnectionFactory mConFactory = null;
	private QueueConnection mConnection = null;
	private Queue mQueue = null;

    /**
     * Browser on the shared queue, recreated each time createSender runs.
     */
    private QueueBrowser queueBrowser = null;

    /**
	 * Subscriber for event service
	 */
	private IMSMessageListener listener = null;

    /**
	 * Event name to event definition mapping.
	 */
	private static final Map<String, EventDefinition> nameToDef = new HashMap<String, EventDefinition>();

	/* Default Constructor. */
	public EventServiceImpl() throws Exception {
	}

	/* (non-Javadoc)
	 * @see com.talbevel.ims.bootstrap.EventService#startUp()
	 */
	public void startUp() throws Exception {
		// Failures are logged and swallowed, so startup never fails. Event definitions are
		// registered after the sender and listener, even if sending setup fails.
		try {
			createSender();
			LOGGER.debug("Started event service");

            // The listener is created and registered only if createSender succeeded, since any
            // exception there jumps straight to the catch.
            listener = new IMSMessageListener();
			TheContainer.logInfoMessage("Adding IMS Listener: " + listener.getClass().getName(),
										"NISContainer");
			JMSListenersContainer.getInstance().addListener(COM_TALBEVEL_IMS_MSG_QUEUE, listener);
		} catch (Exception ex) {
			LOGGER.error(ex);
			LOGGER.debug("Failed to start Event service");
		}
		try {
			// Each EventDefinition plugin is keyed by its event name; when two plugins share a
			// name, the later one from the iterator replaces the earlier. The map is static, so
			// all instances see the same definitions.
			Iterator iter = ImsApiFactory.getPluginManager().getPlugins("EventDefinition").iterator();
			while (iter.hasNext()) {
				EventDefinition eventDefinition = (EventDefinition) iter.next();
				nameToDef.put(eventDefinition.getEventName(), eventDefinition);
			}
		} catch (Exception ex) {
			LOGGER.error(ex);
			LOGGER.debug("Failed to start Event service");
		}
	}

	/* (non-Javadoc)
	 * @see com.talbevel.ims.bootstrap.EventService#postLostEvents(com.talbevel.llsdk6.imsapi.managedobject.TaskResubmissionPolicy, java.lang.String)
	 */
	public void postLostEvents(TaskResubmissionPolicy taskResubmissionPolicy,String envUniqueName){
		try {
        	// The resubmission work runs on its own new thread, so this call returns at once; the
        	// catches cover only building and starting that thread, not failures inside it.
        	EventPostingThread eventPostingThread = new EventPostingThread(taskResubmissionPolicy,this,envUniqueName);
          
			Thread eventPostingThreadRunnable = new Thread(eventPostingThread);
			eventPostingThreadRunnable.start();
		}
		catch (SecurityException e) {
			LOGGER.error("Unable to access " + EVENTS_TMP_DIR, e);
		} catch (Throwable e) {
			LOGGER.error("Unable to access " + EVENTS_TMP_DIR, e);
		}
	}

    /**
     * Posts the events listed in the request file of the given environment and deletes the file.
     * The file contains the event IDs as a comma separated list.
     * 
     * @param envoid environment OID for which the request was specified
     * @return String returns status
     */
	public String postRequestedEvents(String envoid) {

	    	// The result is a status string: a success message, a failure message naming the
	    	// missing file or folder, or the empty initial value when an exception was caught.
	    	File eventsDir = new File(EVENTS_TMP_DIR_POSTREQUEST);
	    	
	    	String pass = "";
	    	
	    	try {
		        if (eventsDir.exists()) {
		            File[] eventFiles = eventsDir.listFiles();
		            boolean fileFound = false;
		            int i=0;
		
		            // Matches by full path string, so the file must be named exactly
		            // <envoid>.properties directly inside the folder; i keeps the index of the
		            // match for reading and deleting it.
		            for (i=0;i<eventFiles.length;i++)
		            	if(eventFiles[i].toString().contentEquals(eventsDir+File.separator+envoid+".properties")){
		            		fileFound = true;
		            		break;
		            	}
		            if(!fileFound){
		                return "Post Events failure: Could not find file " + eventsDir+File.separator+envoid+".properties";
		            }
		            FileReader fin = new FileReader(eventFiles[i]);
                    Scanner src = new Scanner(fin);                          
                    try {
                    // The delimiter is a run of commas, whitespace, asterisks or newlines, so a
                    // file holding "e1, e2" on one line and "e3" on the next yields the IDs e1, e2
                    // and e3.
                    src.useDelimiter("[,\\s*\\n]+");
                    while (src.hasNext()){
                    	String eventID = src.next();
                    	eventID.trim();
                    	LOGGER.warn("Posting Event ID " +eventID);
                    	// Task session details are looked up for each event, and the event is
                    	// posted with priority 0 rather than a stored priority.
                    	Map<String, String> tasksessionDetailsMap = PersistenceProviderFactory.getPersistenceProvider(envoid).getTaskSessionEnvironmentIdEventPriority(eventID);
						postEvent(tasksessionDetailsMap.get(DBDAOFactory.TS_ID), eventID,envoid,0);
                    }
                    LOGGER.warn("All Events posted successfully! ");
                    pass = "Posted Events successfully.";
                    } finally {
                        // Scanner and reader are closed here, so the file is no longer held open
                        // when it is deleted below.
                        src.close();
                        fin.close();
                    }
                    // If the delete is refused, the file is only scheduled for removal at JVM
                    // exit; until then a second request for the same environment finds it and
                    // posts the same IDs again.
                    if (! eventFiles[i].delete()) {
                    	eventFiles[i].deleteOnExit();
                    	LOGGER.warn("Deleting file "+eventsDir+File.separator+envoid+".properties");
                    }
		            return pass;
		        }
		        // A missing folder is created so a later request can place its file there, but
		        // this call still reports failure.
		        eventsDir.mkdirs();
		        return "Post Events failure: Folder " + EVENTS_TMP_DIR_POSTREQUEST + " not found! ";
			}
			catch (SecurityException e) {
				LOGGER.error("Unable to access " + EVENTS_TMP_DIR_POSTREQUEST, e);
				return pass;
			} catch (Throwable e) {
				LOGGER.error("Unable to access " + EVENTS_TMP_DIR_POSTREQUEST, e);
				return pass;
			}
	    }
	
	/**
	 * Read event properties from the file.
	 * @param event file that contains event details
	 */
	private Properties _readEvent(File event) {
		Properties props = null;
		InputStream is = null;
		try {
			// props is created before the stream is opened, so callers get an empty Properties
			// object, not null, when the file cannot be read; each failure is only logged.
			props = new Properties();
			is = new FileInputStream(event);
			props.load(is);
		} catch (FileNotFoundException e) {
			LOGGER.error("Unable to load event " + event, e);
		} catch (IOException e) {
			LOGGER.error("Unable to load event " + event, e);
		} catch (SecurityException e) {
			LOGGER.error("Unable to load event " + event, e);
		} catch (IllegalArgumentException e) {
			LOGGER.error("Unable to load event " + event, e);
		} catch (Throwable e) {
			LOGGER.error("Unable to load event " + event, e);
		} finally {
			// Closing in finally releases the file handle even when load fails.
			if (is != null) {
				try {
					is.close();
					is = null;
				} catch (IOException e) {
					LOGGER.error("Unable to close input stream ", e);
				}
			}
		}
		return props;
	}

	/**
	 * Create JMS sender.
	 */
	protected void createSender() throws Exception, JMSException {
		// Looks up the connection factory and queue by the names alias_qcf and alias_ims_queue
		// through ServiceLocator; any lookup or JMS error propagates to the caller, startUp or
		// onException.
		mConFactory = (QueueConnectionFactory) ServiceLocator.getInstance().lookup("alias_qcf");
		mConnection = mConFactory.createQueueConnection();
		// Registering this object as the ExceptionListener makes the provider call onException
		// when the connection fails, which rebuilds these fields.
		mConnection.setExceptionListener(this);
        mQueue = (Queue) ServiceLocator.getInstance().lookup("alias_ims_queue");
		// A non-transacted, auto-acknowledge session, so each send stands on its own with no
		// commit call.
		mSession = mConnection.createQueueSession(false, QueueSession.AUTO_ACKNOWLEDGE);
		mSender = mSession.createSender(mQueue);
		// A null sender is only logged; the method continues and still creates the browser.
		if (mSender == null) {
			LOGGER.error("Could not establish a Sender to the Q. Cannot Send Runtime status details");
		}
        queueBrowser = mSession.createBrowser(mQueue);
	}
	
	/* (non-Javadoc)
	 * @see com.talbevel.ims.bootstrap.EventService#shutdown()
	 */
	public void shutdown() throws Exception {
		LOGGER.debug("Shutdown event Service");
		releaseConnection();
	    // The definition map is static, so clearing it affects every instance until startUp runs
	    // again.
	    nameToDef.clear();
	}

	/**
	 * Close JMS connection.
	 */
	protected void releaseConnection() {
		// Does nothing when no connection exists, so a second call is harmless.
		if (mConnection != null) {
			try {
				// Under JMS rules, closing the connection also closes the session, sender and
				// browser made from it; the fields are nulled even if close throws, so the next
				// getSession call rebuilds them.
				mConnection.close();
			} catch (JMSException e) {
				LOGGER.error("Unable to close JMS connection", e);
			} catch (Throwable e) {
				LOGGER.error("Unable to close JMS connection", e);
			}
			mConFactory = null;
			mConnection = null;
			mSession = null;
			mQueue = null;
			mSender = null;
		}
	}

	/* (non-Javadoc)
	 * @see com.talbevel.ims.bootstrap.EventService#postEvent(java.lang.String, java.lang.String)
	 */
	public void postEvent(String eventID, String envOID) throws Exception {
		try {
			// Get the TaskSessionID and the environment ID here
			Map<String, String> tasksessionDetailsMap = PersistenceProviderFactory.getPersistenceProvider(envOID).getTaskSessionEnvironmentIdEventPriority(eventID);
			postEvent(tasksessionDetailsMap.get(DBDAOFactory.TS_ID), eventID, envOID,
					Integer.parseInt(tasksessionDetailsMap.get(DBDAOFactory.TS_PRIORITY)));
		} catch (Exception e) {
			LOGGER.error("Unable to get PersistenceProvider for environment ID '" + envOID + "'", e);
		}
	}

	/**
	 * Posts an event by sending a JMS message to the JMS destination, using a separate connection/session.
	 * 
	 * @throws JMSException
	 */
	private boolean sendEventToQueue(String eventID, HashMap<String, Object> headers, int attemptNo, int priority) throws JMSException {
	    // Used only on clustered deployments: opens a fresh connection and client-acknowledge
	    // session for this one message, so it shares no session with other callers; it still needs
	    // mConFactory and mQueue from createSender.
	    boolean delivered = false;
	    QueueConnection qConnection = mConFactory.createQueueConnection();
        try {
        QueueSession qSession = qConnection.createQueueSession(false, QueueSession.CLIENT_ACKNOWLEDGE);
        QueueSender qSender = qSession.createSender(mQueue);
        if (qSender == null) {
            LOGGER.error("Could not establish a Sender to the Q. Cannot Send notifications to the RCM server");
            return false;
        }
        qConnection.start();
        TextMessage msg = qSession.createTextMessage(eventID);
        JMSBaseMsgRouter.fillMessage(msg, headers);
        JMSBaseMsgRouter.fillJMSHeaders(msg, headers);
        // Sent as persistent with no expiry (0); the JMS priority is whatever the message holds
        // after the two fill calls, and the priority argument is only logged.
        qSender.send(msg, DeliveryMode.PERSISTENT, msg.getJMSPriority(), 0L);
        LOGGER.info("Sent message msgId=" + msg.getJMSMessageID() + " for " + eventID + " with priority=" + priority);
        qSession = null;
        qSender = null;
        delivered = true;
        } finally {
            // The connection is closed whether or not sending throws; a JMSException still
            // propagates to postEvent, which counts it as a failed attempt.
            qConnection.close();
        }
        return delivered;
    }
	
	/*
	 * (non-Javadoc)
	 * @see com.talbevel.ims.bootstrap.EventService#postEvent(java.lang.String, java.lang.String, java.lang.String, int)
	 */
	public void postEvent(String taskID, String eventID, String envOID, int priority) {
		// Tries at most three sends. The message text is the event ID, and the headers map carries
		// all four values to the two JMSBaseMsgRouter fill calls.
		boolean delivered = false;
		int attemptNo = 0;
		HashMap<String, Object> headers = new HashMap<String, Object>();
		headers.put(IMS_TASK_ID, taskID);
		headers.put(IMS_EVENT_ID, eventID);
		headers.put(IMS_ENV_OID, envOID);
		headers.put(IMS_PRIORITY, new Integer(priority));
		
		File file = null;
		// Guards writeEvents so the headers are appended to the lost-events file at most once per
		// call, however many attempts fail.
		boolean isEventWritten = false;
		do {
			try {
				LOGGER.info("Posting message for event " + eventID + " with priority=" + priority);
				LOGGER.debug("Posting event from " + eventID + ", attempt number " + attemptNo + " ...");
				// On a clustered deployment each attempt uses its own connection; elsewhere all
				// callers share mSender under this object's lock, so sends from several threads
				// never interleave on the shared session.
				if(J2EEVendor.isJBossCluster()){
	                delivered  = sendEventToQueue(eventID, headers, attemptNo, priority);
                } else {
	                synchronized (this) {
	                // getSession rebuilds the connection through onException when an earlier
	                // failure dropped mSession; if that rebuild also fails, the null session
	                // throws here and the Throwable branch counts the attempt as failed.
	                TextMessage msg = getSession().createTextMessage(eventID);
                    JMSBaseMsgRouter.fillMessage(msg, headers);
                    JMSBaseMsgRouter.fillJMSHeaders(msg, headers);
                    mSender.send(msg, DeliveryMode.PERSISTENT, msg.getJMSPriority(), 0L);
                    LOGGER.info("Sent message msgId=" + msg.getJMSMessageID() + " for " + eventID + " with priority=" + priority);
                    delivered = true;
                    }
	            }
			} catch (JMSException jmse) {
				// On the first failure the event is saved to disk before any retry, so readEvents
				// can replay it if all three attempts fail.
				if (!isEventWritten){
					isEventWritten = writeEvents(headers);				
				}
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				// The provider's linked exception is printed ahead of the JMSException so both
				// traces land in one log entry.
				Exception linkedException =jmse.getLinkedException();
				if(linkedException!=null) {
					linkedException.printStackTrace(pw);
				}
				jmse.printStackTrace(pw);
				LOGGER.error("Error sending a message for the event " + eventID);
				LOGGER.error(sw.getBuffer().toString());
				// Dropping the session makes the next attempt's getSession call rebuild the
				// connection; the clustered path opens its own connection and is not affected.
				synchronized (this) {
					mSession = null;
				}
			} catch (Throwable e) {
				if (!isEventWritten){
					isEventWritten = writeEvents(headers);
				}
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				Throwable linkedException =e.getCause();
				if(linkedException!=null) {
					linkedException.printStackTrace(pw);
				}
				e.printStackTrace(pw);
				LOGGER.error("Error sending a message for the event " + eventID);
				LOGGER.error(sw.getBuffer().toString());
				synchronized (this) {
					mSession = null;
				}
			}
			attemptNo++;
		} while ((!delivered) && (attemptNo < 3)); // Try 3 times at most.
		if (delivered) {
			// Nuke posted file
			if ((file != null) && (! file.delete())) file.deleteOnExit();
		}
	}

	/* (non-Javadoc)
	 * @see com.talbevel.ims.bootstrap.EventService#postEvent(javax.jms.Message)
	 */
	public void postEvent(Message msg) throws Exception {
		// Reposts a message received from the queue by reading back the four properties that
		// postEvent set on it; JMS errors from reading them go to the caller.
		postEvent(msg.getStringProperty(IMS_TASK_ID), msg.getStringProperty(IMS_EVENT_ID),
				msg.getStringProperty(IMS_ENV_OID), msg.getIntProperty(IMS_PRIORITY));
	}

	/**
	 * Serialize an event to the file.
	 * @param eventID event identifier
	 * @param envOID environment identifier 
	 * @param headers event properties
	 */
	private File _writeEvent(String eventID, String envOID, HashMap<String, Object> headers) {
		// Each header value is stored in its toString form, so the Integer priority becomes
		// decimal text for later parsing.
		Properties props = new Properties();
		for (String key : headers.keySet()) {
			props.setProperty(key, headers.get(key).toString());
		}
		OutputStream os = null;
		try {
			// One file per event, named <envOID>_<eventID>_<current millis>.properties, for
			// example 42_e7_1000.properties; the name lacks lost_events, so readEvents treats it
			// as a single-event file and posts it through postEvent(File). Any failure returns
			// null.
			File file = new File(EVENTS_TMP_DIR, envOID + "_" + eventID + "_" + System.currentTimeMillis() + ".properties");
			os = new FileOutputStream(file);
			props.store(os, "Unable to post event");
			return file;
		} catch (FileNotFoundException e) {
			LOGGER.error("Unable to write event to the file: " + headers, e);
			return null;
		} catch (IOException e) {
			LOGGER.error("Unable to write event to the file: " + headers, e);
			return null;
		} catch (Throwable t) {
			LOGGER.error("Unable to write event to the file: " + headers, t);
			return null;
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					LOGGER.error("Unable to close file", e);
				}
			}
		}
	}

	/**
	 * Called under this object's lock from postEvent; onException synchronizes on the same object,
	 * so the rebuild cannot overlap a send. Passing null lets onException stop as soon as mSession
	 * is set again.
	 */
	private QueueSession getSession() {
		if (mSession == null) {
			onException(null);
		}
		return mSession;
	}

    /**
	 * @see com.talbevel.ims.bootstrap.EventService#findEventDefinitionByName(java.lang.String)
	 */
    public EventDefinition findEventDefinitionByName(String eventName) {
        // Looks only in the map filled by startUp, so it returns null for an unknown name and for
        // every name before startUp or after shutdown.
        return nameToDef.get(eventName);
    }

    /**
	 * @see com.talbevel.ims.bootstrap.EventService#findEventDefinition(com.talbevel.llsdk6.imsapi.type.ActionType, com.talbevel.llsdk6.imsapi.type.ObjectType)
	 */
    public EventDefinition findEventDefinition(ActionType actionType, ObjectType objectType) {
        EventDefinition rslt = null;
	    // Scans the plugin list on each call instead of the name map, taking the first definition
	    // whose action and object type both equal the arguments by identity.
	    Iterator iter = ImsApiFactory.getPluginManager().getPlugins("EventDefinition").iterator();
	    while (iter.hasNext()) {
	        EventDefinition eventDefinition = (EventDefinition) iter.next();
	        if ((eventDefinition.getActionType() == actionType) && (eventDefinition.getObjectType() == objectType)) {
	            rslt = eventDefinition;
	            break;
	        }
	    }
	    // Falls back to definitions registered for ObjectType.ALL; the recursive call passes ALL,
	    // so it cannot recurse again. Example: no match for a specific object type yields the ALL
	    // definition for that action, or null.
	    if ((rslt == null) && (objectType != ObjectType.ALL)) {
	        rslt = findEventDefinition(actionType, ObjectType.ALL);
	    }
	    return rslt;
    }

    /**
	 * @see com.talbevel.ims.bootstrap.EventService#findEventDefinitions(com.talbevel.llsdk6.imsapi.type.ActionType, com.talbevel.llsdk6.imsapi.type.ObjectType)
	 */
    public List<EventDefinition> findEventDefinitions(ActionType actionType, ObjectType objectType) {
        // Collects every exact match in plugin order.
        Vector<EventDefinition> eventDefinitions = new Vector<EventDefinition>();
	    Iterator iter = ImsApiFactory.getPluginManager().getPlugins("EventDefinition").iterator();
	    while (iter.hasNext()) {
	        EventDefinition eventDefinition = (EventDefinition) iter.next();
	        if ((eventDefinition.getActionType() == actionType) && (eventDefinition.getObjectType() == objectType)) {
	            eventDefinitions.add(eventDefinition);
	        }
	    }
	    // Only when there is no exact match are the ALL definitions returned instead; the cast
	    // holds because this method always builds a Vector.
	    if ((eventDefinitions.size() == 0) && (objectType != ObjectType.ALL)) {
	        eventDefinitions = (Vector<EventDefinition>) findEventDefinitions(actionType, ObjectType.ALL);
	    }
	    return eventDefinitions;
    }

    /**
	 * @see com.talbevel.ims.bootstrap.EventService#findEventDefinition(com.talbevel.llsdk6.imsapi.type.RelationshipActionType, com.talbevel.llsdk6.imsapi.type.ObjectType, java.lang.String, com.talbevel.llsdk6.imsapi.type.ObjectType)
	 */
    public EventDefinition findEventDefinition(RelationshipActionType actionType, ObjectType objectType, String relationshipName, ObjectType relatedObjectType) {
        EventDefinition rslt = null;
	    Iterator iter = ImsApiFactory.getPluginManager().getPlugins("EventDefinition").iterator();
	    while (iter.hasNext()) {
	        EventDefinition eventDefinition = (EventDefinition) iter.next();
	        // A definition matches when its relationship action and object type are equal, its
	        // relationship name is null (matching any name) or equal to the argument, and the
	        // related type equals either its secondary or its related object type.
	        if ((eventDefinition.getRelationshipActionType() == actionType) && (eventDefinition.getObjectType() == objectType) && ((eventDefinition.getRelationshipName() == null) || eventDefinition.getRelationshipName().equals(relationshipName)) && ((eventDefinition.getSecondaryObjectType() == relatedObjectType) || (eventDefinition.getRelatedObjectType() == relatedObjectType))) {
	            rslt = eventDefinition;
	            break;
	        }
	    }
	    // Fallback order: first relax the object type to ALL, then the related object type; each
	    // recursive call can relax the other side too, so the search ends with both at ALL or with
	    // null.
	    if ((rslt == null) && (objectType != ObjectType.ALL)) {
	        rslt = findEventDefinition(actionType, ObjectType.ALL,  relationshipName,  relatedObjectType);
	    }
	    if ((rslt == null) && (relatedObjectType != ObjectType.ALL)) {
	        rslt = findEventDefinition(actionType, objectType,  relationshipName,  ObjectType.ALL);
	    }
	    return rslt;
    }

    /**
     * Keeps only the text after the last dot, so com.x.CreateEvent becomes CreateEvent and a name
     * with no dot is unchanged; the short form is what the createEvent methods look up in the name
     * map.
     */
    private static String fixEventName(String eventName) {
        String name = eventName;
        int p = name.lastIndexOf('.');
        if (p != -1) {
            name = name.substring(p + 1);
        }
        return name;
    }

    /**
	 * @see com.talbevel.ims.bootstrap.EventService#createEvent(TaskSession, String)
	 */
    public IMSEvent createEvent(TaskSession session, String eventName) {
        eventName = fixEventName(eventName);
        EventDefinition definition = findEventDefinitionByName(eventName);
        Class clazz = definition.getEventClass();
        Constructor[] constructors = clazz.getConstructors();
        // Tries constructors taking (session, eventName) first and falls back to (session) alone;
        // the result is null when neither shape fits.
        Object[] args = new Object[] {session, eventName};
        IMSEvent event = buildEvent(constructors, args);
        if (event == null) {
            args = new Object[] {session};
            event = buildEvent(constructors, args);
        }
        return event;
    }

    /**
	 * @see com.talbevel.ims.bootstrap.EventService#createEvent(TaskSession, String, Object)
	 */
    public IMSEvent createEvent(TaskSession session, String eventName, Object subject) {
        eventName = fixEventName(eventName);
        EventDefinition definition = findEventDefinitionByName(eventName);
        Class clazz = definition.getEventClass();
        Constructor[] constructors = clazz.getConstructors();
        // Argument shapes are tried from most to least specific: (session, name, subject),
        // (session, name), (session, subject), (session); the first shape some constructor accepts
        // is used.
        Object[] args = new Object[] {session, eventName, subject};
        IMSEvent event = buildEvent(constructors, args);
        if (event == null) {
            args = new Object[] {session, eventName};
            event = buildEvent(constructors, args);
        }
        if (event == null) {
            args = new Object[] {session, subject};
            event = buildEvent(constructors, args);
        }
        if (event == null) {
            args = new Object[] {session};
            event = buildEvent(constructors, args);
        }
        return event;
    }

    /**
	 * @see com.talbevel.ims.bootstrap.EventService#createEvent(String, Object[])
	 */
    public IMSEvent createEvent(String eventName, Object[] args) {
        eventName = fixEventName(eventName);
        EventDefinition definition = findEventDefinitionByName(eventName);
        Class clazz = definition.getEventClass();
        Constructor[] constructors = clazz.getConstructors();
        // The caller's array is passed as given, with no fallback shapes, so null comes back when
        // no constructor accepts it.
        return buildEvent(constructors, args);
    }

    /**
	 * @see com.talbevel.ims.bootstrap.EventService#createEvent(TaskSession, String, Object, String, Object, Object)
	 */
    public IMSEvent createEvent(TaskSession session, String eventName, Object primaryObject, String relationshipName, Object relatedObject, Object relationship) {
        eventName = fixEventName(eventName);
        EventDefinition definition = findEventDefinitionByName(eventName);
        Class clazz = definition.getEventClass();
        Constructor[] constructors = clazz.getConstructors();
        // Four shapes in order: all six values, the same without the name, the name with the two
        // objects, then the two objects alone; the last two drop relationshipName and relationship
        // together.
        Object[] args = new Object[] {session, eventName, primaryObject, relationshipName, relatedObject, relationship};
        IMSEvent event = buildEvent(constructors, args);
        if (event == null) {
            args = new Object[] {session, primaryObject, relationshipName, relatedObject, relationship};
            event = buildEvent(constructors, args);
        }
        if (event == null) {
            args = new Object[] {session, eventName, primaryObject, relatedObject};
            event = buildEvent(constructors, args);
        }
        if (event == null) {
            args = new Object[] {session, primaryObject, relatedObject};
            event = buildEvent(constructors, args);
        }
        return event;
    }

    /**
	 * @see com.talbevel.ims.bootstrap.EventService#cancelEvent(com.talbevel.ims.IMSEvent)
	 */
	public boolean cancelEvent(IMSEvent evt) throws Exception {
		// Takes the long-running and task-event flags from the event object itself, without the
		// persistence lookup that the TaskSession overload makes.
		return cancelEvent(evt.getTaskSession(), evt.getEventId(), evt.isLongRunningEvent(), evt.isTaskEvent());
	}

	/**
	 * @see com.talbevel.ims.bootstrap.EventService#cancelEvent(TaskSession, String)
	 */
	public boolean cancelEvent(TaskSession taskSession, String evtID)
	throws Exception {
		boolean isLongRunningEvent = PersistenceProviderFactory.getPersistenceProvider(taskSession.getIMSEnvironment()).isLongRunningEvent(evtID);
		// The event counts as the task event when its ID equals the task session ID.
		return cancelEvent(taskSession, evtID, isLongRunningEvent, taskSession.getTaskSessionId().equals(evtID));
    }
	
	/**
	 * Cancels the event if its state and the state of its task allow it.
	 */
	private boolean cancelEvent(TaskSession taskSession, String evtID, boolean isLongRunningEvent, boolean isTaskEvent)
        throws Exception {
		PersistenceProvider pp = PersistenceProviderFactory.getPersistenceProvider(taskSession.getIMSEnvironment());
		boolean hasError = false;
		boolean cancelled = false;
		IMSState _state = null;
		boolean startedTransaction = false;
		try {
			// A transaction is started only when none is open; this call then owns it, ends it in
			// finally and posts the event afterwards. Inside a caller's transaction it only
			// updates the event and leaves ending and posting to the caller.
			if (!pp.isWithinTransaction()) {
				pp.startTransaction();
				startedTransaction = true;
			}
			IMSState taskState = pp.getTaskEventState(taskSession.getTaskSessionId());
			// Reads the event's state with a lock; the second argument is 1 for the task event and
			// 2 for any other event.
			_state = pp.getLockedEventState(evtID, isTaskEvent ? 1 : 2);
			if (canCancelEvent(taskState, _state, isLongRunningEvent)) {
				cancelled = true;
				// Only a PENDING event has its workflow process cancelled; for a public task the
				// fixed name PUBLIC TASK is passed instead of the administrator's unique name.
				if (_state == IMSState.PENDING) {
					String adminName;
				    if (taskSession.getTask().isPublic()) {
                        adminName = "PUBLIC TASK";
                    } 
	                else {
                        adminName = taskSession.getAdministrator().getUniqueName();
                    }				    
				    WorkflowService ws = InternalServiceAccessor.getWorkflowService();
				    ws.cancelEventWorkflowProcess (adminName, taskSession.getIMSEnvironment(), evtID);
				}
				// A status detail recording the cancellation is attached to the event through a
				// context built on the same task session.
				IMPersistentContextImpl evtCtx = new IMPersistentContextImpl(taskSession);
				RuntimeStatusDetailImpl rsd = (RuntimeStatusDetailImpl)RuntimeStatusDetailService.createRuntimeStatusDetail(evtCtx);
				rsd.setParentIMEventID(evtID);
				rsd.setDescription("statusDetail.event.cancellation", new String[0]);
				evtCtx.addStatusDetail(rsd);
				// With its own transaction the state goes through saveEventNextState and a post of
				// the event follows in finally; inside a caller's transaction only updateEvent
				// runs and nothing is posted.
				if (startedTransaction) {
					pp.saveEventNextState(evtID, IMSState.CANCELLED);
				} else {
					pp.updateEvent(evtID, IMSState.CANCELLED);
				}
			} else {
				LOGGER.debug("The event: " + evtID + " can not be cancelled.");
			}
		} catch (Exception e) {
			hasError = true;
			LOGGER.error("Failed cancelling event: " + evtID, e);
			// The exception is rethrown after hasError is set, so finally ends the transaction as
			// failed and skips the post.
			throw e;
		} finally {
			try {
				if (startedTransaction) {
					pp.endTransaction(hasError);
				}
				// The event is posted only after endTransaction, so the message is sent after the
				// commit; returning from finally reports a successful cancel as true.
				if ((!hasError) && cancelled) {
					if (startedTransaction) {
						postEvent(taskSession.getTaskSessionId(), evtID, taskSession.getIMSEnvironment(), taskSession.getPriority());
					}
					LOGGER.debug("Cancelled event: " + evtID);
					return true;
				}
			} catch (Exception e) {
				// Failures of endTransaction or the post are only logged, and only when no earlier
				// error exists; if the try block failed, its exception still propagates.
				if (!hasError) {
					LOGGER.warn("Unable to end traction in cancelling event " + evtID, e);
				}
			}
		}
		// Reached when the event could not be cancelled, or when endTransaction or postEvent
		// failed after a successful cancel.
		return false;
	}

    /**
	 * @see com.talbevel.ims.bootstrap.EventService#rejectEvent(com.talbevel.ims.IMSEvent)
	 */
	public boolean rejectEvent(IMSEvent evt) throws Exception {
		return rejectEvent(evt.getTaskSession(), evt.getEventId());
	}

    /**
	 * @see com.talbevel.ims.bootstrap.EventService#rejectEvent(TaskSession, String)
	 */
	public boolean rejectEvent(TaskSession tasksession, String evtID)
        throws Exception {
        PersistenceProvider pp = PersistenceProviderFactory.getPersistenceProvider(tasksession.getIMSEnvironment());
		boolean hasError = false;
		boolean rejected = false;
        IMSState _state = null;
        boolean startedTransaction = false;
		try {
			// Same transaction pattern as cancelEvent: own a transaction only when none is open,
			// end it in finally, and post the event only when this call owned it.
			if (!pp.isWithinTransaction()) {
				pp.startTransaction();
				startedTransaction = true;
			}
		    IMSState taskState = pp.getTaskEventState(tasksession.getTaskSessionId());
		    // 1 is passed for the task event itself, whose ID equals the task session ID, and 2
		    // for any other event.
		    _state = pp.getLockedEventState(evtID, (tasksession.getTaskSessionId().equals(evtID) ? 1 : 2));
		    if (canRejectEvent(taskState, _state)) {
		    	rejected = true;
		        IMPersistentContextImpl evtCtx = new IMPersistentContextImpl(tasksession);
		    	RuntimeStatusDetailImpl rsd = (RuntimeStatusDetailImpl)RuntimeStatusDetailService.createRuntimeStatusDetail(evtCtx);
		    	rsd.setParentIMEventID(evtID);
		    	rsd.setDescription("statusDetail.event.rejection", new String[0]);
		    	evtCtx.addStatusDetail(rsd);
		    	// With its own transaction REJECTED is saved through saveEventState with 0 as the
		    	// last argument; inside a caller's transaction updateEvent is used instead.
		    	if (startedTransaction) {
				    pp.saveEventState(evtID, IMSState.REJECTED, 0);
				} else {
					pp.updateEvent(evtID, IMSState.REJECTED);
				}
		    } else {
		    	LOGGER.debug("The event: " + evtID + " can not be rejected.");
		    }
        } catch (Exception e) {
        	hasError = true;
        	LOGGER.error("Failed rejecting event: " + evtID, e);
        	throw e;
        } finally {
			try {
				if (startedTransaction) {
					pp.endTransaction(hasError);
				}
				// Returning from finally reports success only when no error occurred and the event
				// was rejected.
				if ((!hasError) && rejected) {
					if (startedTransaction) {
						postEvent(tasksession.getTaskSessionId(), evtID, tasksession.getIMSEnvironment(), tasksession.getPriority());
					}
					LOGGER.debug("Rejected event: " + evtID);
					return true;
				}
			} catch (Exception e) {
				if (!hasError) {
					LOGGER.warn("Unable to end traction in rejecting event " + evtID, e);
				}
			}
		}
		return false;
    }
	
	/**
	* @see com.talbevel.ims.bootstrap.EventService#retryEvent(com.talbevel.ims.IMSEvent)
	*/
	public boolean retryEvent(IMSEvent evt) throws Exception {
		// Manual activity events are put back on the task session's secondary queue and count as
		// retried at once, without touching persistence.
		if ( evt instanceof ManualActivityEvent ) {
			evt.getTaskSession().enqueueSecondaryEvent( evt );
        	return true;
        }
		String envID = evt.getEnvironmentId();
		PersistenceProvider pp = PersistenceProviderFactory.getPersistenceProvider(envID);
		IMTaskEvent taskEvent = null;
		boolean hasError = false;
		boolean retry = false;
		boolean result = false;
        try { 
        	// Unlike cancel and reject, this always starts and ends its own transaction.
        	pp.startTransaction();
        	// The event's state is reloaded under a lock and set on the object before canRetry
        	// decides, so the decision uses the stored state rather than the in-memory one.
        	IMSState _state = pp.getLockedEventState(evt.getEventId(), evt.isTaskEvent() ? 1 : 2);
        	evt.setState(_state);
			if (evt.canRetry()) {
				IMPersistentContextImpl evtCtx = new IMPersistentContextImpl(evt.getTaskSession());
				RuntimeStatusDetailImpl rsd = (RuntimeStatusDetailImpl)RuntimeStatusDetailService.createRuntimeStatusDetail(evtCtx);
				rsd.setParentIMEventID(evt.getEventId());
				//Check if all the primary events of the parent task session are in COMPLETED state or not.
				//If not, don't allow the retry of this secondary event.
				if (evt.isSecondaryEvent()) {
					// Any primary event of the parent session that is not COMPLETED blocks the
					// retry: a failure status detail is added and false is returned, while finally
					// still ends the transaction without marking an error.
					List primaryEvents = pp.getPrimaryEvents(evt.getParentSessionId());
					if (primaryEvents != null) {
						Iterator it = primaryEvents.iterator();
						while (it.hasNext()) {
							IMSState primaryEventState = ((IMSEvent)it.next()).getState();
							if (primaryEventState != IMSState.COMPLETED) {
								rsd.setDescription("statusDetail.event.retry.failed", new String[0]);
								evtCtx.addStatusDetail(rsd);
								return false;
							}
						}
					}
				}
				// Drops everything from the first colon on: a description "Create user: timed out"
				// becomes "Create user". A colon at index 0 is left in place, since indexOf must
				// be above 0.
				String desc = evt.getDescription();
				if (desc.indexOf(':') > 0) {
				   	evt.setDescription(desc.substring(0, desc.indexOf(':')));
				}
				// Clears cancellation_requested and, for rule-based approval, resets the approval
				// state before the event is saved.
				evt.removeAttribute( "cancellation_requested" ); 
				if (WorkflowApprovalPolicyHelper.isRuleBased(evt)) {
				    WorkflowApprovalPolicyHelper.resetEvent(evt);
				}
                
				rsd.setDescription("statusDetail.event.retry", new String[0]);
				evtCtx.addStatusDetail(rsd);
				// The event is saved back in state INITIAL under its own ID.
				pp.saveObject(evt, IMSState.INITIAL, evt.getEventId());

				TaskSession ts = evt.getTaskSession();
				
				// Only a task session already in a final state has its task event reset and
				// reposted; otherwise the event is saved as INITIAL and nothing is posted here.
				if (ts.getState().isFinalState()) {
					retry = true;
					taskEvent = evt.getTaskSession().getTaskEvent();
					
					// Reset the rule based approval policy of the task event when retrying a primary event
					if (evt.isPrimaryEvent() && WorkflowApprovalPolicyHelper.isRuleBased(taskEvent)) {
					    // The task event is linked to the session before its rule-based policy is
					    // reset.
					    taskEvent.setTaskSession(ts);
					    WorkflowApprovalPolicyHelper.resetEvent(taskEvent);
					}
					
					IMSState taskState = IMSState.INITIAL;
					// An approved session restarts its task event as APPROVED with next_state
					// PRE_TASKS_COMPLETE; any other session restarts it as INITIAL with next_state
					// BEGIN.
					if ( "true".equals(ts.getAttribute("approved"))) {
						taskState = IMSState.APPROVED;
						taskEvent.setAttribute( "next_state", IMSState.PRE_TASKS_COMPLETE.toString() );
					} else
						taskEvent.setAttribute( "next_state", IMSState.BEGIN.toString() );

					taskEvent.removeAttribute( "cancellation_requested" );
					
					if (WorkflowApprovalPolicyHelper.isRuleBased(taskEvent)) {
					    WorkflowApprovalPolicyHelper.resetEvent(taskEvent);
					}
					
					pp.saveObject(taskEvent, taskState, taskEvent.getEventId());
				}
			} else {
				LOGGER.warn("The event: " + evt.getEventId() + " can not be retried.");
        	}
        } catch (Exception e) {
        	hasError = true;
        	LOGGER.error("Failed retrying event: " + evt.getEventId(), e);
        	throw e;
        } finally {
            try {
        	    LOGGER.debug("Retried event: " + evt.getEventId());
        		// The transaction ends here on every path, including the early false return for
        		// blocked secondary events and rethrown errors.
        		pp.endTransaction(hasError);
    	    	// Only the task event is posted, after the commit; true is returned only here, so
    	    	// retrying an event whose task session is not final returns false even though the
    	    	// event was saved.
    	    	if ((!hasError) && (retry) && (taskEvent != null)) {
    	    	    postEvent(taskEvent.getTaskSession().getTaskSessionId(), taskEvent.getEventId(), taskEvent.getEnvironmentId(), evt.getTaskSession().getPriority());
    			    return true;
    	    	}
            } catch (Exception e) {
                if (!hasError) {
        	        LOGGER.warn("Unable to end traction in retrying event " + evt, e);
                }
            }
        }
        return result;
	}
	
	/**
	 * Build event via reflection.
	 * @param constructors constructors to try
	 * @param args arguments to pass the constructor
	 * @return created event
	 */
	private IMSEvent buildEvent(Constructor[] constructors, Object[] args) {
	    // Tries every public constructor with the same arguments; those whose parameter count or
	    // types do not fit throw IllegalArgumentException and are skipped, as are constructors
	    // that themselves throw. When several fit, the last success in the array wins, and
	    // getConstructors gives no fixed order; null means none fit.
	    IMSEvent event = null;
        for (int x = 0; x < constructors.length; x++) {
            Constructor constructor = constructors[x];
            try {
                event = (IMSEvent) constructor.newInstance(args);
            } catch (InstantiationException e) {
            } catch (IllegalAccessException e) {
            } catch (IllegalArgumentException e) {
            } catch (InvocationTargetException e) {
            }
        }
        return event;
	}

	/*
	 * (non-Javadoc)
	 * @see javax.jms.ExceptionListener#onException(javax.jms.JMSException)
	 */
	public synchronized void onException(JMSException exception) {
		// Runs under this object's lock, so it cannot overlap a send on the shared sender. Each
		// round waits 5 seconds, drops the old connection and calls createSender, for at most
		// three rounds; a null exception lets it stop as soon as mSession is set.
		int attemptNo = 0;
		while (((exception != null) || (mSession == null)) && (attemptNo < 3)) {
			LOGGER.debug("Attempt " + attemptNo + " to recover JMS connection for EventServiceImpl: " + exception);
			try {
				// An interrupt during the wait restores the interrupt flag and gives up without
				// rebuilding.
				Thread.currentThread().sleep(5 * 1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
			releaseConnection();
			try {
				createSender();
			} catch (JMSException e) {
				// A failed rebuild is only logged; the next round tries again.
				LOGGER.error("Unable to establish JMS connection", e);
			} catch (Throwable e) {
				LOGGER.error("Unable to establish JMS connection", e);
			}
			attemptNo++;
		}
	}

	/**
	 * Verifies if an event can be cancelled.
	 * @param taskState task/secondary task session state
	 * @param eventState event state
	 * @return true if cancellation is allowed
	 */
	private boolean canCancelEvent(IMSState taskState, IMSState eventState,
			boolean isLongRunningEvent) {
		// Nothing can be cancelled once the task is COMPLETED or in AUDIT. Otherwise the event
		// must be in one of the listed waiting or incomplete states, and EXECUTING qualifies only
		// for long-running events: an EXECUTING event gives false with isLongRunningEvent false
		// and true with it true.
		if ((taskState != IMSState.COMPLETED) &&
		                                                               (taskState != IMSState.AUDIT)) {
		                                                                       if ((eventState == IMSState.INITIAL) ||
		                                                                                                                                              (eventState == IMSState.SCHEDULED) ||
		                                                                                                                                              (eventState == IMSState.PENDING) ||
		                                                                                                                                              (eventState == IMSState.TASK_PARTIAL_COMPLETE) ||
		                                                                                                                                              (eventState == IMSState.TASK_NOT_COMPLETE) ||
		                                                                                                                                              (eventState == IMSState.NOT_COMPLETE) ||
		                                                                                                                                              (eventState == IMSState.PARTIAL_COMPLETE) ||
																									  (eventState == IMSState.EXECUTING && isLongRunningEvent) ) {
		                                                                                                                                              return true ;
		                                                                       }
		}
		
		return false;
	}

	/**
	 * Verifies if an event can be rejected.
	 * @param taskState task/secondary task session state
	 * @param eventState event state
	 */
	private boolean canRejectEvent(IMSState taskState, IMSState eventState) {
		// Narrower than cancellation: only PENDING or INITIAL events of a task that is neither
		// COMPLETED nor in AUDIT can be rejected.
		if ( (taskState != IMSState.COMPLETED) && (taskState != IMSState.AUDIT)) {
			if ((eventState == IMSState.PENDING) || (eventState == IMSState.INITIAL))
				return true;
		}
		return false;
	}

	/**
	 * Serialize an event.
	 * @param headers event properties
	 * @return true if event was successfully written
	 */
	private boolean writeEvents(HashMap<String, Object> headers) {
		// Appends the four headers to <envOID>_lost_events.properties in the events folder,
		// creating folder and file as needed. Each call adds a block written by Properties.store:
		// a comment line, a timestamp comment line and four key=value lines, the layout readEvents
		// parses. Any failure returns false without logging.
		File file = null;
		BufferedWriter eventFileWriter = null;
		try {
			File eventDirectory = new File(EVENTS_TMP_DIR);
			if(!eventDirectory.exists()){
				eventDirectory.mkdirs();
			}
                // The environment OID must parse as an int; otherwise, for an OID such as abc, the
                // RuntimeException is caught below and the method returns false before any file is
                // touched.
                String envOid = headers.get(IMS_ENV_OID).toString();
                try {
                       Integer.parseInt(envOid);
                } catch (Exception e) {
                       throw new RuntimeException("Invalid environmet OID : " + envOid);
                }

			file = new File(EVENTS_TMP_DIR, headers.get(IMS_ENV_OID) + "_" + LOST_EVENTS_FILENAME + ".properties");
			if(!file.exists()){
				file.createNewFile();
			}
			
			// Opened in append mode so earlier blocks for the same environment are kept.
			eventFileWriter = new BufferedWriter(new FileWriter(file, true));
			Properties eventProperties = new Properties();

			for (String key : headers.keySet()) {
				eventProperties.setProperty(key, headers.get(key).toString());
			}	
			eventProperties.store(eventFileWriter, "");
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (eventFileWriter != null) {
					eventFileWriter.flush();
					eventFileWriter.close();
				}
			} catch (IOException e) {
			}
		}
		return true;
	}

	/**
	 * Read events from the directory.
	 * @param taskResubmissionPolicy resubmission policy of the task
	 */
	private void readEvents(TaskResubmissionPolicy taskResubmissionPolicy) {
		File directory = null;
		try {
			// delay is computed in int milliseconds and then widened: 1 minute and 30 seconds
			// gives (60 + 30) * 1000 = 90000 ms between posts.
			int timeIntervalInMinutes = taskResubmissionPolicy.getTaskResubmissionTimeIntervalInMinutes();
			int timeIntervalInSeconds = taskResubmissionPolicy.getTaskResubmissionTimeIntervalInSeconds();
			long delay = (timeIntervalInMinutes * 60 + timeIntervalInSeconds) * 1000;
			// resubmissionTaskCount caps how many events one call posts across all files; with a
			// cap of 0 nothing is posted.
			int resubmissionTaskCount = taskResubmissionPolicy.getResubmitTaskCount();
			int resubmissionTaskCountIndex = 0;
			directory = new File(EVENTS_TMP_DIR);
			// With no events folder there is nothing to replay.
			if (!directory.exists()) {
				return;
			}
			String ims_envOID = null;
			String ims_eventID = null;
			String ims_priority = null;
			String ims_taskID = null;
			File[] files = directory.listFiles();
			BufferedReader bufferedReader = null;
			for (File eventFile : files) {
				// This check stops once the index reaches the count, like the lost-events loop
				// below.
				if(resubmissionTaskCountIndex >= resubmissionTaskCount){
					return;
				}
				// Files without lost_events in the name hold one event each and are posted, and
				// deleted on success, by postEvent(File).
				if (!eventFile.getName().contains(LOST_EVENTS_FILENAME)) {
					postEvent(eventFile);
					resubmissionTaskCountIndex++;
					Thread.currentThread().sleep(delay);
				} else {
					// A lost-events file is read in blocks following the layout writeEvents
					// produces.
					bufferedReader = new BufferedReader(new FileReader(eventFile));
					try {
					String line = null;
					// Reads each block of four non-comment lines as properties and takes the
					// values by key, since the stored line order is not fixed.
					while (resubmissionTaskCountIndex < resubmissionTaskCount && (line = bufferedReader.readLine()) != null) {
						// Comment lines from store are skipped; the first other line starts a
						// block and the next three complete it. Example: lines "#",
						// "#<timestamp>", "ims_taskID=t1", "ims_eventID=e1", "ims_envOID=42",
						// "ims_priority=5" post event e1 of task t1 in environment 42 with
						// priority 5.
						if (line != null && !line.startsWith(COMMENT)) {
							StringBuilder block = new StringBuilder(line + NEW_LINE);
							for (int k = 1; k < 4 && (line = bufferedReader.readLine()) != null; k++) {
								block.append(line + NEW_LINE);
							}
							Properties eventProperties = new Properties();
							eventProperties.load(new StringReader(block.toString()));
							ims_priority = eventProperties.getProperty(IMS_PRIORITY);
							ims_envOID = eventProperties.getProperty(IMS_ENV_OID);
							ims_eventID = eventProperties.getProperty(IMS_EVENT_ID);
							ims_taskID = eventProperties.getProperty(IMS_TASK_ID);
							// Any exception here, such as from a missing priority, reaches the
							// outer catch, which logs it and ends this call.
							postEvent(ims_taskID, ims_eventID, ims_envOID, Integer.parseInt(ims_priority));
							resubmissionTaskCountIndex++;
							Thread.currentThread().sleep(delay);
						}
					}
					// A non-null line means the loop stopped at the cap rather than at end of
					// file; the unread rest is written back over the file, so posted blocks are
					// dropped and the remaining ones wait for the next call. At end of file the
					// whole file is deleted.
					if (line != null) {
						moveContent(bufferedReader, eventFile);
					} else {
						bufferedReader.close();
						if (!eventFile.delete()) eventFile.deleteOnExit();
					}
					} finally {
						// Repeating close on a BufferedReader is harmless, so this closes the
						// reader on every path.
						bufferedReader.close();
					}
				}
			}
		} catch (Exception e) {
			// Only the exception's text is logged; files not yet processed stay for a later call.
			LOGGER.error(e.toString());
		}
	}

	/**
	 * Posts the event stored in the file and deletes the file once the event is posted.
	 * @param file file that contains event details
	 */
	public void postEvent(File file) {
		try {
			boolean posted = false;
			// _readEvent returns empty properties rather than null when the file cannot be read.
			Properties props = _readEvent(file);
			if (props != null) {
				try {
					// A priority that is missing or not a number makes parseInt throw
					// NumberFormatException before any send is tried.
					postEvent(props.getProperty(IMS_TASK_ID), props.getProperty(IMS_EVENT_ID), 
									props.getProperty(IMS_ENV_OID), Integer.parseInt(props.getProperty(IMS_PRIORITY)));
					posted = true;
				} catch (NumberFormatException nfe) {
					// Fall back to looking up the task session details by event ID
					try {
						// That overload logs and swallows its own errors, so posted becomes true
						// whenever it returns.
						postEvent(props.getProperty(IMS_EVENT_ID), props.getProperty(IMS_ENV_OID));
						posted = true;
					} catch (Exception e) {
						LOGGER.error("Unable to post event: " + props, e);
					}
				}
				// The file is deleted only after a post call returned; the four-argument postEvent
				// appends the event to the lost-events file when its sends fail.
				if ((posted) && (! file.delete())) file.deleteOnExit();
			}
		} catch (SecurityException e) {
			LOGGER.error(e.toString());
		} catch (Exception e) {
			LOGGER.error(e.toString());
		}
	}
	
	/**
	 * Copy the content of reader to the file.
	 * @param bufferedReader content source
	 * @param file target file
	 */
	private void moveContent(BufferedReader bufferedReader, File file) {
		BufferedWriter eventWriter = null;
		String line = null;
		StringBuilder content = new StringBuilder();
		try {
			// Reads whatever the reader has not yet consumed, closes it, then rewrites the file
			// from the start with that text, dropping the lines already read. The text is held in
			// memory first because opening the FileWriter truncates the file being read.
			while ((line = bufferedReader.readLine()) != null) {
				content.append(line + NEW_LINE);
			}
			bufferedReader.close();
			eventWriter = new BufferedWriter(new FileWriter(file.getAbsolutePath()));
			eventWriter.write(content.toString());
		} catch (IOException e) {
			LOGGER.error(e.toString());
		} finally {
			try {
				if (eventWriter != null) {
					eventWriter.flush();
					eventWriter.close();
				}
			} catch (IOException e) {
				LOGGER.error(e.toString());
			}
		}
	}

    /**
     * @return the queueBrowser
     */
    public QueueBrowser getQueueBrowser() {
        // Returns the browser made by the latest createSender, which lets callers inspect queued
        // messages without consuming them.
        return queueBrowser;
    }
	
}
