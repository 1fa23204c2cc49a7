package com.talbevel.ims.bootstrap;

import com.talbevel.config.ConfigManager;
import com.talbevel.imapi.AuditEvent;
import com.talbevel.imapi.ext.StateListenerDefinition;
import com.talbevel.ims.AttributeNames;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.IMSState;
import com.talbevel.ims.WaitEvent;
import com.talbevel.ims.businessprocess.IMSController;
import com.talbevel.ims.businessprocess.IMSEventListener;
import com.talbevel.ims.businessprocess.IMSEventStateListener;
import com.talbevel.ims.businessprocess.IMSTaskStateListener;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.businessprocess.TaskService;
import com.talbevel.ims.persistence.Lock;
import com.talbevel.ims.persistence.PersistenceProvider;
import com.talbevel.ims.persistence.PersistenceProviderFactory;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.EventCounter;
import com.talbevel.ims.util.Localizer;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.utility.AdministratorContext;
import com.talbevel.llsdk6.imsapi.utility.AdministratorContextSettings;
import com.talbevel.llsdk6.imsimpl.ImsApiFactory;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;

/**
 * The IMSMessageListener listens for JMS messages. The messages contain a
 * reference to an IMSEvent object that needs to be processed.
 * <p>
 * If a transaction could not be started for the event defined in the message,
 * the message is posted again to avoid losing any events.
 * <p>
 * Save points are read from the "savepoints" configuration properties for events;
 * task events use a fixed save point mask.
 * <p>
 * To process an event, a chained list of IMSEventListeners is invoked: state listener
 * plugins marked as "before", the IMSController, a pending state listener, and state
 * listener plugins marked as "after".
 *  
 * @see com.talbevel.ims.businessprocess.IMSEventListener
 */
public class IMSMessageListener implements MessageListener, AttributeNames {
	private static final Logger logger = Logger.getLogger("ims.tmt.IMSMessageListener");
	/** Event logger category name. */
	protected static final String E_LOG = "events";
	private static int _taskSavePoints = 0;
	private static int _eventSavePoints = 0;
	/** List of listeners */
	protected Vector<IMSEventListener> listeners = new Vector<>();
	
	/**
	 * MessageListener interface onMessage method. This routine will extract
	 * the IMSEvent from the JMS message and process it. If processing fails,
	 * the event is set to the invalid state.
	 * @param msg the JMS message
	 */
	public void onMessage(Message msg) {
		// Starts as true so any exit after the event is known, other than a normal return from
		// processToEndState, marks the event INVALID in the finally block.
		boolean hasError = true;
		String msgId = null;
		PersistenceProvider pp = null;
		IMSEvent evt = null;
		try {
			msgId = msg.getJMSMessageID();
			if (logger.isInfoEnabled()) {logger.info("onMessage: Handling message "+msgId);}
			// extract environment id from message
			String envId = null;
			// Object messages carry the event itself, while text messages carry only the
			// environment id as a property. Any other message type leaves envId null for the
			// factory call.
			if (msg instanceof ObjectMessage) {
				ObjectMessage oMsg = (ObjectMessage) msg;
				envId = ((IMSEvent) oMsg.getObject()).getEnvironmentId();
			}
			else if (msg instanceof TextMessage) {
				envId = msg.getStringProperty("ims_envOID");
			}

			pp = PersistenceProviderFactory.getPersistenceProvider(envId);
			PersistenceProvider.setThreadLogID("JMS:" + msgId);
			// A SQLException from here reposts the message instead of dropping it. It returns
			// before the second try, so no endTransaction runs for it. Any other failure here
			// drops the message after logging.
			pp.startTransaction(true);
		}
		catch (SQLException e) {
			logger.error("onMessage: failed to start transaction. Reposting message "+msgId);
			try {
				InternalServiceAccessor.getEventService().postEvent(msg);
			}
			catch (Exception e2) {
				logger.error("onMessage: failed to repost the message "+msgId,e2);
			}
			return;
		}
		catch (Exception e) {
			logger.error("onMessage: failed to retrieve information from JMS message",e);
			return;
		}
		try {
			// Sets the thread's context class loader for the listener calls below. It is not
			// restored afterwards.
			Thread.currentThread().setContextClassLoader(InternalServiceAccessor.getConsoleClassLoader());

			EventMessageWrapper wrap = new EventMessageWrapper(msg,pp);
			// Ignored messages and messages with no event return with evt still null, so the
			// finally block does not invalidate anything.
			if (wrap.ignoreMessage()) {
				if (logger.isDebugEnabled()) {logger.debug("IMSMessageListener onMessage: WRAP IGNORE "+msgId);}
				return;
			}
			evt = wrap.getEvent();
			if (evt == null) {
				logger.error("onMessage: No event found in message "+msgId);
				return;
			}
			if (logger.isDebugEnabled()) {
				logger.debug("onMessage: "+msgId+": eventName: "+evt.getEventName()+" eventID: "+evt.getEventId());
			}
			// The locale is thread state. It is set for every message because it is not cleared
			// when the message is done.
			Localizer.setThreadLocale(evt.getLocale());

				// reset the connection on each worker thread that will process this event.
				List activeConnections = evt.getAdministratorContextActiveConnections();
				if (activeConnections!=null) {
				for (Iterator i=activeConnections.iterator(); i.hasNext();)
				{
					AdministratorContext ac = (AdministratorContext) i.next();
					if (logger.isInfoEnabled()) {
						logger.info("onMessage: Resetting active connection on message processing thread: "+ac.getConnectionObject().getFriendlyName());
					}
					// Each connection is registered as a thread setting. clearAll in the finally
					// block removes them so they do not carry over to the next message handled on
					// this thread.
					AdministratorContextSettings.set(ac);
				}
				}

			hasError = processToEndState(msgId,wrap,pp);
		} 
		catch (JMSException e) {
			// cleanup is done in the finally block
		}
		finally {
				AdministratorContextSettings.clearAll();
			// Invalidation runs before endTransaction, whether processing failed, a JMSException
			// was caught or a runtime exception is escaping.
			if (hasError && evt != null)
				setStateToInvalid(pp, evt);
			try {pp.endTransaction(false);} catch (Exception e) {
				logger.error("onMessage: unable to end transaction",e);
			}
		}
	}

