package com.talbevel.rtl.msg.jms;

import com.talbevel.rtl.util.Debug;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.naming.NamingException;

/**
 * Base-class for JMS providers based on a standard J2EE connection factory
 */
public abstract class JMSStdConnProvider extends JMSProvider
{
/**
 * Shared state and exception handling for one connection. A queue and a topic variant each hold
 * their own factory name, credentials and started flag.
 */
abstract class Conn implements ExceptionListener
{
	String m_factoryName = null;
	String m_user = null, m_password = null;
	boolean m_started = false;

/**
 * This runs on the JMS provider's thread. It is synchronized with getConnection so that a caller
 * cannot be handed a connection while it is being torn down.
 */
public synchronized void onException(JMSException ex)
{
	Debug.warn("JMSStdConnProvider.Conn.onException(), "
		+ "connection exception: " + ex.getMessage(), ex, "ims.messaging");

	// Only handle exceptions that imply a lost connection
	if (hasConnectionLost(ex)) {
		// Close comes before the notification, so listeners already see a null connection and
		// their next getConnection builds a new one.
		close();
		onDisconnected();
	}
}
abstract void close();
abstract void onDisconnected();
}

class QueueConn extends Conn
{
	QueueConnection m_connection = null;

synchronized QueueConnection getConnection() throws JMSException
{
	Debug.debug("JMSStdConnProvider.Conn.getConnection(): Check connection ","ims.messaging");

	// A null connection means it was never opened or has been closed, so it is created lazily on
	// first use.
	if (m_connection == null) {
		if (m_factoryName == null)
			throw new JMSException("JMSStdConnProvider.getQueueConnection(), no connection factory name");

		try {
			QueueConnectionFactory f = (QueueConnectionFactory)getContext().lookup(m_factoryName);
			// If the lookup yields null, no error is raised and null is returned.
			if (f != null) {
				if (m_user != null)
					m_connection = f.createQueueConnection(m_user,m_password);
				else
					m_connection = f.createQueueConnection();

				// Register an exception listener (if supported)
				if (isFeatureSupported(JMS_FEATURE_CONNECTION_EXCEPTION))
					m_connection.setExceptionListener(this);

			    // The connect notification always comes before delivery is started.
			    onConnect("queue",m_connection);

				// Ensure connection started
				start(m_messageDeliveryEnabled);
			}
		}
		catch (NamingException ex) {
			// The naming failure is wrapped so that callers only handle JMSException. The original
			// is kept as the linked exception.
			JMSException je = new JMSException("JMSStdConnProvider.QueueConn.getConnection(), connection factory not found: " + m_factoryName);
			je.setLinkedException(ex);
			throw je;
		}
	}

	return m_connection;
}

synchronized void start(boolean enable) throws JMSException
{
	// The connection is started at most once. Only close resets m_started, so a new connection
	// starts again.
	if (m_connection != null && !m_started && enable) {
		m_connection.start();
		m_started = true;
		Debug.debug("message delivery started for queues", "ims.messaging");
	}
}

synchronized void close()
{
	// The JMS close is called only when feature 4 is supported. Otherwise the reference is just
	// dropped.
	if (m_connection != null && isFeatureSupported(JMS_FEATURE_CONNECTION_CLOSE)) {
		try {
			Debug.debug("closing queue connection");
			m_connection.close();
			Debug.debug("queue connection closed");
		}
		catch (Exception ex) {
			Debug.debug("queue connection close, exception: " + ex.getMessage(), ex);
		}
	}

	// Cleared even when close threw, so the next getConnection always opens a fresh connection.
	m_connection = null;
    m_started = false;
}

synchronized void onDisconnected()
{
	// true marks the queue side; TopicConn passes false.
	JMSStdConnProvider.this.onDisconnect(true);
}
}

class TopicConn extends Conn
{
	TopicConnection m_connection = null;

synchronized TopicConnection getConnection() throws JMSException
{
	if (m_connection == null) {
		if (m_factoryName == null)
			throw new JMSException("JMSStdConnProvider.getTopicConnection(), no connection factory name");

		try {
			TopicConnectionFactory f = (TopicConnectionFactory)getContext().lookup(m_factoryName);
			if (f != null) {
				if (m_user != null)
					m_connection = f.createTopicConnection(m_user,m_password);
				else
					m_connection = f.createTopicConnection();

				// Register an exception listener (if supported)
				if (isFeatureSupported(JMS_FEATURE_CONNECTION_EXCEPTION))
					m_connection.setExceptionListener(this);

				onConnect("topic",m_connection);

				// Ensure connection started
				start(m_messageDeliveryEnabled);
			}
		}
		catch (NamingException ex) {
			JMSException je = new JMSException("JMSStdConnProvider.TopicConn.getConnection(), connection factory not found: " + m_factoryName);
			je.setLinkedException(ex);
			throw je;
		}
	}

	return m_connection;
}

synchronized void start(boolean enable) throws JMSException
{
	if (m_connection != null && !m_started && enable) {
		m_connection.start();
		m_started = true;
		Debug.debug("message delivery started for topics", "ims.messaging");
	}
}

synchronized void close()
{
	if (m_connection != null && isFeatureSupported(JMS_FEATURE_CONNECTION_CLOSE)) {
		try {
			m_connection.close();
		}
		catch (Exception ex) {
			// Ignore errors
		}
	}

	m_connection = null;
    m_started = false;
}

synchronized void onDisconnected()
{
	JMSStdConnProvider.this.onDisconnect(false);
}
}

private QueueConn m_queueConnection = new QueueConn();
private TopicConn m_topicConnection = new TopicConn();

/**
 * Retrieve the queue connection for the JMS provider
 */
public QueueConnection getQueueConnection() throws JMSException
{
	boolean had_connection;
	QueueConnection conn;

	// The null check and the get share one lock, so only the caller that created the connection
	// sees had_connection false. onReconnect also fires on the very first connect.
	synchronized (m_queueConnection) {
		had_connection = (m_queueConnection.m_connection != null);
		conn = m_queueConnection.getConnection();
	}

	// Notify on reconnection
	if (!had_connection && conn != null)
		onReconnect(true);

	return conn;
}

/**
 * Closes the queue connection for the JMS provider.
 */
public void closeQueueConnection() throws JMSException
{
	if (m_queueConnection != null) {
        synchronized (m_queueConnection) {
            m_queueConnection.close();
        }
    }
}

/**
 * Remove a JMS connection listener
 */
public void remove(IJMSConnectionEvent listener)
{
	// Removing the last queue listener closes the shared queue connection. The next
	// getQueueConnection reopens it and fires onReconnect(true).
	try {
		//call superclass, then close the queue connection once no listener uses it
		super.remove(listener);
		if (m_queueConnectionEventListeners.isEmpty())
			closeQueueConnection();
	}
	//exceptions are ignored
	catch (Exception e) {};
}

/**
 * Retrieve the topic connection for the JMS provider
 */
public TopicConnection getTopicConnection() throws JMSException
{
	boolean had_connection;
	TopicConnection conn;

	synchronized (m_topicConnection) {
		had_connection = (m_topicConnection.m_connection != null);
		conn = m_topicConnection.getConnection();
	}

	// Notify on reconnection
	if (!had_connection && conn != null)
		onReconnect(false);

	return conn;
}

/**
 * Starts any pending connections as part of message delivery,
 * if message delivery is enabled.
 */
protected void startConnections()
{
	// Both starts share one try, so if the queue start throws, the topic is not started.
	try {
		// Start the connections if message delivery is enabled
		m_queueConnection.start(m_messageDeliveryEnabled);
		m_topicConnection.start(m_messageDeliveryEnabled);
	}
	catch (JMSException e) {
		Debug.fatal("JMSStdConnProvider.startConnections(), unable to start the connection(s)", e, "ims.messaging");
	}
}

/**
 * Initialize the queue connection factory (no authentication)
 */
protected void setQueueConnectionFactory(String factoryName)
{
	setQueueConnectionFactory(factoryName,null,null);
}

/**
 * Initialize the topic connection factory (no authentication)
 */
protected void setTopicConnectionFactory(String factoryName)
{
	setTopicConnectionFactory(factoryName,null,null);
}

/**
 * Initialize the queue connection factory
 */
protected void setQueueConnectionFactory(String factoryName, String user, String password)
{
	// This only changes settings. A connection already open keeps its old credentials until it is
	// closed.
	synchronized (m_queueConnection) {
		m_queueConnection.m_factoryName = factoryName;
		m_queueConnection.m_user = user;
		m_queueConnection.m_password = password;
	}
}

/**
 * Initialize the topic connection factory
 */
protected void setTopicConnectionFactory(String factoryName, String user, String password)
{
	synchronized (m_topicConnection) {
		m_topicConnection.m_factoryName = factoryName;
		m_topicConnection.m_user = user;
		m_topicConnection.m_password = password;
	}
}

/**
 * @return boolean - true if exception implies connection has lost connectivity
 */
protected boolean hasConnectionLost(JMSException exception)
{
	// By default every exception counts as a lost connection. Subclasses can narrow this.
	return true;
}

}
