package com.talbevel.rtl.msg.jms;

import com.talbevel.rtl.msg.IMsgRouter;
import com.talbevel.rtl.msg.IMsgRouterConfig;
import com.talbevel.rtl.util.Debug;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;

/** JMSBaseMsgRouter is a JMS Base class for queue and topic Message Routers.
 * It implements most of the publish-subscribe functionality shared between queue
 * and topic Message Routers.
 */
public abstract class JMSBaseMsgRouter implements IMsgRouter, IMsgRouterConfig
{
	//----------------------------
	// private, protected members

	/** if false then subscribe method waits until subscribe is done or throws exception */
	private boolean m_bAsyncSubscribe = false;
	/** name of connection factory to use to create JMS connections */
	private String  m_connectionFactory;
	/** A hash of JMSDestination keyed by the destination name.
	 * When a destination is needed, this map is examined first. If the dest
	 * is not found, a new Dest is created and stored in the map for later use.
	 */
	private Map 	m_destinations = new HashMap();
	/** kept as bookkeeping when methods are processed asynchronously */
	private Method  m_subscribeMethod;
	private int     m_ackMode = Session.AUTO_ACKNOWLEDGE;
	/** name of category that is used when logging */
   protected static String m_logCategory="ims.messaging";

	///////////////////////////////////////////////////////////////////////////////
   //---------------------------
   // Constructor and Finalize

	/** Constructor */
   protected JMSBaseMsgRouter (int ackMode)
	{
		init(ackMode);
	}

	/** Constructor */
   protected JMSBaseMsgRouter (int ackMode, boolean asyncSubscribe)
	{
      this(ackMode);
		
		// This runs after init, so an explicit asyncSubscribe argument overrides the system
		// property.
		setAsyncSubscribe(asyncSubscribe);
	}

	/** Finalize closes all destinations. */
	protected void finalize () throws Throwable
	{
		// Destinations are closed before the superclass finalizer runs.
		close();
		super.finalize();
	}

   public void close()
   {
		synchronized (m_destinations)
		{
			Iterator it = m_destinations.values().iterator();
			while (it.hasNext())
			{
				// A failing close is ignored so the remaining destinations still get closed. The
				// clear below also drops any entry whose close threw.
				try
				{
					((JMSDestination)it.next()).close();
					it.remove();
				}
				catch (Exception e) {}
			}
			m_destinations.clear();
		}
   }

	///////////////////////////////////////////////////////////////////////////////
	// IMsgRouterConfig methods

	/** set MsgRouter async subscribe mode. If mode is enabled when a subscribe is
	 * invoked, the call is made in an asynchronous queue and control is immediately
	 * returned to the caller. When asyncSubscribe is disabled then the subscribe
	 * attempts to subscribe in the current thread context before returning.
	 *
	 * NOTE: The default behavior is not to asynchronously subscribe. The
	 * runtime property portal.jms.asynchronous.subscribe can be set to true
	 * on application server start or the call setAsyncSubscribe can be invoked
	 * during VM runtime for alternate behavior.
	 */
	public void setAsyncSubscribe (boolean asyncSubscribe)
	{
		m_bAsyncSubscribe = asyncSubscribe;
	}

	/** get MsgRouter async subscribe mode */
	public boolean getAsyncSubscribe ()
	{
		return m_bAsyncSubscribe;
	}

	/** set the JMS connection factory to use to connect to the JMS server. */
	public void setConnectionFactory (String name)
	{
		m_connectionFactory = name;
	}

	/** get the name of the JMS connection factory used to initiate JMS connections */
	public String getConnectionFactory ()
	{
		return m_connectionFactory;
	}

   ///////////////////////////////////////////////////////////////////////////////
   
   /** Stores the acknowledge mode and looks up the method used for asynchronous subscribe. */
   protected void init (int ackMode)
   {
		m_ackMode = ackMode;
		// get methods here so that we know the signature during an actual call
		try
		{
			// The lookup is by name and exact parameter types, and getMethod only finds public
			// methods. Renaming _subscribe, changing its parameters or making it non-public leaves
			// m_subscribeMethod null, and the exception is swallowed here.
			m_subscribeMethod
			= getClass().getMethod("_subscribe", new Class[] {MessageListener.class, String.class, String.class});
		}
		catch (Exception e)
		{
			// never happen here
		}
		// Boolean.getBoolean reads a system property and is true only for the text "true",
		// ignoring case. Any other value, or no value, keeps the current setting.
		if (Boolean.getBoolean("portal.jms.asynchronous.subscribe"))
		{
			setAsyncSubscribe(true);
			Debug.debug("JMSBaseMsgRouter.init(), using asynchronous subscribe mode as default", m_logCategory);
		}
   }