	/**
	 * Process the wrapped event until an final end-state is reached.
	 * @param msgID JMS message ID
	 * @param wrap event wrapper
	 * @return <code>true</code> if processing failed.
	 */
	private boolean processToEndState(String msgID, EventMessageWrapper wrap, PersistenceProvider pp) {
		IMSEvent evt = wrap.getEvent();
		try {
			boolean retry = false;
			// Each pass runs to the next save point, saves and commits, updates the parent task
			// and posts sub-events. The loop continues only while updateWrapper asks for another
			// pass.
			do {
				processEventToNextSavePoint(wrap);

				IMSState state = IMSState.getState(wrap.getState());
				// An overridden next state named "invalid" forces INVALID here, before the
				// long-running check.
				if(wrap.getEvent().getOverriddenNextState() != null && wrap.getEvent().getOverriddenNextState().toString().equals("invalid")){
					state = IMSState.INVALID;
				}
				if (state == IMSState.EXECUTING) {
					// A long-running or wait event stopped in EXECUTING is saved as is and
					// reported as success. No sub-events are posted and no commit is made in this
					// method.
					if (evt.isLongRunningEvent() || evt instanceof WaitEvent) {
						pp.saveObject(evt,state,evt.getEventId());
						return false;
					}
				}
				// Extracted before saving so the sub-event attribute lists are removed and not
				// stored with the event.
				EventLists eventsToPost = extractSubEvents(evt);
				if (logger.isDebugEnabled()) {
					logger.debug("processToEndState: "+msgID
						+": saving event: eventName: "+evt.getEventName()
						+" eventID: "+evt.getEventId()+" state: "+state);
				}
				if (evt.getOverriddenNextState() != null)
					state = evt.getOverriddenNextState();
				pp.saveObject(evt,state,evt.getEventId());

				// save task session if dirty
				TaskSession ts = evt.checkTaskSession();
				if (ts != null && ts.isDirty()) {
					pp.saveObject(ts.getTaskEvent(),ts.getState(),ts.getTaskSessionId());
				}

				// Committed before the parent task is updated and sub-events are started, so both
				// act on the state just saved.
				pp.commitTransaction(false);

				if (evt.isTaskEvent())
					updateInitiatorTaskState(evt,pp);
				else
					updateTaskState(evt,pp);

				startEvents(evt,eventsToPost,evt.getTaskSession().getPriority(),pp);

				retry = wrap.updateWrapper();
			} while (retry);
		}
		catch (Exception e) {
			logger.error("processToEndState: Exception occured during event processing",e);
			
			// Uses the class name when the exception message is null or empty, so the description
			// never gets an empty entry.
			evt.addToDescription(
				(e.getMessage() != null && !e.getMessage().equals(""))
				? e.getMessage()
				: e.getClass().getName());

			try{
				pp.commitTransaction(true);
			}
			catch(Exception ex){
				logger.warn("processToEndState: Unable to rollback transaction for event: eventName: "+evt.getEventName()+" eventID: "+evt.getEventId());
			}
			
			// true makes onMessage set the event to INVALID.
			return true;
		}
		return false;
	}

