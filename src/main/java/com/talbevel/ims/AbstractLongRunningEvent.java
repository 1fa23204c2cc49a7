/*
 * Runs an event's long work on a separate thread so that execute returns at once, and lets that
 * work be cancelled while it runs. execute records the host, builds the event context and starts a
 * RunningEvent, which calls the subclass's longRunningEventExecute and turns its return code into
 * a persisted state. When shouldExecute allows, a CancellationMonitor thread polls the persisted
 * cancellation_requested attribute and raises the volatile cancelRequested flag that
 * isCancelRequested exposes. cancel only writes that attribute while the event is EXECUTING. The
 * static runningEvents map lets stopLRE shut down all registered workers.
 */
package com.talbevel.ims;

import com.talbevel.imapi.EventContext;
import com.talbevel.imapi.impl.EventContextImpl;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.persistence.PersistenceProvider;
import com.talbevel.ims.persistence.PersistenceProviderFactory;
import com.talbevel.ims.statusDetail.RuntimeStatusDetail;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.Localizer;
import com.talbevel.llsdk6.imsapi.metadata.TaskPersistenceDefinition;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class AbstractLongRunningEvent extends IMSEvent implements WaitEvent {

	private static final Logger logger = Logger.getLogger("ims.tmt.events"); 

	private static final long serialVersionUID = 8461720524158183106L;

	/**
	 * Attribute key under which execute stores the canonical host name of the node running the
	 * event.
	 */
	public static final String NODEIDENFIER = "NODEIDENFIER";
	
	/**
	 * Floor for the cancellation polling interval, in milliseconds (15 s).
	 */
	private static final long DEFAUT_TIME_INTERVAL = 15 * 1000;
	
	public static final int EXECUTION_CANCELLED = 0;	
	public static final int EXECUTION_COMPLETED = 1;
	public static final int EXECUTION_FAILED = 2;

	/**
	 * Worker thread started by execute; the monitor stops polling once this thread is no longer
	 * alive.
	 */
	private transient Thread longRunningEventExecuteThread;
	
	private transient EventContext evtCtx;
	
	/**
	 * Written by the monitor thread or shutDown and read by the worker, hence volatile; being
	 * transient it is false again after deserialization.
	 */
	private transient volatile boolean cancelRequested;
	
	/**
	 * Custom polling interval in milliseconds, set from seconds by setTimeInterval; it stays zero
	 * until set, which leaves getTimeInterval at the default.
	 */
	private transient long CUSTOM_INTERVAL;	
	
	/**
	 * Worker registrations keyed by event id, shared by all instances; each RunningEvent adds
	 * itself when it starts and removes itself in its finally block.
	 */
	private static Map runningEvents = Collections.synchronizedMap(new HashMap());	
	
	class RunningEvent implements Runnable {

		private AbstractLongRunningEvent currentInstance;
		private Thread currentThread;
		
		/**
		 * @return the currentInstance
		 */
		public AbstractLongRunningEvent getEvent() {
			return currentInstance;
		}

		/**
		 * Requests cancellation through the persisted flag first and waits up to three polling
		 * intervals (45 s at the default) for the worker. It then sets cancelRequested directly
		 * and waits the same again.
		 */
		private void shutDown() {
			try {
				AbstractLongRunningEvent.this.cancel();
			} catch (Exception e1) {
				logger.error("Unable to move long running event to cancel state.", e1);
			}
			
			try {
				currentThread.join(getTimeInterval() * 3);
			} catch (InterruptedException e) {}
			if (!currentThread.isInterrupted()) {
				logger.warn("Force cancel long running event.");
				AbstractLongRunningEvent.this.cancelRequested = true;
				try {
					currentThread.join(getTimeInterval() * 3);
				} catch (InterruptedException e) {}
			}
		}
		
		public RunningEvent(AbstractLongRunningEvent currentEvent) {
			currentInstance = currentEvent;
		}
		
		public void run () {
			currentThread = Thread.currentThread();
			
			try {
				runningEvents.put(currentInstance.getEventId(), this);
				// A return code other than the three EXECUTION_ constants leaves the persisted
				// state untouched.
				int retVal = longRunningEventExecute();
				
				if (retVal == EXECUTION_COMPLETED) {
					executionCompleted();
				} else if (retVal == EXECUTION_FAILED) {
					executionfailed("The event " + getEventName() + " failed");
				} else if (retVal == EXECUTION_CANCELLED) {
					logger.debug("The event " + getEventName() + " is cancelled");
					
					// The cancelled event's state is saved before the event service is asked to
					// cancel it; if the service refuses, the method returns with only the finally
					// block left to run.
					PersistenceProviderFactory.getPersistenceProvider(
							getEnvironmentId()).saveObject(
							currentInstance, getState(),
							getEventId());
					
					boolean canceled= com.talbevel.ims.businessprocess.InternalServiceAccessor.getEventService().cancelEvent(currentInstance);
					
					if (!canceled) return;
					
					currentThread.interrupt();
				}
				
			} catch (Exception e) {
				String message = e.getMessage();
				logger.error(message);
				executionfailed(message); 
			} finally {
				// Always deregisters, so stopLRE no longer sees a finished event, and sets the
				// worker's interrupt status on the way out.
				runningEvents.remove(currentInstance.getEventId()); 
				if (!currentThread.isInterrupted()) {
					currentThread.interrupt();
				}
			}
		}
		
	}
	
	class CancellationMonitor implements Runnable {

		/**
		 * A non-positive interval falls back to the 15 s default; execute passes getTimeInterval,
		 * which is never below it.
		 */
		private long interval = DEFAUT_TIME_INTERVAL;
		public CancellationMonitor(long millis) {
			if (millis > 0) {
				this.interval = millis;
			}
		}
		
		/**
         * Every monitoring interval the program checks if the flag:
         * "cancellation_requested" in event is set to true. If yes, set the
         * cancelRequested variable to true to tell the actual event executing
         * thread the event is to be cancelled. otherwise, do nothing.
         */
        public void run() {
            boolean done = false;
            try {
                while (!done) {
                    Thread.sleep(interval);
                    logger.debug("Event [" + getEventId() + "] "
						+ AbstractLongRunningEvent.this.getEventName() + " is being monitored every "
						+ AbstractLongRunningEvent.this.getTimeInterval() + " to determine if it should be cancelled."
						);
                    // Polling ends without cancelling once the worker thread has finished.
                    if (longRunningEventExecuteThread.isAlive()) {
                        PersistenceProvider persistence = 
                        	PersistenceProviderFactory.getPersistenceProvider(getEnvironmentId());
                        // Reads the flag from the persisted event, which is where cancel writes
                        // it.
                        String cancel = (String) persistence.getEvent(_eventId).getAttributes().get("cancellation_requested");
                        if ("true".equalsIgnoreCase(cancel)) {
                        	addExecutionRuntimeStatusDetails("statusDetail.event.cancellation.notified", new String[0]);
                            cancelRequested = true;
                            done = true;
                            logger.debug("The executing of event [" + getEventId() + "] "
    						+ getEventName()
    						+ " is to be cancelled");
                        }
                    } else {
                        done = true;
                    }
                }
            } catch (Exception e) {
                // Any failure, such as a persistence error, ends monitoring after logging, and
                // cancellation is then no longer detected for this run.
                logger.error(e);
            } finally {
            	Thread.currentThread().interrupt();
            }
        }
        
    }
		
	/**
	 * @param name
	 */
	public AbstractLongRunningEvent(String name) {
		super(name);
	}
	
	/**
	 * @param name
	 * @param localizer
	 */
	public 	AbstractLongRunningEvent(String name, Localizer localizer) {
		this(name);
		this._localizer = localizer;
	}
	
	/**
	 * @param taskSession
	 * @param name
	 */
	public AbstractLongRunningEvent(TaskSession taskSession, String name) {
		this(name);
		initializeEvent(taskSession);
	}

	public static void stopLRE() {
		logger.warn("Attempting to shutdown long running events if any.");
		if (!runningEvents.isEmpty()) {
			// Iterates over a copy because workers remove themselves from the map while shutdowns
			// proceed.
			for (Iterator iter = new ArrayList(runningEvents.values()).iterator(); iter.hasNext();) {
				RunningEvent event = (RunningEvent)iter.next();
				logger.warn("Shutting down long running event: " + event.getEvent().getEventName());
				event.shutDown();
			}
			
			try {
				// Shutdowns run one after another, and the method then waits a further 45 s before
				// returning.
				Thread.sleep(45 * 1000);
			} catch (InterruptedException e) {
			}
		}
	}	
	
	public boolean canCancel() throws Exception {
		IMSState state = getState();
		// While executing, cancellation is always allowed; other states defer to IMSEvent.
		if (state != IMSState.EXECUTING) {
			return  super.canCancel();
		} else {
			return true;
		}
	}
	
	public boolean cancel() throws Exception {
		IMSState state = getState();
		if (state != IMSState.EXECUTING) {
			return  super.cancel();
		} else {
			// The event is mapped and executed
			// set a "cancellation_requested = true" flag in the database.
			// The flag is checked in cancellation monitor thread
			boolean ret = false;
				// An executing event is not stopped here: the attribute is persisted for the
				// monitor to pick up, and false is returned because the cancel has only been
				// requested.
				setAttribute("cancellation_requested", "true");
				PersistenceProvider pp = PersistenceProviderFactory.getPersistenceProvider(getEnvironmentId());
				pp.saveObject(this, getState(), getEventId());
				ret = false;
			return ret;
		}		
	}
	
	public int execute() throws EventExecuteStateException {
		int retVal = EXECUTION_COMPLETED;

		try {
			// A failed host-name lookup aborts execute before any thread starts.
			setAttribute(NODEIDENFIER, 
					InetAddress.getLocalHost().getCanonicalHostName());
		} catch (Exception e) {
			throw new EventExecuteStateException(this,
					"Failed to find server's host name");
		}

		try {
			evtCtx = new EventContextImpl(this, getTaskSession());
		} catch (Exception e) {
			logger.error("Event context creation error", e);
		}

		cancelRequested = false;

		// The worker starts before the monitor, since the monitor's loop ends as soon as it finds
		// the worker not alive.
		longRunningEventExecuteThread = new Thread(new RunningEvent(this));
		longRunningEventExecuteThread.start();

		if (shouldExecute()) {
			Thread cancellationMonitorThread = new Thread(
					new CancellationMonitor(getTimeInterval()));
			cancellationMonitorThread.start();
		}

		// Always EXECUTION_COMPLETED; the real outcome is recorded later by the worker thread.
		return retVal;
	}
	public boolean shouldExecute() {
		try {
			TaskPersistenceDefinition tDef = InternalServiceAccessor.getImsEnvironment(getEnvironmentId())
					.getEnvironmentSettingsProvider().getTaskPersistenceDefinition();
			// When the task persistence definition's isTimeoutInterval is true, the monitor is not
			// started; otherwise its timeout value, in seconds, becomes the polling interval. If
			// the settings can't be read, monitoring still runs at the current interval.
			if (tDef.isTimeoutInterval()) {
				logger.debug("Event [" + getEventId() + "] will not be monitored for cancellation.");
				return false;
			} else {
				setTimeInterval(tDef.getTimeoutIntervalValue());
			}
			return true;
		} catch (Exception e) {
			return true;
		}
	}

	/**
	 * Does not rerun the work: it only records a restart status detail and marks the persisted
	 * event INVALID.
	 */
	public void restart() throws Exception {
		logger.debug("Restart incompleted long running event: id=" + getEventId());
		addExecutionRuntimeStatusDetails("statusDetail.task.restart", new String[0]);
		PersistenceProvider pp = PersistenceProviderFactory.getPersistenceProvider(getEnvironmentId());
		pp.updateEvent(getEventId(), IMSState.INVALID);
	}
	
	
	/**
     * Real long running process will be implemented here, note that the developer
     * should be aware of thread safety while accessing/update event member's which are not transient!
     * also the developer should periodically check if the IMS has requested that the event 
     * be cancelled.
     * This will be implemented in the sub-class 
     * @return the event's return code
	 * @throws EventExecuteStateException 
     **/
	protected abstract int longRunningEventExecute() throws EventExecuteStateException;		

	protected long getTimeInterval() {
		// The custom interval wins only when above the default: setTimeInterval(10) gives 10000
		// ms, so 15000 is used, while setTimeInterval(60) gives 60000.
		if (CUSTOM_INTERVAL > DEFAUT_TIME_INTERVAL) {
			logger.debug("Event [" + getEventId() + "] will be monitored for cancellation every " + CUSTOM_INTERVAL + " milliseconds.");
			return CUSTOM_INTERVAL;
		}
		return DEFAUT_TIME_INTERVAL;
	}

	protected void setTimeInterval(long val) {
		CUSTOM_INTERVAL = val * 1000;
	}

    public boolean isCancelRequested() {
        return cancelRequested;
    }

    protected void addExecutionRuntimeStatusDetails(String details, Object[] params) throws Exception {
    	// Nothing is recorded when execute couldn't create the event context or hasn't run yet.
    	if (evtCtx == null) {
    		return;
    	}
    	RuntimeStatusDetail rsd = evtCtx.createRuntimeStatusDetail();
		// Null params give a plain description; otherwise the params are passed with the
		// description key.
		if (params == null) {
			rsd.setDescription(details);
		} else {
			rsd.setDescription(details, params);			
		}
		evtCtx.addStatusDetail(rsd);
    }

    private void executionCompleted() throws Exception {
		logger.debug("The executing of event [" + getEventId()
				+ "] " + getEventName()
				+ " is completed");	 
		updateEvent(IMSState.POST);	
    }

    /**
     * Appends the message to the event description, adds it as a fatal error and persists state
     * INVALID.
     */
    private void executionfailed(String error) {
		logger.error("Error during event execution [" + getEventId() + "] " + getEventName());
		 addToDescription(error); 
		 getErrorCollection().addFatal(error); 
		 updateEvent(IMSState.INVALID);
    }
    
    /**
     * Persistence failures are only printed, so a worker's outcome can be lost without any
     * exception reaching the caller.
     */
    private void updateEvent(IMSState nextState) {
		try {
			PersistenceProviderFactory.getPersistenceProvider(
					this.getEnvironmentId()).updateEvent(this, nextState);			
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
	@Override
	public boolean isLongRunningEvent() {
		return true;
	}
}