	/** creates or acquires destination keyed by name */
	protected JMSDestination acquireDestination (String dest)
	{
		// for portability the Destination objects are created internally and not shared
		// with the caller... but the destination for each URI is pooled instead of obtaining new
		// destinations for each use.
		synchronized (m_destinations)
		{
			JMSDestination jms = (JMSDestination)m_destinations.get(dest);
			if (jms == null)
			{
				// Created under the map lock so concurrent callers asking for the same name share
				// one instance. A null result is stored too, but get returns null again, so
				// creation is retried next time.
				jms = instantiateDestination(dest, m_ackMode);
				m_destinations.put(dest, jms);
			}
			return jms;
		}
	}

	/** create derived JMSDestination for the given name and acknowledge mode */
	protected abstract JMSDestination instantiateDestination(String dest, int ackMode);

	/*
	 * Copies String, Long, Boolean and Integer headers into message properties
	*/
	public static void fillMessage(Message msg,HashMap headers){

		if(headers == null){
			return;
		}
		Set keys = headers.keySet();
		Iterator i = keys.iterator();
		String name = null;
		Object value = null;
		// A JMSException on one property is logged, and the remaining headers are still set.
		while (i.hasNext()) {
			try{
				// Keys must be Strings, or a ClassCastException escapes this method.
				name = (String) i.next();
				value = headers.get(name);
				// Null names or values are skipped. Values of types other than String, Long,
				// Boolean and Integer are silently ignored.
				if(name!=null && value!=null){
					if(value instanceof String){
						msg.setStringProperty(name,(String)value);
					}
					else if (value instanceof Long){
						msg.setLongProperty(name,((Long)value).longValue());
					}
					else if (value instanceof Boolean){
						msg.setBooleanProperty(name,((Boolean)value).booleanValue());
					}
					else if (value instanceof Integer){
						msg.setIntProperty(name,((Integer)value).intValue());
					}
				}
			} catch(JMSException e){
				Debug.warn("JMSBaseMsgRouter.fillMessage() Unable to set property " + name
						+ " A JMS error occurred." + getErrorMessage(e), e, m_logCategory);
			}
		}
	}

	/*
	 * Universal method returns the JMSException, both the main exception and that
	 * exceptions linked (inner) exception, with their stack traces.
	*/
	public static String getErrorMessage (javax.jms.JMSException jex){
		StringBuffer error = new StringBuffer();
		// A null jex still yields "; no linked exception" rather than an empty string.
		if (jex != null)
   		 error.append(jex.toString())
				  .append(", stack trace:")
				  .append(Debug.getStackTrace(jex));

		Exception linkedException = jex != null ? jex.getLinkedException() : null;
		if (linkedException != null)
			error.append("; linked exception is ").append(linkedException.toString())
				 .append(", stack trace:").append(Debug.getStackTrace(linkedException));
		else
			error.append("; no linked exception");
		return error.toString();
	}
	
	public static void fillJMSHeaders(Message msg, HashMap headers) throws JMSException
	{
		int priority;
		if(headers == null)
			return;
		// JMSCorrelationID must be a String here, or a ClassCastException propagates uncaught.
		String value = (String)headers.get("JMSCorrelationID");
		if(value != null)
			msg.setJMSCorrelationID(value);
		if(headers.get("ims_priority") != null)
		{
			try
			{
			// Any non-Integer ims_priority becomes a JMSException, which the publish and request
			// methods catch and log without sending. fillMessage has already copied the same
			// header as an int property.
			priority = (Integer) headers.get("ims_priority");
			msg.setJMSPriority(priority);
			}
			catch(Exception e)
			{
				throw new JMSException("The priority must be an integer");
			}
		}
	}

	/** method to publish a message carrying only headers */
	public Message publish (String destination, HashMap headers)
	{
		// The cast selects the String overload. A bare null would be ambiguous between the
		// Serializable, String and byte[] overloads.
		return publish(destination,headers,(String) null);
	}

