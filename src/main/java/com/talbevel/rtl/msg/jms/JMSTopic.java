package com.talbevel.rtl.msg.jms;

import com.talbevel.rtl.util.Debug;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.Iterator;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicRequestor;
import javax.jms.TopicSession;

/**
 * Concrete implementation of a JMS topic
 */
public class JMSTopic extends JMSDestination
{

/**
 * Utility class to produce messages
 */
protected class Producer
{
	/**
	 * The session and publisher are created together and cleared together. Callers synchronize on
	 * the Producer instance.
	 */
	TopicSession      		m_session;
	TopicPublisher    		m_msgProducer;

public void finalize() throws Throwable
{
	close();
	super.finalize();
}

void open() throws JMSException
{
	// Opens only when there is no session, so after close or disconnect the next use builds a new
	// one on the current connection.
	if (m_session == null) {
		m_session = createTopicSession();
		m_msgProducer = m_session.createPublisher(m_destination);
		if (m_msgProducer != null)
			m_msgProducer.setDeliveryMode(m_presistent ? DeliveryMode.PERSISTENT : DeliveryMode.NON_PERSISTENT);
	}
}

void close()
{
	if (m_session != null) {
		// Closing the session also closes its publisher. Errors are ignored so that the fields are
		// always cleared.
		try { m_session.close(); } catch (Exception ex) {}
	}
	m_session = null;
	m_msgProducer = null;
}
}

/**
 * The native topic
 */
private Topic 		m_destination;

/**
 * The local producer
 */
private Producer 		m_producer = new Producer();

/**
 * Flag indicating whether to receive local messages
 */
private boolean			m_nolocal = false;

/**
 * Flag indicating whether the messages stored persistently
 */
private boolean			m_presistent = false;

/**
 * Defines the JMS acknowledgment mode for sessions
 */
private int				m_ackMode = TopicSession.AUTO_ACKNOWLEDGE;

/**
 * Name of the default connection factory
 */
public static String CONNECTION_FACTORY =
	"com.datachannel.portal.msg.topic.factory";

/**
 * Hostname of the current host
 */
private static String	s_localhostname;
static {
	// A failed host lookup must not stop the class from loading.
	try { s_localhostname = InetAddress.getLocalHost().getHostName(); }
	catch (Exception ex) { s_localhostname = ""; }
}

/**
 * Flag indicating whether to do our own version of local filtering in the RTL, to
 * replace support in the underlying message broker
 */
private boolean			m_doLocalFilter = false;

/**
 * Constructs a JMS topic
 * @param name - topic name
 */
public JMSTopic(String name)
{
	this(name,false,false,TopicSession.AUTO_ACKNOWLEDGE);
}

/**
 * Constructs a JMS topic
 * @param name - topic name
 * @param ackMode - JMS acknowledge mode
 */
public JMSTopic(String name, int ackMode)
{
	this(name,false,false,ackMode);
}

/**
 * Constructs a JMS topic
 * @param name - topic name
 * @param noLocal - if true, do not receive messages from this application
 */
public JMSTopic(String name, boolean noLocal)
{
	this(name,noLocal,false,TopicSession.AUTO_ACKNOWLEDGE);
}

/**
 * Constructs a JMS topic
 * @param name - topic name
 * @param noLocal - if true, do not receive messages from this application
 * @param ackMode - JMS acknowledge mode
 */
public JMSTopic(String name, boolean noLocal, int ackMode)
{
	this(name,noLocal,false,ackMode);
}

/**
 * Constructs a JMS topic
 * @param name - topic name
 * @param noLocal - if true, do not receive messages from this application
 * @param presistent - if true, publish messages as persistent
 * @param ackMode - JMS acknowledge mode
 */
public JMSTopic(String name, boolean noLocal, boolean presistent, int ackMode)
{
	super(name);
	m_nolocal = noLocal;
	m_presistent = presistent;
	m_ackMode = ackMode;
	// Construction fails with RuntimeException when there is no provider or the lookup fails.
	// Anything opened so far is released first.
	if (m_provider != null) {
		try {
			m_destination = (Topic)m_provider.getDestination(name);
			// Filter local messages ourselves if the provider cannot
			if (m_nolocal && !m_provider.isFeatureSupported(IJMSProvider.JMS_FEATURE_TOPIC_NOLOCAL))
				m_doLocalFilter = true;
		}
		catch (Exception ex) {
			close();	// just in case
			String errorMessage = "JMSTopic.ctor(), Error obtaining JMS topic for name " + name;
			Debug.fatal(errorMessage + "; " + ex.getMessage(), ex, "ims.messaging");
			throw new RuntimeException(errorMessage);
		}
	}
	else {
		close();	// just in case
		String errorMessage = "JMSTopic.ctor(), no JMS provider, requesting topic name: " + name;
		Debug.fatal(errorMessage, "ims.messaging");
		throw new RuntimeException(errorMessage);
	}
}

protected void finalize() throws Throwable
{
	close();
	super.finalize();
}

public void close()
{
	m_producer.close();
	super.close();
}

/**
 * Called when disconnected
 */
public void onDisconnect()
{
	// Dropping the producer session makes the next publish open one on the new connection.
	if (m_producer != null) {
		synchronized (m_producer) {
			m_producer.close();
		}
	}
	super.onDisconnect();
}

/**
 * @see JMSDestination
 */
public Message publish(Message msg) throws JMSException
{
    msg = processOutboundMessage(msg);
	// The counter is updated under the same lock as the publish, so concurrent publishers do not
	// lose increments.
	synchronized (m_producer) {
		m_producer.open();
		m_producer.m_msgProducer.publish(msg);
		// Do it under the sync to avoid losing to other thread
		m_ob_msgs++;
	}
	return msg;
}

/**
 * Send a specific message to the given JMS destination
 */
public Message publish(Destination destination, Message msg) throws JMSException
{
	if (!(destination instanceof Topic))
		throw new JMSException("JMSTopic.publish(), destination is not a topic: " + destination.getClass().getName());
    msg = processOutboundMessage(msg);
	synchronized (m_producer) {
		m_producer.open();
		// A temporary publisher is made on the producer session for each call. This send counts
		// under m_ob_others, not m_ob_msgs.
		TopicPublisher pub = m_producer.m_session.createPublisher((Topic)destination);
		try {
			pub.publish(msg);
			// Do it under the sync to avoid losing to other thread
			m_ob_others++;
		}
		finally {
			pub.close();
		}
	}
	return msg;
}

/**
 * @see JMSDestination
 */
public Message request(Message msg) throws JMSException
{
	Message			response = null;
	TopicRequestor	requestor = null;
	TopicSession	sess = null;
	try {
		sess = createTopicSession();
		// Each request gets its own session. Closing the TopicRequestor also closes that session.
		requestor = new TopicRequestor(sess,m_destination);
        msg = processOutboundMessage(msg);
		response = requestor.request(msg);
		synchronized (m_producer) {
			m_ob_msgs++;
			m_rsp_msgs++;
		}
	}
	catch (JMSException ex) {
		Debug.warn("JMSTopic.request() to " + m_destinationName + " failed",ex,"ims.messaging");
		throw ex;
	}
	finally {
		if (requestor != null)
			requestor.close();
		else if (sess != null) {
			try { sess.close(); }
			catch (JMSException ex) {
				Debug.warn("Exception closing TopicSession in JMSTopic.request: " + ex.getMessage(), "ims.messaging");
			}
		}
	}
	return response;
}

/**
 * @see JMSDestination
 */
public Iterator request(Message msg, long timeout, int maxMessages) throws JMSException
{
	JMSDestinationIterator 	it = null;
	TopicSession    		temp_sess = null;
	TemporaryTopic    		temp_topic = null;
	MessageConsumer 		temp_recvr = null;
	try {
		temp_sess = createTopicSession();
		temp_topic = temp_sess.createTemporaryTopic();
		// The reply subscriber is created before publishing, because a topic delivers only to
		// subscribers that already exist.
		temp_recvr = temp_sess.createSubscriber(temp_topic);
		// On success the session and temporary topic pass to the iterator and are not closed here.
		// On failure all of them are released and non-JMS exceptions are wrapped.
		it = new JMSDestinationIterator(temp_sess,temp_recvr,timeout,maxMessages);
        msg = processOutboundMessage(msg);
		msg.setJMSReplyTo(temp_topic);
		publish(msg);
	}
	catch (Exception ex) {
		try {
			if (it != null)
				it.close();
			if (temp_sess != null)
				temp_sess.close();
			if (temp_topic != null)
				temp_topic.delete();
		}
		catch (Exception ex2) {}

		temp_sess = null;
		temp_topic = null;
		temp_recvr = null;
		it = null;

		if (ex instanceof JMSException)
			throw (JMSException)ex;
		else {
			JMSException je = new JMSException("JMSTopic.request(), unexpected exception: " + ex.getMessage());
			je.setLinkedException(ex);
			throw je;
		}
	}
	return it;
}

/**
 * @see JMSDestination.requestNoWait()
 */
public MessageConsumer requestNoWait(Message msg) throws JMSException
{
	MessageConsumer reply = null;
	TemporaryTopic  temp_topic = null;
	try {
		synchronized (m_producer) {
			m_producer.open();
			if (m_producer.m_session != null) {
				temp_topic = m_producer.m_session.createTemporaryTopic();
				// Replies arrive on the producer session, and the subscriber exists before the
				// request goes out.
				reply = m_producer.m_session.createSubscriber(temp_topic);
                msg = processOutboundMessage(msg);
				msg.setJMSReplyTo(temp_topic);
				// publish locks m_producer again, which is allowed because Java monitors are
				// reentrant.
				publish(msg);
			}
		}
	}
	catch (JMSException ex) {
		// Shut down any created resources
		try {
			if (reply != null)
				reply.close();
			if (temp_topic != null)
				temp_topic.delete();
		}
		catch (Exception ex2) {}

		throw ex;
	}
	return reply;
}

/**
 * @see JMSDestination
 */
public Message createBytesMessage(byte[] body) throws JMSException
{
    BytesMessage msg = null;
    synchronized (m_producer) {
        m_producer.open();
        msg = m_producer.m_session.createBytesMessage();
        msg.clearBody();
        if(body != null)
			msg.writeBytes(body);
        // reset makes the body read-only and rewinds it. A null body gives an empty message.
        msg.reset();
    }
    return msg;
}

/**
 * @see JMSDestination
 */
public Message createTextMessage(String body) throws JMSException
{
	synchronized (m_producer) {
		m_producer.open();
		// A null body yields an empty message, not an error.
		if (body == null)
			return m_producer.m_session.createTextMessage();
		return m_producer.m_session.createTextMessage(body);
	}
}

/**
 * @see JMSDestination
 */
public Message createObjectMessage(Serializable body) throws JMSException
{
	synchronized (m_producer) {
		m_producer.open();
		if (body == null)
			return m_producer.m_session.createObjectMessage();
		return m_producer.m_session.createObjectMessage(body);
	}
}

/**
 * @see JMSDestination
 */
protected MessageConsumer createMessageConsumer(Session sess, String selector) throws JMSException
{
	TopicSession tsess = (TopicSession)sess;
	// With no selector, the no-local flag goes to the broker only when the broker handles it. With
	// emulation, processInboundMessage does the filtering instead.
	if (selector == null && (!m_nolocal || m_doLocalFilter))
		return tsess.createSubscriber(m_destination);
	else
		return tsess.createSubscriber(m_destination,selector,m_nolocal);
}

protected Session createSession() throws JMSException
{
    return createTopicSession();
}

/**
 * Create a suitable topic session
 */
private TopicSession createTopicSession() throws JMSException
{
	if (m_provider != null) {
		TopicConnection conn = m_provider.getTopicConnection();
		// The session is non-transacted and uses this topic's acknowledgment mode.
		return conn.createTopicSession(false,m_ackMode);
	}
	else
		throw new JMSException("JMSTopic.createTopicSession(), no JMS provider");
}

/**
 * Checks the sender host name against the ability to do local filtering
 */
protected Message processInboundMessage(Message msg)
{
	// Do no local receive filtering
	if (m_doLocalFilter) {
		try {
			// The sender host is compared case-insensitively, so messages from any application on
			// this host are dropped (null is returned). A missing property or a read error keeps
			// the message.
			String sender_host = msg.getStringProperty("dc_hostname");
			if (sender_host != null && s_localhostname.equalsIgnoreCase(sender_host)) {
				Debug.debug("Message discarded by the no local filter on " + m_destinationName, "ims.messaging");
				msg = null;
			}
		}
		catch (Exception ex) {}
	}
	return msg;
}

}
