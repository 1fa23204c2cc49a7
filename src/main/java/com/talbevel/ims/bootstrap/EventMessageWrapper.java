package com.talbevel.ims.bootstrap;

import com.talbevel.ims.AttributeNames;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.IMSState;
import com.talbevel.ims.persistence.LockedItemException;
import com.talbevel.ims.persistence.PersistenceProvider;
import com.talbevel.ims.persistence.PersistenceProviderFactory;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;

/**
 * <p>
 * This is a wrapper around an incoming JMS event message.
 * </p>
 */

public class EventMessageWrapper
        implements AttributeNames {
    private static final Logger logger =
            Logger.getLogger("ims.tmt.EventMessageWrapper");

    private IMSEvent _event = null;
    private int _state = IMSState.UNKNOWN.toInt();
    private boolean _ignore = false;

    public EventMessageWrapper(Message msg)
            throws JMSException {
        this(msg, getPersistenceProvider(msg));
    }

    public EventMessageWrapper(Message msg, PersistenceProvider pp)
            throws JMSException {
        // We have to have a message to work with...

        if (msg == null) {
            throw new MessageFormatException("Message is null",
                                             "Null Message");
        }

        if (msg instanceof ObjectMessage) {
            // Old style message with the event in the JMS object.

            initOldStyle(msg);
        } else if (msg instanceof TextMessage) {
            // New style TextMessage with the event ID in the message properties.

            initNewStyle(msg, pp);
        } else {
            throw new MessageFormatException("This is a " +
                                             msg.getClass().getName() +
                                             " and that's an unsupported type",
                                             "Bad Message Format");
        }

        // Set _ignore if we REALLY aren't going to use this event.

        if (_state == IMSState.MARK_FOR_DELETION.toInt()) {
            _ignore = true;
        }
    } // End - EventMessageWrapper(msg)

    /**
     * Get the IMSEvent object encapsulated within this message.
     *
     * @return Returns the encapsulated IMSEvent object, or null if the
     *         event could not be loaded.
     */

    public IMSEvent getEvent() {
        return (_event);
    } // End - getEvent

    /**
     * Get the IMSState value of this message.
     *
     * The value returned will reflect alterations made by calls to
     * updateWrapper.
     *
     * @return Returns the IMSState integer value for this message.
     */

    public int getState() {
        return (_state);
    } // End - getState

    /**
     * Check if this message should be ignored.
     *
     * If it should be ignored, then the message should be deleted silently.
     *
     * @return Returns true if this message should be ignored, false otherwise
     */

    public boolean ignoreMessage() {
        return (_ignore);
    } // End - ignoreMessage

    /**
     * Get the next status out of the encapsulated IMSEvent object
     * found within this message and update the state of the wrapper.
     * This function will also set the ignore flag if the transition is
     * invalid or the event is marked for deletion.
     *
     * @return Returns true if the next state was found and the state was
     *         changed. Returns false otherwise.
     */

    public boolean updateWrapper() {
        // Grab the attribute that is the next state.

        String next_state = _event.getAttribute("next_state");
        if (next_state == null) {
            return (false);
        }

        // Get our current status as a string for now.

        String current_state = IMSState.getState(_state).toString();

        // Set the status value in the event based on our
        // IMSState value in the wrapper.

        _event.setAttribute("status", current_state);

        if (logger.isDebugEnabled()) {
            logger.debug("updateWrapper for event " + _event.getEventName() + 
                         " with ID " + _event.getEventId() +
                         " from state " + current_state +
                         " to state " + next_state);
        }

        // Get the next state and set the wrapper.

        _state = IMSState.fromString(next_state).toInt();

        // Reset our ignore mechanism.

        _ignore = false;

        // Set the ignore flag if this is a bad state transition.

        _ignore = isBadTransition(current_state, next_state);

        // _state is maintained as an int. A direct compare is just faster.

        if (!_ignore) {
            _ignore = (_state == IMSState.MARK_FOR_DELETION.toInt());
        }

        // We're good to go.

        return (true);
    } // End - updateWrapper

    // ---------------------------------------------------------------------
    // Private methods.
    // ---------------------------------------------------------------------

    private void initOldStyle(Message msg)
            throws JMSException {
        ObjectMessage oMsg = (ObjectMessage) msg;

        // Get the event object and the next state string.

        _event = (IMSEvent) oMsg.getObject();

        String stateLabel = oMsg.getStringProperty("ims_state");
        _state = Integer.parseInt(msg.getStringProperty("ims_state_int"));

        String current_state = _event.getAttribute("status");

        if (logger.isDebugEnabled()) {
            logger.debug("Old Style JMS Message Message_id: " +
                         msg.getJMSMessageID() + " Current State: " +
                         current_state + " Next State: " + stateLabel +
                         " Event: " + _event);
        }
    } // End - initOldStyle

    private void initNewStyle(Message msg, PersistenceProvider pp)
            throws JMSException {
        TextMessage tMsg = (TextMessage) msg;

        // Get the event ID string.

        String eventID = tMsg.getStringProperty("ims_eventID");

        // Get the environment object ID.

        String envOID = tMsg.getStringProperty("ims_envOID");

        if (logger.isInfoEnabled()) {
            logger.info("initNewStyle: JMSMessage_id: " +
                        msg.getJMSMessageID() + " eventID=" + eventID +
                        " envOID=" + envOID);
        }

        // If we have a PersistenceProvider, then we can go try to get the
        // event. Otherwise, just make sure we ignore the message.

        if (pp != null) {
            try {
                // Get the IMSEvent from the database.

                _event = pp.getLockedEvent(eventID);

                // See if we found it.

                if (_event != null) {
                    // Grab the next state out of the event.

                    String next_state = _event.getAttribute("next_state");

                    // Get our current status.

                    String current_state =
                            _event.getAttribute("status");
                    if ("Cancelled".equals(current_state)) {
                        next_state = IMSState.CANCELLED.toString();
                    }

                    // Pump out some interesting stuff.

                    if (logger.isDebugEnabled()) {
                        logger.debug("initNewStyle: eventID=" + eventID +
                                     " Current State: " + current_state +
                                     " Next State: " + next_state +
                                     " Event: " + _event);
                    }

                    // If we didn't find the next state, then we need to
                    // ignore the message.

                    if (next_state == null) {
                        _ignore = true;
                        if (_event.isTaskEvent()) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("initNewStyle: eventID=" + eventID +
                                             " No NEXT_STATE attribute for" +
                                             " Task, ignoring message: " +
                                             _event.getDescription());
                            }
                        } else {
                            logger.warn("initNewStyle: eventID=" + eventID +
                                        " No NEXT_STATE attribute for Event," +
                                        " ignoring message: " +
                                        _event.getDescription());
                        }

                        // Bail out.

                        return;
                    }

                    // See if we have a bad transition.

                    if (isBadTransition(current_state, next_state)) {
                        // Make sure we ignore the message.

                        _ignore = true;

                        // Complain about the bad transition.

                        logger.error("initNewStyle: eventID=" + eventID +
                                     " Bad transition; you can't go from " +
                                     current_state + " to " + next_state);

                        // Bail out.

                        return;
                    }
                    
                    /* Skip cancelled events */
                    if (current_state != null && current_state.equalsIgnoreCase(next_state) && current_state.equals(IMSState.CANCELLED.toString())) {
                        _ignore = true;
                        logger.warn("initNewStyle: eventID=" + eventID + " The event was cancelled");
                        return;
                    }

                    // We have good and valid states; set the state value.

                    IMSState tempState = IMSState.fromString(next_state);
                    _state = tempState.toInt();
                } else {
                    // There was no event out of the DB for this eventID.

                    logger.warn("initNewStyle: Couldn't find or lock event " +
                                eventID);
                }
            } catch (LockedItemException liEx) {
                logger.error("initNewStyle: Locked Item Exception: Message with id " +
                              msg.getJMSMessageID() + " cannot get a lock on event " +
                             eventID + " which is locked by message " +
                             liEx.getPreviousLock(),
                             liEx);
		_ignore = true;
		_event = null;
		_state = IMSState.UNKNOWN.toInt();
            } catch (Exception e) {
                logger.error("initNewStyle: Locked Item Exception: Message with id " +
                             msg.getJMSMessageID() +
                             " cannot get a lock on event " + eventID + ". " +
                             e.getMessage(),
                             e);
		_ignore = true;
		_event = null;
		_state = IMSState.UNKNOWN.toInt();
            }
        } else {
            // No PersistenceProvider to load the event from; ignore the message.

            _ignore = true;
            _event = null;
            _state = IMSState.UNKNOWN.toInt();
        }
    } // End - initNewStyle

    private boolean isBadTransition(String current_state, String next_state) {
        // No transition is currently treated as bad.

        return (false);
    } // End - isBadTransition

    private static PersistenceProvider getPersistenceProvider(Message msg)
            throws JMSException {
        PersistenceProvider pp = null;
        if (msg instanceof TextMessage) {
            String envOID = msg.getStringProperty("ims_envOID");

            try {
                pp =
                        PersistenceProviderFactory.getPersistenceProvider(envOID);
            } catch (Exception e) {
                logger.error("EventMessageWrapper: Message with id " +
                             msg.getJMSMessageID() +
                             " cannot get PersistenceProvider " + envOID +
                             ". " + e.getMessage(),
                             e);

            }
        }
        return (pp);
    } // End - getPersistenceProvider
}