	/** method to publish a serializable object */
	public Message publish (String destination, HashMap headers, Serializable body)
	{
		Message msg = null;
		try
		{
			JMSDestination jms = acquireDestination(destination);

			if( jms != null ){
				msg = jms.createObjectMessage(body);
				// Custom properties are filled before JMS headers. A bad priority therefore still
				// leaves the properties set on the returned message.
				fillMessage(msg,headers);
				fillJMSHeaders(msg,headers);
				jms.publish(msg);
			}
			else{
				Debug.warn(	"JMSBaseMsgRouter.publish() Unable to publish to destination " + destination
								+ "\n\r No destination with that name was found.", m_logCategory );
			}
		}
		catch ( JMSException e )
		{
					Debug.warn(	"JMSBaseMsgRouter.publish() Unable to publish to destination " + destination
							+ "\n\r JMS error is: " + getErrorMessage(e) + "stack: " +  Debug.getFullStackTrace(e), m_logCategory );
		}
		// The message is returned even when header filling or sending failed. It is null only when
		// no destination was found or creating the message threw.
		return msg;
	}

	/** method to publish a String object */
	public Message publish (String destination, HashMap headers, String body )
	{
		Message msg = null;

		try
		{
			JMSDestination jms = acquireDestination(destination);

			if( jms != null ){
				msg = jms.createTextMessage(body);
				fillMessage(msg,headers);
				fillJMSHeaders(msg,headers);
				jms.publish(msg);
			}
			else{
				Debug.warn(	"Unable to publish to destination " + destination
								+ " No destination with that name was found.", m_logCategory );
			}
		}
		catch ( JMSException e )
		{
			Debug.warn(	"Unable to publish to destination " + destination
					   + " A JMS error occurred." + getErrorMessage(e), m_logCategory );
		}
				
		return msg;
	}
			
	public Message publish (String destination, HashMap headers, byte[] body )
	{
		Message msg = null;

		try
		{
			JMSDestination jms = acquireDestination( destination );

			if( jms != null ){
				msg = jms.createBytesMessage(body);
				fillMessage(msg,headers);
				fillJMSHeaders(msg,headers);
				jms.publish(msg);
			}
			else{
				Debug.warn(	"Unable to publish to destination " + destination
								+ " No destination with that name was found.", m_logCategory );
			}
		}
		catch ( JMSException e )
		{
			Debug.warn(	"Unable to publish to destination " + destination
					   + " A JMS error occurred." + getErrorMessage(e), m_logCategory );
		}
				
		return msg;
	}
			
	/** method to publish a Message object */
	public Message publish (String destination, Message msg)
	{
		try
		{
			JMSDestination jms = acquireDestination(destination);

			if( jms != null )
				jms.publish(msg);
			else
				Debug.warn( "Unable to publish to destination " + destination
					   		+ " No destination with that name was found.", m_logCategory );
 		}
		catch ( JMSException e )
		{
				Debug.warn(	"Unable to publish(msg) to destination " + destination
								+ " A JMS error occurred." + getErrorMessage(e) , e, m_logCategory );
		}
		// Returns the caller's message whether or not sending succeeded.
		return msg;
	}
			
	public Message request (String destination, HashMap headers,Serializable body){
		Message msg = null,response = null;
		try
		{
			JMSDestination jms = acquireDestination(destination);

			if (jms != null){
				msg = jms.createObjectMessage(body);
				fillMessage(msg,headers);
				fillJMSHeaders(msg,headers);
				response = jms.request(msg);
			}
			else{
				Debug.warn(	"Unable to send request to destination " + destination
								+ " No destination with that name was found.", m_logCategory );
			}
		}
		catch ( JMSException e )
		{
				Debug.warn(	"Unable to send request to destination " + destination
						   + " A JMS error occurred." + getErrorMessage(e), m_logCategory );
		}

		// Null on any failure, either no destination or a JMS error, so callers cannot tell these
		// apart.
		return response;
	}

	public Message request(String destination, HashMap headers, String body)
	{
		Message msg = null,response = null;
		try
		{
			JMSDestination jms = acquireDestination(destination);

			if( jms != null ){
				msg = jms.createTextMessage(body);
				fillMessage(msg,headers);
				fillJMSHeaders(msg,headers);
				response = jms.request(msg);
			}
			else{
				Debug.warn(	"Unable to send request to destination " + destination
								+ " No destination with that name was found.", m_logCategory );
			}
		}
		catch ( JMSException e )
		{
				Debug.warn(	"Unable to send request to destination " + destination
						   + " A JMS error occurred." + getErrorMessage(e), m_logCategory );
		}

		return response;
	}

	public Message request (String destination,Message msg)
	{
		Message response = null;
		try
		{
			JMSDestination jms = acquireDestination(destination);

			if( jms != null ){
				response = jms.request(msg);
			}
			else{
				Debug.warn(	"Unable to send request to destination " + destination
								+ " No destination with that name was found.", m_logCategory );
			}
		}
		catch ( JMSException e )
		{
				Debug.warn(	"Unable to send request to destination " + destination
						   + " A JMS error occurred." + getErrorMessage(e), m_logCategory );
		}

		return response;
	}