	/**
	 * The container class for primary and secondary event lists.
	 */
	private static class EventLists {
		List<IMSEvent> primary;
		List<IMSEvent> secondary;
	}

	/**
	 * Extract sub-events from event attributes. This data is attached to the event as
	 * a set of generic attributes which are removed from the evt after extraction.
	 * @param evt the IMSEvent object
	 * @return the list of events to be started
	 */
	private EventLists extractSubEvents(IMSEvent evt) {
		EventLists lists = new EventLists();
		// Only task events carry sub-event lists. Other events always get two empty lists.
		if (evt.isTaskEvent()) {
			lists.primary = (List<IMSEvent>) evt.getGenericAttributeValue("primary_events");
			evt.removeAttribute("primary_events");

			lists.secondary = (List<IMSEvent>) evt.getGenericAttributeValue("secondary_events");
			evt.removeAttribute("secondary_events");

			List<IMSEvent> auditEvents = (List<IMSEvent>) evt.getGenericAttributeValue("audit_events");
			evt.removeAttribute("audit_events");

			// Audit events found here are removed and discarded; only their count is logged.
			if (auditEvents != null && !auditEvents.isEmpty()) {
				logger.error("extractSubEvents: Audit events found on IMSTaskEvent (deprecated) - ignoring "+auditEvents.size()+"audit events");
			}
		}
		// Empty lists replace nulls so startEvents can iterate without checks.
		if (lists.primary == null)
			lists.primary = Collections.emptyList();
		if (lists.secondary == null)
			lists.secondary = Collections.emptyList();
		return lists;
	}

	/**
	 * Start primary and secondary events which have accumulated as a result of a state save.
	 * @param parent the parent IMSEvent (usually the task event) - this is set to invalid if
	 * a primary event could not be started.
	 * @param eventsToPost the event lists
	 * @param pp the persistence provider
	 */
	private void startEvents(IMSEvent parent, EventLists eventsToPost, int priority, PersistenceProvider pp) {
		int postedOk = 0;
		// A failed primary event invalidates the parent but does not stop the loop. Each further
		// failure updates the parent again.
		for (IMSEvent event : eventsToPost.primary) {
			try {
				pp.startEvent(event,priority);
				postedOk++;
			}
			catch (Throwable thr) {
				logger.error("startEvents: Error posting primary event "+event.getEventName()+" for "+ parent.getEventId(),thr);
            	parent.setPriority(priority);
				try {
					// fail the parent event since one of its primary events could not be started
					pp.updateEventState(parent, IMSState.INVALID);
				}
				catch (Exception e) {
					logger.error("startEvents: Unable to fail task event or initiator task's state: "+parent,e);
				}
            }
		}
		if (logger.isDebugEnabled())
			logger.debug("startEvents: ["+postedOk+"] Primary Events are posted OK. Expected ["+eventsToPost.primary.size()+"]");

		// Reset so the count and the warning below cover secondary events only.
		postedOk = 0;
		for (IMSEvent event : eventsToPost.secondary) {
			try {
				pp.startEvent(event);
				postedOk++;
			}
			catch (Throwable thr) {
				// individual secondary event post errors are only logged
				logger.error("startEvents: Error posting secondary event "+event.getEventName()+" for "+ parent.getEventId(),thr);
            }
		}
		if (logger.isDebugEnabled())
			logger.debug("startEvents: ["+postedOk+"] Secondary Events are posted OK. Expected ["+eventsToPost.secondary.size()+"]");

		if (postedOk!=eventsToPost.secondary.size())
			logger.warn("startEvents: Failed to start "+(eventsToPost.secondary.size()-postedOk)+" events.");
	}

