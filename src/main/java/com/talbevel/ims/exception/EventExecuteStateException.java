package com.talbevel.ims.exception;

import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.util.EventHelper;

import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * As an IMSException this holds the localized "2035" user message, and getMessage puts that text
 * in front of _message.
 */
public class EventExecuteStateException extends IMSException {
	
	protected IMSEvent _event = null;
	protected String _message = null;
	protected Vector _messageDetails = new Vector();
	private static Logger log = Logger.getLogger(EventExecuteStateException.class);


	/**
	 * Constructs a new instance of this class given the event whose execution
	 * failed and a description of the failure.
	 */
	public EventExecuteStateException(IMSEvent e, String msg) {
		_event = e;
		_message = msg;
		// e must be non-null: it is dereferenced here, so a null event throws NullPointerException
		// during construction.
		Object[] params = { _event.getEventName() };
		super.addUserMessage("2035", params);
		// Logging happens in the constructor, so every instance is logged as an error once,
		// whether or not it is thrown.
		log.error("Execution of event: " + e.getEventName() + " failed.  Exception encountered: " + msg);
	}

	/**
	 * Creates a new event exception with the nested exception and replaces the
	 * message with the particular class name of the exception message
	 */
	public EventExecuteStateException(IMSEvent e, Throwable t) {
		super(t);
		_event = e;
		// t must be non-null. Its class name and localized message make up _message.
		_message = EventHelper.getShortName(t.getClass().getName()) + ":" + t.getLocalizedMessage();
		Object[] params = { _event.getEventName() };
		super.addUserMessage("2035", params);
		log.error("Exception: ", t);
		log.error("Execution of event: " + e.getEventName() + " failed.  Exception encountered: " + _message);
	}

	/**
	 * Returns the event whose execution triggered this exception.
	 */
	public IMSEvent getEvent() {
		return _event;
	}

	public String getMessage() {
		// The "2035" message always exists here, so the result is that message, its trailing
		// newline, then _message.
		return super.getMessage() + _message;
	}

	public String toString() {
		return "EventExecuteStateException: " + getMessage();
	}

	/**
	 * Returns the live vector, so a caller's changes show up in this exception.
	 */
	public Vector getMessageDetails() {
		return _messageDetails;
	}

	/**
	 * Appends the given details to the collected message details.
	 */
	public void setMessageDetails(Vector details) {
		// Adds to the existing details rather than replacing them. A null argument makes addAll
		// throw NullPointerException.
		_messageDetails.addAll(details);
	}
} // class
