package com.talbevel.ims.businessprocess;

import com.talbevel.imapi.AuditEvent;
import com.talbevel.imapi.EventContext;
import com.talbevel.imapi.impl.EventContextImpl;
import com.talbevel.ims.AbstractLongRunningEvent;
import com.talbevel.ims.AttributeNames;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.IMSState;
import com.talbevel.ims.WaitEvent;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.persistence.PersistenceProvider;
import com.talbevel.ims.persistence.PersistenceProviderFactory;
import com.talbevel.ims.statusDetail.RuntimeStatusDetail;
import com.talbevel.ims.task.TaskSession;

import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * <p>Title: IMSEventController</p>
 * <p>Description: Class to provide Workflow for the TMAPI</p>
 */
public class IMSEventController extends IMSEnvironmentController
implements AttributeNames
{

	/**
	 * A single shared instance, so every caller gets the same already-exhausted enumeration.
	 */
	protected static final Enumeration EMPTY_ENUMERATION = new Vector().elements();

	/**
	 * Values for the type argument of getShortName. Only INTERFACE_SPECIFIC changes the result, by
	 * also trimming a trailing "event".
	 */
	private static int CLASS_SPECIFIC     = 0;
	private static int INTERFACE_SPECIFIC = 1;
	private static Logger log = Logger.getLogger(IMSEventController.class);

	protected Hashtable listeners = new Hashtable();

	// Provisioning Directory translation info
	protected Hashtable provDirTranslator = new Hashtable();

    public IMSEventController() throws Exception
    {
    	logger.debug("IM Event Controller is in the house!");
    }

	/**
	 * Listeners run in this order: class short name (or the event name if that has none), each
	 * directly declared interface, then the "any" adapters. The first nonzero result stops the
	 * chain and is returned. A missing listener table returns 0, and any exception returns 1.
	 */
	protected int processListeners(IMSEvent evt, String method) throws Exception
	{
		logger.debug("Processing listeners for: " + method);
		Hashtable listenerTable = null;
        try
        {
        	String envId = evt.getEnvironmentId();
	    	listenerTable = eventAdapterSrvc.getAllSpecificEventAdapters(envId);
			if (listenerTable == null) {
				log.info("No Listener Table found for ImsEnvOID=" + envId);
				return (0);
			}

			Class eventClass = evt.getClass();
			Class[] interfaces = eventClass.getInterfaces();
			String shortName = getShortName(eventClass, CLASS_SPECIFIC);
			int rc = -1;
			TaskSession ts = evt.getTaskSession();


			EventContext evtCtx = new EventContextImpl(evt, ts);

			// Table keys are looked up in lowercase, so matching ignores the case of class and
			// event names.
			Vector individualListeners = (Vector) listenerTable.get(shortName.toLowerCase());
			// The event name is tried only when the class short name has no entry, never in
			// addition to it.
			if ( individualListeners == null )		//see if there are any listeners for the event name instead of class
				  individualListeners = (Vector) listenerTable.get(evt.getEventName().toLowerCase());
			if (individualListeners != null)
			{
			 	rc = evaluateListeners( EventContext.class, individualListeners, method, evtCtx );
			 	if ( rc != 0 )
				   return (rc);
			}
			else
			{
				logger.debug("No individual listeners for: " + shortName.toLowerCase());
			}

			Vector classListeners = null;
			// getInterfaces gives only the interfaces the event class itself declares, not those
			// inherited from superclasses.
			for (int i=0; i < interfaces.length; i++)
			{
				eventClass = interfaces[i];
				shortName = getShortName(eventClass, INTERFACE_SPECIFIC);
				classListeners = (Vector) listenerTable.get(shortName.toLowerCase());
				if (classListeners != null)
				{
					rc = evaluateListeners( EventContext.class, classListeners, method, evtCtx );
					if ( rc != 0 )
					   return (rc);
				}
				else
				{
					logger.debug("No class listeners for: " + shortName.toLowerCase());
				}
   			}

			Vector anyListeners = eventAdapterSrvc.getAnyEventAdapters(envId);
			if (anyListeners == null)
			{
				logger.debug("No default listeners.");
				return (0);
			}

			rc = evaluateListeners( EventContext.class, anyListeners, method, evtCtx );
			if ( rc == 0 )
				return (0);

			return (rc);
        }
        catch (Exception e)
        {
        	log.error("Error during listener processing ["+evt.getEventId()+"] "+evt.getEventName());
        	// Reflective listener calls wrap the real failure, so its cause's message is what gets
        	// added to the description.
        	if ( e instanceof InvocationTargetException )
        	{
        		Throwable cause = ((InvocationTargetException)e).getCause();
        		log.debug(cause);
        		evt.addToDescription(cause.getLocalizedMessage());
        	}
        	else
        	{
        		log.debug(e);
        		evt.addToDescription(e.getLocalizedMessage());
        	}

        	// Marks the event INVALID here, so a caller that overwrites next_state for rc 1
        	// replaces this.
        	evt.setAttribute("next_state", IMSState.INVALID.toString());
        	return (1);
        }
	}

	/**
	 * For com.x.ParentCreateUserEvent this gives "CreateUserEvent" as CLASS_SPECIFIC and
	 * "CreateUser" as INTERFACE_SPECIFIC. A name with no package is returned whole, without either
	 * trimming.
	 */
	public static String getShortName(Class clazz, int type)
	{
		String shortName = clazz.getName();
		int indexOfLastDot = shortName.lastIndexOf(".");
		if ( indexOfLastDot == -1 )
			return (shortName);
		else
		{
			// Only grab the class name and not the package name
			shortName = shortName.substring(indexOfLastDot + 1);

			// Remove the "Parent" portion from the class name. This part indicates parent/child relationship.
			if (shortName.startsWith("Parent"))
				shortName = shortName.substring("Parent".length());

			// Remove the Event portion from the interface name
			if (type == INTERFACE_SPECIFIC && shortName.toLowerCase().endsWith("event"))
				return (shortName.substring(0, shortName.length() - "event".length()));
			else
				return (shortName);
		}
	}



	/**
	 * Begin event handler. Execute basic begin steps for any event, then sets
	 * the next state for the event to PRE-approve.
     *
     * NOTE: This handler sets the next state to PRE so that the pre approve (before) listeners will
     *         be called.
	 *
     * @param evt  The Event object to process
	 * @throws Exception  Any exceptions are handled by begin()
	 */

	public void begin(IMSEvent evt) throws Exception
	{
		logger.debug("BEGIN ["+evt.getEventId()+"] "+evt.getEventName());
		try
		{
			evt.begin();
			//added to check the before listeners.
			evt.setAttribute("next_state", IMSState.PRE.toString());
		}
		catch (Exception e)
		{
        	log.error("Error during event begin ["+evt.getEventId()+"] "+evt.getEventName());
        	log.debug(e);
        	evt.addToDescription(e.getLocalizedMessage());
        	evt.getErrorCollection().addFatal(e.getLocalizedMessage());
        	evt.setAttribute("next_state", IMSState.INVALID.toString());
        }
	}

	/**
	 * Pre-approval event handler. This event handler is responsible for deciding whether the
	 * event requires task session driven workflow or not.
	 * @param evt  The Event object to process
	 */
	public void pre(IMSEvent evt) throws Exception
	{
		logger.debug("PRE-approve ["+evt.getEventId()+"] "+evt.getEventName());
		// Listeners run even for audit events, whose result is then ignored.
		int rc=processListeners(evt, "before");

		// Audit events skip approval and go straight to completed
		if ( evt instanceof AuditEvent )
		{
			logger.debug("PRE view-type event ["+evt.getEventId()+"] "+evt.getEventName());
			evt.setAttribute("next_state", IMSState.COMPLETED.toString());
		}
		else if ( (rc == 0) || (rc == 2))
		{
			log.info("No workflow required for "+evt.getEventId());
			evt.setDecisionMaker("NO WORKFLOW");
			evt.setApprovalStatus("In Progress");
			evt.setApprovalTime(new java.util.Date());
			evt.setAttribute("next_state", IMSState.APPROVED.toString());
		}
	}

	/**
	 * Pending event handler. This handler is invoked when the event state is set to pending
	 * @param evt  The Event object to process
	 */
	public void pending(IMSEvent evt) throws Exception
	{
		logger.debug("WAITING ["+evt.getEventId()+"] "+evt.getEventName());
	}

	/**
	 * Approved event handler. Runs the approved listeners and moves the event on to
	 * execution or cancellation.
	 * @param evt  The Event object to process
	 */
	public void approved(IMSEvent evt) throws Exception
	{
		logger.debug("APPROVED ["+evt.getEventId()+"] "+evt.getEventName());
		int rc = processListeners(evt, "approved");

		// Capture the approver's name
		try
		{
			// Throws only to reach the catch below, which fills in default approval details when
			// no approver is recorded.
			if ( (evt.getDecisionMaker() == null) || (evt.getDecisionMaker().trim().length()==0) )
				throw new Exception("Unknown approver");
		}
		catch (Exception e)
		{
			log.info("No approver could be found for event="+evt.getEventId()+". Setting to NONE.");
			evt.setDecisionMaker("NONE");
			evt.setApprovalStatus("In Progress");
			evt.setApprovalTime(new java.util.Date());
		}


		// Any other rc, including the 1 from a listener exception, sends the event to CANCELLED.
		if ( (rc == 0) || (rc == 2) )
		{
			evt.setAttribute("next_state", IMSState.EXECUTING.toString());
		}
		else
		{
			evt.setAttribute("next_state", IMSState.CANCELLED.toString());
		}

	}

	/**
	 * Executing event handler. This event is invoked to execute the event
	 * @param evt  The Event object to process
	 */
	public void executing(IMSEvent evt) throws Exception
	{


		String next_state = null;

		logger.debug("EXECUTING ["+evt.getEventId()+"] "+evt.getEventName());

		try
		{
			// A result of 0 returns without setting next_state, as do long-running and wait
			// events, which set their own state.
			int retVal = evt.execute();
			if (retVal == 0)
			{
				return;
			}
			else if ( (evt instanceof AbstractLongRunningEvent) || (evt instanceof WaitEvent) )
			{
				// we don't need to set any state; event will handle it
				return;
			}
			else
			{
				// set the state to the post state
				next_state = IMSState.POST.toString();
			}
		}
		catch (Exception e)
		{
        	log.error("Error during event execution ["+evt.getEventId()+"] "+evt.getEventName());
        	evt.addToDescription(e.getLocalizedMessage());
    		if ( e instanceof EventExecuteStateException )
    		{
    			evt.getErrorCollection().addFatal(e.getLocalizedMessage(),
    					((EventExecuteStateException)e).getMessageDetails());
    		}
    		else
    		{
    			evt.getErrorCollection().addFatal(e.getLocalizedMessage());
    		}
        	next_state = IMSState.INVALID.toString();
		}
		// Reached only with POST or INVALID.
		evt.setAttribute("next_state", next_state);
	}

	/**
	 * Rejected event handler.
	 * @param evt  The Event object to process
	 */
	public void rejected(IMSEvent evt) throws Exception
	{
		logger.info("IMSEventController Rejected ["+evt+"]");
		// Capture the rejector name
		try
		{
			if ( (evt.getDecisionMaker() == null) || (evt.getDecisionMaker().trim().length()==0) )
				throw new Exception("Unknown rejector");
		}
		catch (Exception e)
		{
			log.info("No rejector could be found for taskSessionId="+evt.getEventId()+". Setting to NONE.");
			evt.setDecisionMaker("NONE");
			evt.setApprovalStatus("Rejected by Workflow");
			evt.setApprovalTime(new java.util.Date());
		}

		// Runs after the rejector defaults are filled in, so listeners see a decision maker. Its
		// result is not used.
		processListeners(evt, "rejected");
		processSecondaryEvents(evt, IMSState.REJECTED);
		evt.setFinalStatus("Rejected by Workflow");

	}

	/**
	 * Post-execution handler. Invoked after event has been executed.
     *
     * NOTE: This handler runs the after listeners and then sets the next state to COMPLETED.
     *
	 * @param evt  The Event object to process
	 */
	public void post(IMSEvent evt) throws Exception {
		// This state causes the after event listener to get called

		try {
			logger.debug("POST [" + evt + "]");
				// Go visit the after listener
			int rc = processListeners(evt, "after");

			// Any other rc leaves next_state unchanged, and exceptions are only logged.
			if ((rc == 0) || (rc == 2)) {
				evt.setFinalStatus("Completed");
				evt.setAttribute("next_state", IMSState.COMPLETED.toString());
			}
		}
		catch (Exception e) {
			log.warn("Exception in post handler " + e.getMessage());
			log.debug(e);
		}
	}

	/**
	 * Completed event handler.
	 * @param evt  The Event object to process
	 */
	public void complete(IMSEvent evt) throws Exception
	{
		logger.debug("COMPLETE ["+evt+"]");

		if ( evt instanceof AbstractLongRunningEvent )
		{
			// Only long-running events can carry a cancellation request, and only a "true" value,
			// in any case, marks secondary events CANCELLED.
			String cancelRequested = evt.getAttribute("cancellation_requested");
			if ( cancelRequested != null && "true".equalsIgnoreCase(cancelRequested) )
			{
				EventContext evtCtx = new EventContextImpl(evt, evt.getTaskSession());
				RuntimeStatusDetail rsd = evtCtx.createRuntimeStatusDetail();
				rsd.setDescription( "statusDetail.event.completed.cancellationRetrieved", new String[0] );
				evtCtx.addStatusDetail(rsd);
				processSecondaryEvents(evt, IMSState.CANCELLED);
			}
		}

		//Send Email Summary
		this.sendSummaryEmail(evt, IMSState.COMPLETED);

 		if ( !(evt instanceof AuditEvent) )
 		{
 		}
	}

	/**
	 * Invalid event handler.
	 * @param evt  The Event object to process
	 */
	public void invalid(IMSEvent evt) throws Exception
	{
		//TODO Workflows do not handle invalid states at the moment.  Needs to be some retry capabilities
		//and error handling here
		try
		{
			log.info("INVALID! ["+evt+"]");
			processListeners(evt, "failed");
			evt.setFinalStatus("Error");
		}
		catch (Exception e)
		{
			log.info("Exception in invalid handler " + e.getMessage());
			log.debug(e);
		}
		// Outside the try, so secondary events are updated and mail is sent even when the failed
		// listeners throw.
		processSecondaryEvents(evt, IMSState.INVALID);
 		//Send Email Summary
		this.sendSummaryEmail(evt, IMSState.INVALID);
	}

    public void proxyEmailSend(IMSEvent evt, IMSState state)
    {
    	this.sendSummaryEmail(evt,state);
    }

	/**
	 * Audit event handler.
	 * @param evt  The Event object to process
	 */
	public void audit(IMSEvent evt) throws Exception
	{
		boolean sendMail = false;

		// Read before next_state is set below, so mail goes out only if the event was already
		// COMPLETED on entry.
		if (evt.getState().equals(IMSState.COMPLETED))
			sendMail = true;

		try
		{
			log.info("AUDIT! ["+evt+"]");
			evt.setFinalStatus("Completed");
		}
		catch (Exception e)
		{
			log.info("Exception in invalid handler " + e.getMessage());
			log.debug(e);
		}

		evt.setAttribute("next_state", IMSState.COMPLETED.toString());

		//Send Email Summary
		if (sendMail)
			this.proxyEmailSend(evt, IMSState.COMPLETED);

	}

	/**
	 * Default handler for a cancelled event: marks the secondary events as cancelled
	 * and sets the final status of the event.
	 *
	 * @param evt  The Event object to process
	 */
	public void cancelled(IMSEvent evt) throws Exception
	{
		logger.info("Event Cancelled " + evt + '.');
		processSecondaryEvents(evt, IMSState.CANCELLED);
		evt.setFinalStatus("Cancelled");
	}

	/**
	 * This method handles updating the state of secondary events based on the primary state.
	 * When the new state is final, secondary events already in a final state are left unchanged.
	 */
	private void processSecondaryEvents(IMSEvent evt, IMSState state)
	{
		// Only a primary event updates its secondary events. Others are left alone.
		if (evt.isPrimaryEvent()) {	//if primary event, go update secondary events
			try
			{
				PersistenceProvider p = PersistenceProviderFactory.
												getPersistenceProvider(evt.getEnvironmentId());
				Vector events = p.getSecondaryEventIDs(evt.getParentSessionId());
				boolean isFinal = state.isFinalState();
				if (events != null)
				{
					for (Iterator it = events.iterator(); it.hasNext();)
					{
						String evtId = (String) it.next();
						if (isFinal)
						{
							// When the new state is final, secondaries already in a final state
							// keep it and are not overwritten.
							IMSState secEventState = p.getRegularEventState(evtId);
							if (secEventState.isFinalState())
								continue;
						}
						p.saveEventState(evtId, state, evt.isTaskEvent()? 1: 2);
					}
				}
			}
			catch (Exception e)
			{
				// Logged and not rethrown, so a persistence failure does not stop the caller's own
				// state change.
				logger.error("Error processing secondary events for " + evt.getEventId(), e);
			}
		}
	}

	/**
	 * This method is called when it's determined that the result of a particular
	 * event will affect the status of the parent task session. Updating is not
	 * supported, so it always throws.
	 * @throws Exception
	 */
	public void updateTaskSession(TaskSession ts,IMSEvent event, String status) throws Exception
	{
		// Always throws, whatever the arguments.
		throw new Exception("Unable to update status of parentEvent " + ts.getTaskSessionId() +
				" for child " + event.getEventId() );
	}

}