	/*
	 * Process this event using the event listeners to a savepoint or a terminal state.
	 * @param wrap the EventWrapper containing the event
	 */
	private void processEventToNextSavePoint(EventMessageWrapper wrap) throws Exception {
		IMSEvent evt = wrap.getEvent();
		// evt is never reassigned, so this loop ends only through the break. A null event from the
		// wrapper skips it entirely.
		while (evt != null) {
			int state = wrap.getState();
			if (logger.isDebugEnabled()) {
				logger.debug("processEventToNextSavePoint: for event "+evt.getEventName()+" with ID "+evt.getEventId()+" in state "+IMSState.getState(state).toString());
			}

			// remove the previous nextState to prevent looping
			evt.removeAttribute("next_state");

			// Listeners ahead of the controller in the list see the "before" flag. The controller
			// and every listener after it see the "after" flag.
			evt.setBeforeState();

			
			/*
			 * Iterate through the listeners, invoking a state method.
			 * Listeners from the controller on get the 'afterState' flag set on the event.
			 */
			for (IMSEventListener listener : listeners) {
				if (listener instanceof IMSController) {
					evt.setAfterState();
				}
				else if( 
					(evt.isTaskEvent() && listener instanceof IMSEventStateListener && !(listener instanceof IMSTaskStateListener))
					||
					(!evt.isTaskEvent() && listener instanceof IMSTaskStateListener && !(listener instanceof IMSEventStateListener))
					){
					continue;
				}

				try {
					// A state value with no case here invokes no listener method.
					switch (state) {
						case IMSState.BEGIN_STATE:
							listener.begin(evt);
							break;
						case IMSState.PRE_STATE:
							listener.pre(evt);
							break;
						case IMSState.PENDING_STATE:
							listener.pending(evt);
							break;
						case IMSState.EXECUTING_STATE:
							listener.executing(evt);
							break;
						case IMSState.APPROVED_STATE:
							listener.approved(evt);
							break;
						case IMSState.REJECTED_STATE:
							listener.rejected(evt);
							break;
						case IMSState.POST_STATE:
							listener.post(evt);
							break;
						case IMSState.COMPLETED_STATE:
							listener.complete(evt);
							break;
						case IMSState.INVALID_STATE:
							listener.invalid(evt);
							break;
						case IMSState.CANCELLED_STATE:
							listener.cancelled(evt);
							break;
						case IMSState.PRIMARY_PENDING_STATE:
							listener.primary_pending(evt);
							break;
						case IMSState.PRIMARY_COMPLETE_STATE:
							listener.primary_complete(evt);
							break;
						case IMSState.SECONDARY_PENDING_STATE:
							listener.secondary_pending(evt);
							break;
						case IMSState.AUDIT_STATE:
							listener.audit(evt);
							break;
						case IMSState.PRE_TASKS_PENDING_STATE:
							listener.pre_tasks_pending(evt);
							break;
						case IMSState.PRE_TASKS_COMPLETE_STATE:
							listener.pre_tasks_complete(evt);
							break;
						case IMSState.POST_TASKS_PENDING_STATE:
							listener.post_tasks_pending(evt);
							break;
						case IMSState.POST_TASKS_COMPLETE_STATE:
							listener.post_tasks_complete(evt);
							break;
						case IMSState.TASK_ABORTED_STATE:
							listener.task_aborted(evt);
							break;
					}
				}
				catch (Exception e) {
					// The first listener exception stops the remaining listeners and aborts
					// processing up to processToEndState.
					throw e;
				}
			}
			// exit the loop if this is a savepoint or we've reached a final state
			if (isSavePoint(evt,state) || !wrap.updateWrapper())
				break;
		}
		if (evt == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("processEventToNextSavePoint: got null event.");
			}
		}
	}
	
	 /*
     * Check to see if the event should be saved at this point.
     * Task events use the task save point mask, audit events are never saved here,
     * other events use the configured event save point mask.
     * @param evt the current event object
     * @param state the current state
     */
	private boolean isSavePoint(IMSEvent evt,int state) throws Exception {
		boolean bRet = true;
		if (evt.isTaskEvent()) {
		    bRet = checkTask(state);
		}
		else if (evt.isAuditEvent()){
			// Audit events never stop at a save point and run until updateWrapper reports no
			// further state.
			bRet = false;
		}
		else{
		    bRet = checkEvent(state);
		}
			return bRet;
		}

	private static boolean checkTask(int state){
		// Zero means not yet initialized. The task mask is fixed and nonzero, so this runs once.
		if(_taskSavePoints == 0)
			initTaskSavePoints();
		if (logger.isInfoEnabled()) {
			logger.info("checkTask: Checking to see if "+String.valueOf(state)+" is in the task mask which is "+String.valueOf(_taskSavePoints));
		}
		// A state is a save point when its flag bit is set in the mask. State 0 (begin) gives 0 &
		// mask = 0, so it is never a save point.
		return ((_taskSavePoints & state) > 0);
	}

	private static boolean checkEvent(int state){
		// After initialization the mask is never 0, because a zero sum falls back to the default
		// mask.
		if(_eventSavePoints == 0)
			initEventSavePoints();
		if (logger.isInfoEnabled()) {
			logger.info("checkEvent: Checking to see if "+String.valueOf(state)+" is in the event mask which is "+String.valueOf(_eventSavePoints));
		}
		return ((_eventSavePoints & state) > 0);
	}

	private static int initTaskSavePoints(){
		int ret = 15285;

		_taskSavePoints = ret;
		if (logger.isInfoEnabled()) {
			logger.info("initTaskSavePoints: Task Save points init'd to "+String.valueOf(_taskSavePoints));
		}

		return ret;
	}

	private static int initEventSavePoints(){
		int ret = 0;

		// propertyNames also lists keys from the defaults table, and getProperty falls back to it.
		Properties spProps = new Properties(ConfigManager.getInstance().getConfigProperties("savepoints"));
		Enumeration events = spProps.propertyNames();
		while (events.hasMoreElements())
		{
			String thisProp = events.nextElement().toString();
			String thisValue = spProps.getProperty(thisProp);
			if (logger.isDebugEnabled()) {logger.debug("initEventSavePoints: Initing Event Save points for prop "+thisProp+" with value "+thisValue);}
			// Only the value "true", in any case, enables a state. Any other value, or a missing
			// one, is skipped.
			Boolean add = new Boolean(thisValue);
			if (add.booleanValue()){
				// the state name follows the last period of the property name
				int last_period = thisProp.lastIndexOf(".");
				String stateName = thisProp.substring(last_period+1);
				if (logger.isDebugEnabled()) logger.debug("LastIndex "+String.valueOf(last_period)+" generates "+stateName);
				int state_flag = IMSState.fromString(stateName).toInt();
				// Unknown state names add nothing to the mask.
				if (state_flag != IMSState.UNKNOWN.toInt()){
					if (logger.isDebugEnabled()) logger.debug("initEventSavePoints: Initing Event Save for event "+stateName+" with value "+String.valueOf(state_flag));
					ret += state_flag;
				}else{
					if (logger.isDebugEnabled()) logger.debug("initEventSavePoints: Ignoring unknown state from string "+stateName);
				}
			}
		}
		if(ret > 0){
			_eventSavePoints = ret;
		}else{
			if (logger.isInfoEnabled()) logger.info("initEventSavePoints: Failed to parse savepoints.properties, using defaults");
			_eventSavePoints = 	955;

		}
		if (logger.isInfoEnabled()) {
			logger.info("initEventSavePoints: Event Save points init'd to "+String.valueOf(_eventSavePoints));
		}

		// Returns the parsed sum, which is 0 when the default mask was used.
		return ret;
	}

	/*
	 * Listener for the PENDING state which sends out task status notifications.
	 * For sub-events the reported state is primary or secondary pending.
	 */
	private class PendingStateListener extends IMSEventListenerAdapter implements IMSTaskStateListener, IMSEventStateListener {
		public void pending(IMSEvent event) throws Exception {

			//
			// Sub-events report primary/secondary pending for the task.
			//
			IMSState state = IMSState.PENDING;
			
			// Task events and sub-events that are neither primary nor secondary report plain
			// PENDING.
			if(!event.isTaskEvent()){
				if(event.isPrimaryEvent())
					state = IMSState.PRIMARY_PENDING;
				else if(event.isSecondaryEvent())
					state = IMSState.SECONDARY_PENDING;
			}
				
			InternalServiceAccessor.getTaskStatusNotifyService().notifyStatusChange(event.getTaskSession(), state, true);
		}
	}

	 /*
     * Check to see if we need to update the parent task's state
     * @param evt the current event object
     * @param pp the persistence provider
     */
	private void updateTaskState(IMSEvent evt, PersistenceProvider pp){
		
		String parentId = evt.getParentSessionId();

		try{
			// A primary audit event moves the parent task to AUDIT only for VIEW actions and only
			// once. Audit events never reach the counter logic below.
			if(evt instanceof AuditEvent){
				if(evt.isPrimaryEvent()){
					IMSState taskState = pp.getTaskEventState(parentId);
					if((taskState != IMSState.AUDIT) && evt.getTaskSession().getTask().getActionType().equals(ActionType.VIEW)){
						pp.saveEventState(parentId, IMSState.AUDIT, 1);
					}
				}
				return;
			}
			IMSState cameFrom = evt.getState();
			// The parent task is reconsidered only when this event has reached a final state.
			if(!cameFrom.isFinalState()){
				return;
			}



			//send out non-Task notifications
			processForStatusNotifications(evt);


			EventCounter pendingCounter = pp.getEventCounter(parentId, EventCounter.INCOMPLETE_COUNTER);

			if (logger.isDebugEnabled()) {
				logger.debug("updateTaskState: event: "+evt.getEventId()+" state "+cameFrom+" primary pending: "+pendingCounter.getPrimary()+" secondary pending: "+pendingCounter.getSecondary());
			}
				IMSState newState = null;
				// The last primary event decides the task state. A final state not listed here
				// leaves the task unchanged.
				if(evt.isPrimaryEvent() && pendingCounter.getPrimary() == 0){
					// If we've been a primary event, and we're the last one.
					if(cameFrom == IMSState.COMPLETED){
						newState = IMSState.PRIMARY_COMPLETE;
					}else if(cameFrom == IMSState.INVALID){
						newState = IMSState.INVALID;
					}else if(cameFrom == IMSState.CANCELLED){
						// A cancellation with secondary events still pending aborts the task
						// rather than cancelling it, so the secondaries can finish.
						if(pendingCounter.getSecondary()>0){
							// Primary events are done because of an early cancellation. Wait for any secondary events to finish.
							newState = IMSState.TASK_ABORTED;
						}else{
							newState = IMSState.CANCELLED;
						}
					}else if(cameFrom == IMSState.REJECTED){
						newState = IMSState.REJECTED;
					}
				
			}
			else if((pendingCounter.getPrimary() == 0) && (pendingCounter.getSecondary() == 0)){
				//If no more sub-events, then we're ready to do POST for this task.
				newState = IMSState.POST;
				if (logger.isDebugEnabled()) {
					logger.debug("updateTaskState: setting task to POST for event "+evt.getEventId());
				}
			}
			if(newState != null)
				pp.updateEvent(parentId, newState, true);

		}
		catch(Exception e){
			logger.error("updateTaskState: Exception occured while updating task state ", e);
			try {
				// Any failure while updating marks the parent task INVALID. A failure of that
				// update is swallowed.
				pp.updateEvent(parentId, IMSState.INVALID);
			} catch (Exception ex) {
			}
		}
	}
	
	
	private void updateInitiatorTaskState(IMSEvent evt, PersistenceProvider pp) {
		
		if (logger.isDebugEnabled()) { 
			logger.debug("updateInitiatorTaskState: event: "+ evt.getEventId()+" state "+evt.getState());
		}
		
		if (!evt.getState().isFinalState()) {
			if (logger.isDebugEnabled()) { 
				logger.debug("updateInitiatorTaskState: Not FinalState - Returning");
			}
			return;
		}
		
		processForStatusNotifications(evt);//send out non-Task notifications
		InternalServiceAccessor.getTaskStatusNotifyService().notifyStatusChange(evt.getTaskSession(), evt.getState(), false);

		TaskSession ts = evt.getTaskSession();
		String parentTaskSessionId = ts.getInitiatorTaskSessionID();
		// A task with no initiator has no parent to update.
		if (parentTaskSessionId != null) {
			try {
				// nesting type 1: pre nested task, 2: post nested task
				if (ts.getNestingType() == TaskService.NESTING_PRE) {
					IMSState parentTaskEventState = pp.getLockedEventState(parentTaskSessionId, 1);
					// The parent advances only if it is waiting on nested tasks, has no next state
					// queued and all its nested tasks of this kind are complete.
					if (IMSState.PRE_TASKS_PENDING == parentTaskEventState){
						IMSState parentTaskEventNextState = pp.getTaskEventNextState(parentTaskSessionId);
						if (parentTaskEventNextState == null) {
							TaskSession parentTask = pp.getTaskSession(parentTaskSessionId);
							if(parentTask.arePreNestedTasksCompleted()){
								if (logger.isDebugEnabled()) { 
									logger.debug("updateInitiatorTaskState: event: "+evt.getEventId()+" (PRE TASKS COMPLETE)");
								}
								pp.updateEvent(parentTaskSessionId, IMSState.PRE_TASKS_COMPLETE);
							}
						}
					}
				}
				else if (ts.getNestingType() == TaskService.NESTING_POST) {
					IMSState parentTaskEventState = pp.getLockedEventState(parentTaskSessionId, 1);
					if (IMSState.POST_TASKS_PENDING == parentTaskEventState) {
						
						IMSState parentTaskEventNextState = pp.getTaskEventNextState(parentTaskSessionId);
						if (parentTaskEventNextState == null) {
							TaskSession parentTask = pp.getTaskSession(parentTaskSessionId);
							if (parentTask.arePostNestedTasksCompleted()) {
								if (logger.isDebugEnabled()) { 
									logger.debug("updateInitiatorTaskState: event: "+evt.getEventId()+" (POST TASKS COMPLETE)");
								}
								pp.updateEvent(parentTaskSessionId, IMSState.POST_TASKS_COMPLETE);
							}
						}
					}
				}
			} 
			catch (Exception e) {
				logger.error("updateInitiatorTaskState: Exception occured while updating initiator task state " + e);
				try {
					if (pp != null)
						pp.updateEvent(parentTaskSessionId, IMSState.INVALID);
				} 
				catch (Exception e1) {}
			}
		}
	}
			
	
	
	private void setStateToInvalid(PersistenceProvider pp, IMSEvent evt) {
		try {
			String evtId = evt.getEventId();
			String lockType = evt.isTaskEvent() ? "TASK" : "EVENT";
			Lock lock = null;
			try {
				// The lock is released in the finally block even when the update fails.
				lock = pp.getLock(evtId, lockType, evt.getEnvironmentId());
				pp.updateEvent(evt, IMSState.INVALID);
			} catch (Exception e) {
				logger.error("setStateToInvalid: Failed to obtain lock and update event",e);
			} finally {
				if (lock != null)
					lock.unlock();
			}
		} 
		catch (Exception e) {
			logger.warn("setStateToInvalid: Unable to update the event to INVALID state "+evt,e);
		}
	}
	

	/**
	 * Create a list of IMSEventListeners setting up the default listeners. The listeners are
	 * added in order to the processing stack: "before" state listener plugins, the controller,
	 * the pending state listener and "after" state listener plugins.
	 */
	public IMSMessageListener() throws Exception {
		
		// The plugin list is read twice so the order is "before" plugins, controller, pending
		// listener, "after" plugins. A definition marked both ways gets two instances.
		List<StateListenerDefinition> listeners = (List) ImsApiFactory.getPluginManager().getPlugins("StateListenerDefinition");
		
		for (StateListenerDefinition stateListenerDefinition : listeners) {
			if (stateListenerDefinition.isBeforeStateListener()) {
				// newInstance needs a public no-argument constructor; a failure aborts
				// construction.
				IMSEventListener stateListener = (IMSEventListener) stateListenerDefinition
						.getStateListenerClass().newInstance();
				loadListener(stateListener);
			}
		}
		loadListener(new IMSController());
		loadListener(new PendingStateListener());
		for (StateListenerDefinition stateListenerDefinition : listeners) {
			if (stateListenerDefinition.isAfterStateListener()) {
				IMSEventListener stateListener = (IMSEventListener) stateListenerDefinition.getStateListenerClass().newInstance();
				loadListener(stateListener);
			}
		}
	}

	private void loadListener(IMSEventListener listener) throws Exception {
		if (logger.isInfoEnabled()) {
			logger.info("loadListener: " + listener.getClass().getName());
		}
		listeners.addElement(listener);
	}
	
	/**
	 * Returns false on failure. Only events in a final state are passed on.
	 */
	private boolean processForStatusNotifications(IMSEvent evt){

		boolean status = true;
		try{
			if(evt.getState().isFinalState())
				InternalServiceAccessor.getStatusNotificationService().processEvent(evt);
		}catch(Exception e){
			logger.error("processForStatusNotifications: Error while processing event "+evt.getEventName()+" [Id="+evt.getEventId()+"] for status notification: "+ e.toString());
			status = false; 
		}
		
		return status;
	}
}