	public Iterator request (String destination,Message msg,long timeout,int maxMessages)
	{
		Iterator responses = null;
		try
		{
			JMSDestination jms = acquireDestination(destination);

			if( jms != null ){
				responses = jms.request(msg,timeout,maxMessages);
			}
			else{
				Debug.warn(	"Unable to send request to destination " + destination
								+ " No destination with that name was found.", m_logCategory );
			}
		}
		catch ( JMSException e )
		{
				Debug.warn(	"Unable to send request to destination " + destination
						   + " A JMS error occurred." + getErrorMessage(e), m_logCategory );
		}

		return responses;
	}

	public MessageConsumer requestNoWait(String destination,Message msg)
	{
		MessageConsumer responses = null;
		try
		{
			JMSDestination jms = acquireDestination(destination);

			if( jms != null ){
				responses = jms.requestNoWait(msg);
			}
			else{
				Debug.warn(	"Unable to send request to destination " + destination
							+ " No destination with that name was found.", m_logCategory );
			}
		}
		catch ( JMSException e )
		{
				Debug.warn(	"Unable to send request to destination " + destination
						   + " A JMS error occurred." + getErrorMessage(e), m_logCategory );
		}

		return responses;
	}

	public void subscribe (MessageListener listener, String destination)
	{
		subscribe(listener, destination, null);
	}

	public void subscribe ( MessageListener listener, String destination,
							String selector )
	{
		try
		{
			if (m_bAsyncSubscribe)
			{
				// queue a call to _subscribe
				Object args[ ] = new Object [3];

				args[0] = listener;
				args[1] = destination;
				args[2] = selector;

				// The array order must match the _subscribe parameters looked up in init:
				// listener, destination, selector.
				new QueueAMethod (this, m_subscribeMethod, args);
			}
			else
			{
				_subscribe(listener, destination, selector);
			}
		}
		catch (Exception ex)
		{
			Debug.fatal("JMSBaseMsgRouter.subscribe() failed for listener "+listener.getClass().getName(), ex, m_logCategory);
		}
	}
	/**
	 * Must stay public with exactly this signature so the reflective lookup in init finds it.
	 * Synchronized on the router, so subscriptions run one at a time. Failures are rethrown to the
	 * caller rather than only logged.
	 */
	public synchronized void _subscribe (MessageListener listener, String destination,
							String selector ) throws Exception
	{
		try
		{
			JMSDestination jms = acquireDestination(destination);

			if( jms != null ){
				jms.subscribe(listener,selector);
			}
			else{
				Debug.warn( "Unable to subscribe to destination " + destination
								+ " No destination with that name was found.", m_logCategory );
				throw new Exception("Unable to subscribe to destination "+destination);
			}
		}
		catch ( JMSException e )
		{
			Debug.warn(	"Unable to subscribe to destination " + destination
						   + " A JMS error occurred." + getErrorMessage(e), e, m_logCategory );
			throw e;
		}
	}

	public void unsubscribe ( MessageListener listener, String destination )
	{
		// acquireDestination creates and caches a destination if none exists, so unsubscribing
		// from an unknown name creates one.
		JMSDestination jms = acquireDestination(destination);

		if( jms != null )
		{
			jms.unsubscribe(listener);
      	Debug.info("removed listener from "+destination, m_logCategory);
      }
		else{
			Debug.warn( "Unable to unsubscribe to destination " + destination
							+ " No destination with that name was found.", m_logCategory );
		}
	}

	public int getListenerCount (String destination)
	{
		// As with unsubscribe, this creates a destination for an unknown name instead of returning
		// 0 without one.
		JMSDestination jms = acquireDestination(destination);
		return jms == null ? 0 : jms.getListenerCount();
	}

	/** disconnect from JMS destination */
	public void disconnect (String name)
	{
		try
		{
			JMSDestination dest;
			synchronized (m_destinations)
			{
				// Removed under the lock but closed outside it, so a slow close does not block
				// other lookups. A later acquire of the same name creates a fresh destination.
				dest = (JMSDestination)m_destinations.remove(name);
			}
			if (dest != null)
				dest.close();
		}
		catch (Exception e)
		{
			Debug.warn("JMSBaseMsgRouter.close(): "+e.getMessage(), e, m_logCategory);
		}
	}
}
